/*
 * Provider that installs PhysicalDiskMediaInstrumentation, obtained from BaseInstrumentation by
 * class name, when an instance is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class PhysicalDiskMedia extends BaseProvider {

	public PhysicalDiskMedia() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskMediaInstrumentation"));
	}
}
