package com.ws.wbem.jserver;

import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A service started with the server (see JServerServices) and looked up by name through
 * JServerServiceAdapterFactory.
 */
public interface JServerService {

	void initialize(WBEMServer server, ProviderHandle handle, Logger logger) throws Exception;

	void close() throws WBEMException;

	/** Brings the service up to date after a change in what it depends on. */
	void reset() throws WBEMException;
}
