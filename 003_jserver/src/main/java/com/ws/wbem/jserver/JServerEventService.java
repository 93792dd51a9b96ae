package com.ws.wbem.jserver;

import javax.cim.CIMInstance;

/**
 * A service that hands indications on to their listeners.
 */
public interface JServerEventService {

	/** Delivers the indication to the given subscriptions' handlers, or to every matching one when null. */
	void deliverEvent(CIMInstance indication, CIMInstance[] indicationSubscriptions);
}
