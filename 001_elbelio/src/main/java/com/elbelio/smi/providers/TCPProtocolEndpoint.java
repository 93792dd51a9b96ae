/*
 * Provider on BaseProvider whose constructor installs an instrumentation taken from the iSCSI
 * instrumentation subpackage.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class TCPProtocolEndpoint extends BaseProvider {

	public TCPProtocolEndpoint() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.TCPProtocolEndpointInstrumentation"));
	}
}
