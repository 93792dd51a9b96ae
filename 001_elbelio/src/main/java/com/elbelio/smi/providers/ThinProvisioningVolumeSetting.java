/*
 * Provider on BaseProvider whose constructor only installs the instrumentation returned for one
 * fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ThinProvisioningVolumeSetting extends BaseProvider {

	public ThinProvisioningVolumeSetting() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeSettingInstrumentation"));
	}
}
