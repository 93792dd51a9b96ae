/*
 * Instance provider for DKU locations; reads, changes and method calls are passed to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DKULocation extends BaseProvider {

	public DKULocation() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKULocationInstrumentation"));
	}
}
