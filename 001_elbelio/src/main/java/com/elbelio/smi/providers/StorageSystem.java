/*
 * Provider on BaseProvider whose constructor only installs the instrumentation named by one class
 * name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageSystem extends BaseProvider {

	public StorageSystem() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"));
	}
}
