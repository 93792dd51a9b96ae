/*
 * Builds one AOUsetAddVvol input with an AOUAddVvolData entry for each volume of each
 * CreateModifyThinVolume child, and runs it through the item queue with apply2. Each volume takes
 * a CU/LDEV from getCULdev. The pairs go into cuLdevs in the same order as the entries, and a
 * child's result index is the position of its first entry. After the step 1 notifications, the
 * naming loop walks the children and volumes in that same order to pair each volume with its
 * CU/LDEV, skipping children reported failed. The failed children are then moved to the
 * completed-job queue, and the collected names are applied, with errors only logged.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AOUAddVvolData;
import lanvivan.common.Robj_interface_AOUsetAddVvol_IN;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.SANRmiException;

/**
 * Coalesces CreateModifyThinVolume children into one AOUsetAddVvol request, one entry per volume at
 * a free CU/LDEV; a child's result index is its first entry. After the transaction each child reads
 * its entries (step 1); the children that failed are dropped, the new volumes of the others are
 * named, and the jobs are done.
 */
public class CoalescedCreateModifyThinVolume extends CoalescedCreateModifyVolumeBase {

	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException {
		setAbstractJobImpls(abstractItems);
		createConcreteJobFromAbstractJobs();

		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);

		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		// Filled by createAddVvolObjects with one pair per entry, in entry order.
		final List<short[]> cuLdevs = new ArrayList<short[]>();
		final Queue<Robj_interface_AOUsetAddVvol_IN> rmiAction = new LinkedList<Robj_interface_AOUsetAddVvol_IN>();
		// The input must be built and queued before apply2 runs it. If building it throws, nothing
		// is sent.
		rmiAction.add(createAddVvolObjects(rmiObj, cuLdevs));
		setItemQueue(rmiAction);
		apply2(false);

		// The children check their entries; the ones that failed have ended themselves.
		final List<Integer> failed = doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);
		final SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
		// Advances on every volume, including volumes of failed children, so it stays lined up
		// with cuLdevs. The failed children are removed only after this loop because removing them
		// first would shift both the child positions in failed and the entry count.
		int entry = 0;
		for (int x = 0; x < getAbstractJobImpls().size(); x++) {
			for (CreateModifyThinVolume.CreateThinVolumeData volData : ((CreateModifyThinVolume) getAbstractJobImpls().get(x)).getActionItem()) {
				final short[] cuLdev = cuLdevs.get(entry++);
				// x is autoboxed, so contains compares it with the Integer positions in failed.
				if (!failed.contains(x) && null != volData.getElementName()) {
					elementNames.add(getResourceNameRMIObject(helper, cuLdev[0], cuLdev[1], volData.getElementName()));
				}
			}
		}
		// Removes from the end of the failed list so earlier removals don't shift the positions
		// still to come.
		for (int x = failed.size() - 1; x >= 0; x--) {
			JobQueue.getJobQ().addCompletedJob(getAbstractJobImpls().remove(failed.get(x).intValue()));
		}

		try {
			// A naming failure is logged as a warning, and the job is still marked done.
			ElementNameData.changeElementNames(this, elementNames);
		} catch (WBEMException e) {
			mLogger.log(Level.WARNING, "Job " + getJob().getInstanceID() + " Naming the new volume(s) failed", e);
		}
		markServerJobDone();
	}

	/**
	 * One AOUAddVvolData per volume of each CreateModifyThinVolume child; other children are
	 * removed with an error. The CU/LDEV of each entry is added to cuLdevs.
	 */
	private Robj_interface_AOUsetAddVvol_IN createAddVvolObjects(RMIObjectCache rmiObj, List<short[]> cuLdevs)
			throws WBEMException {
		try {
			final List<Robj_interface_AOUAddVvolData> vols = new ArrayList<Robj_interface_AOUAddVvolData>();
			final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			final Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			while (iter.hasNext()) {
				final AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof CreateModifyThinVolume)) {
					markAndRemoveChildJobWithError(iter, childJob, "Expected all elements of the list to contain "
							+ "instances of CreateModifyThinVolume, however this instance was a "
							+ childJob.getClass().getSimpleName());
					continue;
				}
				// The result index is the entry count before this child's volumes are added. If
				// child A has 2 volumes and child B comes next, A gets 0 and B gets 2.
				childJob.setResultIndex(vols.size());
				for (CreateModifyThinVolume.CreateThinVolumeData volData : ((CreateModifyThinVolume) childJob).getActionItem()) {
					final short[] cuLdev = getCULdev(rmiObj, volData.getEmulationType());
					// getCULdev marks the lack of a free LDEV with -1 in the LDEV slot. One such
					// volume fails the whole batch before anything is sent.
					if (-1 == cuLdev[1]) {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No free LDEV for " + volData);
					}
					final Robj_interface_RJiLDEVIndex ldev = (Robj_interface_RJiLDEVIndex) rmiObj
							.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
					// Entries always use LDKC 0 with the CU and LDEV from getCULdev.
					ldev.setSLDKC((short) 0);
					ldev.setSCU(cuLdev[0]);
					ldev.setSLDEV(cuLdev[1]);
					final Robj_interface_AOUAddVvolData vol = (Robj_interface_AOUAddVvolData) rmiObj
							.createInputObject("AOUADDVVOLDATA");
					// Each volume goes into the thin pool named in its own data.
					vol.setSPoolId(volData.getThinPool().getPoolID());
					vol.setRobjLDEVIndex(ldev);
					vol.setIEmulationType(volData.getEmulationType());
					// The size is in bytes, the array's in 512-byte blocks.
					vol.setLLBASize((volData.getSize() + 511) / 512);
					vols.add(vol);
					// Added right after the entry so that cuLdevs and vols share indexes.
					cuLdevs.add(cuLdev);
				}
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			setAffectedElements(affectedElements);

			final Robj_interface_AOUsetAddVvol_IN ret = (Robj_interface_AOUsetAddVvol_IN) rmiObj
					.createInputObject("AOUSETADDVVOL_IN");
			ret.setObjAddVvol(vols.toArray(new Robj_interface_AOUAddVvolData[vols.size()]));
			return ret;
		} catch (SANRmiException sre) {
			// Both kinds of back-end failure are logged as SEVERE and rethrown as CIM_ERR_FAILED,
			// which leaves executeJob before apply2.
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
