/*
 * Stand-in for javax.wbem.provider.PullInstanceProvider of the JSR48 provider API, which the served
 * org.sentrysoftware:wbem jar lacks: the instance operations a provider serves.
 */
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface PullInstanceProvider extends Provider {

	CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException;

	void deleteInstance(CIMObjectPath pPath) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pClassPath, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError)
			throws WBEMException;

	CloseableIterator<CIMInstance> execQuery(CIMObjectPath pClassPath, String pQuery,
			String pQueryLanguage) throws WBEMException;

	CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException;

	Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException;

	void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException;
}
