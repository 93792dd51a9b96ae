/*
 * Provider on BaseProvider for storage pools: its constructor installs the pool instrumentation,
 * and it reports four WQL filters covering creation, deletion and modification of CIM_StoragePool
 * instances, plus modifications that change TotalManagedSpace. The filter array has package
 * visibility, so ThinProvisioningPool returns the same array object.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StoragePool extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool "
					+ "AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace" };

	public StoragePool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
