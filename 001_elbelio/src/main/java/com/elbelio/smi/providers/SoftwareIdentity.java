/*
 * Provider that installs SoftwareIdentityInstrumentation, obtained by class name from
 * BaseInstrumentation, when it is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SoftwareIdentity extends BaseProvider {

	public SoftwareIdentity() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SoftwareIdentityInstrumentation"));
	}
}
