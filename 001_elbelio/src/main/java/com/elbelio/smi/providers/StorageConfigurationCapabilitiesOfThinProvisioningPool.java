/*
 * Provider whose constructor installs
 * StorageConfigurationCapabilitiesOfThinProvisioningPoolInstrumentation, looked up through
 * BaseInstrumentation by its fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageConfigurationCapabilitiesOfThinProvisioningPool extends BaseProvider {

	public StorageConfigurationCapabilitiesOfThinProvisioningPool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfThinProvisioningPoolInstrumentation"));
	}
}
