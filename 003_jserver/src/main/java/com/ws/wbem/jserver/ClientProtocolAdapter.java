package com.ws.wbem.jserver;

import com.ws.wbem.client.adapter.common.TLSInfo;

import javax.wbem.WBEMException;

/**
 * A client protocol (CIM-XML, WS-Management, CIM-RS): it listens on ports, decodes requests and
 * passes them to the WBEMServer.
 */
public interface ClientProtocolAdapter {

	void initialize(WBEMServer server) throws WBEMException;

	/** "CIM-XML", "WS-Management" or "CIM-RS". */
	String getProtocolName();

	/** Listens on the port, on every address when host is null; HTTPS when tls is not null. */
	void createListeningPort(int port, String host, TLSInfo tls) throws WBEMException;

	void deleteListeningPort(int port);
}
