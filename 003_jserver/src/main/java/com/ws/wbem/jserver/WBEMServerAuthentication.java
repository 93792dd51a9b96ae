package com.ws.wbem.jserver;

import javax.security.auth.Subject;

/**
 * The credentials of one request, as the protocol adapter received them.
 */
public interface WBEMServerAuthentication {

	/** Holds the client's UserPrincipal and PasswordCredential. */
	Subject getSubject();

	/** The client's address, as "ip:port". */
	String getHost();

	/** The name the request is served under (the provider handle's Principal). */
	String getUserName();
}
