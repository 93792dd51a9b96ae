/*
 * Instance provider for DKC locations; reads, changes and method calls are passed to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DKCLocation extends BaseProvider {

	public DKCLocation() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCLocationInstrumentation"));
	}
}
