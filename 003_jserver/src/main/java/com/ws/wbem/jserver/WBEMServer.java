/*
 * Declares what a protocol adapter calls for each decoded request: class, qualifier type and
 * instance operations, association queries, method invocation and the pull operations. The pull
 * opens (associators, enumerateInstances, execQueryInstances, references) take maxObjects and a
 * timeout and return an EnumerateResponse. getInstances, getInstancesWithPath and closeEnumeration
 * continue or end that enumeration by its context string. The caller's WBEMServerAuthentication is
 * passed last, except to deliverEvent and getIndicationProvider.
 */
package com.ws.wbem.jserver;

import java.util.ArrayList;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;

/**
 * The intrinsic operations of the WBEM server, as a protocol adapter calls them for each request it
 * decodes. Every operation but deliverEvent and getIndicationProvider is authenticated and authorized
 * with the request's WBEMServerAuthentication.
 */
public interface WBEMServer {

	/**
	 * Works at class level, so it returns classes, takes includeQualifiers and takes no property
	 * list.
	 */
	CloseableIterator<CIMClass> associatorClasses(CIMObjectPath target, String assocClass,
			String resultClass, String role, String resultRole, boolean includeQualifiers,
			WBEMServerAuthentication auth) throws WBEMException;

	/**
	 * Instance form of associatorClasses, returning the whole result as one iterator instead of in
	 * pull batches.
	 */
	CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath target, String assocClass,
			String resultClass, String role, String resultRole, String[] propertyList,
			WBEMServerAuthentication auth) throws WBEMException;

	/**
	 * Pull form of the associator query; maxObjects bounds the first batch, and timeout is how
	 * long the enumeration context may wait for the next pull.
	 */
	EnumerateResponse<CIMInstance> associators(CIMObjectPath target, String assocClass,
			String resultClass, String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery, UnsignedInteger32 timeout,
			boolean continueOnError, UnsignedInteger32 maxObjects, WBEMServerAuthentication auth)
			throws WBEMException;

	/**
	 * Ends an open enumeration named by the context string from an earlier pull response.
	 */
	void closeEnumeration(CIMObjectPath target, String enumerationContext,
			WBEMServerAuthentication auth) throws WBEMException;

	void createClass(CIMClass cc, WBEMServerAuthentication auth) throws WBEMException;

	CIMObjectPath createInstance(CIMInstance ci, WBEMServerAuthentication auth) throws WBEMException;

	void createQualifierType(CIMQualifierType<?> qt, WBEMServerAuthentication auth)
			throws WBEMException;

	void deleteClass(CIMObjectPath target, WBEMServerAuthentication auth) throws WBEMException;

	void deleteInstance(CIMObjectPath target, WBEMServerAuthentication auth) throws WBEMException;

	void deleteQualifierType(CIMObjectPath target, WBEMServerAuthentication auth)
			throws WBEMException;

	/**
	 * Takes no authentication, unlike the request operations.
	 */
	void deliverEvent(CIMInstance indication, CIMInstance[] indicationSubscriptions);

	CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath target, boolean deep,
			boolean localOnly, boolean includeQualifiers, WBEMServerAuthentication auth)
			throws WBEMException;

	/**
	 * This overload opens a pull enumeration and returns at most maxObjects instances; the
	 * overload below returns all instances as one iterator.
	 */
	EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath target, boolean deep,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			UnsignedInteger32 timeout, boolean continueOnError, UnsignedInteger32 maxObjects,
			WBEMServerAuthentication auth) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target, boolean deep,
			String[] propertyList, WBEMServerAuthentication auth) throws WBEMException;

	CloseableIterator<CIMQualifierType<?>> enumQualifierTypes(CIMObjectPath target,
			WBEMServerAuthentication auth) throws WBEMException;

	/**
	 * Takes the query before its language, while execQueryInstances takes them the other way
	 * round: filterQuery, then filterQueryLanguage.
	 */
	CloseableIterator<CIMInstance> execQuery(CIMObjectPath target, String query, String ql,
			WBEMServerAuthentication auth) throws WBEMException;

	EnumerateResponse<CIMInstance> execQueryInstances(CIMObjectPath target, String filterQuery,
			String filterQueryLanguage, boolean returnQueryResultClass, UnsignedInteger32 timeout,
			boolean continueOnError, UnsignedInteger32 maxObjects, CIMClass queryResultClass,
			WBEMServerAuthentication auth) throws WBEMException;

	CIMClass getClass(CIMObjectPath target, boolean localOnly, boolean includeQualifiers,
			WBEMServerAuthentication auth) throws WBEMException;

	/**
	 * Takes only the class path and no authentication.
	 */
	IndicationProvider getIndicationProvider(CIMObjectPath pClass) throws WBEMException;

	CIMInstance getInstance(CIMObjectPath target, String[] propertyList,
			WBEMServerAuthentication auth) throws WBEMException;

	/**
	 * The two pull calls differ only in whether they return instances or instances with their
	 * paths (see OperationIteratorType).
	 */
	EnumerateResponse<CIMInstance> getInstances(CIMObjectPath op, String enumerationContext,
			UnsignedInteger32 maxObjects, WBEMServerAuthentication auth) throws WBEMException;

	EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath op, String enumerationContext,
			UnsignedInteger32 maxObjects, WBEMServerAuthentication auth) throws WBEMException;

	CIMQualifierType<?> getQualifierType(CIMObjectPath target, WBEMServerAuthentication auth)
			throws WBEMException;

	/**
	 * The caller supplies outArgs to receive the output arguments; the returned Object is the
	 * method's own return value.
	 */
	Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs,
			ArrayList<CIMArgument<?>> outArgs, WBEMServerAuthentication auth) throws WBEMException;

	void modifyClass(CIMClass cc, WBEMServerAuthentication auth) throws WBEMException;

	void modifyInstance(CIMInstance ci, String[] propertyList, WBEMServerAuthentication auth)
			throws WBEMException;

	void modifyQualifierType(CIMQualifierType<?> qt, WBEMServerAuthentication auth)
			throws WBEMException;

	/**
	 * The reference queries take no assocClass; resultClass names the association class to follow
	 * from the target.
	 */
	CloseableIterator<CIMClass> referenceClasses(CIMObjectPath target, String resultClass,
			String role, boolean includeQualifiers, WBEMServerAuthentication auth)
			throws WBEMException;

	CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath target, String resultClass,
			String role, String[] propertyList, WBEMServerAuthentication auth) throws WBEMException;

	/**
	 * Pull form of the reference query, with the same maxObjects, timeout and continueOnError
	 * arguments as associators.
	 */
	EnumerateResponse<CIMInstance> references(CIMObjectPath target, String resultClass, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			UnsignedInteger32 timeout, boolean continueOnError, UnsignedInteger32 maxObjects,
			WBEMServerAuthentication auth) throws WBEMException;
}
