package com.ws.wbem;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * Raises the life-cycle indications of the instances of one class.
 */
public interface IndicationManager {

	/** Whether anyone subscribed to this kind of indication. */
	boolean hasActiveSubscriptions(IndicationType pType);

	/** Builds the indication about the instance (and its previous state, for a modification) and delivers it. */
	void deliverInstanceIndication(IndicationType pType, CIMInstance pSourceInstance,
			CIMInstance pPreviousInstance) throws WBEMException;
}
