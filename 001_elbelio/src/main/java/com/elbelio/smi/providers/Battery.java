/*
 * Instance provider for batteries, backed by the instrumentation its constructor loads by class
 * name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class Battery extends BaseProvider {

	public Battery() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BatteryInstrumentation"));
	}
}
