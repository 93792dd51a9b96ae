/*
 * Provider on BaseProvider whose constructor only installs the instrumentation named by one class
 * name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageTier extends BaseProvider {

	public StorageTier() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"));
	}
}
