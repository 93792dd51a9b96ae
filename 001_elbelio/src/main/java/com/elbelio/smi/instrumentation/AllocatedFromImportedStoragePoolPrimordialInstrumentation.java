package com.elbelio.smi.instrumentation;

/**
 * HITACHI_AllocatedFromImportedStoragePoolPrimordial: the imported primordial pool of a storage
 * system (Antecedent) and the storage pools of its external array groups (Dependent).
 */
public class AllocatedFromImportedStoragePoolPrimordialInstrumentation extends
		AllocatedFromStoragePoolPrimordialInstrumentation {

	protected AllocatedFromImportedStoragePoolPrimordialInstrumentation() {
		super("HITACHI_AllocatedFromImportedStoragePoolPrimordial", "HITACHI_ImportedStoragePoolPrimordial",
				"ImportedStoragePoolPrimordialInstrumentation", true);
	}
}
