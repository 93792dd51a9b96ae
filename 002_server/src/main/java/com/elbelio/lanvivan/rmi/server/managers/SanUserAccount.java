/*
 * Keeps one authenticated storage user's name, password, right bits, resource-group bits,
 * all-groups flag and authentication time, each set once by the constructor and read through
 * getters; copyProperties copies the three rights into the AccountInfo object of a general
 * parameter.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;

import java.util.BitSet;

/**
 *	<P>
 *	An authenticated storage user: its password (for the account cache), rights and the time of the
 *	authentication.
 *	</P>
 */
public class SanUserAccount
{
	protected String userName;
	protected String password;
	protected BitSet authorityBitmap;
	protected BitSet availableResourcegroups;
	protected boolean allResourcegroup;
	protected long authTime;

	public SanUserAccount(String userName, String password, BitSet authorityBitmap,
		BitSet availableResourcegroups, boolean allResourcegroup, long authTime)
	{
		this.userName = userName;
		this.password = password;
		this.authorityBitmap = authorityBitmap;
		this.availableResourcegroups = availableResourcegroups;
		this.allResourcegroup = allResourcegroup;
		this.authTime = authTime;
	}

	public long getAuthTime()
	{
		return authTime;
	}

	public String getPassword()
	{
		return password;
	}

	public BitSet getAuthorityBitmap()
	{
		return authorityBitmap;
	}

	public BitSet getAvailableResourcegroups()
	{
		return availableResourcegroups;
	}

	public boolean isAllResourcegroup()
	{
		return allResourcegroup;
	}

	/** Writes the rights of the account into the AccountInfo of generalParameter. */
	public SanData copyProperties(SanData generalParameter) throws SanDataException
	{
		// A general parameter that already has AccountInfo keeps it, so entries put there before,
		// such as a user name, stay; only when getObj finds none is one created.
		SanObject accountInfo = generalParameter.getObj("AccountInfo");
		if ( accountInfo == null ) accountInfo = generalParameter.newObj("AccountInfo");
		accountInfo.putBitSet("AuthBitmap", authorityBitmap);
		accountInfo.putBitSet("ResourceGroupBitmap", availableResourcegroups);
		accountInfo.putBoolean("AllResourceGroup", allResourcegroup);
		// The same object that was passed in comes back, now carrying the rights.
		return generalParameter;
	}
}
