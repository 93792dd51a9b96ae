/*
 * Provider that installs ProviderStatusServiceInstrumentation, obtained by class name from
 * BaseInstrumentation, in its constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ProviderStatusService extends BaseProvider {

	public ProviderStatusService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ProviderStatusServiceInstrumentation"));
	}
}
