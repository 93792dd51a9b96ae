/*
 * Combines several guard/retention protect requests for one storage device into a single backend
 * set-guard-retention call. executeJob registers the children, creates the concrete job, builds
 * the request with getSetGuardRetentionObject, queues it as the only item and runs apply2. The
 * builder reads each volume's current guard and retention values, pairs them with the requested
 * ones, and records each accepted child's batch position as its result index.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_ODGDsetGuardRetention;
import lanvivan.common.Robj_interface_ODGDsetGuardRetention_IN;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedProtectJob extends Coalescable
{
	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException
    {
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();

        mLogger.log(Level.INFO,"CoalescedJob {0} starting",getJob().getInstanceID());

        markServerJobStarted(0);

        Robj_interface_ODGDsetGuardRetention_IN data = getSetGuardRetentionObject();

        Queue<Robj_interface_ODGDsetGuardRetention_IN> rmiAction = new LinkedList<Robj_interface_ODGDsetGuardRetention_IN>();
        rmiAction.add(data);

        setItemQueue(rmiAction);

        apply2();
    }

	private Robj_interface_ODGDsetGuardRetention_IN getSetGuardRetentionObject() throws WBEMException
	{
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		Robj_interface_ODGDsetGuardRetention_IN setGuardRetentionIN = null;
		// The array is sized for every child and trimmed after the loop to the count actually
		// accepted.
		int numChildren = getAbstractJobImpls().size();
		Robj_interface_ODGDsetGuardRetention[] setGuardRetentionArray = new Robj_interface_ODGDsetGuardRetention[numChildren];
		try
		{
			List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(numChildren);
			setGuardRetentionIN = (Robj_interface_ODGDsetGuardRetention_IN)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ODGDSETGUARDRETENTION_IN);
			// x counts accepted children only, so each result index equals that child's slot in
			// setGuardRetentionArray; e.g. children Protect, other, Protect get indexes 0 and 1,
			// and the array is cut from 3 to 2.
			int x = 0;
            Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();

            while (iter.hasNext())
            {
                AbstractJobImpl childJob = (AbstractJobImpl)iter.next();

                // Non-Protect children are failed and skipped before their action item is cast, so
                // they take no index.
                if (!(childJob instanceof Protect))
                {
                	String msg = "Expected all elements of the list to contain instances of " +
                	"Protect, however this instance was a " + childJob.getClass().getSimpleName();

                    markAndRemoveChildJobWithError(iter,childJob,msg);
                    continue;
                }

                //Save away the index number of this item, so we can set the resultsIndex for the result
                childJob.setResultIndex(x);

                Protect.ProtectData data = (Protect.ProtectData)childJob.getActionItem();
                short ldev = data.getDn().getLdev();

				// Current values are read separately for each child, so two children in one batch
				// both see the device state from before the batch.
				Robj_interface_ODGDgetGuardRetention guardRetention = ProviderLibs.getGuardRetention(
						rmiObj, data.getDn());

				byte[] guardVals = guardRetention.getByGuard();

				int[] retentionTerms = guardRetention.getIRetentionTerm();

				Robj_interface_ODGDsetGuardRetention setGuardRetention = (Robj_interface_ODGDsetGuardRetention)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ODGDSETGUARDRETENTION);
				// Each entry uses 256-slot arrays with only this ldev's slot filled, holding the
				// current value as previous and the requested one as changed; other slots stay
				// zero. An ldev outside 0..255 throws ArrayIndexOutOfBoundsException, which the
				// Throwable handler turns into a WBEMException.
				byte[] previousGuardVals = new byte[256];
				int[] previousRetentionTerms = new int[256];
				byte[] changedGuardVals = new byte[256];
				int[] changedRetentionTerms = new int[256];

				changedGuardVals[ldev] = data.getGuardVals();
				changedRetentionTerms[ldev] = data.getRetentionTerms();
				previousGuardVals[ldev] = guardVals[ldev];
				previousRetentionTerms[ldev] = retentionTerms[ldev];

				// The entry is addressed by LDKC and CU; the LDEV is selected by the array slot
				// filled above.
				setGuardRetention.setCUIndex(data.getDn().getLdkc(), data.getDn().getCu());
				setGuardRetention.setGuard(previousGuardVals, changedGuardVals);
				setGuardRetention.setRetentionTerm(previousRetentionTerms, changedRetentionTerms);

				setGuardRetentionArray[x] = setGuardRetention;
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
				x++;
            }

            // Affected elements cover accepted children only, in batch order.
            setAffectedElements(affectedElements);
            setGuardRetentionArray = Arrays.copyOf(setGuardRetentionArray, x);
		}
		catch (RemoteException re)
		{
        	mLogger.log(Level.SEVERE, re.toString(), re);
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, re.toString(), null, re);
		}
		catch (SANRmiException sre)
		{
        	mLogger.log(Level.SEVERE, sre.getErrMsgEn(), sre);
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
		}
		catch (Throwable t)
		{
			mLogger.log(Level.SEVERE, t.toString(),t);
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}

		// The count passed is the trimmed length, matching the number of result indexes assigned.
		setGuardRetentionIN.setParameter(setGuardRetentionArray.length, setGuardRetentionArray);

		return setGuardRetentionIN;
	}
}
