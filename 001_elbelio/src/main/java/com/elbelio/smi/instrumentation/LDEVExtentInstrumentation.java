package com.elbelio.smi.instrumentation;

/**
 * HITACHI_LDEVExtent: every LDEV of the storage system as an extent.
 */
public class LDEVExtentInstrumentation extends StorageVolumeInstrumentation {

	protected LDEVExtentInstrumentation() {
		super("HITACHI_LDEVExtent", "", "HITACHI_LDEVExtent");
	}
}
