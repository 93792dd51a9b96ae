package com.elbelio.smi.jobs;

import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLsetDeletePool_IN;

/**
 * Job that deletes a thin pool (DeleteStoragePool): CoalescedDeleteThinPool deletes it, the error
 * code of the job's pool entry ends the job, otherwise it waits until the pool is gone from the cache.
 */
public class DeleteThinPool extends DeleteElementJob {

	/**
	 * @param pool the path of the pool
	 */
	public DeleteThinPool(String pUserName, String pIPAddress, CIMObjectPath owningService, ThinPool tp,
			CIMObjectPath pool) throws WBEMException {
		super(tp.getSerialNumber(), "DeleteStoragePool", pUserName, pIPAddress, owningService,
				"HITACHI_AffectedJobElementThinProvisioningPool", tp, pool);
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteThinPool();
	}

	@Override
	protected long getEntryError(Object result) {
		return ((Robj_interface_POOLsetDeletePool_IN) result).getObjPoolData()[getResultIndex()].getLErrorCode();
	}

	@Override
	protected Object findElement() throws WBEMException {
		return ThinPool.find(RMIObjectMapping.getRMIObjectMapping(getDeviceSerial()).getRMIObject(),
				((ThinPool) getActionItem()).getPoolID(), ThinPool.ThinPoolType.ALL);
	}
}
