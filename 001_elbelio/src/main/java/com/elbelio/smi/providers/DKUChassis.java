/*
 * Instance provider for DKU chassis, served by the instrumentation its constructor creates from
 * the class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DKUChassis extends BaseProvider {

	public DKUChassis() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"));
	}
}
