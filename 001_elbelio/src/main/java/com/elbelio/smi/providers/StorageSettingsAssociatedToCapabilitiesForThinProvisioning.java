/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * thin-provisioning instrumentation that BaseInstrumentation returns for one fully qualified class
 * name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageSettingsAssociatedToCapabilitiesForThinProvisioning extends BaseAssociatorProvider {

	public StorageSettingsAssociatedToCapabilitiesForThinProvisioning() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingsAssociatedToCapabilitiesForThinProvisioningInstrumentation"));
	}
}
