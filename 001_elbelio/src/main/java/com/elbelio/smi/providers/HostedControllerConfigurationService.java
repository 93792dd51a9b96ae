/*
 * Association provider that installs the HostedControllerConfigurationServiceInstrumentation
 * instance, obtained from BaseInstrumentation by class name, as soon as it is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedControllerConfigurationService extends BaseAssociatorProvider {

	public HostedControllerConfigurationService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedControllerConfigurationServiceInstrumentation"));
	}
}
