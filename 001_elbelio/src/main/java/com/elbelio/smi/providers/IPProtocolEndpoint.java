/*
 * Provider that installs IPProtocolEndpointInstrumentation, loaded from the iSCSI subpackage of
 * instrumentation rather than its top level.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class IPProtocolEndpoint extends BaseProvider {

	public IPProtocolEndpoint() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.IPProtocolEndpointInstrumentation"));
	}
}
