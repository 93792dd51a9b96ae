/*
 * Provider that installs StorageHardwareIDInstrumentation and advertises six filters for
 * CIM_StorageHardwareID: creation, deletion, and changes in IDType or StorageID.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageHardwareID extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageHardwareID",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageHardwareID",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID "
					+ "AND SourceInstance.IDType <> PreviousInstance.IDType",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID "
					+ "AND SourceInstance.CIM_StorageHardwareID::IDType <> PreviousInstance.CIM_StorageHardwareID::IDType",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID "
					+ "AND SourceInstance.StorageID <> PreviousInstance.StorageID",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID "
					+ "AND SourceInstance.CIM_StorageHardwareID::StorageID <> PreviousInstance.CIM_StorageHardwareID::StorageID" };

	public StorageHardwareID() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// Each watched property appears twice, once bare and once qualified as
		// CIM_StorageHardwareID::, which gives four modification filters. A change to some other
		// property alone matches none of them, while creation and deletion match unconditionally.
		return SUPPORTED_INDICATIONS;
	}
}
