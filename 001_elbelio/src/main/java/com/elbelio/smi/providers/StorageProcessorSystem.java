/*
 * Provider on BaseProvider whose constructor installs the instrumentation returned for one fully
 * qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageProcessorSystem extends BaseProvider {

	public StorageProcessorSystem() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"));
	}
}
