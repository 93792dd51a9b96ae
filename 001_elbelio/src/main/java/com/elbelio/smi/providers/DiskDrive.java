/*
 * Instance provider for disk drives; reads, changes and method calls go to the instrumentation
 * named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DiskDrive extends BaseProvider {

	public DiskDrive() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation"));
	}
}
