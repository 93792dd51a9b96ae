package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanData;

/**
 * The request of one key-value API call; id() is the API name.
 */
public class SanRequest extends SanData
{
	private static final long serialVersionUID = 1L;

	public SanRequest(String api)
	{
		super(api, api + ".RequestData");
	}

	@Override
	public SanRequest clone()
	{
		return (SanRequest)super.clone();
	}

	/** The "LoginBySN2" member; false when absent. */
	public boolean getLoginBySN2()
	{
		return Boolean.TRUE.equals(getMember("LoginBySN2"));
	}
}
