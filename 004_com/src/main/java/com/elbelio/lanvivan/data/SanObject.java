/*
 * Stores named values in insertion order in one map. Every put method routes through putMember,
 * which rejects a null name, and the typed reads route through get, which checks presence and
 * type. Ints and longs are both read as Number, so a value stored by putInt can be read by getLong
 * and the reverse. getBitSet and getIntArray also accept forms other than their own type.
 */
package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.BitSet;
import java.util.LinkedHashMap;

/**
 * A node of the key-value data: named members holding Integer, Long, String, Boolean, BitSet, int[],
 * SanObject or SanList values. Typed getters throw SanDataException when the member is absent;
 * getObj, getList and getMember return null then.
 */
public class SanObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by member name; putting an existing name replaces its value but keeps its original
	 * position.
	 */
	final LinkedHashMap<String,Object> members = new LinkedHashMap<String,Object>();

	/** A deep copy. */
	@Override
	public SanObject clone()
	{
		return SanDataInternalUtility.deepCopy(this);
	}

	public SanObject newObj(String name) throws SanDataException
	{
		SanObject obj = new SanObject();
		putMember(name, obj);
		return obj;
	}

	public SanList newList(String name) throws SanDataException
	{
		SanList list = new SanList();
		putMember(name, list);
		return list;
	}

	public SanObject getObj(String name) throws SanDataException
	{
		return get(name, SanObject.class, false);
	}

	public SanList getList(String name) throws SanDataException
	{
		return get(name, SanList.class, false);
	}

	public Object getMember(String name)
	{
		return members.get(name);
	}

	public void putMember(String name, Object value) throws SanDataException
	{
		if ( name == null ) throw new SanDataException("member name is null");
		members.put(name, value);
	}

	public void putInt(String name, int value) throws SanDataException
	{
		putMember(name, value);
	}

	public void putLong(String name, long value) throws SanDataException
	{
		putMember(name, value);
	}

	public void putString(String name, String value) throws SanDataException
	{
		putMember(name, value);
	}

	public void putBoolean(String name, boolean value) throws SanDataException
	{
		putMember(name, value);
	}

	public void putBitSet(String name, BitSet value) throws SanDataException
	{
		putMember(name, value);
	}

	public void putIntArray(String name, int[] value) throws SanDataException
	{
		putMember(name, value);
	}

	public int getInt(String name) throws SanDataException
	{
		// A stored Long beyond int range is narrowed by intValue, keeping only its low 32 bits.
		return get(name, Number.class, true).intValue();
	}

	public long getLong(String name) throws SanDataException
	{
		return get(name, Number.class, true).longValue();
	}

	public String getString(String name) throws SanDataException
	{
		return get(name, String.class, true);
	}

	public boolean getBoolean(String name) throws SanDataException
	{
		return get(name, Boolean.class, true);
	}

	/** A BitSet, or an int[] / empty list of set-bit indices as JSON holds it. */
	public BitSet getBitSet(String name) throws SanDataException
	{
		Object value = members.get(name);
		// For any other value, each index in the int array sets one bit: [0, 3] gives bits 0 and
		// 3; a missing member throws from getIntArray.
		if ( value instanceof BitSet ) return (BitSet)value;
		BitSet bits = new BitSet();
		for ( int i : getIntArray(name) ) bits.set(i);
		return bits;
	}

	public int[] getIntArray(String name) throws SanDataException
	{
		Object value = members.get(name);
		// An empty SanList is accepted as an empty array; a non-empty SanList still fails the
		// int[] check in get.
		if ( value instanceof SanList && ((SanList)value).isEmpty() ) return new int[0];
		return get(name, int[].class, true);
	}

	private <T> T get(String name, Class<T> type, boolean required) throws SanDataException
	{
		Object value = members.get(name);
		// A member stored with a null value counts as absent, for both required and optional
		// reads.
		if ( value == null ) {
			if ( required ) throw new SanDataException(String.format("member %s not found", name));
			return null;
		}
		// A mismatch names both simple types: a String read by getInt gives "member n is String,
		// not Number".
		if ( ! type.isInstance(value) ) throw new SanDataException(String.format(
			"member %s is %s, not %s", name, value.getClass().getSimpleName(), type.getSimpleName()));
		return type.cast(value);
	}
}
