package com.elbelio.smi.instrumentation;

/**
 * HITACHI_CompositeLDEVExtent: every LDEV, as the extent that volumes, thin pools and composite
 * extents are built on.
 */
public class CompositeLDEVExtentInstrumentation extends StorageVolumeInstrumentation {

	protected CompositeLDEVExtentInstrumentation() {
		super("HITACHI_CompositeLDEVExtent", "", "HITACHI_CompositeLDEVExtent");
	}
}
