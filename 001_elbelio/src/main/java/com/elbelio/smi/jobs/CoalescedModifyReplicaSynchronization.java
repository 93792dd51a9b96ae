/*
 * Combines several replica-synchronization modify requests into one backend set-pair call, then
 * polls until each SVol's pair status settles. Each request carries a PVol/SVol device-number
 * pair. executeJob drives the sequence. validatePairAtrb keeps SVols whose pair status is 0x220 or
 * 0x230. createSetQSPairInfoINObjectSetPair builds one pair-detail entry per child whose PVol
 * matches the backend's record, and apply2 sends the batch. validatePairStatus waits up to ten
 * minutes for each SVol to reach status 0 and then sets affected elements. Each stage hands
 * failing children to markAndRemoveChildJobWithError and re-reads the child list, and progress is
 * reported at 0, 25, 50 and 75 percent.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail;
import lanvivan.common.Robj_interface_MRCFsetQSPairDetail2;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedModifyReplicaSynchronization extends Coalescable
{
	/**
	 * Create the Robj_interface_MRCFsetQSPairInfo_IN structure for doing a
	 * SetPair command
	 * @throws WBEMException
	 */
	private Robj_interface_MRCFsetQSPairInfo_IN createSetQSPairInfoINObjectSetPair() throws WBEMException
    {
        // Stays null, and is returned as null, when no child's SVol comes back from the backend
        // paired with the PVol it was requested with; executeJob treats null as nothing to set.
        Robj_interface_MRCFsetQSPairInfo_IN ret = null;
		try {
	        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();

	        // Raw list because its elements come from the RMI object factory and are only typed
	        // when copied into the detail array below.
	        ArrayList pairDetailList = new ArrayList();

	        List<AbstractJobImpl> childJobs = getAbstractJobImpls();
	        Iterator<AbstractJobImpl> iter = childJobs.iterator();

	        // Maps SVol device-number string to the requested PVol string; a child sharing an SVol
	        // with an earlier child overwrites that PVol. Entries are removed as backend results
	        // are matched, so whatever remains afterwards is an SVol the query never returned.
	        Hashtable<String,String> pairHash = new Hashtable<String,String>();

	        ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();

	        while (iter.hasNext())
	        {
	        	AbstractJobImpl childJob = iter.next();

	        	// The action item is a two-element DeviceNumber array: index 0 is the PVol, index
	        	// 1 the SVol.
	        	DeviceNumber [] dns = (DeviceNumber[])childJob.getActionItem();

	        	DeviceNumber dnPVol = dns[0];
	        	DeviceNumber dnSVol = dns[1];

	        	sVolList.add(dnSVol);

        		pairHash.put(dnSVol.getDNAsString(),dnPVol.getDNAsString());
	        }

	        if (!sVolList.isEmpty())
	        {
	            ClosableAddableIteratorCB<SnapshotInfo2> callback = new ClosableAddableIteratorCB<SnapshotInfo2>();
	            // One query covers all SVols; results are read back through the callback and
	            // matched by SVol string, so their order need not follow sVolList.
	            SnapshotInfo2.getSnapshotInfo2(rmiObj, callback, sVolList, Boolean.FALSE);

	            CloseableAddableIterator<SnapshotInfo2> snapshotInfos = callback.getWrappedCloseableAddableIter();

	            // SVol string to error message, applied to child jobs only after the set-pair
	            // input has been built.
	            Hashtable<String,String> badSVols = new Hashtable<String,String>();

	            while (snapshotInfos.hasNext())
	            {
	            	SnapshotInfo2 snapshotInfo = (SnapshotInfo2)snapshotInfos.next();
	            	String sVolDNNum = snapshotInfo.getSVolDNString();

	            	String pVolDNNum = pairHash.get(sVolDNNum);
	            	String snapshotInfoPVolDNNum = snapshotInfo.getPVolDNString();

	            	// The backend must report the same PVol the child asked for; e.g. a child
	            	// asking for PVol A with SVol B, where the backend pairs B with C, falls to
	            	// the else branch and is reported as bad.
	            	if (null != pVolDNNum && pVolDNNum.equals(snapshotInfoPVolDNNum) )
	            	{
	            		Robj_interface_MRCFsetQSPairDetail2 setPairDetail =
	            			(Robj_interface_MRCFsetQSPairDetail2)rmiObj.smisCreateHitachiRMIObj(
	            					RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL2);

	            		// Endpoints are sent as LDEV indexes resolved from the snapshot record's
	            		// own volumes, whose DN strings the check above has tied to the child's
	            		// request.
	            		setPairDetail.setRobjPVolIndex(ProviderLibs.getRJiLDEVIndex(
	            				rmiObj, snapshotInfo.getPVol()));


	            		setPairDetail.setRobjSVolIndex(ProviderLibs.getRJiLDEVIndex(
	            				rmiObj, snapshotInfo.getSVol()));

				        // Fixed command, pair, snapshot and option codes; every detail in the
				        // batch is sent with the same four values.
				        setPairDetail.setSCmdKind((short)5);
				        setPairDetail.setSPairKind((short)0);
				        setPairDetail.setSSnapshotKind((short)1);
				        setPairDetail.setSCmdOpt((short)2);

	            		pairDetailList.add(setPairDetail);

	            		// Removing the matched SVol keeps it out of the leftover set examined
	            		// after the loop.
	            		pairHash.remove(sVolDNNum);
	            	}
	            	else
	            	{
	            		String msg = "Invalid Synchroniation property";
                        badSVols.put(sVolDNNum, msg);
                        pairHash.remove(sVolDNNum);
	            	}
	            }

	            if (!pairDetailList.isEmpty())
	            {
	                // The cast is needed because toArray on the raw ArrayList is typed as
	                // returning Object[]; the supplied array holds the MRCFsetQSPairDetail2
	                // entries.
	                Robj_interface_MRCFsetQSPairDetail [] pairDetailArray =
	                    (Robj_interface_MRCFsetQSPairDetail [])pairDetailList.
	                    toArray(new Robj_interface_MRCFsetQSPairDetail[pairDetailList.size()]);

	                Robj_interface_MRCFsetQSPairMain qsPairMain =
	                    (Robj_interface_MRCFsetQSPairMain)rmiObj.
	                    smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);

	                qsPairMain.setQSPairDetail(pairDetailArray);
	                // The pair count sent to the backend must equal the detail array length.
	                qsPairMain.setIPairNum(pairDetailArray.length);

	                ret = (Robj_interface_MRCFsetQSPairInfo_IN)rmiObj.
	                smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRINFO_IN);

	                ret.setQSPairMain(qsPairMain);
	            }

            	// SVols that were requested but absent from the query result are failed with the
            	// same message as mismatched ones.
            	if (!pairHash.isEmpty())
            	{
            		Set<String> invalidSVols = pairHash.keySet();

            		String msg = "Invalid Synchroniation property";

	                for (String invalidSVol: invalidSVols)
	                {
	                	badSVols.put(invalidSVol, msg);
	                }
            	}

            	if (!badSVols.isEmpty())
            	{

                	// Re-reads the child list and walks it with a fresh iterator handed to the
                	// error call; matching is by SVol string, so every child sharing a bad SVol is
                	// reported.
                	childJobs = getAbstractJobImpls();
                	iter = childJobs.iterator();

                	while (iter.hasNext())
        	        {
        	        	AbstractJobImpl childJob = iter.next();

                        DeviceNumber [] dns = (DeviceNumber[])childJob.getActionItem();

            			DeviceNumber dnSVol = dns[1];

    					String msg = badSVols.get(dnSVol.getDNAsString());

    					if (null != msg)
    					{
    	        			markAndRemoveChildJobWithError(iter,childJob,msg);
    					}
        	        }
            	}
	        }
		} catch (SANRmiException sre)
        {
			// Both backend exception types are logged and rethrown as CIM_ERR_FAILED with the
			// cause attached, so callers only see WBEMException.
			String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
        	mLogger.log(Level.SEVERE, msg,sre);
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, msg, null, sre);

        } catch (RemoteException re)
        {
        	String msg = "Remote Exception with backend: " + re;
        	mLogger.log(Level.SEVERE, msg, re);
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, msg, null, re);
        }

        return ret;
    }


	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems)throws WBEMException
    {
        // Children must be registered and the concrete job created before getJob() is used for
        // logging and progress below.
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();

        mLogger.log(Level.INFO,"CoalescedJob {0} starting",getJob().getInstanceID());

        markServerJobStarted(0);

        // Maps each accepted SVol string to its pre-change pair status; the same map is the
        // baseline validatePairStatus compares against.
        Hashtable<String,Integer> pairStatus = validatePairAtrb();

        getHitachiJobServiceObject().updateServerJobPercentComplete(25,true);
        updateChildrenJobPercentComplete(25);

        // Empty when every child was rejected or the query returned no SVol at 0x220/0x230; the
        // job is then marked done with no backend change.
        if (pairStatus.isEmpty())
        {
            mLogger.info("CoalescedModifyReplicaSynchronization " +
            getJob().getInstanceID() +
            ": could not validate any of the Pair Attributes, " +
            "skip trying to modify replica");
        }
        else
        {
	        Robj_interface_MRCFsetQSPairInfo_IN rmiPairInfoIN = createSetQSPairInfoINObjectSetPair();

	        // Null means no child survived the PVol check, so there is nothing to send.
	        if (null == rmiPairInfoIN)
	        {
	            mLogger.info("CoalescedModifyReplicaSynchronization " +
	            getJob().getInstanceID() +
	            ": no pair could be set, skip trying to modify replica");
	            markServerJobDone();
	            return;
	        }

	        // A single queued item carries every pair; apply2(false) is given this queue through
	        // setItemQueue, and its output is read back through getResult().
	        Queue<Robj_interface_MRCFsetQSPairInfo_IN> rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo_IN>();
	        rmiAction.add(rmiPairInfoIN);

	        setItemQueue(rmiAction);

	        apply2(false);

	        getHitachiJobServiceObject().updateServerJobPercentComplete(50,true);
	        updateChildrenJobPercentComplete(50);

	        Robj_interface_MRCFsetQSPairInfo_OUT pairInfoOut =
	            (Robj_interface_MRCFsetQSPairInfo_OUT) getResult();

	        Robj_interface_MRCFsetQSPairMain pairMain =
	            pairInfoOut.getQSPairMain();

	        // A non-zero backend result throws here, before the status poll and before
	        // markServerJobDone.
	        if (pairMain.getIResult() != 0)
	        {
	            throw new WBEMException(
	            "Result from apply2 method was: " + pairMain.getIResult() +
	            " when deleting snapshot " + " pairs but a value of 0 was expected");
	        }

	        getHitachiJobServiceObject().updateServerJobPercentComplete(75,true);
	        updateChildrenJobPercentComplete(75);

	        // Polls until each SVol reaches pair status 0 or fails; children failing there are
	        // reported before the job is marked done.
	        validatePairStatus(pairStatus);
        }

        markServerJobDone();
    }

	/**
	 * Sets the child's affected elements to the StorageVolume path for sVal, or to an empty array
	 * when sVal is null or the path cannot be generated; that failure is logged, not thrown, so
	 * one bad path does not fail the job.
	 */
	private void setChildAffectedElement(AbstractJobImpl childJob,DeviceNumber sVal)
	{
		ArrayList<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(1);

		if (null != sVal)
		{
			try
			{
				StorageVolumeInstrumentation svi =
					(StorageVolumeInstrumentation)BaseInstrumentation.getInstrumentationInstance(StorageVolumeInstrumentation.class.getName());

				CIMObjectPath opSyncedElement = svi.generateObjectPath(getOwningElement(), sVal);

	            affectedElements.add(opSyncedElement);
			}
			catch (WBEMException e)
			{
				mLogger.severe("Failed to generate objectpath for StorageVolume with a DeviceID of: " +
						sVal.getDNAsString() + ".  Cannot set affected element for that StorageVolume object");
			}
		}
        childJob.setAffectedElements(affectedElements.toArray(new CIMObjectPath[affectedElements.size()]));
	}

    /**
     * Rejects children of the wrong type, then queries snapshot info for the rest and splits the
     * results: SVols at 0x220 or 0x230 go into the returned map with their status, others fail
     * their children. A child whose SVol the query does not return is neither failed nor mapped
     * here; createSetQSPairInfoINObjectSetPair later fails it as a leftover.
     */
    private Hashtable<String,Integer> validatePairAtrb() throws WBEMException
    {
        Hashtable<String,Integer> ret = new Hashtable<String,Integer>();

		ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();

        List<AbstractJobImpl> childJobs = getAbstractJobImpls();
        Iterator iter = childJobs.iterator();

        while (iter.hasNext())
        {
        	AbstractJobImpl childJob = (AbstractJobImpl)iter.next();

        	// Only ModifyReplicaSynchronization children are assumed to carry a DeviceNumber pair,
        	// so others are failed before their action item is cast.
        	if (! (childJob instanceof ModifyReplicaSynchronization))
        	{
        		String msg = "Expected all elements of the list to contain instances of " +
            	"ModifyReplicaSynchronization, however at least one instance was a " + childJob.getClass().getSimpleName();

        		markAndRemoveChildJobWithError(iter,childJob,msg);
        	}
        	else
        	{
	        	DeviceNumber [] dns = (DeviceNumber[])childJob.getActionItem();

	        	sVolList.add(dns[1]);
        	}
        }

        if (!sVolList.isEmpty())
        {
        	RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();

    		ClosableAddableIteratorCB<SnapshotInfo2> callback = new ClosableAddableIteratorCB<SnapshotInfo2>();
            SnapshotInfo2.getSnapshotInfo2(rmiObj, callback, sVolList,Boolean.FALSE);

    		CloseableAddableIterator<SnapshotInfo2> snapshotInfos = callback.getWrappedCloseableAddableIter();

    		Hashtable<String,Integer> invalidSVols = new Hashtable<String,Integer>();

    		while (snapshotInfos.hasNext())
            {
    			SnapshotInfo2 snapshotInfo = (SnapshotInfo2)snapshotInfos.next();

            	String sVolDNString = snapshotInfo.getSVolDNString();

            	// only pair statuses 0x220 and 0x230 are accepted
            	if (snapshotInfo.getPairStatus() != 544 &&
            	    snapshotInfo.getPairStatus() != 560)
            	{
            		// The status is stored boxed so that a lookup for an SVol that is not in the
            		// map returns null.
            		invalidSVols.put(sVolDNString, new Integer(snapshotInfo.getPairStatus()));
            	}
            	else
            	{
            		ret.put(sVolDNString, new Integer(snapshotInfo.getPairStatus()));
            	}
            }

            if (!invalidSVols.isEmpty())
            {
                childJobs = getAbstractJobImpls();
                iter = childJobs.iterator();

                while (iter.hasNext())
                {
                    AbstractJobImpl childJob = (AbstractJobImpl)iter.next();

                    DeviceNumber [] dns = (DeviceNumber[])childJob.getActionItem();

                    // Lookup by the child's SVol string; e.g. a child whose SVol came back at
                    // 0x210 is failed with that status printed in hex.
                    Integer volAttr = invalidSVols.get(dns[1].getDNAsString());

                    if (null != volAttr)
                    {
                        String msg = "Job " +getJob().getInstanceID()+
                        "The status of the pair with SVol number \"" + dns[1].getDNAsString() +
                        "\" should have a value  of 0x220 or 0x230 but is has a value of " +
                        Integer.toHexString(volAttr);

                        mLogger.log(Level.SEVERE,msg);

                        markAndRemoveChildJobWithError(iter,childJob,msg);
                    }
                }
            }
        }

		return ret;
    }

	/**
	 * Polls snapshot info for every remaining child's SVol until each reaches a final state or the
	 * ten-minute deadline passes. It then fails children with errors and sets affected elements on
	 * the rest.
	 */
	private void validatePairStatus(Hashtable<String,Integer> previousPairStatusHash) throws WBEMException
	{
		// Read after the set-pair call, so only children that survived the earlier stages are
		// polled.
		List<AbstractJobImpl> childJobs = getAbstractJobImpls();

		ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();

		Iterator<AbstractJobImpl> iter = childJobs.iterator();

		for (int i = 0; i < childJobs.size(); i++)
		{
			AbstractJobImpl childJob = childJobs.get(i);

			DeviceNumber [] dns = (DeviceNumber[])childJob.getActionItem();

			sVolList.add(dns[1]);
		}

		if (!sVolList.isEmpty())
		{
	        boolean notDone = false;

	        //Wait 10 minutes for the actions to complete
	        final long WAIT_TIME = 10*60*1000;
	        // The deadline is fixed once, before the first poll; every later pass compares the
	        // current time against it.
	        long startTime = System.currentTimeMillis();
	        long END_WAIT_TIME = startTime + WAIT_TIME;

	        Set<String> completedSVols = new HashSet<String>();
	        Hashtable<String,String> badSVolHash = new Hashtable<String,String>();

	        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();

	        // Each pass re-queries every SVol, including completed ones, but completed SVols are
	        // skipped when the results are examined.
	        do
	        {
	            notDone = false;

	            CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
	            SnapshotInfo2.getSnapshotInfo2(rmiObj, callback, sVolList,Boolean.FALSE);

	            List<SnapshotInfo2> snapshotInfos = callback.getReturnValue();

	            // An empty result marks every SVol complete, which ends the loop on this pass.
	            if (snapshotInfos.isEmpty())
	            {
	            	for (DeviceNumber sVol: sVolList)
	            	{
	            		completedSVols.add(sVol.getDNAsString());
	            	}
	            }

	            // SVols missing from the result never set notDone, so they do not prolong the
	            // loop; they are failed afterwards as not completed.
	            for (SnapshotInfo2 snapshotInfo: snapshotInfos)
	            {
	            	String sVolDNNString = snapshotInfo.getSVolDNString();

	            	if (completedSVols.contains(sVolDNNString))
	            	{
	            		continue;
	            	}

	            	// Checked in order: no baseline gives an error; a status changed to a value
	            	// other than 513, 544 or 0 gives an error; status 0 completes; otherwise
	            	// (unchanged, 513 or 544) it waits. E.g. baseline 560, then 544 waits, then 0
	            	// completes; baseline 544 then 600 fails.
	            	Integer prevPairStatus =
            			previousPairStatusHash.get(sVolDNNString);

	            	if (null == prevPairStatus)
	            	{
	            		String errorMsg = "Could not get PairStatus for SVol (DN ID:" + sVolDNNString;

            			badSVolHash.put(sVolDNNString, errorMsg);
            			completedSVols.add(sVolDNNString);
	            	}
	            	else if (prevPairStatus != snapshotInfo.getPairStatus() &&
	            			(513 != snapshotInfo.getPairStatus()) &&
	            			(544 != snapshotInfo.getPairStatus()) &&
	            			(0 !=snapshotInfo.getPairStatus()))
	            	{
	            		String errorMsg = "The VolAtrb value on the SnapshotInfo for this SVol " +
	            			"(DN ID:" + sVolDNNString + ") was not " +
	            			"0x00 (Not Paired) but the Pair Status changed from " +
	            			"\"" + prevPairStatus + "\" to " + "\"" + snapshotInfo.getPairStatus() + "\"";

            			badSVolHash.put(sVolDNNString, errorMsg);
            			completedSVols.add(sVolDNNString);
	            	}
	            	else if (0 ==
	            		snapshotInfo.getPairStatus())
	            	{
	            		completedSVols.add(sVolDNNString);
	            	}
	            	else
	            	{
	            		long now = System.currentTimeMillis();

	            		// Only an SVol still waiting past the deadline is failed; when no SVol is
	            		// waiting, notDone stays false and the loop ends.
	            		if (now > END_WAIT_TIME)
	            		{
		            		String errorMsg = "Waited " + WAIT_TIME + " Milliseconds for the pair status of " +
		            			"SVol " + sVolDNNString + " to change to " +
		            			"0x00 (Not Paired) but it " +
		            			"did not change.  Marking this job as Failed (4)";

	            			badSVolHash.put(sVolDNNString, errorMsg);
	            			completedSVols.add(sVolDNNString);
	            		}
	            		else
	            		{
	            			notDone = true;
	            		}
	            	}
	            }

	        } while (notDone);

	        // Matching is by SVol string, so a message applies to every child using that SVol.
	        if (!badSVolHash.isEmpty())
	        {
	        	childJobs = getAbstractJobImpls();
	        	iter = childJobs.iterator();

	        	while (iter.hasNext())
		        {
		        	AbstractJobImpl childJob = iter.next();

		            DeviceNumber [] dns = (DeviceNumber[])childJob.getActionItem();

	    			DeviceNumber dnSVol = dns[1];

					String msg = badSVolHash.get(dnSVol.getDNAsString());

					if (null != msg)
					{
						mLogger.severe(msg);

						markAndRemoveChildJobWithError(iter, childJob,msg);
					}
		        }
	        }

	        // Errored SVols were also added to completedSVols, so a child is failed here only when
	        // its SVol was never returned by any query. When nothing completed, no child is marked
	        // and only a warning is logged.
	        if (!completedSVols.isEmpty())
	        {
	        	childJobs = getAbstractJobImpls();
	        	iter = childJobs.iterator();

	        	while(iter.hasNext())
		        {
		        	AbstractJobImpl childJob = (AbstractJobImpl)iter.next();

		            DeviceNumber [] dns = (DeviceNumber[])childJob.getActionItem();

		            if (!completedSVols.contains(dns[1].getDNAsString()))
		            {
		            	String msg = "Could not get Pair Values for volume:" + dns[1].getDNAsString();

		            	mLogger.severe(msg);

		            	markAndRemoveChildJobWithError(iter, childJob,msg);
		            }
		            else
		            {
		            	setChildAffectedElement(childJob, dns[1]);
		            }
		        }
	        }
	        else
	        {
	        	String msg = "Could not set affected elements because no jobs completed";

	        	mLogger.warning("Could not set affected elements because no jobs completed");
	        }
		}
		else
		{
			// Reached when no children remain after the earlier stages; nothing is polled.
			String msg = "Could not validate pair status because all jobs were removed because of " +
				"some type of error";

			mLogger.warning("Could not validate pair status because all jobs were removed because of " +
				"some type of error");
		}
	}
}
