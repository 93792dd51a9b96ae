/*
 * Builds ChassisArrayGroup objects from the VDEV detail records that each device serial returns
 * over RMI, works out their free and consumable block figures, and keeps them in a per-device
 * cache under several FB4, PG, VDEV and array-group keys. The uncached path fetches every VDEV
 * detail and queues one WorkerThread per detail on a TaskProcessor; each worker calls
 * processInfoDetail, which filters the detail, builds the object and passes it to an
 * IteratorCallback. getChassisArrayGroup serves from the cache when one exists and falls back to
 * that uncached path otherwise, and the find overloads wrap it with FindCAGCallback to pick out
 * one match. cache, addCAGToCache, modifyCAGInCache and removeCAGFromCache keep the cache and the
 * static per-serial DeviceFB4PGInfo set of used FB4/PG pairs in step, and getAvailableFB4PG hands
 * out the first pair that is not yet in that set.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.CAGComparator;
import com.elbelio.smi.cache.comparator.HitachiCacheComparator;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.common.Robj_interface_RJiVDEVInfoDetail;
import lanvivan.common.Robj_interface_RJiVDEVLDEVInfoDetail;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class contains all information regarding an array group including the
 * raid level and all free spaces.
 */
public class ChassisArrayGroup extends AbstractBaseCommonObject implements
        Serializable {

    /**
     * Embedded class used to store chassis-array_group number on a per device
     * basis.
     */
    private static class DeviceFB4PGInfo {
        /**
         * Upper bound on FB4 numbers, read from the device's model info when the object is built;
         * getAvailableFB4PG scans FB4 values from 1 up to one below this.
         */
        private final int maxFB4Num;

        /**
         * Packs a pair into one set entry as "fb4-pg", so (3, 12) is stored as "3-12"; all three
         * set operations go through this so they agree on the key.
         */
        private static final String makeStringForSet(final int fb4, final int pg) {
            return String.format("%d-%d", fb4, pg);
        }

        /**
         * Fixed bound for the PG scan in getAvailableFB4PG, which tries PG values 1 to 31.
         */
        private final int maxPGNum = 32;

        /**
         * Pairs already taken on this device. It is shared between threads, so every access goes
         * through the synchronized methods below, which lock this instance.
         */
        private final Set<String> usedFB4PG;

        /**
         * Reads the FB4 bound from the RMI object mapped to this serial, so the mapping must exist
         * before the first call for a serial; the used set starts empty and is filled by cache and
         * addCAGToCache.
         */
        protected DeviceFB4PGInfo(final String serialNumber)
                throws WBEMException {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
                    serialNumber).getRMIObject();
            maxFB4Num = rmiObj.getSMIModelInfo().getMaxFB4();
            usedFB4PG = new HashSet<String>();
        }

        protected final int getMaxFB4Num() {
            return maxFB4Num;
        }

        protected final int getMaxPGNum() {
            return maxPGNum;
        }

        /**
         * True when the pair is not marked. Because it locks the same monitor that
         * getAvailableFB4PG holds while scanning, the check and the following setUsed happen
         * without another thread slipping in between.
         */
        protected synchronized boolean isAvailable(final int fb4, final int pg) {
            return !usedFB4PG.contains(makeStringForSet(fb4, pg));
        }

        /**
         * Returns true only if the pair was marked before, so removing an unmarked pair is
         * harmless and returns false.
         */
        protected synchronized boolean removeUsed(final int fb4, final int pg) {
            return usedFB4PG.remove(makeStringForSet(fb4, pg));
        }

        /**
         * Adding a pair that is already marked leaves the set unchanged.
         */
        protected synchronized void setUsed(final int fb4, final int pg) {
            usedFB4PG.add(makeStringForSet(fb4, pg));
        }
    }

    /**
     * Callback for find method.
     *
     */
    private static class FindCAGCallback extends
            FindMethodCallbackHandler<ChassisArrayGroup> {
        /**
         * Orders by FB4, then VDEV, then PG; the array-group field is not compared. For FB4 values
         * outside the two ranges in makeArrayGroup, the array group equals the PG, so putting an
         * array-group number in the PG slot of the search key still finds the right entry.
         */
        private static class CAGSortor implements Comparator<ChassisArrayGroup> {
            @Override
            public int compare(final ChassisArrayGroup o1,
                    final ChassisArrayGroup o2) {

                // Uses explicit comparisons rather than subtraction; a tie passes to the next key,
                // so (fb4 2, vdev 1, pg 5) sorts before (fb4 2, vdev 1, pg 7) and after (fb4 1,
                // vdev 9, pg 0).
                int ret = (o1.getFb4() == o2.getFb4()) ? 0
                        : (o1.getFb4() < o2.getFb4()) ? -1 : 1;
                if (ret == 0) {
                    ret = (o1.getVdev() == o2.getVdev()) ? 0
                            : (o1.getVdev() < o2.getVdev()) ? -1 : 1;
                }
                if (ret == 0) {
                    ret = (o1.getPg() == o2.getPg()) ? 0 : (o1.getPg() < o2
                            .getPg()) ? -1 : 1;
                }
                return ret;
            }
        }

        /**
         * One comparator per callback, used both to sort the items and to search them, which
         * binarySearch requires.
         */
        final CAGSortor cagComparitor = new CAGSortor();
        /**
         * Search key built only from the requested numbers; it carries no block data.
         */
        final ChassisArrayGroup cag2Find;

        /**
         * Builds the key through the private constructor with null block data. Any value of -1
         * here means the caller did not give it.
         */
        public FindCAGCallback(final String serialNumber, final short fb42Find,
                final short pg2Find, final short vdev2Find,
                final short arrayGroup2Find) {

            // The PG slot gets the array group when one was requested and the PG otherwise, and a
            // missing VDEV becomes 1, so a lookup without a VDEV only matches items whose VDEV is
            // 1.
            cag2Find = new ChassisArrayGroup(serialNumber, fb42Find,
                    (arrayGroup2Find == -1) ? pg2Find : arrayGroup2Find,
                    (-1 == vdev2Find) ? 1 : vdev2Find, null);
        }

        /**
         * Sorts the passed array in place, then binary-searches it for the key. If several items
         * share the same FB4, VDEV and PG, any one of them may be found. The comparator can be
         * null when the caller gave no FB4; in that case the found item is returned without a
         * further check.
         */
        @Override
        public void returnItems(final ChassisArrayGroup[] items,
                final HitachiCacheComparator<ChassisArrayGroup> comparator) {

            Arrays.sort(items, cagComparitor);
            final int found = Arrays.binarySearch(items, cag2Find,
                    cagComparitor);

            if (found >= 0) {
                final ChassisArrayGroup cag = items[found];
                // A hit that fails the extra comparator is only logged; nothing is returned and
                // the callback is not marked completed in this branch.
                if (null != comparator && !comparator.isMatch(cag)) {
                    providerLogger
                            .log(Level.WARNING,
                                    "Found {0} but it did not match comparator {1}", //$NON-NLS-1$
                                    new Object[] { cag, comparator });
                } else {
                    returnItem(cag);
                }
            } else {
                // No item matches the key, so the search ends without a return item.
                setCompleted(true);
            }
        }
    }

    /**
     * Class used to provide/store all filesystem information.
     *
     */
    protected static class fsIndexAndNumBlocks {
        /**
         * True unless a free area has a non-OPEN emulation, or the first device number found has
         * one; see getFSIndexANDFreeSpace.
         */
        private final boolean mIsOpenVolume;
        private final ArrayList<BaseDeviceNumber> mContainDNs;
        private final ArrayList<UnsignedInteger64> mContainedFS;
        private final long mNumConsumableBlocks;
        private final UnsignedInteger64 mBlockSize;

        /**
         * Keeps the passed lists themselves; the ChassisArrayGroup constructor then takes the same
         * list objects.
         */
        fsIndexAndNumBlocks(final long consumableBlocks,
                final UnsignedInteger64 blockSize,
                final ArrayList<UnsignedInteger64> freeSpaces,
                final boolean openVolume,
                final ArrayList<BaseDeviceNumber> containedDNs) {

            mContainDNs = containedDNs;
            mNumConsumableBlocks = consumableBlocks;
            mContainedFS = freeSpaces;
            mIsOpenVolume = openVolume;
            mBlockSize = blockSize;
        }
    }

    /**
     * Threaded object to handle free/consumable space calculations.
     *
     */
    private static class WorkerThread implements Task {
        /**
         * Receives each built object and the final done call.
         */
        private final IteratorCallback<ChassisArrayGroup> mCallback;
        private final String mDeviceIDKeyVal;
        private boolean mHasProperties;
        private final boolean mIsObjectPath;
        /**
         * Filters passed through to processInfoDetail; -1 means that value is not filtered.
         */
        private int mPAG = -1;
        private int mPFB4 = -1;
        private int mPPG = -1;
        private int mPVdev = -1;

        /**
         * RMI object for the device being read; processInfoDetail uses it for the serial number
         * and the RAID and consists-of lookups.
         */
        private RMIObjectCache mRMIobj = null;

        /**
         * Shared among all workers of one fetch; it holds the stop flag and the count of tasks
         * still running.
         */
        private final TaskProcessor mTheTask;
        private Robj_interface_RJiVDEVInfoDetail mTheVal = null;

        /**
         * Captures everything processInfoDetail needs so the task can run later on a TaskProcessor
         * thread.
         */
        public WorkerThread(final IteratorCallback<ChassisArrayGroup> callback,
                final RMIObjectCache rmiobj,
                final Robj_interface_RJiVDEVInfoDetail val,
                final boolean isObjectPath, final TaskProcessor pTheTask,
                final int pFB4, final int pPG, final int pVdev, final int pAG) {

            this.mRMIobj = rmiobj;
            this.mCallback = callback;
            this.mTheVal = val;
            this.mIsObjectPath = isObjectPath;
            this.mTheTask = pTheTask;
            this.mPFB4 = pFB4;
            this.mPPG = pPG;
            this.mPVdev = pVdev;
            this.mPAG = pAG;
            mDeviceIDKeyVal = null;
        }

        /**
         * Skips the work if another worker has already asked to stop. A false result (the callback
         * wants no more items, or processInfoDetail reported an error) sets stop so the remaining
         * queued workers do nothing.
         */
        @Override
        public void doTask() {
            try {
                if (!mTheTask.shouldStop()) {
                    final boolean ret = processInfoDetail(mCallback, mRMIobj,
                            mTheVal, mIsObjectPath, mDeviceIDKeyVal,
                            mHasProperties, mPFB4, mPPG, mPVdev, mPAG);

                    if (!ret) {
                        mTheTask.setStop(true);
                    }
                }
            } catch (final Throwable e) {
                // Any throwable, not only WBEMException, is passed to the callback as a
                // WBEMException and stops the other workers.
                WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                            "Exception while processing items", null, e);
                }
                mCallback.exceptionOccurred(we);
                mTheTask.setStop(true);
            } finally {
                // Runs on every path. taskDone lowers the shared counter, and the worker whose
                // call brings it below 1 calls done, so the callback is finished only after the
                // workers have run.
                final int counter = mTheTask.taskDone();
                if (counter < 1) {
                    mCallback.done();
                }
            }
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Array class used as the cache key for ChassisArrayGroup data, both to check and to read the
     * cache.
     */
    private static final Class<ChassisArrayGroup[]> clz = ChassisArrayGroup[].class;

    /**
     * Name of the chassis-array ID property, whose value getChassisArrayID formats as
     * "fb4.arrayGroup".
     */
    public static final String CHASSIS_ARRAY_ID = "ChassisArrayID"; //$NON-NLS-1$

    /**
     * Prefix for every cache key built in addCAGToMap and for the TaskProcessor name.
     */
    private static final String CAG = "CAG:"; //$NON-NLS-1$

    /**
     * stores the used fb4/pg pairs per device.
     */
    private static Map<String, DeviceFB4PGInfo> fb4PGInfo = new HashMap<String, DeviceFB4PGInfo>();

    /**
     * This takes the various device information and adds CAGs to our cache.
     *
     * @param added
     *            The newly discovered FB4/PGs grouped by FB4
     * @param serialNum
     * @return The CAG objects from there cache that were actually added
     * @throws WBEMException
     */
    public static ChassisArrayGroup[] addCAGToCache(
            final AbstractMap<Integer, List<Integer>> added,
            final String serialNum) throws WBEMException {

        // Re-reads every VDEV from the device with no filters, then keeps only the objects whose
        // FB4 maps in added to a list that holds their array group. For example, with added = {5:
        // [1, 3]}, the object for FB4 5 with array group 3 is cached and the one with array group
        // 2 is skipped.
        final ArrayList<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
        try {
            final ClosableAddableIteratorCB<ChassisArrayGroup> callback = new ClosableAddableIteratorCB<ChassisArrayGroup>();
            final RMIObjectMapping mapping = RMIObjectMapping
                    .getRMIObjectMapping(serialNum);
            // All filters are -1, so every valid, usable VDEV detail on the device is built; the
            // filtering against added happens in the loop below.
            getUnCachedChassisArrayGroup(mapping.getRMIObject(), callback,
                    false, -1, -1, -1, -1);

            final CloseableAddableIterator<ChassisArrayGroup> actualCAGs = callback
                    .getWrappedCloseableAddableIter();

            // Collections.binarySearch below only works on sorted lists, so the lists in added are
            // sorted first.
            ProviderLibs.sortHashMapList(added);

            // Each added object also marks its FB4/PG pair as used so getAvailableFB4PG will not
            // hand that pair out.
            final DeviceFB4PGInfo fb4PgInfo = getDeviceFB4PGInfo(mapping
                    .getRMIObject());
            while (actualCAGs.hasNext()) {
                final ChassisArrayGroup actualCAG = actualCAGs.next();
                final List<Integer> newCags = added.get(actualCAG.getFb4());
                if ((newCags != null)
                        && (Collections.binarySearch(newCags,
                                actualCAG.getArrayGroup()) >= 0)) {

                    // A fresh key map for each object, so each call to addDataToCache gets only
                    // the keys of that one object.
                    final HashMap<String, List<ChassisArrayGroup>> cagMap = new HashMap<String, List<ChassisArrayGroup>>();
                    ret.add(actualCAG);
                    addCAGToMap(cagMap, actualCAG);
                    fb4PgInfo.setUsed(actualCAG.getFb4(), actualCAG.getPg());
                    CacheLib.addDataToCache(cagMap, Arrays
                            .asList(actualCAG), clz, serialNum);
                }
            }

        } catch (final WBEMException we) {
            // A WBEMException is rethrown unchanged; any other throwable is wrapped as
            // CIM_ERR_FAILED with the cause kept.
            throw we;
        } catch (final Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception occurred trying to add CAG to cache" //$NON-NLS-1$
                            + t, null, t);
        }

        return ret.toArray(new ChassisArrayGroup[ret.size()]);
    }

    /**
     * Files one object under five keys: FB4 alone, FB4 with array group, FB4 with PG, FB4 with PG
     * and VDEV, and all four numbers together. A cached lookup by any of these combinations can
     * then reach it, and removeCAGFromCache rebuilds the same map to drop every key.
     */
    private static void addCAGToMap(
            final HashMap<String, List<ChassisArrayGroup>> cagMap,
            final ChassisArrayGroup cag) {

        String key = CacheLib.getCAGFB4String(CAG, cag.getFb4());
        CacheLib.addToMap(cagMap, key, cag);
        key = null;
        key = CacheLib.getCAGString(CAG, cag.getFb4(), cag.getArrayGroup());
        CacheLib.addToMap(cagMap, key, cag);
        key = null;
        key = CacheLib.getFB4PgString(CAG, cag.getFb4(), cag.getPg());
        CacheLib.addToMap(cagMap, key, cag);
        key = null;
        key = CacheLib.getCAGFB4PgVdevString(CAG, cag.getFb4(), cag.getPg(),
                cag.getVdev());
        CacheLib.addToMap(cagMap, key, cag);
        key = null;
        key = CacheLib.getCAGAllString(CAG, cag.getFb4(), cag.getPg(), cag
                .getVdev(), cag.getArrayGroup());
        CacheLib.addToMap(cagMap, key, cag);
    }

    /**
     * Used for caching all array groups.
     *
     * @param rmiMapping
     * @throws WBEMException
     */
    public static void cache(final RMIObjectMapping rmiMapping)
            throws WBEMException {
        // The FB4/PG record is fetched (and created if needed) before the cache check, so it
        // exists even when the cache is already filled.
        final RMIObjectCache rmiObj = rmiMapping.getRMIObject();
        final DeviceFB4PGInfo localFB4PGInfo = getDeviceFB4PGInfo(rmiObj);
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        // Double-checked: the first test avoids taking the class lock in the common case, and the
        // second, inside the lock, stops two threads from both fetching and caching the device
        // when each saw it uncached.
        if (!cache.isCached(clz)) {
            synchronized (ChassisArrayGroup.class) {
                if (!cache.isCached(clz)) {
                    final ClosableAddableIteratorCB<ChassisArrayGroup> callback = new ClosableAddableIteratorCB<ChassisArrayGroup>();
                    // Unfiltered uncached fetch; the loop below drains the callback's iterator.
                    getUnCachedChassisArrayGroup(rmiObj, callback, false, -1, -1,
                            -1, -1);
                    final List<ChassisArrayGroup> cags = new ArrayList<ChassisArrayGroup>();
                    final HashMap<String, List<ChassisArrayGroup>> cagMap = new HashMap<String, List<ChassisArrayGroup>>();
                    final CloseableAddableIterator<ChassisArrayGroup> iter = callback
                            .getWrappedCloseableAddableIter();
                    while (iter.hasNext()) {

                        final ChassisArrayGroup cag = iter.next();
                        cags.add(cag);
                        addCAGToMap(cagMap, cag);
                        // Every cached pair is marked used, so the used set matches the cache
                        // after this pass.
                        localFB4PGInfo.setUsed(cag.getFb4(), cag.getPg());
                    }
                    // All objects go into the cache in one call, together with every key built for
                    // them.
                    CacheLib.addDataToCache(cagMap, cags, clz, rmiMapping
                            .getSerialNumber());
                } else {
                    cacheLogger.warning("ChassisArrayGroup is already in the cache"); //$NON-NLS-1$
                }
            }
        } else {
            cacheLogger.warning("ChassisArrayGroup is already in the cache"); //$NON-NLS-1$
        }
    }

    /**
     * Converts bytes to KB with ProviderLibs.toKBytes, scales back by 1024 and divides by the
     * block size, using integer division. If toKBytes gives 2048 and the block size is 512, the
     * result is 2048 * 1024 / 512 = 4096 blocks. A block size of zero throws ArithmeticException.
     */
    public static UnsignedInteger64 doNumberOfBlocks(final long numOfBytes,
            final UnsignedInteger64 blockSize) {
        final long numKBytes = ProviderLibs.toKBytes(numOfBytes);
        final long value = (numKBytes * 1024) / blockSize.longValue();
        final BigInteger temp = BigInteger.valueOf(value);
        final UnsignedInteger64 ret = new UnsignedInteger64(temp);

        return ret;
    }

    /**
     * Utility method used by value mapper to convert chassis array ID into
     * object instance Used by value mapper routines & requires a cache object
     * to be passed in.
     *
     * @param rmiobj
     *            cached object of RMI object
     * @param isObjectPath
     *            flag see whats being returned
     * @param chassisArrayID
     *            Chassis Array Group ID
     * @return Object instance
     * @throws WBEMException
     *             - If successful super methods called WBEMException cannot be
     *             thrown
     */
    public static ChassisArrayGroup find(final RMIObjectCache rmiobj,
            final boolean isObjectPath, final String chassisArrayID)
            throws WBEMException {

        // Passes -1 for chassis and array group; a non-null ID replaces both in the overload,
        // while a null ID leaves them as -1, meaning not given.
        return find(rmiobj, chassisArrayID, -1, -1, isObjectPath);
    }

    /**
     * Utility method used by value mapper to convert chassis/pg to array group
     * number instance Used by value mapper routines & requires a cache object
     * to be passed in.
     *
     * @param rmiobj
     *            cached object of RMI object
     * @param chassis
     *            FB4 number
     * @param pg
     *            PG number
     * @return Object instance
     * @throws WBEMException
     *             - If successful super methods called WBEMException cannot be
     *             thrown
     */
    public static ChassisArrayGroup find(final RMIObjectCache rmiobj,
            final Integer chassis, final Integer pg, final boolean isObjectPath)
            throws WBEMException {

        // Without an RMI object there is no serial number for the search key, so the call fails
        // with CIM_ERR_NOT_FOUND.
        if (null == rmiobj) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                    "Cache object must be passed to 'find' functions"); //$NON-NLS-1$
        }

        ChassisArrayGroup ret = null;
        try {
            // Null chassis or PG becomes -1, meaning not given; shortValue truncates values
            // outside the short range.
            final short fb4 = (chassis == null) ? -1 : chassis.shortValue();
            final short thePG = (pg == null) ? -1 : pg.shortValue();
            // No VDEV is given, so the key's VDEV is 1, and no array group is given, so the key's
            // PG slot holds the PG.
            final FindCAGCallback callback = new FindCAGCallback(rmiobj
                    .getSMISMappingContainer().getSerialNumber(), fb4, thePG,
                    (short) -1, (short) -1);
            // Narrows the fetch by FB4 and PG; when FB4 is -1 the cached path passes no
            // comparator, and the sorted search on the key alone decides.
            getChassisArrayGroup(rmiobj, callback, isObjectPath, fb4, thePG, -1,
                    -1);
            // The callback holds whatever item it received, if any.
            ret = callback.getReturnValue();

        } catch (final WBEMException we) {
            throw we;
        } catch (final Throwable e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
                    null, e);
        }
        return ret;
    }

    /**
     * Utility method used by value mapper to convert chassis/array group number
     * to array group number instance Used by value mapper routines & requires a
     * cache object to be passed in.
     *
     * @param rmiobj
     *            cached object of RMI object
     * @param chassisArrayID
     *            chassis and array group id
     * @param chassis
     *            FB4 number
     * @param arrayGroup
     *            array group number
     *
     * @return Object instance
     * @throws WBEMException
     *             - If successful super methods called WBEMException cannot be
     *             thrown
     */
    public static ChassisArrayGroup find(final RMIObjectCache rmiobj,
            final String chassisArrayID, final Integer chassis,
            final Integer arrayGroup, final boolean isObjectPath)
            throws WBEMException {

        if (null == rmiobj) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                    "Cache object must be passed to 'find' functions"); //$NON-NLS-1$
        }

        ChassisArrayGroup ret = null;
        try {

            // The separate chassis and array-group arguments are used only when no ID string is
            // given.
            Integer chassisObj = chassis;
            Integer arrayGroupObj = arrayGroup;
            if (chassisArrayID != null) {
                // Element 0 is taken as the chassis and element 1 as the array group.
                final Integer[] idx = ProviderLibs
                        .getInstanceIDInts(chassisArrayID);
                chassisObj = idx[0];
                arrayGroupObj = idx[1];
            }

            final short ag = (arrayGroupObj == null) ? -1 : arrayGroupObj
                    .shortValue();
            final short fb4 = (chassisObj == null) ? -1 : chassisObj
                    .shortValue();
            // The array group goes into the PG slot of the search key; see FindCAGCallback.
            final FindCAGCallback callback = new FindCAGCallback(rmiobj
                    .getSMISMappingContainer().getSerialNumber(), fb4, (short) -1,
                    (short) -1, ag);
            // The array group is passed as the pAG filter, so on the uncached path
            // processInfoDetail skips every other array group.
            getChassisArrayGroup(rmiobj, callback, isObjectPath, fb4, -1, -1,
                    ag);
            ret = callback.getReturnValue();

        } catch (final WBEMException we) {
            throw we;
        } catch (final Throwable e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
                    null, e);
        }
        return ret;
    }

    /**
     * Scans FB4 1 to getMaxFB4Num()-1 and PG 1 to 31 in order while holding the record's lock,
     * returns the first pair not marked, and marks it so the next call gets a different one. If
     * (1,1) and (1,2) are taken, the result is {1, 3}. Returns null when every pair in range is
     * used.
     */
    public static int[] getAvailableFB4PG(final RMIObjectCache rmiObj)
            throws WBEMException {

        int[] ret = null;
        final DeviceFB4PGInfo fb4PgInfo = getDeviceFB4PGInfo(rmiObj);
        synchronized (fb4PgInfo) {
            for (int fb4 = 1; fb4 < fb4PgInfo.getMaxFB4Num() && null == ret; ++fb4) {
                for (int pg = 1; (pg < fb4PgInfo.getMaxPGNum()) && (null == ret); ++pg) {
                    if (fb4PgInfo.isAvailable(fb4, pg)) {
                        ret = new int[] { fb4, pg };
                        fb4PgInfo.setUsed(fb4, pg);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Runs the fetch for each known device mapping in turn with the same callback; a null mapping
     * is logged and skipped.
     */
    private static void getChassisArrayGroup(
            final IteratorCallback<ChassisArrayGroup> callback,
            final boolean isObjectPath, final int pFB4, final int pPG,
            final int pVdev, final int pAG) throws WBEMException {

        final Collection<RMIObjectMapping> mappings = RMIObjectMapping
                .getAllRMIObjectMappings();

        for (final RMIObjectMapping mapObj : mappings) {
            if (null != mapObj) {
                getChassisArrayGroup(mapObj.getRMIObject(), callback,
                        isObjectPath, pFB4, pPG, pVdev, pAG);
            } else {
                providerLogger
                        .severe("One of the objects returned from getAllMappings is null"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Fetches every object on the device with no filters.
     */
    public static void getChassisArrayGroup(final RMIObjectCache rmiobj,
            final IteratorCallback<ChassisArrayGroup> callback,
            final boolean isObjectPath) throws WBEMException {

        getChassisArrayGroup(rmiobj, callback, isObjectPath, -1, -1, -1, -1);
    }

    /**
     * Filters by FB4 only; the other filters are -1.
     */
    public static void getChassisArrayGroup(final RMIObjectCache rmiobj,
            final IteratorCallback<ChassisArrayGroup> callback,
            final boolean isObjectPath, final int pFB4) throws WBEMException {

        getChassisArrayGroup(rmiobj, callback, isObjectPath, pFB4, -1, -1, -1);
    }

    /**
     * Filters by FB4 and PG; VDEV and array group are not filtered.
     */
    public static void getChassisArrayGroup(final RMIObjectCache rmiobj,
            final IteratorCallback<ChassisArrayGroup> callback,
            final boolean isObjectPath, final int pFB4, final int pPG)
            throws WBEMException {

        getChassisArrayGroup(rmiobj, callback, isObjectPath, pFB4, pPG, -1, -1);
    }

    /**
     * A null RMI object means all devices. When the device is cached, the whole cached array goes
     * to the callback, with a CAGComparator built from the filters only when an FB4 is given; a
     * PG, VDEV or array group given without an FB4 does not filter on this path.
     */
    public static void getChassisArrayGroup(final RMIObjectCache rmiObj,
            final IteratorCallback<ChassisArrayGroup> callback,
            final boolean isObjectPath, final int pFB4, final int pPG,
            final int pVdev, final int pAG) throws WBEMException {

        if (null == rmiObj) {
            getChassisArrayGroup(callback, isObjectPath, pFB4, pPG, pVdev, pAG);
            return;
        }

        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(clz)) {

            ChassisArrayGroup[] cags = null;
            CAGComparator<ChassisArrayGroup> lookup;
            lookup = -1 == pFB4 ? null : new CAGComparator<ChassisArrayGroup>(
                    pFB4, pPG, pVdev, pAG);
            cags = cache.getCachedObject(clz);
            if (cags != null) {
                callback.returnItems(cags, lookup);
            } else {
                // An empty cache entry still finishes the callback so the caller does not wait for
                // items.
                providerLogger.warning("No ChassisArrayGroups (VDEVs) in cache"); //$NON-NLS-1$
                callback.done();
            }

        } else {
            // The log record carries a new Exception, whose stack trace shows which caller
            // triggered the slower uncached fetch.
            final LogRecord record = new LogRecord(Level.WARNING,
                    "ChassisArrayGroup not cached on {0}, performance issue"); //$NON-NLS-1$
            record.setParameters(new Object[] { rmiObj
                    .getSMISMappingContainer().getSerialNumber() });
            record.setThrown(new Exception(record.getMessage()));
            cacheLogger.log(record);

            getUnCachedChassisArrayGroup(rmiObj, callback, isObjectPath, pFB4,
                    pPG, pVdev, pAG);
        }
    }

    /**
     * The ID's chassis and array group must both be non-negative; otherwise, or if parsing throws
     * anything other than WBEMException, the error goes to the callback rather than being thrown
     * to the caller.
     */
    public static void getChassisArrayGroup(final RMIObjectCache rmiobj,
            final IteratorCallback<ChassisArrayGroup> callback,
            final boolean isObjectPath, final String chassisArrayID)
            throws WBEMException {

        try {
            final Integer[] idx = ProviderLibs.getInstanceIDInts(chassisArrayID);
            if (idx[0] >= 0 && idx[1] >= 0) {
                getChassisArrayGroup(rmiobj, callback, isObjectPath, idx[0],
                        -1, -1, idx[1]);
            } else {
                final WBEMException we = new WBEMException(
                        WBEMException.CIM_ERR_FAILED, "Invalid chassis ID: " //$NON-NLS-1$
                                + chassisArrayID);
                callback.exceptionOccurred(we);
            }
        } catch (final WBEMException we) {
            throw we;
        } catch (final Throwable e) {
            final WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            callback.exceptionOccurred(we);
        }
    }

    /**
     * Static synchronized, so creating and looking up records in the shared map are serialised on
     * the class monitor. One record exists per serial and is created on first use; if its
     * constructor throws, nothing is stored and the next call tries again.
     */
    private static synchronized DeviceFB4PGInfo getDeviceFB4PGInfo(
            final RMIObjectCache rmiObj) throws WBEMException {
        final String serial = rmiObj.getSMISMappingContainer()
                .getSerialNumber();
        DeviceFB4PGInfo ret = fb4PGInfo.get(serial);
        if (null == ret) {
            ret = new DeviceFB4PGInfo(serial);
            fb4PGInfo.put(serial, ret);
        }
        return ret;
    }

    /**
     * Starts with a 512 block size and an open volume. Each free LDEV area adds its LBA size as a
     * free-space entry and to the consumable count. Each other LDEV is looked up as a DeviceNumber
     * and, if found, adds its block count. With no LDEVs, the whole VDEV counts as one free area.
     */
    private static fsIndexAndNumBlocks getFSIndexANDFreeSpace(
            final Robj_interface_RJiVDEVInfoDetail detail,
            final String serialNum) throws RemoteException, GetRmiException,
            WBEMException {

        UnsignedInteger64 theBlockSize = ProviderConstants.UINT64_512;
        long numConsumableBlocks = 0;

        final ArrayList<UnsignedInteger64> freeSpaces = new ArrayList<UnsignedInteger64>();
        boolean openVolume = true;

        final Robj_interface_RJiVDEVLDEVInfoDetail[] lDevInfos = detail
                .getObjVDEVLDEVInfo();
        final ArrayList<BaseDeviceNumber> dns = new ArrayList<BaseDeviceNumber>(
                lDevInfos.length);
        if (lDevInfos.length > 0) {
            for (final Robj_interface_RJiVDEVLDEVInfoDetail lDevInfo : lDevInfos) {
                final byte lDevStatus = lDevInfo.getByLDEVStatus();
                // status 3: the LDEV area is free space
                if (3 == lDevStatus) {
                    final long lbaSize = lDevInfo.getLTotalLBASize();
                    final UnsignedInteger64 size = new UnsignedInteger64(
                            BigInteger.valueOf(lbaSize));
                    freeSpaces.add(size);
                    numConsumableBlocks += lbaSize;

                    final String emulation = BaseDeviceNumber
                            .getEmulationTypeStr(lDevInfo.getIEmulationType());
                    // A free area with a non-OPEN emulation sets the block size to one and marks
                    // the group not open; later steps can set the block size again, so the last
                    // assignment wins.
                    if (!emulation.startsWith("OPEN")) //$NON-NLS-1$
                    {
                        theBlockSize = ProviderConstants.UINT64_ONE;
                        openVolume = false;
                    }
                } else {
                    // Builds the device number from the LDEV's DKC, LDEV, CU and emulation type,
                    // then looks it up on the same device's RMI object.
                    final BaseDeviceNumber bdn = new BaseDeviceNumber(
                            serialNum, lDevInfo.getSLDKC(), lDevInfo
                                    .getSLDEV(), lDevInfo.getSCU(), lDevInfo
                                    .getIEmulationType());
                    final DeviceNumber dn = DeviceNumber.find(bdn
                            .getDNAsString(), true, RMIObjectMapping
                            .getRMIObjectMapping(serialNum).getRMIObject());

                    // A device number that cannot be found adds nothing and is not listed. Only
                    // the first one found sets the open flag and the block size; later ones only
                    // add blocks.
                    if (dn != null) {
                        numConsumableBlocks += dn.getNumOfBlocksAsLong();
                        if (dns.size() == 0) {
                            openVolume = bdn.getEmulationType().startsWith(
                                    "OPEN"); //$NON-NLS-1$
                            theBlockSize = dn.getBlockSize();
                        }
                        dns.add(bdn);
                    }
                }
            }
        } else {
            // The size is converted to KB and divided by the default block size: if toKBytes gives
            // 1024, the count is 1024 / 512 = 2. The free-space entry keeps the raw LBA size.
            final long vdevSize = detail.getLVDEVLBASize();
            final long vdevSizeInKBytes = ProviderLibs.toKBytes(vdevSize);
            numConsumableBlocks = vdevSizeInKBytes / theBlockSize.longValue();
            freeSpaces.add(new UnsignedInteger64(BigInteger.valueOf(vdevSize)));
        }

        return new fsIndexAndNumBlocks(numConsumableBlocks, theBlockSize,
                freeSpaces, openVolume, dns);
    }

    /**
     * Always asks the device for all VDEVs; the filters are applied per detail inside the workers.
     * The TaskProcessor is sized to the number of details, which lets the last worker's taskDone
     * call done. Any exception during setup is reported to the callback, followed by done.
     */
    private static void getUnCachedChassisArrayGroup(
            final RMIObjectCache rmiobj,
            final IteratorCallback<ChassisArrayGroup> callback,
            final boolean isObjectPath, final int pFB4, final int pPG,
            final int pVdev, final int pAG) throws WBEMException {

        try {
            final Robj_interface_RJSetGettingParamDevice param = (Robj_interface_RJSetGettingParamDevice) rmiobj
                    .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingParam);
            param.setBAllDevice(true);
            final Robj_interface_RJiVDEVIndex[] vdevs = rmiobj
                    .getVDEVIndex(param);
            final Robj_interface_RJiVDEVInfoDetail[] details = rmiobj
                    .getVDEVInfoDetail(vdevs);
            cacheLogger.log(Level.INFO, "Found {0} VDEVInfo (ChassisArrayGroup)", //$NON-NLS-1$
                    details.length);
            if (details.length > 0) {

                final TaskProcessor task = new TaskProcessor(CAG + " - " //$NON-NLS-1$
                        + rmiobj.getSMISMappingContainer().getSerialNumber(),
                        details.length);
                for (final Robj_interface_RJiVDEVInfoDetail idx : details) {
                    // If a worker has already asked to stop, queuing ends, the rest of the details
                    // are not queued, and done is called here.
                    if (task.shouldStop()) {
                        callback.done();
                        return;
                    }

                    final WorkerThread worker = new WorkerThread(callback,
                            rmiobj, idx, isObjectPath, task, pFB4, pPG, pVdev,
                            pAG);

                    task.addTask(worker);
                }

            } else {
                // With no details there are no workers to call done, so it is called directly.
                callback.done();
            }
        } catch (final Exception e) {
            final WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            callback.exceptionOccurred(we);
            callback.done();

        }
    }

    /**
     * Same result as the four-argument form with isPool false.
     */
    public static int makeArrayGroup(final int fb4, final int pg, final int vdev) {
        return makeArrayGroup(fb4, pg, vdev, false);
    }

    /**
     * Returns the PG as the array group unless the FB4 lies in 65..96 or 16485..16516, where it
     * returns -1; VDEV and isPool do not affect the result. For FB4 5 and PG 3 the result is 3,
     * and for FB4 70 it is -1, which the constructor treats as invalid.
     */
    public static int makeArrayGroup(final int fb4, final int pg,
            final int vdev, final boolean isPool) {
        if (((65 <= fb4) && (fb4 <= 96)) || ((16485 <= fb4) && (fb4 <= 16516))) {
            return -1;
        }
        return pg;
    }

    public static ChassisArrayGroup[] modifyCAGInCache(
            final AbstractMap<Integer, List<Integer>> added,
            final String serialNum) throws WBEMException {
        // Re-reads all VDEVs, picks those listed in added as addCAGToCache does, and for each one
        // that differs from its cached object updates the cached object in place. The returned
        // array holds copies of the values as they were before the update.
        final ArrayList<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
        try {
            CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
            getUnCachedChassisArrayGroup(RMIObjectMapping.getRMIObjectMapping(
                    serialNum).getRMIObject(), callback, false, -1, -1, -1, -1);
            final Queue<ChassisArrayGroup> actualCAGs = callback
                    .getReturnValue();
            callback = null;

            ProviderLibs.sortHashMapList(added);
            ChassisArrayGroup actualCAG;
            // poll empties the queue as it walks it, so each fetched object is handled once.
            while ((actualCAG = actualCAGs.poll()) != null) {
                final List<Integer> modCags = added.get(actualCAG.getFb4());
                if (null != modCags
                        && Collections.binarySearch(modCags, actualCAG
                                .getArrayGroup()) >= 0) {

                    // Looks up the cached object by FB4 and array group; the search key's VDEV is
                    // 1.
                    final ChassisArrayGroup cachedCAG = find(RMIObjectMapping
                            .getRMIObjectMapping(serialNum).getRMIObject(),
                            null, actualCAG.getFb4(), actualCAG.getArrayGroup(),
                            false);
                    if (null != cachedCAG) {
                        if (!cachedCAG.equals(actualCAG)) {
                            // The old values are copied out first, because the next line
                            // overwrites the cached object. The cache key map is not rebuilt, so
                            // the object stays stored under its original keys.
                            final ChassisArrayGroup cacheCopy = new ChassisArrayGroup(
                                    serialNum, actualCAG.getFb4(), actualCAG
                                            .getPg());
                            cacheCopy.copyCAG(cachedCAG);
                            cachedCAG.copyCAG(actualCAG);
                            ret.add(cacheCopy);
                        }
                    } else {
                        // An object in added but not in the cache is logged, not added.
                        cacheLogger
                                .severe("The CAG( " + actualCAG.getFb4() + ") could not be modified as it was not in the cache."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        } catch (final WBEMException we) {
            throw we;
        } catch (final Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception occurred trying to add CAG to cache" + t, null, //$NON-NLS-1$
                    t);
        }
        return ret.toArray(new ChassisArrayGroup[ret.size()]);
    }

    /**
     * Builds one object from a detail. Details whose FB4/PG do not pass ProviderLibs.isSameValues
     * are skipped silently. A built object is returned to the callback only if its array group
     * passes the pAG filter, it is valid and its pool is usable. The return value is the
     * callback's answer, or false after an error, and WorkerThread stops the other workers on
     * false.
     */
    public static boolean processInfoDetail(
            final IteratorCallback<ChassisArrayGroup> callback,
            final RMIObjectCache rmiobj,
            final Robj_interface_RJiVDEVInfoDetail theVal,
            final boolean isObjectPath, final String deviceIDKeyVal,
            final boolean hasProperties, final int pFB4, final int pPG,
            final int pVdev, final int pAG) {
        boolean ret = true;

        try {

            final int fb4 = theVal.getIFB4();
            final int pg = theVal.getIPG();
            final int vdev = theVal.getIVDEV();
            final byte compare = ProviderLibs.isSameValues(pFB4, pPG, -1, fb4,
                    pg, -1);
            final String serialNum = rmiobj.getSMISMappingContainer()
                    .getSerialNumber();
            // Only a result of 0 from isSameValues lets the detail through.
            if (compare == 0) {
                final fsIndexAndNumBlocks blockData;
                // For FB4 16485..16516 no block data is read; makeArrayGroup also gives -1 there,
                // so the object is invalid and skipped below.
                if (16485 <= fb4 && fb4 <= 16516) {
                    blockData = null;
                } else {
                    blockData = getFSIndexANDFreeSpace(theVal, serialNum);
                }
                final ChassisArrayGroup cag = new ChassisArrayGroup(serialNum,
                        fb4, pg, vdev, blockData);
                // With an array-group filter set, any other array group is logged at FINE and
                // skipped, and the method still returns true so the other workers keep going.
                if (-1 != pAG && pAG != cag.getArrayGroup()) {
                    cacheLogger.log(Level.FINE, "Skipping CAG {0}", cag //$NON-NLS-1$
                            .getArrayGroup());
                } else if (cag.isValid()
                        && ResourceRestriction.isPoolUsable(serialNum, fb4, pg)) {
                    cag.aouVol = theVal.isAOUVvol();
                    cag.externalVol = theVal.isExternalVolume();
                    cag.qsVvol = theVal.isQSVvol();
                    cag.vVol = theVal.isVvol();
                    cag.normalVol = theVal.isNormalVolume();
                    cag.mFICON_DMVol = ProviderLibs.isFICONDM(cag.getFb4());
                    // consistsOf, the RAID sequence number and the RAID level string come from
                    // extra device lookups on the same RMI object; the level string is looked up
                    // from the sequence number, so it must be read second.
                    cag.consistsOf = ProviderLibs.consistsOf(rmiobj, cag
                            .getFb4(), cag.getPg());
                    cag.seqNum = ProviderLibs.getRAIDLevel(rmiobj, cag.getFb4(),
                            cag.getPg());
                    cag.raidLevel = ProviderLibs.getRaidLevelAsString(rmiobj,
                            cag.seqNum);

                    // setBlockSize sets the block size to UINT64_512, replacing the block size
                    // that getFSIndexANDFreeSpace chose for this object.
                    cag.setBlockSize(rmiobj);
                    ret = callback.returnItem(cag);
                } else {
                    cacheLogger.log(Level.FINE,
                            "Skipping CAG, {0}-{1}, isValid({2}), restricted", //$NON-NLS-1$
                            new Object[] { cag.getFb4(), cag.getPg(),
                                    cag.isValid() });
                }

            }
        } catch (final Throwable e) {
            final WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            callback.exceptionOccurred(we);

            ret = false;
        }
        return ret;
    }

    /**
     * This takes the various device information and removes the CAGs listed
     * from our cache.
     *
     * @param removed
     *            The removed FB4/PGs grouped by FB4
     * @param serialNum
     * @return The CAG objects from there cache that were actually removed
     * @throws WBEMException
     */
    public static ChassisArrayGroup[] removeCAGFromCache(
            final AbstractMap<Integer, List<Integer>> removed,
            final String serialNum) throws WBEMException {
        // For each FB4 key and each array group listed under it, finds the cached object, removes
        // it under all five keys and frees its FB4/PG pair for getAvailableFB4PG. The result lists
        // only the objects that were actually in the cache.
        final ArrayList<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
        try {
            final DeviceFB4PGInfo fb4PgInfo = getDeviceFB4PGInfo(RMIObjectMapping
                    .getRMIObjectMapping(serialNum).getRMIObject());
            final Set<Integer> keys = removed.keySet();
            for (final Integer key : keys) {
                final List<Integer> removedList = removed.get(key);
                cacheLogger.info("Removing " + removedList.size() + " ChassisArrayGroups from cache."); //$NON-NLS-1$ //$NON-NLS-2$
                for (final Integer removedArrayGrpNum : removedList) {
                    // Looks up by FB4 and array group, with the search key's VDEV set to 1.
                    final ChassisArrayGroup cached = find(RMIObjectMapping
                            .getRMIObjectMapping(serialNum).getRMIObject(),
                            null, key, removedArrayGrpNum, false);
                    if (cached != null) {
                        ret.add(cached);

                        final HashMap<String, List<ChassisArrayGroup>> cagMap = new HashMap<String, List<ChassisArrayGroup>>();
                        // Rebuilds the same five-key map that was used to add the object, so
                        // removeDataFromCache drops every key for it.
                        addCAGToMap(cagMap, cached);
                        CacheLib.removeDataFromCache(cagMap, new ChassisArrayGroup[]{cached},
                                clz, serialNum);
                        // Frees the pair only after the cache entry is gone.
                        fb4PgInfo.removeUsed(cached.getFb4(), cached.getPg());
                    } else {
                        cacheLogger
                                .log(
                                        Level.INFO,
                                        "Unable to remove CAG({0}, {1}) from cache as it was not in the cache",
                                        new Object[] { key,
                                                removedArrayGrpNum });
                    }
                }
                cacheLogger.info("Done processing ChassisArrayGroups"); //$NON-NLS-1$
            }

        } catch (final WBEMException we) {
            throw we;
        } catch (final Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception occurred trying to add CAG to cache" + t,
                    null, t);
        }

        return ret.toArray(new ChassisArrayGroup[ret.size()]);
    }

    /**
     * Array Group Number.
     */
    protected int arrayGroup;
    /**
     * 512 unless the block data gave another value; processInfoDetail sets it back to 512 through
     * setBlockSize.
     */
    protected UnsignedInteger64 blockSize;
    protected int fb4;
    /**
     * Block total from getFSIndexANDFreeSpace, or zero when built without block data.
     */
    protected UnsignedInteger64 numConsumableBlocks;
    protected int pg;
    protected String raidLevel;
    /**
     * RAID sequence number; -1 until processInfoDetail reads it.
     */
    protected int seqNum;
    /**
     * True only when the constructor ran its full setup, which needs a non-negative array group.
     */
    protected boolean valid;

    /**
     * Indicates which type of VDEV this VDEV is.
     */
    protected boolean aouVol;
    /**
     * The five VDEV-type flags and mFICON_DMVol are set from the device detail in
     * processInfoDetail, and are false until then.
     */
    protected boolean externalVol;
    protected boolean qsVvol;
    protected boolean vVol;
    protected boolean normalVol;
    protected boolean mFICON_DMVol;
    /**
     * Read lazily by getConsistsOf when processInfoDetail has not filled it.
     */
    private UnsignedInteger16 consistsOf;
    private UnsignedInteger64 numFreeBlocks;
    /**
     * Whether the group counts as an OPEN volume, as worked out in getFSIndexANDFreeSpace.
     */
    private boolean isContainedDNsOpenVolume;

    /**
     * Device numbers found inside the VDEV; the list is shared with the block-data holder it came
     * from.
     */
    List<BaseDeviceNumber> containedDNs;
    /**
     * One size per free area, in LDEV order; getNumFreeBlocks takes an index into this list.
     */
    List<UnsignedInteger64> containedFreeSpace;
    /**
     * VDEV from the device detail; -1 when built with the three-argument constructor.
     */
    protected int vdev;

    /**
     * Used for the copy target in modifyCAGInCache, which then fills every field through copyCAG.
     */
    protected ChassisArrayGroup(final String serialNum, final int fb4,
            final int pg) {
        this(serialNum, fb4, pg, -1, null);
    }

    /**
     * When makeArrayGroup returns -1, only serial, FB4, PG, VDEV and array group are set: the
     * lists and block size stay null and valid stays false. Otherwise, missing block data gives
     * empty lists, zero consumable blocks and a 512 block size.
     */
    private ChassisArrayGroup(final String serialNum, final int fb4,
            final int pg, final int vdev, final fsIndexAndNumBlocks fsIndex) {
        super(serialNum);
        this.fb4 = fb4;
        this.pg = pg;
        this.vdev = vdev;
        arrayGroup = makeArrayGroup(fb4, pg, vdev);
        if (arrayGroup >= 0) {
            this.isContainedDNsOpenVolume = (fsIndex == null) ? false
                    : fsIndex.mIsOpenVolume;
            this.containedDNs = (fsIndex == null) ? new ArrayList<BaseDeviceNumber>(
                    0)
                    : fsIndex.mContainDNs;
            mFICON_DMVol = false;
            normalVol = false;
            vVol = false;
            qsVvol = false;
            externalVol = false;
            aouVol = false;

            final UnsignedInteger64 cb = (fsIndex == null) ? ProviderConstants.UINT64_ZED
                    : new UnsignedInteger64(
                            BigInteger.valueOf(fsIndex.mNumConsumableBlocks));
            this.numConsumableBlocks = cb;
            this.containedFreeSpace = (fsIndex == null) ? new ArrayList<UnsignedInteger64>(
                    0)
                    : fsIndex.mContainedFS;
            this.blockSize = (fsIndex == null) ? ProviderConstants.UINT64_512
                    : fsIndex.mBlockSize;
            raidLevel = null;
            seqNum = -1;
            valid = true;
            consistsOf = null;
        }
    }

    /**
     * Copies every field of this class except the serial number kept by the base class. Block
     * size, counts and strings share their objects. Device numbers go into this object's own list,
     * while free spaces are rebuilt as new UnsignedInteger64 values.
     */
    protected void copyCAG(final ChassisArrayGroup other) {

        this.aouVol = other.aouVol;
        this.arrayGroup = other.arrayGroup;
        this.blockSize = other.blockSize;
        this.consistsOf = other.consistsOf;
        this.externalVol = other.externalVol;
        this.fb4 = other.fb4;
        this.isContainedDNsOpenVolume = other.isContainedDNsOpenVolume();
        this.normalVol = other.normalVol;
        this.numConsumableBlocks = other.numConsumableBlocks;
        this.numFreeBlocks = other.numFreeBlocks;
        this.pg = other.pg;
        this.qsVvol = other.qsVvol;
        this.mFICON_DMVol = other.mFICON_DMVol;
        this.raidLevel = other.raidLevel;
        this.seqNum = other.seqNum;
        this.vVol = other.vVol;
        this.valid = other.valid;
        this.vdev = other.vdev;

        // The lists can be null when the constructor skipped setup for a negative array group, so
        // they are created here before being filled.
        if (this.containedDNs == null) {
            containedDNs = new ArrayList<BaseDeviceNumber>(
                    other.containedDNs.size());
        }
        containedDNs.clear();
        containedDNs.addAll(other.containedDNs);
        if (containedFreeSpace == null) {
            containedFreeSpace = new ArrayList<UnsignedInteger64>(
                    other.containedFreeSpace.size());
        }
        containedFreeSpace.clear();
        for (final UnsignedInteger64 value : other.containedFreeSpace) {
            containedFreeSpace.add(new UnsignedInteger64(BigInteger
                    .valueOf(value.longValue())));
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Compares the base class first and then every field of this class, lists included.
        // modifyCAGInCache relies on this to tell whether a cached object is out of date.
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChassisArrayGroup other = (ChassisArrayGroup) obj;
        if (this.aouVol != other.aouVol) {
            return false;
        }
        if (this.arrayGroup != other.arrayGroup) {
            return false;
        }
        if (this.blockSize == null) {
            if (other.blockSize != null) {
                return false;
            }
        } else if (!this.blockSize.equals(other.blockSize)) {
            return false;
        }
        if (this.consistsOf == null) {
            if (other.consistsOf != null) {
                return false;
            }
        } else if (!this.consistsOf.equals(other.consistsOf)) {
            return false;
        }
        if (this.containedDNs == null) {
            if (other.containedDNs != null) {
                return false;
            }
        } else if (!this.containedDNs.equals(other.containedDNs)) {
            return false;
        }
        if (this.containedFreeSpace == null) {
            if (other.containedFreeSpace != null) {
                return false;
            }
        } else if (!this.containedFreeSpace.equals(other.containedFreeSpace)) {
            return false;
        }
        if (this.externalVol != other.externalVol) {
            return false;
        }
        if (this.fb4 != other.fb4) {
            return false;
        }
        if (this.isContainedDNsOpenVolume != other.isContainedDNsOpenVolume) {
            return false;
        }
        if (this.normalVol != other.normalVol) {
            return false;
        }
        if (this.numConsumableBlocks == null) {
            if (other.numConsumableBlocks != null) {
                return false;
            }
        } else if (!this.numConsumableBlocks.equals(other.numConsumableBlocks)) {
            return false;
        }
        if (this.numFreeBlocks == null) {
            if (other.numFreeBlocks != null) {
                return false;
            }
        } else if (!this.numFreeBlocks.equals(other.numFreeBlocks)) {
            return false;
        }
        if (this.pg != other.pg) {
            return false;
        }
        if (this.qsVvol != other.qsVvol) {
            return false;
        }
        if (this.mFICON_DMVol != other.mFICON_DMVol) {
            return false;
        }
        if (this.raidLevel == null) {
            if (other.raidLevel != null) {
                return false;
            }
        } else if (!this.raidLevel.equals(other.raidLevel)) {
            return false;
        }
        if (this.seqNum != other.seqNum) {
            return false;
        }
        if (this.vVol != other.vVol) {
            return false;
        }
        if (this.valid != other.valid) {
            return false;
        }
        if (this.vdev != other.vdev) {
            return false;
        }
        return true;
    }

    /**
     * @return the arrayGroup
     */
    public int getArrayGroup() {
        return arrayGroup;
    }

    /**
     * @return the blockSize
     */
    public UnsignedInteger64 getBlockSize() {
        return blockSize;
    }

    /**
     * @return the chassis ID
     */
    public int getChassis() {
        return fb4;
    }

    /**
     * Joins FB4 and array group with a dot: FB4 5 with array group 3 gives "5.3".
     */
    public String getChassisArrayID() {
        return fb4 + "." + arrayGroup; //$NON-NLS-1$
    }

    /**
     * @return the consistsOf
     * @throws SANRmiException
     * @throws RemoteException
     */
    public UnsignedInteger16 getConsistsOf(final RMIObjectCache rmiobj)
            throws RemoteException, SANRmiException {

        // Fetches once and keeps the value. Without an RMI object it returns zero but stores
        // nothing, so a later call that has an RMI object still fetches.
        UnsignedInteger16 ret = consistsOf;
        if (ret == null) {
            if (rmiobj != null) {
                this.consistsOf = ProviderLibs.consistsOf(rmiobj, getFb4(),
                        getPg());
                ret = this.consistsOf;
            } else {
                ret = ProviderConstants.UINT16_ZED;
            }
        }
        return ret;
    }

    /**
     * Same value as getNumberOfBlocks.
     */
    public UnsignedInteger64 getConsumableblocks() {
        return this.getNumberOfBlocks();
    }

    /**
     * Returns the object's own list, not a copy, so changes to it affect this object and the
     * cache.
     */
    public List<BaseDeviceNumber> getContainedDNs() {
        return this.containedDNs;
    }

    public List<UnsignedInteger64> getContainedFreeSpaces() {
        return this.containedFreeSpace;
    }

    /**
     * @return the chassis
     */
    public int getFb4() {
        return fb4;
    }

    /**
     * The number of free areas; valid indexes for getNumFreeBlocks run from 0 to this value minus
     * one.
     */
    public int getFsIndex() {
        return this.containedFreeSpace.size();
    }

    /**
     * @return largest free space
     */
    public UnsignedInteger64 getLargestFreeSpace() {
        // Starts at zero, so an empty list gives zero. Because it compares with <=, an equal size
        // replaces the current one: for [100, 300, 200] the result is 300.
        UnsignedInteger64 ret = ProviderConstants.UINT64_ZED;
        for (final UnsignedInteger64 freeSpaceSize : this.containedFreeSpace) {
            if (ret.compareTo(freeSpaceSize) <= 0) {
                ret = freeSpaceSize;
            }
        }
        return ret;
    }

    /**
     * @return the numberOfBlocks
     */
    public UnsignedInteger64 getNumberOfBlocks() {
        return numConsumableBlocks;
    }

    /**
     * An index outside the list, or a null entry, gives zero: for [100, 300], index 1 gives 300
     * and index 2 gives zero.
     */
    public UnsignedInteger64 getNumFreeBlocks(final int fsIndex) {

        UnsignedInteger64 ret = ProviderConstants.UINT64_ZED;

        if (fsIndex >= 0 && fsIndex < this.containedFreeSpace.size()) {
            final UnsignedInteger64 fs = this.containedFreeSpace.get(fsIndex);
            if (fs != null) {
                ret = fs;
            }
        }
        return ret;
    }

    public int getPg() {
        return pg;
    }

    /**
     * @return the raidLevel
     */
    public String getRaidLevel() {
        return raidLevel;
    }

    /**
     * @return the seqNum
     */
    public long getSeqNum() {
        // The int field is widened to long; -1 means not yet read.
        return seqNum;
    }

    /**
     * @return total free space
     */
    public UnsignedInteger64 getTotalNumFreeBlocks() {
        // Adds the free areas as longs: [100, 300] gives 400, and an empty list gives zero.
        long totValue = 0;
        for (final UnsignedInteger64 value : this.containedFreeSpace) {
            totValue += value.longValue();
        }
        return new UnsignedInteger64(BigInteger.valueOf(totValue));
    }

    /**
     * @return the vdev (from RMI)
     */
    public int getVdev() {
        return vdev;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so objects that are equal get equal hash codes; booleans
        // add 1231 or 1237.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (aouVol ? 1231 : 1237);
        result = prime * result + arrayGroup;
        result = prime * result
                + ((blockSize == null) ? 0 : blockSize.hashCode());
        result = prime * result
                + ((consistsOf == null) ? 0 : consistsOf.hashCode());
        result = prime * result
                + ((containedDNs == null) ? 0 : containedDNs.hashCode());
        result = prime
                * result
                + ((containedFreeSpace == null) ? 0 : containedFreeSpace
                        .hashCode());
        result = prime * result + (externalVol ? 1231 : 1237);
        result = prime * result + fb4;
        result = prime * result + (isContainedDNsOpenVolume ? 1231 : 1237);
        result = prime * result + (normalVol ? 1231 : 1237);
        result = prime
                * result
                + ((numConsumableBlocks == null) ? 0 : numConsumableBlocks
                        .hashCode());
        result = prime * result
                + ((numFreeBlocks == null) ? 0 : numFreeBlocks.hashCode());
        result = prime * result + pg;
        result = prime * result + (qsVvol ? 1231 : 1237);
        result = prime * result + (mFICON_DMVol ? 1231 : 1237);
        result = prime * result
                + ((raidLevel == null) ? 0 : raidLevel.hashCode());
        result = prime * result + seqNum;
        result = prime * result + (vVol ? 1231 : 1237);
        result = prime * result + (valid ? 1231 : 1237);
        result = prime * result + vdev;
        return result;
    }

    /**
     *
     * @return true if is AOU type of VDEV
     */
    public boolean isAouVol() {
        return aouVol;
    }

    public boolean isContainedDNsOpenVolume() {
        return isContainedDNsOpenVolume;
    }

    /**
     *
     * @return true if is external type of VDEV
     */
    public boolean isExternalVol() {
        return externalVol;
    }

    /**
     *
     * @return true if is FICONDM type of VDEV
     */
    public boolean isFICONDMVol() {
        return mFICON_DMVol;
    }

    /**
     *
     * @return true if is normal type of VDEV
     */
    public boolean isNormalVol() {
        return normalVol;
    }

    /**
     *
     * @return true if is Qs-Vvol type of VDEV
     */
    public boolean isQsVvol() {
        return qsVvol;
    }

    /**
     * @return the valid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     *
     * @return true if is Vvol type of VDEV
     */
    public boolean isvVol() {
        return vVol;
    }

    /**
     * Sets the block size to UINT64_512; the RMI object is not read.
     */
    protected void setBlockSize(final RMIObjectCache rmiobj)
            throws RemoteException, SANRmiException, WBEMException {
        this.blockSize = ProviderConstants.UINT64_512;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Lists every field of this class plus the serial number, so the warning logged by
        // FindCAGCallback shows the whole object.
        final StringBuilder builder = new StringBuilder();
        builder.append("ChassisArrayGroup [arrayGroup="); //$NON-NLS-1$
        builder.append(arrayGroup);
        builder.append(", serialNumber="); //$NON-NLS-1$
        builder.append(this.getSerialNumber());
        builder.append(", blockSize="); //$NON-NLS-1$
        builder.append(blockSize);
        builder.append(", fb4="); //$NON-NLS-1$
        builder.append(fb4);
        builder.append(", numConsumableBlocks="); //$NON-NLS-1$
        builder.append(numConsumableBlocks);
        builder.append(", pg="); //$NON-NLS-1$
        builder.append(pg);
        builder.append(", raidLevel="); //$NON-NLS-1$
        builder.append(raidLevel);
        builder.append(", seqNum="); //$NON-NLS-1$
        builder.append(seqNum);
        builder.append(", valid="); //$NON-NLS-1$
        builder.append(valid);
        builder.append(", aouVol="); //$NON-NLS-1$
        builder.append(aouVol);
        builder.append(", externalVol="); //$NON-NLS-1$
        builder.append(externalVol);
        builder.append(", qsVvol="); //$NON-NLS-1$
        builder.append(qsVvol);
        builder.append(", FICON_DMVol="); //$NON-NLS-1$
        builder.append(mFICON_DMVol);
        builder.append(", vVol="); //$NON-NLS-1$
        builder.append(vVol);
        builder.append(", normalVol="); //$NON-NLS-1$
        builder.append(normalVol);
        builder.append(", consistsOf="); //$NON-NLS-1$
        builder.append(consistsOf);
        builder.append(", numFreeBlocks="); //$NON-NLS-1$
        builder.append(numFreeBlocks);
        builder.append(", isContainedDNsOpenVolume="); //$NON-NLS-1$
        builder.append(this.isContainedDNsOpenVolume);
        builder.append(", containedDNs="); //$NON-NLS-1$
        builder.append(this.containedDNs);
        builder.append(", containedFreeSpace="); //$NON-NLS-1$
        builder.append(this.containedFreeSpace);
        builder.append(", vdev="); //$NON-NLS-1$
        builder.append(vdev);
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }
}
