package com.ws.wbem.jserver;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The server's store of classes, qualifier types and stored instances. Its instance and association
 * operations have the signatures of the pull provider interfaces, so pass-through providers can
 * hand requests on to it.
 */
public interface CIMRepository {

	/** Opens (and on first use fills) the repository kept in the given directory. */
	void init(String pDirectory, ProviderHandle pHandle) throws Exception;

	void shutdown();

	// classes

	CIMClass getClass(CIMObjectPath pPath, boolean pLocalOnly, boolean pIncludeQualifiers)
			throws WBEMException;

	/** The subclasses of the class named by the path (deep: all descendants), not the class itself. */
	CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath pPath, boolean pDeep, boolean pLocalOnly,
			boolean pIncludeQualifiers) throws WBEMException;

	CloseableIterator<CIMObjectPath> enumerateClassNames(CIMObjectPath pPath, boolean pDeep)
			throws WBEMException;

	void createClass(CIMClass pClass) throws WBEMException;

	void modifyClass(CIMClass pClass) throws WBEMException;

	void deleteClass(CIMObjectPath pPath) throws WBEMException;

	/** The classes associated to the path's class through association classes. */
	CloseableIterator<CIMClass> associatorClasses(CIMObjectPath pPath, String pAssocClass,
			String pResultClass, String pRole, String pResultRole, boolean pIncludeQualifiers)
			throws WBEMException;

	/** The association classes that refer to the path's class; an empty string filters nothing. */
	CloseableIterator<CIMClass> referenceClasses(CIMObjectPath pPath, String pAssocClass, String pRole,
			String pResultClass, boolean pIncludeQualifiers) throws WBEMException;

	// qualifier types

	CIMQualifierType<?> getQualifierType(CIMObjectPath pPath) throws WBEMException;

	CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath pPath)
			throws WBEMException;

	void createQualifierType(CIMQualifierType<?> pQualifierType) throws WBEMException;

	void modifyQualifierType(CIMQualifierType<?> pQualifierType) throws WBEMException;

	void deleteQualifierType(CIMObjectPath pPath) throws WBEMException;

	// stored instances

	CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException;

	CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException;

	void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException;

	void deleteInstance(CIMObjectPath pPath) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pClassPath, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError)
			throws WBEMException;

	CloseableIterator<CIMInstance> associators(CIMObjectPath pAssociationClass, CIMObjectPath pObjectName,
			String pResultClass, String pRole, String pResultRole, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError)
			throws WBEMException;

	CloseableIterator<CIMInstance> references(CIMObjectPath pAssociationClass, CIMObjectPath pObjectName,
			String pRole, String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery,
			boolean pContinueOnError) throws WBEMException;
}
