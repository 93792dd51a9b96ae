package com.ws.wbem.jserver.embed;

/**
 * Takes the requests of one protocol from an embedding host.
 */
public interface RequestHandler {

	String getHandlerName();
}
