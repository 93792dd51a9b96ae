/*
 * Provider that installs StorageCapabilitiesOfPrimordialPoolInstrumentation, obtained from
 * BaseInstrumentation by fully qualified class name, when it is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageCapabilitiesOfPrimordialPool extends BaseProvider {

	public StorageCapabilitiesOfPrimordialPool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfPrimordialPoolInstrumentation"));
	}
}
