/*
 * Stand-in for javax.wbem.provider.IndicationProvider of the JSR48 provider API, which the served
 * org.sentrysoftware:wbem jar lacks: the subscription hooks of a provider that raises indications.
 * A filter reaches the provider as sub-filters: one query, class path and indication class name per
 * entry of the three arrays.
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

	/**
	 * Called when a subscription to the filter starts; pFirstActivation tells, per sub-filter, whether
	 * no other subscription had it active.
	 */
	void activateFilter(CIMInstance pFilter, String[] pSubFilters, CIMObjectPath[] pClassPaths,
			String[] pEventTypes, boolean[] pFirstActivation) throws WBEMException;

	/**
	 * Called when a subscription to the filter ends; pLastActivation tells, per sub-filter, whether no
	 * other subscription keeps it active.
	 */
	void deActivateFilter(CIMInstance pFilter, String[] pSubFilters, CIMObjectPath[] pClassPaths,
			String[] pEventTypes, boolean[] pLastActivation) throws WBEMException;
}
