package com.elbelio.lanvivan.data;

/**
 * The root of a key-value data tree: a general parameter, a request, a response or a definition.
 * id() names the API or definition, key() names this tree of it (e.g. "ACCreadAllRoles.RequestData").
 */
public class SanData extends SanObject
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String key;

	public SanData(String id, String key)
	{
		this.id = id;
		this.key = key;
	}

	public String id()
	{
		return id;
	}

	public String key()
	{
		return key;
	}

	@Override
	public SanData clone()
	{
		return (SanData)super.clone();
	}
}
