/*
 * Stand-in for javax.wbem.provider.Provider of the JSR48 provider API, which the served
 * org.sentrysoftware:wbem jar lacks: the life cycle of a provider loaded by the WBEM server.
 */
package javax.wbem.provider;

import javax.wbem.WBEMException;

public interface Provider {

	/** Called once, after the provider is created and before any request reaches it. */
	void initialize(ProviderHandle pHandle) throws WBEMException;

	/** Called once when the server shuts down or unloads the provider. */
	void close() throws WBEMException;
}
