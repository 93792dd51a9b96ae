package lanvivan.serverux.data;

/**
 * Data of the array's Ux API could not be got.
 */
public class GetRmiException extends Exception
{
	private static final long serialVersionUID = 1L;

	public GetRmiException(String message)
	{
		super(message);
	}

	public GetRmiException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
