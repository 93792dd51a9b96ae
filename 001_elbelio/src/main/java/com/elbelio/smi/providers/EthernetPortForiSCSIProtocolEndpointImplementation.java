/*
 * Association provider for the Ethernet port that implements the iSCSI protocol endpoint: after
 * the read check, requests go to the iSCSI instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class EthernetPortForiSCSIProtocolEndpointImplementation extends BaseAssociatorProvider {

	public EthernetPortForiSCSIProtocolEndpointImplementation() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.EthernetPortForiSCSIProtocolEndpointImplementationInstrumentation"));
	}
}
