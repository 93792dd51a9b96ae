/*
 * Provider that installs MaskingCapabilitiesInstrumentation, obtained by class name from
 * BaseInstrumentation, when it is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class MaskingCapabilities extends BaseProvider {

	public MaskingCapabilities() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.MaskingCapabilitiesInstrumentation"));
	}
}
