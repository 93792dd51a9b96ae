/*
 * Provider that installs PowerSupplyInstrumentation, looked up by fully qualified class name, on
 * construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class PowerSupply extends BaseProvider {

	public PowerSupply() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PowerSupplyInstrumentation"));
	}
}
