package com.ws.wbem.jserver.soma.pam;

/**
 * The operating system's user authentication (PAM), as PAMAuthService calls it. No PAM binding is
 * part of the server yet: until one is, it fails closed and authenticates no user.
 */
public final class CIMOMLibrary {

	private CIMOMLibrary() {
	}

	public static boolean authenticateUser(String pUser, String pPassword) {
		return false;
	}
}
