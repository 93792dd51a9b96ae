package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;

/**
 * The response of one key-value API call; every answered call holds ErrorInfo{ErrorCode, MessageId}.
 */
public class SanResponse extends SanData
{
	private static final long serialVersionUID = 1L;

	public SanResponse(String api)
	{
		super(api, api + ".ResponseData");
	}

	@Override
	public SanResponse clone()
	{
		return (SanResponse)super.clone();
	}

	/** ErrorInfo.ErrorCode: 0 is success. */
	public int errorCode() throws SanDataException
	{
		SanObject errorInfo = getObj("ErrorInfo");
		if ( errorInfo == null ) throw new SanDataException("member ErrorInfo not found");
		return errorInfo.getInt("ErrorCode");
	}
}
