/*
 * Association provider whose associator and reference requests, once read rights pass, go to the
 * instrumentation loaded by class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class AuthorizedTarget extends BaseAssociatorProvider {

	public AuthorizedTarget() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedTargetInstrumentation"));
	}
}
