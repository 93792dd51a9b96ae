/*
 * Pairs each refusal reason with a fixed message, and builds the matching SanRmiException from it.
 */
package com.elbelio.lanvivan.rmi;

/**
 * Why the RMI server refused or failed a call.
 */
public enum SanRmiErrorCode
{
	INVALID_ACCOUNT_INFO("invalid account information"),
	GUM_CONNECTTION_ERROR("cannot reach the user management of the storage"),
	RESOURCE_LOCKED("locked by another session"),
	INTERNAL_ERROR("internal error");

	private final String message;

	SanRmiErrorCode(String message)
	{
		this.message = message;
	}

	public static SanRmiException newException(SanRmiErrorCode code)
	{
		return new SanRmiException(code, code.message);
	}

	/**
	 * The detail follows the base message after a colon: RESOURCE_LOCKED with "x" gives "locked by
	 * another session: x".
	 */
	public static SanRmiException newException(SanRmiErrorCode code, String detail)
	{
		return new SanRmiException(code, code.message + ": " + detail);
	}
}
