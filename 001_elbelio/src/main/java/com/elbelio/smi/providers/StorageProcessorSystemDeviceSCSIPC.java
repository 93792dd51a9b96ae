/*
 * Association provider on BaseAssociatorProvider; its constructor only installs the
 * instrumentation returned for one fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageProcessorSystemDeviceSCSIPC extends BaseAssociatorProvider {

	public StorageProcessorSystemDeviceSCSIPC() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemDeviceSCSIPCInstrumentation"));
	}
}
