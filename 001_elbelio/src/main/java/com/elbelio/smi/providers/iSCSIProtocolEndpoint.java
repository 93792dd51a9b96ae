/*
 * Provider on BaseProvider whose constructor installs an instrumentation taken from the iSCSI
 * instrumentation subpackage.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class iSCSIProtocolEndpoint extends BaseProvider {

	public iSCSIProtocolEndpoint() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.iSCSIProtocolEndpointInstrumentation"));
	}
}
