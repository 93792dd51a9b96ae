/*
 * Gives instance providers a default in which each create, delete, enumerate, get and modify
 * operation fails with the operation-not-supported error, so a subclass overrides only the
 * operations its class really supports. Queries go through enumerateInstances, so a subclass that
 * overrides enumeration gets query support without any more code. Each error carries the object
 * path of the request and the operation that was asked for.
 */
package com.ws.wbem.jserver.profiles.common;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Base of the instance providers: each operation a provider does not override is not supported,
 * except execQuery, which runs the query over the provider's own enumeration.
 */
public abstract class BaseInstanceProvider extends WSBaseProvider implements PullInstanceProvider {

	/** The class the provider serves. */
	protected String mClassName;

	@Override
	public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
		// The path comes from the instance itself, so the error reports the path the client sent
		// with the instance.
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(),
				WBEMOperation.CREATEINSTANCE, null);
	}

	@Override
	public void deleteInstance(CIMObjectPath op) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(op,
				WBEMOperation.DELETEINSTANCE, null);
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError)
			throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(op,
				WBEMOperation.ENUMERATEINSTANCES, null);
	}

	@Override
	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query, String ql)
			throws WBEMException {
		// The enumeration asks for no property list, no filter and no continue-on-error, so the
		// query sees whole instances. Without an enumerateInstances override, this throws the
		// not-supported error for ENUMERATEINSTANCES, not for a query operation.
		return execQuery(op, query, ql, enumerateInstances(op, null, null, null, false));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(op,
				WBEMOperation.GETINSTANCE, null);
	}

	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(),
				WBEMOperation.MODIFYINSTANCE, null);
	}
}
