/*
 * Association provider on BaseAssociatorProvider whose constructor installs an instrumentation
 * whose class name ends in SCSIPEInstrumentation, not in the provider's own name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageProcessorSystemDeviceSCSIProtocolEndpoint extends BaseAssociatorProvider {

	public StorageProcessorSystemDeviceSCSIProtocolEndpoint() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemDeviceSCSIPEInstrumentation"));
	}
}
