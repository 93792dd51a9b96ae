/*
 * Provider that installs StorageCapabilitiesInstrumentation, as returned by BaseInstrumentation
 * for that class name, in its constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageCapabilities extends BaseProvider {

	public StorageCapabilities() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"));
	}
}
