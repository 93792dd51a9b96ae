/*
 * Association provider that, when constructed, installs the
 * HostedStorageConfigurationServiceInstrumentation instance that BaseInstrumentation returns for
 * that class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedStorageConfigurationService extends BaseAssociatorProvider {

	public HostedStorageConfigurationService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedStorageConfigurationServiceInstrumentation"));
	}
}
