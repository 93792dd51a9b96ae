/*
 * Association provider whose associator and reference results come from the instrumentation named
 * below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ComponentCS extends BaseAssociatorProvider {

	public ComponentCS() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ComponentCSInstrumentation"));
	}
}
