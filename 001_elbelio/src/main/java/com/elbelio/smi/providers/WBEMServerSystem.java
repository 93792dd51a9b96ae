/*
 * Provider on BaseProvider whose constructor only installs the instrumentation returned for one
 * class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class WBEMServerSystem extends BaseProvider {

	public WBEMServerSystem() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.WBEMServerSystemInstrumentation"));
	}
}
