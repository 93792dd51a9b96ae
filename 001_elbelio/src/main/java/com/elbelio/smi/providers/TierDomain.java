/*
 * Provider on BaseProvider whose constructor only installs the instrumentation named by one class
 * name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class TierDomain extends BaseProvider {

	public TierDomain() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation"));
	}
}
