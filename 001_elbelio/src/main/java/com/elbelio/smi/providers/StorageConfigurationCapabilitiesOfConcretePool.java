/*
 * Provider that installs StorageConfigurationCapabilitiesOfConcretePoolInstrumentation, obtained
 * from BaseInstrumentation by fully qualified class name, when it is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageConfigurationCapabilitiesOfConcretePool extends BaseProvider {

	public StorageConfigurationCapabilitiesOfConcretePool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfConcretePoolInstrumentation"));
	}
}
