/*
 * Association provider whose constructor obtains
 * HostedStorageProcessorSystemSCSIProtocolEndpointInstrumentation from BaseInstrumentation by
 * fully qualified class name and installs it with setInstrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedStorageProcessorSystemSCSIProtocolEndpoint extends BaseAssociatorProvider {

	public HostedStorageProcessorSystemSCSIProtocolEndpoint() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedStorageProcessorSystemSCSIProtocolEndpointInstrumentation"));
	}
}
