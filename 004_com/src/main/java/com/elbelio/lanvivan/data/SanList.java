/*
 * Holds an ordered, growable sequence of SanObject entries; addObj creates and appends a fresh
 * entry, and getObj reads one by position after a bounds check.
 */
package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list member of the key-value data: SanObject entries in order.
 */
public class SanList implements Iterable<SanObject>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<SanObject> objs = new ArrayList<SanObject>();

	public SanObject addObj() throws SanDataException
	{
		SanObject obj = new SanObject();
		objs.add(obj);
		return obj;
	}

	public SanObject getObj(int index) throws SanDataException
	{
		// Valid indexes run 0..size-1; with 3 entries, index 3 fails with "index 3 out of 0..2",
		// and on an empty list any index fails with "0..-1".
		if ( index < 0 || index >= objs.size() )
			throw new SanDataException(String.format("index %d out of 0..%d", index, objs.size() - 1));
		return objs.get(index);
	}

	public boolean remove(SanObject obj)
	{
		return objs.remove(obj);
	}

	public int size()
	{
		return objs.size();
	}

	public boolean isEmpty()
	{
		return objs.isEmpty();
	}

	@Override
	public Iterator<SanObject> iterator()
	{
		return objs.iterator();
	}
}
