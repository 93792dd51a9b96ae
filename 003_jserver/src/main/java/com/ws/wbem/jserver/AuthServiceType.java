package com.ws.wbem.jserver;

/**
 * What a security plug-in checks credentials against.
 */
public enum AuthServiceType {
	/** Accounts kept in the server's repository. */
	ACCOUNTS,
	/** An outside system (PAM, the Windows domain). */
	THIRDPARTY,
	OTHER
}
