/*
 * Declares what the server needs of one client protocol: its endpoints, starting one by port,
 * scheme and address, stopping one by port or removing it, and an enabled-by-default flag.
 */
package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

import javax.wbem.WBEMException;

/**
 * A client protocol the server offers, with its endpoints.
 */
public interface Protocol {

	void close();

	boolean getEnabledDefault();

	EndPoint[] getEndPoints();

	String getProtocolName();

	void removeEndpoint(EndPoint endpoint) throws WBEMException;

	void setEnabledDefault(boolean enable) throws WBEMException;

	EndPoint startEndpoint(int port, String scheme, InetAddress address) throws WBEMException;

	void stopEndpoint(int port);
}
