/*
 * Provider on BaseProvider that installs the thin-pool instrumentation and returns the very array
 * object StoragePool holds as its filters, so the two providers always report identical filters.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ThinProvisioningPool extends BaseProvider {

	public ThinProvisioningPool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// its instrumentation listens to the storage pools' filters
		return StoragePool.SUPPORTED_INDICATIONS;
	}
}
