/*
 * Association provider for the Ethernet port that implements the IP protocol endpoint: requests go
 * to the iSCSI instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class EthernetPortForIPProtocolEndpointImplementation extends BaseAssociatorProvider {

	public EthernetPortForIPProtocolEndpointImplementation() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.EthernetPortForIPProtocolEndpointImplementationInstrumentation"));
	}
}
