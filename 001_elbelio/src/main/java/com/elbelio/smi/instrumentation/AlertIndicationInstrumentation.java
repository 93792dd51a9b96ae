package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The alert indications of the storage systems. No alert source is polled (the array reports none
 * through the device layer), so the polling interval is 0: subscriptions are refused and there are
 * no filters. Alerts have no instances.
 */
public class AlertIndicationInstrumentation extends BaseInstrumentation {

	/**
	 * @return the milliseconds between two polls for alerts; 0, none are polled
	 */
	public static long getSleepMillis() {
		return 0L;
	}

	/**
	 * @return the filter queries alert subscriptions may use: none
	 */
	public static String[] getSupportedIndications() {
		return new String[0];
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}
}
