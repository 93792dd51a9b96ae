/*
 * Association provider whose associators and references are checked for read rights first and then
 * come from the instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ConcreteIdentity extends BaseAssociatorProvider {

	public ConcreteIdentity() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ConcreteIdentityInstrumentation"));
	}
}
