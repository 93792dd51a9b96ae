package com.elbelio.smi.cache;

import java.io.Serializable;

/**
 * Told of each cached item added, deleted or modified, once per item, after the cache holds the
 * change (register with CacheUpdater.registerUpdateCallback).
 */
public interface CacheUpdateNotifier {

    <T extends Serializable> void cacheItemAdded(T obj);

    <T extends Serializable> void cacheItemDeleted(T obj);

    <T extends Serializable> void cacheItemModified(T obj);
}
