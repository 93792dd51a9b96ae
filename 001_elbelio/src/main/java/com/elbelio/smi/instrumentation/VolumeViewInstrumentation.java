package com.elbelio.smi.instrumentation;

/**
 * HITACHI_VolumeView: a storage volume seen in one instance, its keys and properties named with
 * the prefix SV.
 */
public class VolumeViewInstrumentation extends StorageVolumeInstrumentation {

	protected VolumeViewInstrumentation() {
		super("HITACHI_VolumeView", "SV", "HITACHI_StorageVolume");
	}
}
