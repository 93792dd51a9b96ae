package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Job that returns a normal volume to its pool (ReturnToStoragePool): CoalescedDeleteVolumeJob
 * deletes the LDEV, then the job waits until the LDEV is gone from the cache.
 */
public class DeleteVolume extends DeleteElementJob {

	/**
	 * @param volume the path of the volume
	 */
	public DeleteVolume(String pUserName, String pIPAddress, CIMObjectPath owningService, DeviceNumber dn,
			CIMObjectPath volume) throws WBEMException {
		super(dn.getSerialNumber(), "ReturnToStoragePool", pUserName, pIPAddress, owningService,
				"HITACHI_AffectedJobElementStorageVolume", dn, volume);
		// As workers.DeleteNormalVolumes: thin and snapshot volumes are not normal volumes.
		if (dn.isAOUVol() || dn.isQSVvol()) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Passed in volume is not a 'normal' volume " + dn);
		}
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteVolumeJob();
	}

	@Override
	protected Object findElement() throws WBEMException {
		return DeviceNumber.find(((DeviceNumber) getActionItem()).getDNAsString(),
				RMIObjectMapping.getRMIObjectMapping(getDeviceSerial()).getRMIObject());
	}
}
