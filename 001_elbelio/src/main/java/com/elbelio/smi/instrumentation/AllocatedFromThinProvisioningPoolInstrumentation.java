package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;

/**
 * HITACHI_AllocatedFromThinProvisioningPool: a thin provisioning pool (Antecedent) and its thin
 * volumes (Dependent).
 */
public class AllocatedFromThinProvisioningPoolInstrumentation extends AllocatedFromStoragePoolInstrumentation {

	protected AllocatedFromThinProvisioningPoolInstrumentation() {
		super("HITACHI_AllocatedFromThinProvisioningPool", "HITACHI_ThinProvisioningPool",
				"ThinProvisioningPoolInstrumentation", "HITACHI_StorageVolume", "StorageVolumeInstrumentation");
	}

	/**
	 * The volumes of the pool: the thin volumes of its PoolID.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opPool) {
		Hashtable<String, Object> hTable = super.getReference2SearchProperties(opPool);
		if (hTable.containsKey("InstanceID")) {
			hTable.put("PoolID", ProviderLibs.getEndString((String) hTable.remove("InstanceID")));
		}
		return hTable;
	}
}
