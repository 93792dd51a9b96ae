/*
 * Provider that installs SnapshotPoolInstrumentation and, instead of a list of its own, hands out
 * StoragePool's filter list.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotPool extends BaseProvider {

	public SnapshotPool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
	}

	/**
	 * This returns the very array object StoragePool holds, so any edit to StoragePool's list
	 * changes this provider's list too.
	 */
	@Override
	public String[] getSupportedIndications() {
		// its instrumentation listens to the storage pools' filters
		return StoragePool.SUPPORTED_INDICATIONS;
	}
}
