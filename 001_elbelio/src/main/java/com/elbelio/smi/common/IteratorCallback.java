package com.elbelio.smi.common;

import com.elbelio.smi.cache.comparator.HitachiCacheComparator;

import javax.wbem.WBEMException;

/**
 * This is a callback called when asynchronous iterator access is performed to send back the results
 * 
 * @param <E>
 *            The type to send back with this callback.
 */
public interface IteratorCallback<E extends AbstractBaseCommonObject> {
	public void done();

	public void exceptionOccurred(WBEMException thrown);

	/**
	 * In IteratorCallbackIMPL, a false result stops the remaining items from being processed.
	 */
	public boolean returnItem(E item);

	public void returnItems(E[] items);

	public void returnItems(E[] items, HitachiCacheComparator<E> comparator);
}
