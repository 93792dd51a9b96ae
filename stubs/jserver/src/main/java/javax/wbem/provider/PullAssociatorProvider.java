/*
 * Stand-in for javax.wbem.provider.PullAssociatorProvider of the JSR48 provider API, which the served
 * org.sentrysoftware:wbem jar lacks: the association operations a provider serves.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface PullAssociatorProvider extends Provider {

	CloseableIterator<CIMInstance> associators(CIMObjectPath pAssociationClass, CIMObjectPath pObjectName,
			String pResultClass, String pRole, String pResultRole, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError)
			throws WBEMException;

	CloseableIterator<CIMInstance> references(CIMObjectPath pAssociationClass, CIMObjectPath pObjectName,
			String pRole, String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery,
			boolean pContinueOnError) throws WBEMException;
}
