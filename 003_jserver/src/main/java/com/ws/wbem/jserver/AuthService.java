package com.ws.wbem.jserver;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A security plug-in: it authenticates each request, authorizes its operation on its target, and is
 * told when the request is done.
 */
public interface AuthService {

	/** Called once, before the services start. */
	void initialize(ProviderHandle handle);

	/** Returns a session ID, or throws CIM_ERR_ACCESS_DENIED. */
	String authenticate(Subject subject, String clientIP) throws WBEMException;

	/** Throws CIM_ERR_ACCESS_DENIED when the operation is not allowed. */
	void authorizeRequest(Subject subject, String operationName, String sessionID,
			CIMObjectPath target) throws WBEMException;

	void sessionCompleted(String sessionID);

	void close();

	AuthServiceType getType();
}
