/*
 * Provider that installs LDEVExtentInstrumentation, found by fully qualified class name, when it
 * is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class LDEVExtent extends BaseProvider {

	public LDEVExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.LDEVExtentInstrumentation"));
	}
}
