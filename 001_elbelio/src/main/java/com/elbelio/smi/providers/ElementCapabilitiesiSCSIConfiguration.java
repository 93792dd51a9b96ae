/*
 * Association provider for the capabilities of the iSCSI configuration: after the read check,
 * requests go to the iSCSI instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ElementCapabilitiesiSCSIConfiguration extends BaseAssociatorProvider {

	public ElementCapabilitiesiSCSIConfiguration() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.ElementCapabilitiesiSCSIConfigurationInstrumentation"));
	}
}
