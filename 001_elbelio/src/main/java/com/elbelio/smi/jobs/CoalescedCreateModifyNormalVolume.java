/*
 * Sends every volume of each CreateModifyNormalVolume child as an LDEV entry in one
 * "MNTcreateLdevs" request, then names the new volumes that were given an element name. Each
 * volume takes a CU/LDEV from getCULdev and is placed in the parity group of its chassis array
 * group. The device number built from that CU/LDEV is stored on the volume data as its created DN
 * string. Names are collected into the inherited elementNames list while the request is built, but
 * are applied only after the request succeeds, and a naming failure is only logged. A volume
 * without a free LDEV, or any back-end error, fails the whole coalesced job.
 */
package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Coalesces CreateModifyNormalVolume children into one "MNTcreateLdevs" request: each volume gets a
 * free CU/LDEV (its created DN) in the parity group of its array group. The new volumes are then
 * named, and the children verify them in the cache.
 */
public class CoalescedCreateModifyNormalVolume extends CoalescedCreateModifyVolumeBase {

	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException {
		setAbstractJobImpls(abstractItems);
		createConcreteJobFromAbstractJobs();

		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);

		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		// The helper turns each named volume's CU/LDEV into a resource-name object while the
		// request is being built.
		final SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
		final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
		try {
			final SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
			SanData generalParam = null;
			SanRequest sanRequest = null;
			SanList ldevs = null;

			final Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			while (iter.hasNext()) {
				final AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof CreateModifyNormalVolume)) {
					markAndRemoveChildJobWithError(iter, childJob, "Expected all elements of the list to contain "
							+ "instances of CreateModifyNormalVolume, however this instance was a "
							+ childJob.getClass().getSimpleName());
					continue;
				}
				// The request is built once, from the first accepted child's client IP. With no
				// accepted child it stays null and the check after the loop throws.
				if (null == sanRequest) {
					generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, childJob.getClientIP());
					sanRequest = sanRemote.newRequest(generalParam, "MNTcreateLdevs");
					ldevs = sanRequest.newList("Ldevs");
				}
				for (CreateModifyNormalVolume.CreateNormalVolumeData volData : ((CreateModifyNormalVolume) childJob).getActionItem()) {
					final short[] cuLdev = getCULdev(rmiObj, volData.getEmulationType());
					// getCULdev marks the lack of a free LDEV with -1 in the LDEV slot. One such
					// volume fails the whole batch before anything is sent.
					if (-1 == cuLdev[1]) {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No free LDEV for " + volData);
					}
					final ChassisArrayGroup cag = volData.getChassisArrayGroup();
					final SanObject ldev = ldevs.addObj();
					// Entries use LDKC 0 together with the CU and LDEV from getCULdev, the same
					// three values used for the created DN below.
					ldev.putIntArray("Id", new int[] { 0, cuLdev[0], cuLdev[1] });
					ldev.putIntArray("ParityGroupId", new int[] { cag.getFb4(), cag.getPg() });
					ldev.putInt("Emulation", volData.getEmulationType());
					// The size is in bytes, the array's in 512-byte blocks.
					ldev.putLong("LbaSize", (volData.getSize() + 511) / 512);
					// The created DN stored on the volume data comes from the same LDKC 0, CU and
					// LDEV as the entry's Id.
					volData.setCreatedDNStr(Long.toString(BaseDeviceNumber.makeUniqueDN((short) 0, cuLdev[0], cuLdev[1])));
					// Only volumes with an element name are queued for naming. If the request
					// fails later, these names are never applied, because the exception skips the
					// naming step.
					if (null != volData.getElementName()) {
						elementNames.add(getResourceNameRMIObject(helper, cuLdev[0], cuLdev[1], volData.getElementName()));
					}
				}
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			setAffectedElements(affectedElements);
			if (null == sanRequest) {
				throw new WBEMException("No CreateModifyNormalVolume job to run");
			}

			// Progress is set to 50 before the single back-end call.
			getHitachiJobServiceObject().updateServerJobPercentComplete(50, true);
			final SanResponse response = invoke(rmiObj, generalParam, sanRequest, sanRemote);
			if (0 != response.errorCode()) {
				// Here the message id pair is read from the response itself, not from an ErrorInfo
				// object.
				final int[] message = response.getIntArray("MessageId");
				throw new WBEMException(String.format("Creating LDEVs failed with code %d, message %d-%d",
						response.errorCode(), message[0], message[1]));
			}
		} catch (NotBoundException | SanDataException | SanRmiException | RemoteException e) {
			Throwable t = e;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
		}

		// Runs only after the LDEVs were created. A naming failure is logged as a warning, and the
		// job is still marked done.
		try {
			ElementNameData.changeElementNames(this, elementNames);
		} catch (WBEMException e) {
			mLogger.log(Level.WARNING, "Job " + getJob().getInstanceID() + " Naming the new volume(s) failed", e);
		}
		markServerJobDone();
	}
}
