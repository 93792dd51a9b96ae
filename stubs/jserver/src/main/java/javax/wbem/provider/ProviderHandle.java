/*
 * Stand-in for javax.wbem.provider.ProviderHandle of the JSR48 provider API, which the served
 * org.sentrysoftware:wbem jar lacks: the in-process handle through which providers call back into
 * the WBEM server. Written from its implementation, com.ws.wbem.jserver.ProviderClient.
 */
package javax.wbem.provider;

import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

public interface ProviderHandle {

	CloseableIterator<CIMClass> associatorClasses(CIMObjectPath pObjectName, String pAssocClass,
			String pResultClass, String pRole, String pResultRole, boolean pIncludeQualifiers)
			throws WBEMException;

	CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath pObjectName, String pAssocClass,
			String pResultClass, String pRole, String pResultRole, String[] pPropertyList)
			throws WBEMException;

	EnumerateResponse<CIMInstance> associators(CIMObjectPath pInstancePath, String pAssocClass,
			String pResultClass, String pRole, String pResultRole, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, UnsignedInteger32 pTimeout,
			boolean pContinueOnError, UnsignedInteger32 pMaxObjects) throws WBEMException;

	void close();

	void closeEnumeration(CIMObjectPath pTarget, String pContext) throws WBEMException;

	void createClass(CIMClass pClass) throws WBEMException;

	CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException;

	void createQualifierType(CIMQualifierType<?> pQualifierType) throws WBEMException;

	void deleteClass(CIMObjectPath pTarget) throws WBEMException;

	void deleteInstance(CIMObjectPath pTarget) throws WBEMException;

	void deleteQualifierType(CIMObjectPath pTarget) throws WBEMException;

	void deliverEvent(CIMInstance pIndication, CIMInstance[] pIndicationSubscriptions);

	CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath pPath, boolean pDeep, boolean pLocalOnly,
			boolean pIncludeQualifiers) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList)
			throws WBEMException;

	EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath pClassPath, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, UnsignedInteger32 pTimeout,
			boolean pContinueOnError, UnsignedInteger32 pMaxObjects) throws WBEMException;

	CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath pPath)
			throws WBEMException;

	CloseableIterator<CIMInstance> execQuery(CIMObjectPath pPath, String pQuery, String pQueryLanguage)
			throws WBEMException;

	EnumerateResponse<CIMInstance> execQueryInstances(CIMObjectPath pPath, String pFilterQuery,
			String pFilterQueryLanguage, boolean pReturnQueryResultClass, UnsignedInteger32 pTimeout,
			boolean pContinueOnError, UnsignedInteger32 pMaxObjects, CIMClass pQueryResultClass)
			throws WBEMException;

	CIMClass getClass(CIMObjectPath pPath, boolean pLocalOnly, boolean pIncludeQualifiers)
			throws WBEMException;

	IndicationProvider getIndicationProvider(CIMObjectPath pClass) throws WBEMException;

	CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException;

	EnumerateResponse<CIMInstance> getInstances(CIMObjectPath pPath, String pContext,
			UnsignedInteger32 pMaxObjects) throws WBEMException;

	EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath pPath, String pContext,
			UnsignedInteger32 pMaxObjects) throws WBEMException;

	/**
	 * javax.wbem.provider.Principal, javax.wbem.provider.SessionID and javax.wbem.provider.ClientHost
	 * of the request being served.
	 */
	String getProperty(String pName);

	CIMQualifierType<?> getQualifierType(CIMObjectPath pName) throws WBEMException;

	Locale[] getRequestedLocales();

	void initialize(CIMObjectPath pName, Subject pSubject, Locale[] pLocales) throws WBEMException;

	Object invokeMethod(CIMObjectPath pName, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException;

	void modifyClass(CIMClass pClass) throws WBEMException;

	void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException;

	void modifyQualifierType(CIMQualifierType<?> pQualifierType) throws WBEMException;

	CloseableIterator<CIMClass> referenceClasses(CIMObjectPath pObjectName, String pResultClass,
			String pRole, boolean pIncludeQualifiers) throws WBEMException;

	CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath pObjectName, String pResultClass,
			String pRole, String[] pPropertyList) throws WBEMException;

	EnumerateResponse<CIMInstance> references(CIMObjectPath pInstancePath, String pResultClass,
			String pRole, String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery,
			UnsignedInteger32 pTimeout, boolean pContinueOnError, UnsignedInteger32 pMaxObjects)
			throws WBEMException;

	void setLocales(Locale[] pLocales);

	void setProperty(String pName, String pValue);
}
