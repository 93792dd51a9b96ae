/*
 * Keeps one Ehcache cache per serial number, all held by a single CacheManager that is built at
 * class load from "ehcache.xml" in the provider config directory. Each entry is keyed by either a
 * String or a Class object, and its value is a CachedObject holding an array of Serializable
 * items. getHitachiCache creates instances on demand and records them in a static map. The add,
 * get and remove methods then append to, read and shrink the entries, and stop flushes the cache
 * and takes it out of both the map and the manager. The static helpers dump, getCacheStatistics
 * and getMemoryUsage walk every cache the manager holds, not only those created here.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

class HitachiCache implements HitachiCacheInterface {

    /**
     * Writes two SEVERE records per cache to the CacheData logger. The first lists the keys:
     * String keys as they are, Class keys by simple name, and any other key type as an empty line.
     * The second gives the item count for each key. A key whose element is gone by the second pass
     * is reported with 0 elements, because items starts as an empty array.
     */
    protected static void dump() {
        // The TraceManager is constructed and discarded before the logger lookup, in the same way
        // the service constructor sets up its trace loggers.
        new TraceManager("CacheData", "CacheContents");
        Logger log = Logger.getLogger("CacheData");
        String names[] = cacheManager.getCacheNames();
        for(String name : names) {
            Cache cache = cacheManager.getCache(name);
            if (null != cache) {
                StringBuilder msg = new StringBuilder("\n");
                List<?> keys = cache.getKeys();
                for(Object key : keys) {
                    if (key instanceof String) {
                        msg.append((String)key);
                    } else if (key instanceof Class<?>) {
                        Class<?> clz = (Class<?>)key;
                        msg.append(clz.getSimpleName());
                    }
                    msg.append('\n');
                }
                log.severe(msg.toString());
                msg = null;
                msg = new StringBuilder("\n");
                for(Object key : keys) {
                    Object items[] = new Object[0];
                    Element cachedItem = cache.get(key);
                    if (null != cachedItem) {
                        @SuppressWarnings("unchecked")
                        CachedObject<Serializable> data = (CachedObject<Serializable>) cachedItem.getObjectValue();
                        items = data.getData();
                    }
                    msg.append("Key: "+key+" has "+items.length+" elements\n");
                }
                log.severe(msg.toString());
            } else {
                log.log(Level.SEVERE, "{0} was null", name);
            }
        }
    }

    /**
     * Builds a header such as "2 caches." and then, for each name, a blank line, the name and a
     * colon, followed by that cache's statistics text. A name whose cache lookup returns null gets
     * only its name line.
     */
    public static String getCacheStatistics() {
        String names[] = cacheManager.getCacheNames();
        StringBuilder ret = new StringBuilder(names.length+" caches.\n");
        for(String name : names) {
            Cache cache = cacheManager.getCache(name);
            ret = ret.append(System.lineSeparator());
            ret = ret.append(name);
            ret = ret.append(":"+System.lineSeparator());
            if (cache != null) {
                ret = ret.append(cache.getStatistics().toString());
                ret = ret.append(System.lineSeparator());
            } 
        }
        return ret.toString();
    }
    
    /**
     * Double-checked creation. The first get is unsynchronized. The second get runs under the
     * map's monitor, so two threads asking for the same serial build only one instance. This
     * matters because the constructor registers a cache under that name in the shared manager.
     */
    protected static HitachiCache getHitachiCache(String serialNum) {
        HitachiCache theCache = theCaches.get(serialNum);
        if (null == theCache) {
            synchronized (theCaches) {
                theCache = theCaches.get(serialNum);
                if (null == theCache) {
                    theCache = new HitachiCache(serialNum);
                    theCaches.put(serialNum, theCache);
                }
            }
        }
        return theCache;
    }

    /**
     * The total covers every cache in the manager, including caches that were not created through
     * getHitachiCache.
     */
    public static long getMemoryUsage() {
        long ret = 0;
        String names[] = cacheManager.getCacheNames();
        for(String name : names) {            
            Cache cache = cacheManager.getCache(name);
            if (null != cache) {
                ret += cache.calculateInMemorySize();
            }
        }
        return ret;
    }
    
    private static final String EHCACHE_XML = "ehcache.xml";
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
    private static final String EXCEPTION_TYPE = "Cached item was not of the expected type. Expected: %s got %s";

    private Cache theCache;
    private static CacheManager cacheManager = CacheManager.create(ProviderConstants.getConfigDirectory()+EHCACHE_XML);
    /**
     * Maps each serial number to its instance. Because each cache is named after its serial
     * number, stop can remove the entry using the cache name.
     */
    private static Map<String, HitachiCache> theCaches = new Hashtable<String, HitachiCache>();

    /**
     * Clones the manager's default cache configuration so that renaming the clone and turning on
     * disk persistence do not change the default. If the persistence property cannot be read, the
     * clone keeps whatever persistence setting the default has. The cache is read back from the
     * manager after addCache so that theCache refers to the registered instance.
     */
    private HitachiCache(String serialNum) {
          CacheConfiguration config = cacheManager.getConfiguration().getDefaultCacheConfiguration().clone();
          config.setName(serialNum);
          try {
        	  if (ProviderProperties.getCacheCreation()) {
        		  config.setDiskPersistent(true);
        	  }
		} catch (WBEMException e) {
			mLogger.log(Level.WARNING, "Exception getting cache persitance, defaulting to false", e);
		}
          cacheManager.addCache(new Cache(config));
          theCache = cacheManager.getCache(serialNum);
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.HitachiCacheInterface#addCacheObject(java.lang.Class, java.util.List)
     */
    @Override
	public  <T extends Serializable> void addCacheObject(final Class<T[]> clzType, final List<T> addList) throws WBEMException {
        // Passing a null key makes the class object itself the cache key.
        addCacheObject(null, addList, clzType);
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.HitachiCacheInterface#addCacheObject(java.lang.String, java.util.List, java.lang.Class)
     */
    @Override
	public synchronized <T extends Serializable>  void addCacheObject(final String key, final List<T> addList, final Class<T[]> clzType) throws WBEMException {
        // The method is synchronized on the instance so that the lookup and the later put happen
        // as one step between concurrent adders. A non-null String key takes precedence over the
        // class. For example, adding under "ports" and then under Port[].class creates two
        // separate entries. An existing entry gets the list appended; otherwise a new CachedObject
        // is stored. Any failure while creating or storing it becomes a CIM_ERR_FAILED
        // WBEMException.
        Element el; 
        if (null != key) {
            mLogger.finest("Looking up key: "+key+" in cache");
            el = theCache.get(key);
        } else {
            mLogger.finest("Looking up class: "+clzType+" in cache");
            el = theCache.get(clzType);
        }
        if (null != el) {
            CachedObject<T> item = (CachedObject<T>)el.getObjectValue();
            item.addData(addList, clzType);
            mLogger.finest("Item was already in cache, appended item");
        } else {
            mLogger.finest("Item does not exist, adding");
            try {
                CachedObject<T> data = new CachedObject<T>(addList, clzType);
                // The same key choice as the lookup above, so a later add or get finds this
                // element.
                Element newElement = new Element(null != key ? key: clzType, data);
                theCache.put(newElement);
                mLogger.finer("Added item to cache.");
            } catch (Throwable e) {
                mLogger.log(Level.SEVERE, "Exception from cache: "+e, e);
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage(), null, e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.HitachiCacheInterface#getCachedObject(java.lang.Class)
     */
    @Override
	public <T extends Serializable> T[] getCachedObject(final Class<T[]> key) throws WBEMException {
        // Looks up the entry stored under the class itself, as the one-argument addCacheObject
        // does.
        return getCachedObject(null, key);
    }  

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.HitachiCacheInterface#getCachedObject(java.lang.String, java.lang.Class)
     */
    @Override
	public <T extends Serializable> T[] getCachedObject(String key, final Class<T[]> expectedType) throws WBEMException {
        // Returns null when nothing is cached under the key. If an entry is found, the runtime
        // class of its array must be assignable to expectedType. For example, a stored String[]
        // read with String[].class passes, while an Integer[] stored under the same String key
        // fails. Every exception, including the mismatch WBEMException raised here, is rethrown
        // wrapped in a new CIM_ERR_FAILED WBEMException by the catch below.
        T[] ret = null;
        try {
            Element cachedItem;
            if (null != key) {
                mLogger.finer("Looking up string: "+key+" in cache");
                cachedItem = theCache.get(key);
            } else {
                mLogger.finer("Looking up class: "+expectedType+" in cache");
                cachedItem = theCache.get(expectedType);
                // Reassigning key only affects the log text from here on; the lookup has already
                // been done by class.
                key = expectedType.toString();
            }
            if (null != cachedItem) {
                CachedObject<T> item = (CachedObject<T>)cachedItem.getObjectValue();
                ret = item.getData();
                Class<?> clzKey = ret.getClass();
                if (!expectedType.isAssignableFrom(clzKey)) {
                    final String gotClass = ret.getClass().getName();
                    ret=null;
                    String err = String.format(EXCEPTION_TYPE, expectedType.getName(), gotClass);
                    mLogger.finer("Cache Error: "+err);
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, err);
                }
                mLogger.finer("Found "+key+" in cache");
            } else {
                mLogger.fine("Could not find "+key+" in cache");
            }
            return ret;
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
        }
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.HitachiCacheInterface#isCached(java.lang.Class)
     */
    @Override
	public <T extends Serializable> boolean isCached(final Class<T[]> key) {
        // A class key matches only entries that were added without a String key.
        boolean ret = theCache.isKeyInCache(key);
        return ret;
    }

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.HitachiCacheInterface#isCached(java.lang.String)
     */
    @Override
	public boolean isCached(final String key) {
        boolean ret = theCache.isKeyInCache(key);
        return ret;
    }

    /**
     * An empty removedList returns without any lookup. The entry is chosen with the same
     * key-or-class rule as the add methods. When removeItems reports zero or fewer remaining
     * items, the whole entry is removed from the cache. A missing entry is ignored. This method is
     * not part of HitachiCacheInterface.
     */
    public <T extends Serializable>  void removeCacheObject(final String key, final List<?> removedList, Class<?> clzType) throws WBEMException {
        if (!removedList.isEmpty()) {
            Element el; 
            if (null != key) {
                mLogger.finer("removing items from key: "+key+" in cache");
                el = theCache.get(key);
            } else {
                mLogger.finer("Removing items from class: "+clzType+" in cache");
                el = theCache.get(clzType);
            }
            if (null != el) {
                mLogger.finer("Item is cached, removing elements");
                @SuppressWarnings("unchecked")
                CachedObject<T> item = (CachedObject<T>)el.getObjectValue();
                int size = item.removeItems(removedList);
                if (size <= 0) {
                    mLogger.finer(key+" is empty, removing from cache.");
                    theCache.remove(null != key ? key : clzType);
                }
            } else {
                mLogger.finer("Item does not exist, ignoring");
            }
        }
    }

    /**
     * Stop this cache.
     * @return true if stopped, false otherwise
     */
    public boolean stop() {
        // Returns false if the cache has already been stopped. The flush runs before the cache is
        // removed from the manager. The work is done while holding the map's monitor, the same
        // lock getHitachiCache creates under, so a creation waiting on that lock for this serial
        // runs only after the old cache is unregistered.
        boolean ret = false;
        if (null != theCache) {
            String name = theCache.getName();
            try {
                synchronized (theCaches) {
                    theCache.flush();
                    mLogger.log(Level.INFO, "Stopping cache {0}", name);
                    theCaches.remove(name);
                    cacheManager.removeCache(name);
                    // Clearing the field makes any later stop call return false.
                    theCache = null;
                    ret = true;
                    mLogger.log(Level.INFO, "Cache {0} stopped", name);
                }
            } catch (Throwable thrown) {
                // Any Throwable reports failure. Steps that already completed, such as the flush
                // or the map removal, are not undone.
                ret = false;
                mLogger.log(Level.SEVERE, "Unable to stop cache "+name, thrown);
            }
        }
        return ret;
    }
}
