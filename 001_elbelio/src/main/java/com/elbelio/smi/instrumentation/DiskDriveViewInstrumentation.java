package com.elbelio.smi.instrumentation;

/**
 * HITACHI_DiskDriveView: a disk drive seen in one instance, its keys and properties named with
 * the prefix DD.
 */
public class DiskDriveViewInstrumentation extends DiskDriveInstrumentation {

	protected DiskDriveViewInstrumentation() {
		super("HITACHI_DiskDriveView", "DD", "HITACHI_DiskDrive");
	}
}
