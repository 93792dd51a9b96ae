/*
 * Association provider for the DKU chassis disk drive view: associator and reference requests go
 * to the instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DKUChassisDiskDriveView extends BaseAssociatorProvider {

	public DKUChassisDiskDriveView() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisDiskDriveViewInstrumentation"));
	}
}
