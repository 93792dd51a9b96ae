/*
 * Builds one POOLsetAddPoolSx input with an AddPoolDataSx entry for each CreateModifyThinPool
 * child, and runs it through the inherited item queue with apply2. A child that expands an
 * existing pool reuses that pool's ID and kind. Otherwise the child gets the lowest pool ID not
 * held by a thin pool the cache reports or by an earlier child in the batch, with kind
 * THIN_POOL_KIND. That ID is written into the child's data before the request is sent. After the
 * step 1 notifications, children reported as failed go to the completed-job queue, and the pools
 * of the rest that have an element name are renamed. Naming errors are only logged.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddPoolDataSx;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_IN;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

/**
 * Coalesces CreateModifyThinPool children into one POOLsetAddPoolSx request, one entry per pool: the
 * pool to expand, or a new thin pool (kind 2) at the lowest free pool ID, which the child gets before
 * the transaction. After the transaction each child checks its entry (step 1); the pools of the
 * others are named, and the jobs are done.
 */
public class CoalescedCreateModifyThinPoolJob extends Coalescable {

	/** Pool kind of the pools of thin volumes. */
	private static final byte THIN_POOL_KIND = 2;

	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		setAbstractJobImpls(actionItems);
		createConcreteJobFromAbstractJobs();

		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);

		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		// The queue holds one input. It must be set with setItemQueue before apply2 runs it. If
		// building the input throws, apply2 is never reached.
		final Queue<Robj_interface_POOLsetAddPoolSx_IN> rmiAction = new LinkedList<Robj_interface_POOLsetAddPoolSx_IN>();
		rmiAction.add(createAddPoolObjects(rmiObj));
		setItemQueue(rmiAction);
		apply2(false);

		// The children check their entries; the ones that failed have ended themselves.
		final List<Integer> failed = doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);
		// Walks the failed list from its end, so each removal leaves the positions still to be
		// removed unchanged. With failed [1, 3], index 3 is removed before index 1.
		for (int x = failed.size() - 1; x >= 0; x--) {
			JobQueue.getJobQ().addCompletedJob(getAbstractJobImpls().remove(failed.get(x).intValue()));
		}

		final SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
		final List<Robj_interface_RJiResourceName> names = new ArrayList<Robj_interface_RJiResourceName>();
		// Only the children left after the removals are named. Their data already holds the pool
		// ID given in createAddPoolObjects, so new pools are named by their assigned ID too.
		for (AbstractJobImpl child : getAbstractJobImpls()) {
			final CreateModifyThinPool.CreateThinPoolData data = (CreateModifyThinPool.CreateThinPoolData) child.getActionItem();
			if (null != data.getElementName()) {
				// The pool is named by its pool ID as a decimal string.
				names.add(helper.getResourceNameRMIobject(new ElementNameData(Short.toString(data.getPoolID()),
						getDeviceSerialNumber(), SetResourceNameHelper.ResourceType.POOL, data.getElementName())));
			}
		}
		try {
			// A naming failure is logged as a warning, and the job is still marked done.
			ElementNameData.changeElementNames(this, names);
		} catch (WBEMException e) {
			mLogger.log(Level.WARNING, "Job " + getJob().getInstanceID() + " Naming the pool(s) failed", e);
		}
		markServerJobDone();
	}

	/**
	 * One AddPoolDataSx per CreateModifyThinPool child, which gets its pool ID and result index; other
	 * children are removed with an error.
	 */
	private Robj_interface_POOLsetAddPoolSx_IN createAddPoolObjects(RMIObjectCache rmiObj) throws WBEMException {
		try {
			final CommonClassAsList<ThinPool> pools = new CommonClassAsList<ThinPool>();
			// Reads the thin pools of every type into pools, so that new IDs avoid all of them.
			ThinPool.getThinPools(rmiObj, pools, (short) -1, ThinPool.ThinPoolType.ALL);
			// Starts with the IDs already in use and grows as new pools in this batch take theirs.
			// Two new pools in one batch therefore never get the same ID.
			final Set<Short> usedIDs = new HashSet<Short>();
			for (ThinPool tp : pools.getReturnValue()) {
				usedIDs.add(tp.getPoolID());
			}

			final List<Robj_interface_AddPoolDataSx> entries = new ArrayList<Robj_interface_AddPoolDataSx>();
			final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			final Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			while (iter.hasNext()) {
				final AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof CreateModifyThinPool)) {
					markAndRemoveChildJobWithError(iter, childJob, "Expected all elements of the list to contain "
							+ "instances of CreateModifyThinPool, however this instance was a "
							+ childJob.getClass().getSimpleName());
					continue;
				}
				final CreateModifyThinPool.CreateThinPoolData data = (CreateModifyThinPool.CreateThinPoolData) childJob.getActionItem();
				final ThinPool expand = data.getPool2Expand();
				// The search for a free ID starts at 0.
				short poolID = 0;
				if (null != expand) {
					poolID = expand.getPoolID();
				} else {
					// Takes the lowest unused ID. With pools 0, 1 and 3 present, the first new
					// pool gets 2, which is then marked used, and the next new pool gets 4.
					while (usedIDs.contains(poolID)) {
						poolID++;
					}
					usedIDs.add(poolID);
				}
				// The ID is stored before the transaction, so the child's step 1 check and the
				// naming step both see it.
				data.setPoolID(poolID);
				// entries.size() before the add is this child's entry position in the request.
				childJob.setResultIndex(entries.size());

				final List<Robj_interface_RJiLDEVIndex> ldevs = new ArrayList<Robj_interface_RJiLDEVIndex>();
				// Each device number of the child becomes an LDEV index with its own LDKC, CU and
				// LDEV.
				for (DeviceNumber dn : data.getDns()) {
					final Robj_interface_RJiLDEVIndex ldev = (Robj_interface_RJiLDEVIndex) rmiObj
							.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
					ldev.setSLDKC(dn.getLdkc());
					ldev.setSCU(dn.getCu());
					ldev.setSLDEV(dn.getLdev());
					ldevs.add(ldev);
				}
				final Robj_interface_AddPoolDataSx entry = (Robj_interface_AddPoolDataSx) rmiObj.createInputObject("ADDPOOLDATASX");
				entry.setSPoolId(poolID);
				// An expanded pool keeps its own kind, and a new pool gets THIN_POOL_KIND.
				entry.setByPoolKind(null != expand ? expand.getByPoolKind() : THIN_POOL_KIND);
				entry.setRobjLDEVIndex(ldevs.toArray(new Robj_interface_RJiLDEVIndex[ldevs.size()]));
				entries.add(entry);
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			// Only accepted children add an affected element.
			setAffectedElements(affectedElements);

			final Robj_interface_POOLsetAddPoolSx_IN ret = (Robj_interface_POOLsetAddPoolSx_IN) rmiObj
					.createInputObject("POOLSETADDPOOLSX_IN");
			ret.setObjPoolData(entries.toArray(new Robj_interface_AddPoolDataSx[entries.size()]));
			return ret;
		} catch (SANRmiException sre) {
			// Both kinds of back-end failure are logged as SEVERE and rethrown as CIM_ERR_FAILED,
			// which ends executeJob before anything is sent.
			final String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
			mLogger.log(Level.SEVERE, msg, sre);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
		} catch (RemoteException re) {
			final String msg = "Remote Exception with backend: " + re;
			mLogger.log(Level.SEVERE, msg, re);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
	}
}
