package com.elbelio.lanvivan.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Server-side helpers over SanData trees: deep copies and member merges.
 */
public class SanDataInternalUtility
{
	private SanDataInternalUtility(){}

	/** A deep copy of a serializable value (a SanObject, SanList, BitSet, int[] ...). */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T deepCopy(T value)
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try ( ObjectOutputStream out = new ObjectOutputStream(bytes) ) {
				out.writeObject(value);
			}
			try ( ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) ) {
				return (T)in.readObject();
			}
		} catch ( IOException | ClassNotFoundException e ) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts a copy of every member of src into dst, replacing members of the same name. */
	public static SanObject copyMembers(SanObject dst, SanObject src)
	{
		for ( Map.Entry<String,Object> member : src.members.entrySet() )
			dst.members.put(member.getKey(), deepCopy((Serializable)member.getValue()));
		return dst;
	}

	/**
	 * Copies the members of the client's general parameter that the server's instance does not hold
	 * (those the server template does not show) into it.
	 */
	public static SanData copyHiddenMembersOfGeneralParameter(SanData dst, SanData src)
	{
		for ( Map.Entry<String,Object> member : src.members.entrySet() )
			if ( ! dst.members.containsKey(member.getKey()) )
				dst.members.put(member.getKey(), deepCopy((Serializable)member.getValue()));
		return dst;
	}
}
