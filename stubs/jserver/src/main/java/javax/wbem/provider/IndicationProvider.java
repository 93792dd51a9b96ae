/*
 * Stand-in for javax.wbem.provider.IndicationProvider of the JSR48 provider API, which the served
 * org.sentrysoftware:wbem jar lacks: the subscription hooks of a provider that raises indications.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public interface IndicationProvider extends Provider {

	/**
	 * Called when a client subscribes; throwing refuses the subscription.
	 */
	void authorizeFilter(CIMInstance pFilter, CIMInstance pListener, CIMInstance pSubscription,
			String[] pFilterQueryList, CIMObjectPath[] pClasses, String[] pChecks) throws WBEMException;
}
