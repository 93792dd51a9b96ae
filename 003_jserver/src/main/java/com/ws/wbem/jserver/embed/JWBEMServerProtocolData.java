package com.ws.wbem.jserver.embed;

/**
 * The protocols a server offers; an embedding host supplies its own.
 */
public interface JWBEMServerProtocolData {

	Protocol[] getSupportedProtocols();

	/** Registers the handler the host passes the protocol's requests to. */
	void setParser(String protocol, RequestHandler parser);
}
