/*
 * Association provider on BaseAssociatorProvider whose constructor only installs an
 * instrumentation taken from the iSCSI instrumentation subpackage.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class iSCSIProtocolEndpointAvailableForSCSIPC extends BaseAssociatorProvider {

	public iSCSIProtocolEndpointAvailableForSCSIPC() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.iSCSIProtocolEndpointAvailableForSCSIPCInstrumentation"));
	}
}
