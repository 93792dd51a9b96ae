/*
 * Provider that installs StorageConfigurationServiceInstrumentation, looked up by fully qualified
 * class name, when it is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageConfigurationService extends BaseProvider {

	public StorageConfigurationService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation"));
	}
}
