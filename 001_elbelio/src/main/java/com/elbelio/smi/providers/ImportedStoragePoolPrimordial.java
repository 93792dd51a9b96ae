/*
 * Provider that installs ImportedStoragePoolPrimordialInstrumentation and advertises a single
 * filter, which matches any modification of an instance that is a CIM_StoragePool.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ImportedStoragePoolPrimordial extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool" };

	public ImportedStoragePoolPrimordial() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// The list holds no creation or deletion filter, only that one unconditional modification
		// query.
		return SUPPORTED_INDICATIONS;
	}
}
