/*
 * Association provider for the DKC chassis disk drive view: associator and reference requests go
 * to the instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DKCChassisDiskDriveView extends BaseAssociatorProvider {

	public DKCChassisDiskDriveView() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisDiskDriveViewInstrumentation"));
	}
}
