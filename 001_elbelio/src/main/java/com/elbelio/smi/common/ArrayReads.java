package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * The cache pattern of the device types that read the array's plain data (the SanList answers of
 * the Ux API): an item list cached under its array class and under the sub-list keys of CacheLib,
 * read straight from the array while it is not cached, and refreshed by a diff against the array.
 */
final class ArrayReads {

    interface Reader<T> {
        List<T> read(RMIObjectCache rmiObj) throws Exception;
    }

    interface Keys<T> {
        void keys(T item, Map<String, List<T>> map);
    }

    private static final Logger cacheLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    private ArrayReads() {
    }

    static <T extends Serializable> List<T> read(RMIObjectCache rmiObj, Reader<T> reader) throws WBEMException {
        try {
            return reader.read(rmiObj);
        } catch (WBEMException we) {
            throw we;
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to read from the array: " + e, null, e);
        }
    }

    static <T extends Serializable> Map<String, List<T>> map(List<T> items, Keys<T> keys) {
        Map<String, List<T>> map = new HashMap<String, List<T>>();
        if (null != keys) {
            for (T item : items) {
                keys.keys(item, map);
            }
        }
        return map;
    }

    /**
     * Reads the items from the array and caches them, unless they are cached.
     */
    static synchronized <T extends Serializable> void cache(RMIObjectMapping mapping, Class<T[]> clz, Reader<T> reader,
            Keys<T> keys) throws WBEMException {
        RMIObjectCache rmiObj = mapping.getRMIObject();
        if (rmiObj.smisGetHitachiCacheIF().isCached(clz)) {
            cacheLogger.log(Level.WARNING, "{0} is already in the cache", clz.getComponentType().getSimpleName());
            return;
        }
        List<T> items = read(rmiObj, reader);
        CacheLib.addDataToCache(map(items, keys), items, clz, mapping.getSerialNumber());
        cacheLogger.log(Level.INFO, "Cached {0} {1} of {2}",
                new Object[] {items.size(), clz.getComponentType().getSimpleName(), mapping.getSerialNumber()});
    }

    /**
     * The items cached under key (all items when key is null) that match, or when the type is not
     * cached, those of a fresh read.
     */
    @SuppressWarnings("unchecked")
    static <T extends Serializable> T[] get(RMIObjectCache rmiObj, Class<T[]> clz, String key, Reader<T> reader,
            Predicate<T> match) throws WBEMException {
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        List<T> items = new ArrayList<T>();
        if (cache.isCached(clz)) {
            T[] cached = null == key ? cache.getCachedObject(clz) : cache.getCachedObject(key, clz);
            if (null != cached) {
                for (T item : cached) {
                    items.add(item);
                }
            }
        } else {
            cacheLogger.log(Level.FINE, "{0} not cached, reading the array", clz.getComponentType().getSimpleName());
            items = read(rmiObj, reader);
        }
        List<T> ret = new ArrayList<T>();
        for (T item : items) {
            if (null == match || match.test(item)) {
                ret.add(item);
            }
        }
        return ret.toArray((T[]) Array.newInstance(clz.getComponentType(), ret.size()));
    }

    static <T extends Serializable> T first(T[] items) {
        return 0 == items.length ? null : items[0];
    }

    /**
     * Compares the cached items in scope (all when scope is null) with the array's, by id, and brings
     * the cache in step: an item whose id is new is added, one whose id is gone removed, and one that
     * differs (equals) modified, that is, replaced.
     */
    @SuppressWarnings("unchecked")
    static synchronized <T extends Serializable> void update(String serialNum, Class<T[]> clz, Reader<T> reader,
            Keys<T> keys, Function<T, Object> id, Predicate<T> scope, List<T> added, List<T> modified, List<T> removed)
            throws WBEMException {
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        Map<Object, T> cached = new LinkedHashMap<Object, T>();
        if (cache.isCached(clz)) {
            for (T item : cache.getCachedObject(clz)) {
                if (null == scope || scope.test(item)) {
                    cached.put(id.apply(item), item);
                }
            }
        }
        List<T> stale = new ArrayList<T>();
        List<T> fresh = new ArrayList<T>();
        for (T item : read(rmiObj, reader)) {
            if (null != scope && !scope.test(item)) {
                continue;
            }
            T old = cached.remove(id.apply(item));
            if (null == old) {
                added.add(item);
                fresh.add(item);
            } else if (!old.equals(item)) {
                modified.add(item);
                stale.add(old);
                fresh.add(item);
            }
        }
        removed.addAll(cached.values());
        stale.addAll(cached.values());
        if (!stale.isEmpty()) {
            CacheLib.removeDataFromCache(map(stale, keys), stale.toArray((T[]) Array.newInstance(clz.getComponentType(),
                    stale.size())), clz, serialNum);
        }
        if (!fresh.isEmpty()) {
            CacheLib.addDataToCache(map(fresh, keys), fresh, clz, serialNum);
        }
    }


    static int num(SanObject obj, String member) throws SanDataException {
        Object value = obj.getMember(member);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    static long lng(SanObject obj, String member) throws SanDataException {
        Object value = obj.getMember(member);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    static boolean bool(SanObject obj, String member) throws SanDataException {
        return Boolean.TRUE.equals(obj.getMember(member));
    }

    static String str(SanObject obj, String member) throws SanDataException {
        Object value = obj.getMember(member);
        return null == value ? null : value.toString();
    }

    static int[] ids(SanObject obj, String member) throws SanDataException {
        Object value = obj.getMember(member);
        return value instanceof int[] ? (int[]) value : null;
    }
}
