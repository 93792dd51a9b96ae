/*
 * Loads LDEV nicknames (resource names) from storage systems over RMI and keeps them in each
 * system's Hitachi cache under keys derived from the device number. Lookups are served from that
 * cache or, when it is not loaded, directly from RMI. Uncached retrieval resolves the device
 * numbers, fetches their resource names in one call and fans them out to WorkerThread tasks. These
 * turn non-empty names into LDevNickname objects for an IteratorCallback, and the last task to
 * finish closes the callback. cache fills the cache once under a class-wide lock, find and
 * getNicknames read it, and modifyCachedNickename compares cached and fresh lists to report and
 * apply additions, removals and nickname changes.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

/**
 * Ordering, and therefore sorting and binary search in modifyCachedNickename, depends only on the
 * device number.
 */
public class LDevNickname extends AbstractNickName implements Comparable<LDevNickname>{
    /**
     * Task processor worker thread for LDevNickname get all nicknames from
     * RMI
     */
    private static class WorkerThread implements Task {

        private final IteratorCallback<LDevNickname> mCallback;
        private final TaskProcessor mTheTask;
        private final Robj_interface_RJiResourceName mTheVal;
        private final String mSerialNum;

        public WorkerThread(String serialNum, IteratorCallback<LDevNickname> callback,
                Robj_interface_RJiResourceName val,
                TaskProcessor pTheTask)
        {
            this.mSerialNum = serialNum;
            this.mCallback = callback;
            this.mTheVal = val;
            this.mTheTask = pTheTask;
        }

