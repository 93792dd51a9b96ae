package com.elbelio.lanvivan.rmi;

/**
 * A key-value API call was refused or failed on the RMI server; getErrorCode() tells why.
 */
public class SanRmiException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final SanRmiErrorCode errorCode;

	public SanRmiException(SanRmiErrorCode errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public SanRmiErrorCode getErrorCode()
	{
		return errorCode;
	}
}
