/*
 * Provider on BaseProvider whose constructor only installs the instrumentation returned for one
 * fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ThinProvisioningPoolSetting extends BaseProvider {

	public ThinProvisioningPoolSetting() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolSettingInstrumentation"));
	}
}
