/*
 * Serves a CIM association class by forwarding every request to one instrumentation object set in
 * the constructor. Association and reference traversals reach assocEnumerate and refEnumerate with
 * all caller arguments unchanged, and plain enumeration adds two null arguments. Only getInstance
 * calls authorizeGet before it delegates. The provider holds no state of its own, so changes in
 * behaviour belong in the instrumentation class named in the constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The AllocatedFromImportedStoragePoolPrimordial CIM Provider
 * 
 * 
 */
public class AllocatedFromImportedStoragePoolPrimordial extends BaseAssociatorProvider {
	/**
	 * Constructor
	 */
	public AllocatedFromImportedStoragePoolPrimordial() {
		super();
		// The instrumentation is chosen by its fully qualified class name; nothing here checks its
		// type, so the string must name the class that implements this association.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedFromImportedStoragePoolPrimordialInstrumentation"));
	}

	@Override
	protected void assocEnumerate(final CustomCloseableIterator<?> pIter, final CIMObjectPath pOP, final CIMObjectPath pAssoc,
			final String pAssocClass, final String pRole, final String pResultRole, final String[] pPropList,
			final String pFilterQueryLanguage, final String pFilterQuery, final boolean pContinueOnError,
			final boolean pIsObjectPath) throws WBEMException {
		
		// Association and reference enumeration delegate without calling authorizeGet;
		// associators and references authorize before calling them, as getInstance and
		// enumerateInstances do.
		getInstrumentation().assocEnumerate(pIter, pOP, pAssoc, pAssocClass, pRole, pResultRole, pPropList,
				pFilterQueryLanguage, pFilterQuery, pContinueOnError, pIsObjectPath);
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
		// Of the four overrides, only getInstance calls authorizeGet itself; the instance comes
		// straight from the instrumentation, unchanged.
		authorizeGet();
		return getInstrumentation().getInstance(pOP, pPropertyList);
	}

	@Override
	protected void refEnumerate(final CustomCloseableIterator<?> pIter, final CIMObjectPath pOP, final CIMObjectPath pAssoc,
			final String pRole, final String[] pPropList, final String pFilterQueryLanguage, final String pFilterQuery,
			final boolean pContinueOnError, final boolean pIsObjectPath) throws WBEMException {
		
		getInstrumentation().refEnumerate(pIter, pOP, pAssoc, pRole, pPropList, pFilterQueryLanguage, pFilterQuery,
				pContinueOnError, pIsObjectPath);
	}

}
