/*
 * Provider on BaseProvider that installs the primordial-pool instrumentation and reports one
 * filter, modifications of any CIM_StoragePool instance, without the creation and deletion filters
 * StoragePool reports.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StoragePoolPrimordial extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool" };

	public StoragePoolPrimordial() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
