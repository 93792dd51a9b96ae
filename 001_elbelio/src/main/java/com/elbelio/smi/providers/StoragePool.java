package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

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
	protected void enumerate(final CustomCloseableIterator<?> pIter, final CIMObjectPath pOP, final String[] pPropList,
			final String pFilterQueryLanguage, final String pFilterQuery, final boolean pContinueOnError,
			final boolean pIsObjectPath) throws WBEMException {
		getInstrumentation().enumerate(pIter, pOP, pPropList, pFilterQueryLanguage, pFilterQuery, pContinueOnError,
				pIsObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath pOP, final String[] pPropertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(pOP, pPropertyList);
	}

	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
