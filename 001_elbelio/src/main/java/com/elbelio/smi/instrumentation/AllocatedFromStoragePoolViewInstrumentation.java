package com.elbelio.smi.instrumentation;

/**
 * HITACHI_AllocatedFromStoragePoolView: a storage pool (Antecedent) and the views of the volumes
 * allocated from it (Dependent).
 */
public class AllocatedFromStoragePoolViewInstrumentation extends AllocatedFromStoragePoolInstrumentation {

	protected AllocatedFromStoragePoolViewInstrumentation() {
		super("HITACHI_AllocatedFromStoragePoolView", "HITACHI_StoragePool", "StoragePoolInstrumentation",
				"HITACHI_VolumeView", "VolumeViewInstrumentation");
	}
}
