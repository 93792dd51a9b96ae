/*
 * Provider that installs QueryCapabilitiesInstrumentation, obtained by class name from
 * BaseInstrumentation, when it is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class QueryCapabilities extends BaseProvider {

	public QueryCapabilities() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.QueryCapabilitiesInstrumentation"));
	}
}
