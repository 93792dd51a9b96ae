/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * instrumentation that BaseInstrumentation returns for one class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ThinProvisioningVolumeSettingVolumeView extends BaseAssociatorProvider {

	public ThinProvisioningVolumeSettingVolumeView() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeSettingVolumeViewInstrumentation"));
	}
}
