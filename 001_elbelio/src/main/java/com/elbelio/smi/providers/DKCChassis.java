/*
 * Instance provider for DKC chassis, served by the instrumentation its constructor creates from
 * the class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DKCChassis extends BaseProvider {

	public DKCChassis() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"));
	}
}
