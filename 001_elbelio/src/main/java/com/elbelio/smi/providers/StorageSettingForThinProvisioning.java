/*
 * Provider on BaseProvider whose constructor only installs the instrumentation that
 * BaseInstrumentation returns for one class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageSettingForThinProvisioning extends BaseProvider {

	public StorageSettingForThinProvisioning() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingForThinProvisioningInstrumentation"));
	}
}
