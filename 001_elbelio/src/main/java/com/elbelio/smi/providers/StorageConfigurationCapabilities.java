/*
 * Provider that installs StorageConfigurationCapabilitiesInstrumentation, as returned by
 * BaseInstrumentation for that fully qualified class name, at construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageConfigurationCapabilities extends BaseProvider {

	public StorageConfigurationCapabilities() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesInstrumentation"));
	}
}
