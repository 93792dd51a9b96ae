/*
 * Instance provider for the controller configuration service; its method calls and reads go to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ControllerConfigurationService extends BaseProvider {

	public ControllerConfigurationService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation"));
	}
}
