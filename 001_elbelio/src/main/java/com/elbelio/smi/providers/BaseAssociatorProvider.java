/*
 * Adds the pull associator operations to BaseProvider. associators and references first check that
 * the user may read, then have assocEnumerate or refEnumerate fill a new iterator, and return that
 * iterator. Both pass isObjectPath false, so the caller gets full instances, not paths. A subclass
 * can override either hook to build the results itself. Otherwise the instrumentation set in the
 * constructor does the work, and it has to be a BaseAssocInstrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * Base of the providers of association classes.
 */
public abstract class BaseAssociatorProvider extends BaseProvider implements PullAssociatorProvider {

	/**
	 * Narrows the type so the association calls compile. An instrumentation of any other class
	 * fails here with ClassCastException on first use, and a null one fails with CIM_ERR_FAILED in
	 * the base method.
	 */
	@Override
	protected BaseAssocInstrumentation getInstrumentation() throws WBEMException {
		return (BaseAssocInstrumentation) super.getInstrumentation();
	}

	/**
	 * Adds the instances associated with objectName through assocName to iter and finishes it: by
	 * default those of the instrumentation.
	 */
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// The boolean flags and the filter query pass through unchanged; the provider adds no
		// filtering of its own.
		getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	/**
	 * Adds the assocName associations that refer to objectName to iter and finishes it: by default
	 * those of the instrumentation.
	 */
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Unlike assocEnumerate, there is no resultClass or resultRole here, because references
		// returns the association instances themselves.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);
	}

	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError) throws WBEMException {
		// Checks read rights before any work is done, so a denied user gets the WBEMException and
		// no iterator is created.
		authorizeGet();
		CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
		// Passes false for isObjectPath: the iterator is filled with instances, which matches the
		// CIMInstance element type of the iterator.
		assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, false);
		// The hook has already finished the iterator, so the caller reads only the results added
		// during that call.
		return iter;
	}

	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
			throws WBEMException {
		// The read check comes before the iterator is built, the same as in associators.
		authorizeGet();
		CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
		// Passes false for isObjectPath, so the association instances themselves go into the
		// iterator, not their paths.
		refEnumerate(iter, assocName, objectName, role, propertyList, filterQueryLanguage, filterQuery,
				continueOnError, false);
		return iter;
	}
}
