package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Job that returns a thin volume to its pool (ReturnToStoragePool): CoalescedDeleteThinVolumeJob
 * releases it, then the job waits until the LDEV is gone from the cache.
 */
public class DeleteThinVolume extends DeleteElementJob {

	/**
	 * @param volume the path of the volume
	 */
	public DeleteThinVolume(String pUserName, String pIPAddress, CIMObjectPath owningService, DeviceNumber dn,
			CIMObjectPath volume) throws WBEMException {
		super(dn.getSerialNumber(), "ReturnToStoragePool", pUserName, pIPAddress, owningService,
				"HITACHI_AffectedJobElementStorageVolume", dn, volume);
		// As workers.DeleteThinVolume: only thin (AOU) volumes are released.
		if (!dn.isAOUVol()) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					"Passed in DeviceNumber is not a thin volume, dn: " + dn.getDn());
		}
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteThinVolumeJob();
	}

	@Override
	protected Object findElement() throws WBEMException {
		return DeviceNumber.find(((DeviceNumber) getActionItem()).getDNAsString(),
				RMIObjectMapping.getRMIObjectMapping(getDeviceSerial()).getRMIObject());
	}
}
