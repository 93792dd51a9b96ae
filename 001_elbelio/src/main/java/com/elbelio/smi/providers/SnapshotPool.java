package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class SnapshotPool extends BaseProvider {

	public SnapshotPool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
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
		// its instrumentation listens to the storage pools' filters
		return StoragePool.SUPPORTED_INDICATIONS;
	}
}
