/*
 * Provider that installs LunMaskPrivilegeServiceInstrumentation, obtained from BaseInstrumentation
 * by class name, in its constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class LunMaskPrivilegeService extends BaseProvider {

	public LunMaskPrivilegeService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.LunMaskPrivilegeServiceInstrumentation"));
	}
}
