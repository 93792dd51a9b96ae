/*
 * Declares the cache operations: presence checks, appending lists of Serializable items, and
 * reading them back as arrays, each keyed either by a String or by the array class itself.
 */
package com.elbelio.smi.cache;

import java.io.Serializable;
import java.util.List;

import javax.wbem.WBEMException;

public interface HitachiCacheInterface {

	<T extends Serializable> boolean isCached(Class<T[]> key);

	boolean isCached(String key);

	<T extends Serializable> void addCacheObject(Class<T[]> clzType,
			List<T> addList) throws WBEMException;

	<T extends Serializable> void addCacheObject(String key, List<T> addList,
			Class<T[]> clzType) throws WBEMException;

	<T extends Serializable> T[] getCachedObject(Class<T[]> key)
			throws WBEMException;

	<T extends Serializable> T[] getCachedObject(String key,
			Class<T[]> expectedType) throws WBEMException;

}
