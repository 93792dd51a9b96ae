package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AuthorizedSubject extends BaseAssociatorProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_AuthorizedSubject",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_AuthorizedSubject" };

	public AuthorizedSubject() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedSubjectInstrumentation"));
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
	protected void assocEnumerate(final CustomCloseableIterator<?> pIter, final CIMObjectPath pOP,
			final CIMObjectPath pAssoc, final String pAssocClass, final String pRole, final String pResultRole,
			final String[] pPropList, final String pFilterQueryLanguage, final String pFilterQuery,
			final boolean pContinueOnError, final boolean pIsObjectPath) throws WBEMException {
		getInstrumentation().assocEnumerate(pIter, pOP, pAssoc, pAssocClass, pRole, pResultRole, pPropList,
				pFilterQueryLanguage, pFilterQuery, pContinueOnError, pIsObjectPath);
	}

	@Override
	protected void refEnumerate(final CustomCloseableIterator<?> pIter, final CIMObjectPath pOP,
			final CIMObjectPath pAssoc, final String pRole, final String[] pPropList, final String pFilterQueryLanguage,
			final String pFilterQuery, final boolean pContinueOnError, final boolean pIsObjectPath)
			throws WBEMException {
		getInstrumentation().refEnumerate(pIter, pOP, pAssoc, pRole, pPropList, pFilterQueryLanguage, pFilterQuery,
				pContinueOnError, pIsObjectPath);
	}

	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
