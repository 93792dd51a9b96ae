/*
 * Provider on BaseProvider whose constructor only installs the instrumentation returned for one
 * class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ViewCapabilities extends BaseProvider {

	public ViewCapabilities() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ViewCapabilitiesInstrumentation"));
	}
}
