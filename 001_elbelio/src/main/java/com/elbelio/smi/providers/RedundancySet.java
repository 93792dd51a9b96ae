/*
 * Provider that installs RedundancySetInstrumentation, looked up by fully qualified class name, at
 * construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class RedundancySet extends BaseProvider {

	public RedundancySet() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.RedundancySetInstrumentation"));
	}
}
