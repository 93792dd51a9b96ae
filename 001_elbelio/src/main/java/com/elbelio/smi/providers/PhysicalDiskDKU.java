/*
 * Association provider whose constructor installs PhysicalDiskDKUInstrumentation, fetched from
 * BaseInstrumentation by class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class PhysicalDiskDKU extends BaseAssociatorProvider {

	public PhysicalDiskDKU() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskDKUInstrumentation"));
	}
}
