/*
 * Provider that installs PhysicalDiskInstrumentation, obtained by class name from
 * BaseInstrumentation, at construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class PhysicalDisk extends BaseProvider {

	public PhysicalDisk() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation"));
	}
}
