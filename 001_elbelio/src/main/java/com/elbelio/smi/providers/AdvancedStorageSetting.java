/*
 * Serves a CIM class by passing enumeration and single-instance requests to one instrumentation
 * object chosen in the constructor. getInstance calls authorizeGet before it delegates, while
 * enumerate delegates directly, and the provider keeps no state of its own beyond the
 * instrumentation held through BaseProvider.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The AdvancedStorageSetting CIM Provider
 * 
 * 
 */
public class AdvancedStorageSetting extends BaseProvider {

	/**
	 * Constructor
	 */
	public AdvancedStorageSetting() {
		super();
		// The instrumentation is requested by its fully qualified class name, so this string has
		// to stay in step with that class's package and simple name.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AdvancedStorageSettingInstrumentation"));
	}

	@Override
	protected void enumerate(final CustomCloseableIterator<?> pIter, final CIMObjectPath pOP,
			final String[] pPropList, final String pFilterQueryLanguage, final String pFilterQuery,
			final boolean pContinueOnError, final boolean pIsObjectPath) throws WBEMException {

		// No authorizeGet here; enumerateInstances authorizes before calling this. The two
		// trailing nulls are passed as they stand.
		getInstrumentation().enumerate(pIter, pOP, pPropList, pFilterQueryLanguage, pFilterQuery, pContinueOnError,
				pIsObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath pOP, final String[] pPropertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(pOP, pPropertyList);
	}

}
