package lanvivan.serverux.data;

/**
 * A call of the array's Ux API failed on the array; getErrMsgEn() is its English message.
 */
public class SANRmiException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SANRmiException(String errMsgEn)
	{
		super(errMsgEn);
	}

	public String getErrMsgEn()
	{
		return getMessage();
	}
}
