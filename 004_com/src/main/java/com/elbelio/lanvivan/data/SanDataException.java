package com.elbelio.lanvivan.data;

/**
 * A member of a SanData tree is missing or has another type, or a JSON file cannot be read or written.
 */
public class SanDataException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SanDataException(String message)
	{
		super(message);
	}

	public SanDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
