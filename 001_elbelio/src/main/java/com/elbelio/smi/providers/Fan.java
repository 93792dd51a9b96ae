/*
 * Provider that installs FanInstrumentation, looked up by fully qualified class name, on
 * construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class Fan extends BaseProvider {

	public Fan() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FanInstrumentation"));
	}
}
