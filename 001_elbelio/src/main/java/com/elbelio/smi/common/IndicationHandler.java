package com.elbelio.smi.common;

/**
 * Implemented by a provider that raises indications: the indication filters it supports, checked by
 * IndicationManager.
 */
public interface IndicationHandler {

	/**
	 * @return the supported filter queries, or null when none are supported
	 */
	public String[] getSupportedIndications();
}
