/*
 * Provider on BaseProvider that installs the volume instrumentation and reports three filters:
 * creation, deletion and modification of any CIM_StorageVolume instance. IndicationsTest
 * subscribes with the first two of these exact queries.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageVolume extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume" };

	public StorageVolume() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
