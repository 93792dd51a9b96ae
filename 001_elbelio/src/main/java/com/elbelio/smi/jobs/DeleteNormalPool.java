package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.RMIObjectMapping;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Job that deletes a normal pool, the parity group of an array group (DeleteStoragePool):
 * CoalescedDeleteNormalPool deletes the parity group and sets the group's own error on the job,
 * which ends it; otherwise the job waits until the array group is gone from the cache.
 */
public class DeleteNormalPool extends DeleteElementJob {

	/**
	 * @param pool the path of the pool
	 */
	public DeleteNormalPool(String pUserName, String pIPAddress, CIMObjectPath owningService, ChassisArrayGroup cag,
			CIMObjectPath pool) throws WBEMException {
		super(cag.getSerialNumber(), "DeleteStoragePool", pUserName, pIPAddress, owningService,
				"HITACHI_AffectedJobElementStoragePool", cag, pool);
	}

	int getFB4() {
		return ((ChassisArrayGroup) getActionItem()).getFb4();
	}

	int getPG() {
		return ((ChassisArrayGroup) getActionItem()).getPg();
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteNormalPool();
	}

	@Override
	protected Object findElement() throws WBEMException {
		return ChassisArrayGroup.find(RMIObjectMapping.getRMIObjectMapping(getDeviceSerial()).getRMIObject(),
				getFB4(), getPG(), false);
	}
}
