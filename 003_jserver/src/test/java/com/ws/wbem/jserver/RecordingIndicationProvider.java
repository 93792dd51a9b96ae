/*
 * Test indication provider used by IndicationTest's last test: authorizeFilter refuses a filter
 * named refused, and each activation or deactivation appends one line to the static CALLS, built
 * from the first sub-filter query and the first flag.
 */
package com.ws.wbem.jserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;

/** A test indication provider that records its filter activations and refuses the filter named "refused". */
public class RecordingIndicationProvider implements IndicationProvider {

	/**
	 * A copy-on-write list, so appends from server threads and reads from the test thread need no
	 * locking.
	 */
	static final List<String> CALLS = new CopyOnWriteArrayList<String>();

	public void initialize(ProviderHandle pHandle) {
	}

	public void close() {
	}

	public void authorizeFilter(CIMInstance pFilter, CIMInstance pListener, CIMInstance pSubscription,
			String[] pFilterQueryList, CIMObjectPath[] pClasses, String[] pChecks) throws WBEMException {
		if ("refused".equals(pFilter.getPropertyValue("Name")))
			throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED);
	}

	public void activateFilter(CIMInstance pFilter, String[] pSubFilters, CIMObjectPath[] pClassPaths,
			String[] pEventTypes, boolean[] pFirstActivation) {
		// For the first subscription on SELECT * FROM Test_Alert, the line added is "activate
		// SELECT * FROM Test_Alert true".
		CALLS.add("activate " + pSubFilters[0] + " " + pFirstActivation[0]);
	}

	public void deActivateFilter(CIMInstance pFilter, String[] pSubFilters, CIMObjectPath[] pClassPaths,
			String[] pEventTypes, boolean[] pLastActivation) {
		CALLS.add("deactivate " + pSubFilters[0] + " " + pLastActivation[0]);
	}
}
