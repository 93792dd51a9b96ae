/*
 * Association provider that installs PhysicalDiskDKCInstrumentation, looked up by fully qualified
 * class name, in its constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class PhysicalDiskDKC extends BaseAssociatorProvider {

	public PhysicalDiskDKC() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskDKCInstrumentation"));
	}
}
