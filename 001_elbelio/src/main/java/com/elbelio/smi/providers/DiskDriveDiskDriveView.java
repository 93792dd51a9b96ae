/*
 * Association provider for the disk drive view of disk drives: associator and reference requests
 * go to the instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DiskDriveDiskDriveView extends BaseAssociatorProvider {

	public DiskDriveDiskDriveView() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveDiskDriveViewInstrumentation"));
	}
}
