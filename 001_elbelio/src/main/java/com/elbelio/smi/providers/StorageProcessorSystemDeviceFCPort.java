/*
 * Association provider on BaseAssociatorProvider; its constructor only installs the
 * instrumentation returned for one fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageProcessorSystemDeviceFCPort extends BaseAssociatorProvider {

	public StorageProcessorSystemDeviceFCPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemDeviceFCPortInstrumentation"));
	}
}
