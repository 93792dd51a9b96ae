/*
 * Provider on BaseProvider whose constructor only installs an instrumentation taken from the iSCSI
 * instrumentation subpackage.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class iSCSIConfigurationCapabilities extends BaseProvider {

	public iSCSIConfigurationCapabilities() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.iSCSIConfigurationCapabilitiesInstrumentation"));
	}
}