        /**
         * @see com.elbelio.smi.paralleltasker.Task#doTask()
         */
        @Override
        public void doTask() {
            try
            {
                if(!this.mTheTask.shouldStop())
                {
                    // A false result means the callback wants no more items, so the whole task set
                    // is stopped rather than just this worker.
                    final boolean ret = LDevNickname.processResourceName(mCallback, mTheVal, mSerialNum);
                    if(!ret)
                    {
                        this.mTheTask.setStop(true);
                    }
                }
            }
            catch(Throwable e)
            {
                final WBEMException we;
                if(e instanceof WBEMException)
                {
                    we = (WBEMException)e;
                }
                else
                {
                    // The original throwable is attached as the cause without walking its cause
                    // chain.
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                           "Exception while processing items",
                                           null,
                                           e);
                }
                this.mCallback.exceptionOccurred(we);
                this.mTheTask.setStop(true);
            }
            finally {
                // Every worker reaches this countdown whether it ran, skipped or failed; the one
                // that brings the count below one closes the callback.
                final int counter = this.mTheTask.taskDone();
                if(counter < 1)
                {
                    this.mCallback.done();
                }
            }
        }
    }

    /**
     * Used as the type key for every cache call here, so cached entries are stored and retrieved
     * as LDevNickname arrays.
     */
    private static final Class<LDevNickname[]> clz = LDevNickname[].class;
    private static final long serialVersionUID = -8551378405965267479L;

    /**
     * Drains the callback's wrapped iterator, filling both the keyed map and the flat list that
     * addDataToCache needs.
     */
    private static HashMap<String, List<LDevNickname>> addLDevNicknameToMap(
                    ClosableAddableIteratorCB<LDevNickname> callback,
                    List<LDevNickname> nicknames)
    {
        final HashMap<String, List<LDevNickname>> map = new HashMap<String, List<LDevNickname>>();
        final CloseableAddableIterator<LDevNickname> wrappedIter = callback.getWrappedCloseableAddableIter();
        while(wrappedIter.hasNext())
        {
            final LDevNickname nickname = wrappedIter.next();
            addLDevNicknameToMap(map, nickname);
            nicknames.add(nickname);
        }

        return map;
    }

    private static void addLDevNicknameToMap(HashMap<String, List<LDevNickname>> map, LDevNickname nickname) {
        // The same key function is used by find and getNicknames, so stored entries and lookups
        // resolve to the same key.
        final String key = CacheLib.getLDEVNicknameByDN(nickname.getDeviceNumber());
        CacheLib.addToMap(map, key, nickname);
    }

    /**
     * This will cache all the nicknames that come back from doing a getResourceName on each LDEV on the
     * Hitachi object
     * @param mapping The mapping of the RMIObject you wish to cache
     * @throws WBEMException for cache errors
     */
    public static void cache(final RMIObjectMapping mapping)
                    throws WBEMException {
        final RMIObjectCache rmiObj = mapping.getRMIObject();
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if(!cache.isCached(clz))
        {
            // The lock is on the class, so caching is serialized across all systems; the second
            // check stops two threads that both saw no cache from loading twice.
            synchronized (LDevNickname.class)
            {
                // Check again now that we have a lock
                if(!cache.isCached(clz))
                {
                    final ClosableAddableIteratorCB<LDevNickname> callback;
                    callback = new ClosableAddableIteratorCB<LDevNickname>();

                    // A null device number fetches nicknames for all LDEVs of the system.
                    getUnCachedLDevNicknames(rmiObj, callback, null);

                    final List<LDevNickname> nicknames = new ArrayList<LDevNickname>();

                    final HashMap<String, List<LDevNickname>> map = addLDevNicknameToMap(callback, nicknames);

                    // The map serves keyed lookups and the list serves full listings, both stored
                    // under the mapping's serial number.
                    CacheLib.addDataToCache(map, nicknames, clz, mapping.getSerialNumber());
                }
                else
                {
                    cacheLogger.warning("LDevNickname is already in the cache");
                }
            }
        }
        else
        {
            cacheLogger.warning("LDevNickname is already in the cache");
        }
    }

    /**
     * Resolves the RMI cache from the device's serial number and looks the device up by its string
     * form.
     */
    public static final LDevNickname find(DeviceNumber deviceNumber) throws WBEMException
    {
        final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(deviceNumber.getSerialNumber()).
                                                           getRMIObject();
        return find(rmiObj, deviceNumber.getDNAsString());
    }

    /**
     * Returns the nickname for one LDEV, or null when none exists; when nothing is cached it
     * queries RMI directly for just that device.
     */
    public static final LDevNickname find(RMIObjectCache rmiObj, String lDevID) throws WBEMException
    {
        LDevNickname ret = null;
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if(cache.isCached(clz))
        {
            final String key = CacheLib.getLDEVNicknameByDN(lDevID);
            final LDevNickname[] nicknames = cache.getCachedObject(key, clz);
            if(nicknames != null)
            {
                // Exactly one entry is expected under a key; an empty array or two entries for the
                // same device ID both raise CIM_ERR_FAILED.
                if(nicknames.length != 1)
                {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                              rmiObj.getSMISMappingContainer().getSerialNumber() +
                              " has " +
                              nicknames.length +
                              " nicknames " +
                              " for DeviceID: " + lDevID +
                              " but there should only be one.");
                }
                ret = nicknames[0];
            }
        }
        else
        {
            providerLogger.log(Level.WARNING,
                               "LDevNickname not cached on {0} this will affect performance",
                               rmiObj.getSMISMappingContainer().getSerialNumber());
            try
            {
                final FindMethodCallbackHandler<LDevNickname> callback = new FindMethodCallbackHandler<LDevNickname>();
                getUnCachedLDevNicknames(rmiObj, callback, lDevID);
                ret = callback.getReturnValue();
            }
            catch(WBEMException we)
            {
                // WBEM exceptions pass through unchanged, and anything else is wrapped with the
                // original as its cause.
                throw we;
            }
            catch(Throwable e)
            {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                        e.toString(), null, e);
            }
        }
        return ret;
    }

    /**
     * Gets the nicknames from every known mapping.
     */
    private static final void getNicknames(final IteratorCallback<LDevNickname> callback,
                                           final String deviceNumber)
            throws WBEMException {
        // There is no object so get this for all mappings
        final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        // Every mapping is queried in turn into its own callback and the items and any failure are
        // passed on, so the given callback is closed only once. Null mappings are logged and
        // skipped.
        boolean more = true;
        for(RMIObjectMapping mapObj : mappings)
        {
            if(null != mapObj && more)
            {
                final ClosableAddableIteratorCB<LDevNickname> systemCallback = new ClosableAddableIteratorCB<LDevNickname>();
                getNicknames(mapObj.getRMIObject(), systemCallback, deviceNumber);
                final CloseableAddableIterator<LDevNickname> iter = systemCallback.getWrappedCloseableAddableIter();
                while(iter.hasNext())
                {
                    final LDevNickname nickname = iter.next();
                    // The iterator is still drained after the callback refuses more items, but
                    // nothing further is forwarded to it.
                    if(more)
                    {
                        more = callback.returnItem(nickname);
                    }
                }
                if(null != iter.getWBEMException())
                {
                    callback.exceptionOccurred(iter.getWBEMException());
                    break;
                }
            }
            else if(null != mapObj)
            {
                // The callback has refused more items, so the remaining mappings are not queried.
                break;
            }
            else
            {
                providerLogger.severe("One of the objects returned from getAllMappings is null");
            }
        }
        // Reached after a normal loop end or either break, so the caller's callback is closed
        // exactly once here.
        callback.done();
    }

    public static final void getNicknames(RMIObjectCache rmiObj,
                                          final IteratorCallback<LDevNickname> callback,
                                          final String deviceNumber)
            throws WBEMException {
        // A null RMI object means the query covers all known mappings.
        if(null == rmiObj)
        {
            getNicknames(callback, deviceNumber);
            return;
        }

        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if(cache.isCached(clz))
        {
            final LDevNickname[] nicknames;
            final String key;
            // A null device number returns every cached nickname of the system, and otherwise only
            // those under that device's key.
            if(null == deviceNumber)
            {
                nicknames = cache.getCachedObject(clz);
            }
            else
            {
                key = CacheLib.getLDEVNicknameByDN(deviceNumber);
                nicknames = cache.getCachedObject(key, clz);
            }

            if(nicknames != null)
            {
                callback.returnItems(nicknames);
            }
            else
            {
                providerLogger.log(Level.WARNING,
                                   "No LDevNicknames in {0}",
                                   rmiObj.getSMISMappingContainer().getSerialNumber());
                callback.done();
            }
        }
        else
        {
            // An exception is attached to the record so the log shows the stack of the uncached
            // caller.
            final LogRecord record = new LogRecord(Level.WARNING,
                    "LDEVNickName not cached on {0}, performance issue");
            record.setParameters(new Object[] {rmiObj.getSMISMappingContainer().getSerialNumber()});
            record.setThrown(new Exception(record.getMessage()));
            cacheLogger.log(record);
            getUnCachedLDevNicknames(rmiObj, callback, deviceNumber);
        }
    }

    private static void getUnCachedLDevNicknames(final RMIObjectCache rmiObj,
                                                 final IteratorCallback<LDevNickname> callback,
                                                 final String deviceNum){
        try
        {
            CommonClassAsList<DeviceNumber> dnCallback = new CommonClassAsList<DeviceNumber>();
            // A null deviceNum makes the lookup cover all LDEVs, and otherwise only that one.
            DeviceNumber.getDNs(rmiObj, dnCallback, false, false, deviceNum);
            LinkedList<DeviceNumber> dns = dnCallback.getReturnValue();
            dnCallback = null;
            final int numLDEVs = dns.size();
            if(numLDEVs > 0)
            {
                final int[] ldevIndexes = new int[numLDEVs];
                DeviceNumber dn;
                int count = 0;
                while((dn = dns.poll()) != null)
                {
                    // Each device number string must parse as an int; a NumberFormatException is
                    // reported through the catch below, like any other failure.
                    ldevIndexes[count++] = Integer.parseInt(dn.getDNAsString());
                }

                Robj_interface_RJiResourceName[] resourceNames = rmiObj.getResourceName(
                          1,
                          ldevIndexes);
                // A null or empty answer still closes the callback so consumers waiting on it are
                // released.
                if(null != resourceNames && resourceNames.length > 0)
                {
                    final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
                    final TaskProcessor task = new TaskProcessor("LDevNickname - " + serialNum,
                                                                 resourceNames.length);
                    for(Robj_interface_RJiResourceName resourceName : resourceNames)
                    {
                        if(task.shouldStop())
                        {
                            callback.done();
                            break;
                        }
                        final WorkerThread worker = new WorkerThread(serialNum, callback, resourceName, task);
                        task.addTask(worker);
                    }
                }
                else
                {
                    callback.done();
                }
            }
            else
            {
                callback.done();
            }
        }
        catch(Exception e)
        {
            // Failures are not thrown: they are reported to the callback, which is then closed.
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                       e.toString(), null, e);
            callback.exceptionOccurred(we);
            callback.done();
        }
    }

    /**
     * This will get the latest information from a given RMIObject and will check the deltas
     * against the given lists. Note that for things that where updated, the oldValue has been
     * updated will be added to modified, and the passes in reference will contain the new value
     *
     * In addition, this method will clear the cache of removed nicknames, and will also add the newly
     * discovered ones to the cache.
     * @param added The list to add as new nicknames
     * @param removed The list to add the removed nicknames to
     * @param modified The list to add modified names to.
     * @param serialNum The mapping to get from
     * @throws WBEMException If something goes wrong
     */
    public static void modifyCachedNickename(List<LDevNickname> added,
                                             List<LDevNickname> removed,
                                             List<LDevNickname> modified,
                                             String serialNum)
                    throws WBEMException
    {
        try
        {
            // Results are written into the three caller-supplied lists, and the cache is updated
            // so that it matches the fresh RMI data.
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
            CommonClassAsList<LDevNickname> callback = new CommonClassAsList<LDevNickname>();
            // Reads the current cache contents; if the cache is not loaded, getNicknames falls
            // back to RMI, so both lists would come from RMI.
            getNicknames(rmiObj, callback, null);
            LinkedList<LDevNickname> cachedList = callback.getReturnValue();
            callback = null;
            cacheLogger.log(Level.INFO,
                            "Found {0} cached LDevNicknames on {1}",
                            new Object[]{cachedList.size(), serialNum});

            callback = new CommonClassAsList<LDevNickname>();
            getUnCachedLDevNicknames(rmiObj, callback, null);
            List<LDevNickname> newList = callback.getReturnValue();
            callback = null;
            cacheLogger.log(Level.INFO,
                            "Found {0} LDevNicknames on {1}",
                            new Object[]{newList.size(), serialNum});

            // Now we need to match them..
            Collections.sort(newList);
            // binarySearch needs newList sorted by compareTo; sorting cachedList as well makes
            // poll visit devices in ascending order.
            Collections.sort(cachedList);
            int index;
            LDevNickname cached;
            LDevNickname newNick;
            // Example: cached devices [1, 2, 3] and fresh devices [2, 3, 4] give 1 as removed and
            // 2 and 3 as matched and checked for changes, which leaves 4 as added.
            while((cached = cachedList.poll()) != null)
            {
                index = Collections.binarySearch(newList, cached);
                if(index >= 0)
                {
                    // If we have a match then remove it at the old one
                    // was therefore not removed.
                    // now, we make sure they are the same
                    newNick = newList.remove(index);
                    if(!cached.equals(newNick))
                    {
                        // The copy is taken before setNickname, so modified holds the old nickname
                        // while the cached object takes the new one.
                        modified.add(new LDevNickname(cached));
                        cached.setNickname(newNick.getNickname());
                    }
                }
                else
                {
                    // The old was removed
                    removed.add(cached);
                }
            }

            // Entries left in newList had no cached match, so they are new.
            added.addAll(newList);
            cacheLogger.log(Level.INFO,
                            "Found that {0} LDevNicknames" +
                            " have been modified, {1}" +
                            " removed and {2} added on {3}",
                            new Object[]{modified.size(), removed.size(), added.size(), serialNum});

            final HashMap<String, List<LDevNickname>> nicknameMap = new HashMap<String, List<LDevNickname>>();
            // Remove from the deleted
            if(!removed.isEmpty())
            {
                removeItemsFromMap(nicknameMap, removed, serialNum);
                // The map is cleared so the later add step does not carry keys of removed
                // nicknames.
                nicknameMap.clear();
            }

            // Add the new stuff
            if(!added.isEmpty())
            {
                for(LDevNickname nickname : added)
                {
                    addLDevNicknameToMap(nicknameMap, nickname);
                }
                CacheLib.addDataToCache(nicknameMap, added, clz, serialNum);
            }
        }
        catch(WBEMException we)
        {
            throw we;
        }
        catch(Throwable t)
        {
            // The original throwable is appended to the message and also attached as the cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    "Exception occurred trying to modify LDevNickname in cache" + t,
                                    null,
                                    t);
        }

        cacheLogger.info("Done modifiying cached LDevNickname");
    }

    /**
     * Returns a nickname for the resource name to the callback if the name is not empty.
     */
    public static boolean processResourceName(IteratorCallback<LDevNickname> mCallback,
                                              final Robj_interface_RJiResourceName resourceName,
                                              String serialNum)
    {
        // Starts true so that a skipped empty name does not stop the task set.
        boolean ret = true;
        final String nickName = resourceName.getName();
        // Resources with a null or empty name produce no nickname at all.
        if(null != nickName && 0 != nickName.length())
        {
            final LDevNickname nickname = new LDevNickname(resourceName.getNumber(),
                                                           resourceName.getName(),
                                                           serialNum);
            ret = mCallback.returnItem(nickname);
        }
        return ret;
    }

    /**
     * Builds the keys of the given nicknames into the map and removes those entries, both keyed
     * and listed, from the cache of the given system.
     */
    private static void removeItemsFromMap(
            final HashMap<String, List<LDevNickname>> nickNameMap,
            final List<LDevNickname> theList,
            final String serialNum)
            throws WBEMException{

        for(LDevNickname nickName : theList) {
            addLDevNicknameToMap(nickNameMap, nickName);
        }

        CacheLib.removeDataFromCache(nickNameMap,
                                     theList.toArray(new LDevNickname[theList.size()]),
                                     clz,
                                     serialNum);
    }

    /**
     * The numeric device number becomes its decimal string, which is the form that find and the
     * cache keys use.
     */
    private LDevNickname(final int deviceNumber, final String name, final String serialNum){
        super(String.valueOf(deviceNumber), serialNum, name);
    }

    /**
     * Copies the three strings into a separate object, so that later setNickname calls on the
     * source do not change this copy.
     */
    public LDevNickname(final LDevNickname cached) {
        super(new String(cached.getDeviceNumber()), new String(cached.getSerialNumber()),
                        new String(cached.getNickname()));
    }

    @Override
    public int compareTo(LDevNickname other){
        // Device numbers are compared as strings ignoring case, so "10" sorts before "9".
        return this.getDeviceNumber().compareToIgnoreCase(other.getDeviceNumber());
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("LDevNickname ");
        builder.append(super.toString());
        return builder.toString();
    }
}
