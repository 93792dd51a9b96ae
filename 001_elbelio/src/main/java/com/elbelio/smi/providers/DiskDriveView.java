/*
 * Instance provider for disk drive views; reads, changes and method calls go to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DiskDriveView extends BaseProvider {

	public DiskDriveView() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
	}
}
