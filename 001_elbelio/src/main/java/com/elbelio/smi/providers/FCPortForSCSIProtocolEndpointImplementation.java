/*
 * Association provider whose only code installs
 * FCPortForSCSIProtocolEndpointImplementationInstrumentation, fetched from BaseInstrumentation by
 * its fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class FCPortForSCSIProtocolEndpointImplementation extends BaseAssociatorProvider {

	public FCPortForSCSIProtocolEndpointImplementation() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortForSCSIProtocolEndpointImplementationInstrumentation"));
	}
}
