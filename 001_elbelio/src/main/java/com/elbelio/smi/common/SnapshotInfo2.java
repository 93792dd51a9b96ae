/*
 * Builds, caches and compares records of snapshot volume pairs on a storage system. Each record
 * holds the primary and secondary volume, the root LDEV, status, options and pool figures. Records
 * come from two key/value reads: one lists the pair data of secondary volumes, and one lists
 * root-LDEV data that the constructor joins by root LDEV. cache loads every pair once into the
 * per-system cache. The getSnapshotInfo2 overloads serve from that cache when present and fall
 * back to the live read otherwise, filter by primary or secondary volume, and stream results to an
 * IteratorCallback. modifyCache compares a fresh read with the cached set, fills added, modified
 * and removed lists, and updates the cache.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.keyvalueapis.MRCFreadSnapshotRootLdevInfo;
import com.elbelio.smi.common.keyvalueapis.MRCFreadSnapshotRootLdevInfo.RootLDEVInfo;
import com.elbelio.smi.common.keyvalueapis.MRCFreadTiPairOfSecondaryVolumes;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMDateTimeAbsolute;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * One snapshot pair. compareTo orders records by primary volume DN, then secondary volume DN, then
 * mCtgID, and that order is what identifies a pair for the sorting and binary search in
 * modifyCache. equals also compares status, options, date and root LDEV, so it can detect changes
 * to a pair that compareTo still treats as the same.
 */
public class SnapshotInfo2 extends AbstractBaseCommonObject implements Comparable<SnapshotInfo2>
{
    private static final long serialVersionUID = 48999381550898438L;
    /**
     * The array class is the key for this type in the cache. isCached and getCachedObject take it,
     * and getCachedObject hands back a SnapshotInfo2 array.
     */
    private static final Class<SnapshotInfo2[]> clz = SnapshotInfo2[].class;

    private DeviceNumber primaryVolume;

    private DeviceNumber secondaryVolume;

    /**
     * Raw value of the TiPair Status field. The constructor reads a snapshot date only when it
     * equals 544, and isVolumeUnpaired treats 0 as having no pair.
     */
    private int status;
    private int mirrorUnit;
    /**
     * Id of the optional Ctg object, or -1 when the pair has none; it is the third key in
     * compareTo.
     */
    private int mCtgID;
    private short mPairRate;
    private int mWriteHist;
    /**
     * Set only for status 544 and null otherwise; it has whole-second precision because
     * milliseconds are zeroed.
     */
    private CIMDateTimeAbsolute mSnapshotDate;
    /**
     * Root LDEV as the unique DN that BaseDeviceNumber.makeUniqueDN builds from its three Id
     * parts; the constructor uses it to find this pair's RootLDEVInfo.
     */
    private long rootLDEV;
    /**
     * Id of the optional SnapshotGroup object, or -1 when absent.
     */
    private int snapshotGroup;
    private boolean cascade;
    private boolean clone;
    private int copyPace;
    private int synchronousRate;

    // from RootLDEVInfo
    int pairNum;
    /**
     * These values are filled from the RootLDEVInfo whose root matches rootLDEV, and neither
     * equals nor hashCode includes them.
     */
    int suspendErrorPairNum;
    int tiPoolID;
    long tiPoolUsedCapacity;

    /**
     * Loads every pair of one storage system into its cache unless the cache already holds them.
     * The first isCached check avoids taking the class lock in the common case. The second check,
     * made under the lock, stops two threads that both passed the first check from each reading
     * and adding the full set. If the cache is already present, only a warning is logged.
     */
    public static void cache(RMIObjectMapping mapping) throws WBEMException, RemoteException, GetRmiException, SANRmiException
    {
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        if (!cache.isCached(clz))
        {
            synchronized(SnapshotInfo2.class)
            {
                if (!cache.isCached(clz))
                {
                    ClosableAddableIteratorCB<SnapshotInfo2> callback =
                        new ClosableAddableIteratorCB<SnapshotInfo2>();
                    // A null DN list and a null LDEV array make the backend read cover every LDEV,
                    // and with no DN list the isPVol value has no effect.
                    getUncachedSnapshotInfo2(rmiObj, callback, (List<BaseDeviceNumber>)null, (Robj_interface_RJiLDEVIndex[])null, Boolean.FALSE);
                    CloseableAddableIterator<SnapshotInfo2> cbIter = callback.getWrappedCloseableAddableIter();

                    List<SnapshotInfo2> sis = new ArrayList<SnapshotInfo2>();
                    ConcurrentHashMap<String, List<SnapshotInfo2>> siMap = new ConcurrentHashMap<String, List<SnapshotInfo2>>();

                    // Collects every pair from the finished read into the list handed to CacheLib
                    // together with the cache key and the system's serial number.
                    while(cbIter.hasNext())
                    {
                        SnapshotInfo2 si = cbIter.next();
                        sis.add(si);
                    }
                    CacheLib.addDataToCache(siMap, sis, clz, mapping.getSerialNumber());
                }
                else
                {
                    Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
                    logger.log(Level.WARNING, "PairData was cached in {0}", mapping.getSerialNumber());
                }
            } // synchronized
        }
        else
        {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
            logger.log(Level.WARNING, "PairData is already in cache {0}", mapping.getSerialNumber());
        }

    }

    /**
     * Turns one entry of the secondary-volume list into a record. It returns null when the entry
     * has no TiPair object or when its volume is not in dnList; a null or empty dnList keeps every
     * pair. dnList is sorted in place because Collections.binarySearch below needs ascending
     * order.
     */
    private static SnapshotInfo2 createSnapshotInfo2(String serialNumber, SanObject secondaryVolListObject, List<BaseDeviceNumber> dnList, Boolean isPVol, List<RootLDEVInfo> rootData) throws WBEMException
    {
        if (null != dnList)
        {
            Collections.sort(dnList);
        }
        SanObject tiPair;
        try
        {
            tiPair = secondaryVolListObject.getObj("TiPair");
        }
        catch(SanDataException e)
        {
            // Walks to the innermost cause so the WBEMException carries the underlying error
            // rather than the wrapper chain.
            Throwable t = e;
            while(null != t.getCause())
            {
                t = t.getCause();
            }
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                 "Exception getting pair data from key/Value API",
                                                 null, t);
            throw we;
        }

        if (null == tiPair)
        {
            return null;
        }
        // The constructor throws when a volume or the root LDEV data cannot be found, so such an
        // entry ends the whole read instead of being skipped.
        SnapshotInfo2 temp = new SnapshotInfo2(serialNumber, tiPair, rootData);

        if (null != dnList && !dnList.isEmpty())
        {
            DeviceNumber pVol = temp.getPVol();
            DeviceNumber sVol = temp.getSVol();
            int idx = -1;

            // False: search by the secondary volume
            // Null or true: search by the primary volume
            try
            {
                // For example, take pair P=100, S=200 with dnList holding only 200. isPVol FALSE
                // searches for 200 and keeps the pair, while null or TRUE searches for 100 and
                // drops it.
                if (null != isPVol && !isPVol)
                {
                    // Reached only with isPVol FALSE, so this test is true and the
                    // secondary-volume search runs.
                    if (idx < 0 && null == isPVol || !isPVol)
                    {
                        // The search key combines the mapping's serial number with the volume's
                        // LDKC, LDEV and CU, so a hit depends on how BaseDeviceNumber compares
                        // those parts.
                        idx = Collections.binarySearch(dnList, new BaseDeviceNumber(RMIObjectMapping.getRMIObjectMapping(serialNumber).getSerialNumber(), sVol.getLdkc(), sVol.getLdev(), sVol.getCu(), 625));
                    }
                }
                else
                {
                    idx = Collections.binarySearch(dnList, new BaseDeviceNumber(RMIObjectMapping.getRMIObjectMapping(serialNumber).getSerialNumber(), pVol.getLdkc(), pVol.getLdev(), pVol.getCu(), 625));
                }
            }
            catch(RemoteException | GetRmiException e)
            {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error creating a BaseDeviceNumber", null, e);
            }

            // no match in the list, drop it
            if (idx < 0)
            {
                temp = null;
            }

        }
        return temp;
    }

    /**
     * Returns true when every pair found for the given volumes, matched as secondary volumes, has
     * status2Check. It stops at the first pair that does not. If no pair is found it returns true,
     * so an empty or unmatched list counts as a pass. A null rmiObj searches every mapped system.
     */
    public static boolean doAllPairsHaveStatus(RMIObjectCache rmiObj, List<DeviceNumber> dns2Check, int status2Check) throws WBEMException
    {
        boolean ret = true;
        ClosableAddableIteratorCB<SnapshotInfo2> callback =
            new ClosableAddableIteratorCB<SnapshotInfo2>();
        getSnapshotInfo2(rmiObj, callback, dns2Check, Boolean.FALSE);

        CloseableAddableIterator<SnapshotInfo2> ss2Iter = callback.getWrappedCloseableAddableIter();

        SnapshotInfo2 ssi2 = null;
        // Testing ret in the loop condition ends the scan at the first mismatch and leaves the
        // remaining items unread.
        while (ret && ss2Iter.hasNext())
        {
            ssi2 = ss2Iter.next();
            if (ssi2.getPairStatus() != status2Check)
            {
                providerLogger.log(Level.FINE, "Volume {0} has status {1} want {2}, stopping", new Object[]
                    {
                        ssi2.getPVolDNString(), ssi2.getPairStatus(), status2Check
                    });
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Looks up a SnapshotInfo2 by its secondary volume
     *
     * @param sVol - secondary volume of the snapshot pair
     * @return SnapshotInfo2 or null if no matching snapshot pair was found
     */
    public static SnapshotInfo2 find(DeviceNumber sVol) throws WBEMException
    {
        return find(sVol, false);
    }

    /**
     * Returns the pair whose primary volume (isPVol true) or secondary volume (false) is vol, as
     * kept by FindMethodCallbackHandler. It returns null for a null vol or when nothing matches.
     * The serial number of vol selects the system. A WBEMException passes through unchanged, and
     * any other throwable is wrapped with CIM_ERR_FAILED.
     */
    public static SnapshotInfo2 find(DeviceNumber vol, boolean isPVol) throws WBEMException
    {
        SnapshotInfo2 ret = null;
        if (vol != null)
        {
            try
            {
                RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(vol.getSerialNumber());
                RMIObjectCache rmiObj = rmiMap.getRMIObject();

                FindMethodCallbackHandler<SnapshotInfo2> callback =
                    new FindMethodCallbackHandler<SnapshotInfo2>();

                // The String overload resolves the DN string back to a DeviceNumber and throws
                // CIM_ERR_NOT_FOUND if the system no longer knows that volume.
                getSnapshotInfo2(rmiObj, callback, vol.getDNAsString(), isPVol);
                ret = callback.getReturnValue();
            }
            catch (WBEMException we)
            {
                throw we;
            }
            catch (Throwable e)
            {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            }
        }
        return ret;
    }

    /**
     * Used when no RMI object is given: it repeats the read for every mapped system into the same
     * callback. Each per-system call ends with callback.done(), so the callback sees done() once
     * per mapping, and not at all when there are no mappings. A null mapping is logged and
     * skipped.
     */
    private static void getSnapshotInfo2(IteratorCallback<SnapshotInfo2> callback, List<? extends BaseDeviceNumber> dns, Boolean isPVol) throws WBEMException
    {
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping mapObj : mappings)
        {
            if (null != mapObj)
            {
                getSnapshotInfo2(mapObj.getRMIObject(), callback, dns, isPVol);
            }
            else
            {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.severe("One of the objects returned from getAllMappings is null");
            }
        }
    }

    /**
     * Reads all pairs of the system, then streams to callerCB only those whose pool id equals
     * poolID. For example, poolID 3 returns pairs with tiPoolID 3, and poolID -1 matches nothing.
     * callerCB.done() runs in the finally block even when iterating fails.
     */
    public static void getSnapshotInfo2(RMIObjectCache rmiObj, CommonClassAsList<SnapshotInfo2> callerCB, short poolID, boolean isPVol) throws WBEMException
    {
        ClosableAddableIteratorCB<SnapshotInfo2> callback =
            new ClosableAddableIteratorCB<SnapshotInfo2>();
        getSnapshotInfo2(rmiObj, callback, (List<BaseDeviceNumber>)null, null);

        CloseableAddableIterator<SnapshotInfo2> allSSInfos = callback.getWrappedCloseableAddableIter();
        try
        {
            while (allSSInfos.hasNext())
            {
                SnapshotInfo2 ssi = allSSInfos.next();
                // The -1 test comes first, so a pair whose pool id is also -1 is never returned.
                if (-1 != poolID && (poolID == ssi.getTiPoolID()))
                {
                    callerCB.returnItem(ssi);
                }
            }
        }
        finally
        {
            callerCB.done();
        }
    }

    /**
     * Shorthand for all pairs of one system, with no volume filter.
     */
    public static void getSnapshotInfo2(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo2> callback) throws WBEMException
    {
        getSnapshotInfo2(rmiObj, callback, (List<BaseDeviceNumber>)null, null);
    }

    /**
     * Main lookup; a null rmiObj fans out over every system. When the cache is present, a null dns
     * returns the whole cached array in one returnItems call. A non-null dns keeps only pairs
     * whose volume (primary or secondary, per isPVol) is in it, so an empty list returns nothing.
     * Without the cache it logs a warning and runs the live read with the same filter. Failures
     * reach the caller through callback.exceptionOccurred rather than being thrown, and the
     * finally block calls done().
     */
    public static void getSnapshotInfo2(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo2> callback, List<? extends BaseDeviceNumber> dns, Boolean isPVol) throws WBEMException
    {
        if (null == rmiObj)
        {
            getSnapshotInfo2(callback, dns, isPVol);
            return;
        }
        try
        {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

            if (cache.isCached(clz))
            {
                // A null or empty cached array is only logged at FINER, and no items are returned.
                SnapshotInfo2[] sis = cache.getCachedObject(clz);
                if ((null == sis) || (sis.length <= 0))
                {
                    logger.log(Level.FINER, "No {0} in {1} that match filters, isPVol: {2}, DN: {3} ", new Object[]
                        {
                            clz.getSimpleName(),
                            rmiObj.getSMISMappingContainer().getSerialNumber(), isPVol,
                            dns
                        });
                }
                else if (null != dns)
                {
                    // Sorts the caller's list in place, because binarySearch needs ascending
                    // order.
                    Collections.sort(dns);
                    for (SnapshotInfo2 si2 : sis)
                    {
                        if (null != dns && !dns.isEmpty())
                        {
                            DeviceNumber pVol = si2.getPVol();
                            DeviceNumber sVol = si2.getSVol();
                            int idx = -1;
                            // False: search by the secondary volume
                            // Null or true: search by the primary volume
                            try
                            {

                                // For example, isPVol FALSE with dns [200] keeps pair P=100,
                                // S=200, while isPVol null would need 100 in the list.
                                if (null != isPVol && !isPVol)
                                {
                                    if (idx < 0 && null == isPVol || !isPVol)
                                    {
                                        idx = Collections.binarySearch(dns, new BaseDeviceNumber(rmiObj.getSMISMappingContainer().getSerialNumber(), sVol.getLdkc(), sVol.getLdev(), sVol.getCu(), 625));
                                    }
                                }
                                else
                                {
                                    idx = Collections.binarySearch(dns, new BaseDeviceNumber(rmiObj.getSMISMappingContainer().getSerialNumber(), pVol.getLdkc(), pVol.getLdev(), pVol.getCu(), 625));
                                }

                            }
                            catch(RemoteException | GetRmiException e)
                            {
                                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error creating a BaseDeviceNumber", null, e);
                            }

                            if (idx >= 0)
                            {
                                callback.returnItem(si2);
                            }
                        }
                    }
                }
                else
                {
                    callback.returnItems(sis);
                }
            }
            else
            {
                // The new Exception is attached so that the log entry carries the stack of the
                // caller that missed the cache.
                LogRecord record = new LogRecord(Level.WARNING, "SnapshotInfo2 is not cached for {0}, this is a serious performance issue");
                record.setParameters(new Object[]
                    {
                        rmiObj.getSMISMappingContainer().getSerialNumber()
                    });
                record.setThrown(new Exception(record.getMessage()));
                logger.log(record);
                ClosableAddableIteratorCB<SnapshotInfo2> uncachedCB =
                    new ClosableAddableIteratorCB<SnapshotInfo2>();
                // Passes null for the LDEV array, so the DN list decides what is read, or every
                // LDEV is read when there is no list.
                getUncachedSnapshotInfo2(rmiObj, uncachedCB, dns, null, isPVol);
                CloseableAddableIterator<SnapshotInfo2> uncachedIter = uncachedCB.getWrappedCloseableAddableIter();
                while (uncachedIter.hasNext())
                {
                    callback.returnItem(uncachedIter.next());
                }
                // Rethrows an error the iterator recorded so the catch below forwards it through
                // callback.exceptionOccurred.
                if (null != uncachedIter.getWBEMException())
                {
                    throw uncachedIter.getWBEMException();
                }
            }

        }
        catch (WBEMException we)
        {
            callback.exceptionOccurred(we);
        }
        catch(Throwable e)
        {
            // Any other throwable, including runtime errors, is reduced to its innermost cause and
            // reported as CIM_ERR_FAILED.
            Throwable t = e;
            while(null != t.getCause())
            {
                t = t.getCause();
            }
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
            callback.exceptionOccurred(we);
        }
        finally
        {
            callback.done();
        }
    }

    /**
     * Resolves dnIDStr to a DeviceNumber on this system and runs the list lookup with that single
     * volume. Unlike the list overloads, it needs a non-null rmiObj and throws directly, and when
     * it throws here the callback gets no done().
     */
    public static void getSnapshotInfo2(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo2> callback, String dnIDStr, Boolean isPVols) throws WBEMException
    {
        if ((null == rmiObj) || (null == dnIDStr))
        {
            throw new WBEMException("Must pass in both RMIObjectCache and Device Number ID");
        }
        DeviceNumber vVol = DeviceNumber.find(dnIDStr, rmiObj);
        if (null == vVol)
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No DeviceNumber with ID: "
                                    + dnIDStr + " on " + rmiObj.getSMISMappingContainer().getSerialNumber());
        }

        List<DeviceNumber> dns = new ArrayList<DeviceNumber>(1);
        dns.add(vVol);
        getSnapshotInfo2(rmiObj, callback, dns, isPVols);
    }

    /**
     * Reads pairs straight from the backend through two key/value requests and streams each record
     * to callback. The scope is dnList if given, else the LDEVs named in ldevIndexArray, else
     * every LDEV of the system. Exceptions from the key/value layer and RMI are both reported to
     * the callback and thrown. done() runs in every case, including the early return for a system
     * with no LDEVs.
     */
    private static void getUncachedSnapshotInfo2(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo2> callback, List<? extends BaseDeviceNumber> dnList, Robj_interface_RJiLDEVIndex[] ldevIndexArray, Boolean isPVol) throws WBEMException
    {
        try
        {
            MRCFreadTiPairOfSecondaryVolumes keyValTiPairData = new MRCFreadTiPairOfSecondaryVolumes(rmiObj, "127.0.0.1");
            MRCFreadSnapshotRootLdevInfo keyValRootData = new MRCFreadSnapshotRootLdevInfo(rmiObj, "127.0.0.1");
            List<BaseDeviceNumber> tempDNList = null;
            if (null != dnList)
            {
                keyValTiPairData.addDNs(dnList);
                // The copy is what createSnapshotInfo2 sorts for its binary search, so the
                // caller's list is not reordered here.
                tempDNList = new ArrayList<BaseDeviceNumber>(dnList);
            }
            else if (null != ldevIndexArray)
            {
                // Builds DNs from getSLDKC, getSLDEV and getSCU of each index entry, tagged with
                // this system's serial number.
                tempDNList = new ArrayList<BaseDeviceNumber>(ldevIndexArray.length);
                for (Robj_interface_RJiLDEVIndex ldevIndex : ldevIndexArray)
                {
                    tempDNList.add(new BaseDeviceNumber(rmiObj.getSMISMappingContainer().getSerialNumber(), ldevIndex.getSLDKC(), ldevIndex.getSLDEV(), ldevIndex.getSCU(), 625));
                }
            }
            else
            {
                Robj_interface_RJiLDEVIndex[] allLDEVs = rmiObj.getLDEVIndex();
                // With no LDEVs there is nothing to read, and the return still passes through the
                // finally block, so the callback gets done().
                if ((null == allLDEVs) || (0 == allLDEVs.length))
                {
                    cacheLogger.log(Level.INFO, "System has no LDEVs skipping SnapShotInfo2");
                    return;
                }

                keyValTiPairData.addLDEVs(allLDEVs);
                keyValRootData.addLDEVs(allLDEVs);
            }

            // Both requests are limited to the DN list when one exists. In the all-LDEV case the
            // list stays null and createSnapshotInfo2 keeps every pair.
            if ((null != tempDNList) && !tempDNList.isEmpty())
            {
                keyValTiPairData.addDNs(tempDNList);
                keyValRootData.addDNs(tempDNList);
            }
            List<RootLDEVInfo> rootData = keyValRootData.getData();
            // Sorted so the constructor can find each pair's root data with binarySearch.
            Collections.sort(rootData);

            String serialNumber = rmiObj.getSMISMappingContainer().getSerialNumber();
            // Each list entry carries an ErrorInfo object, an Id array and possibly a TiPair
            // object; a null list yields no records rather than an error.
            SanList secondaryVolList = keyValTiPairData.invokeKVReadTiPairOfSecondaryVolumes();
            for (int x = 0; (null != secondaryVolList) && (x < secondaryVolList.size()); x++)
            {
                SanObject secondaryVolListObject = secondaryVolList.getObj(x);
                SanObject errorInf = secondaryVolListObject.getObj("ErrorInfo");
                int errorVal = errorInf.getInt("ErrorCode");
                // Any non-zero ErrorCode aborts the whole read, with the entry's three Id parts,
                // the code and the message ids in the text. Records already streamed stay with the
                // callback.
                if (0 != errorVal)
                {
                    int[] dkcVals = secondaryVolListObject.getIntArray("Id");
                    throw new WBEMException(String.format("DN %d:%d:%d has error code %d, message ID %s", dkcVals[0], dkcVals[1], dkcVals[2], errorVal, Arrays.toString(errorInf.getIntArray("MessageId"))));
                }
                // Null means the entry had no TiPair or its volume is outside tempDNList.
                SnapshotInfo2 val = createSnapshotInfo2(serialNumber, secondaryVolListObject, tempDNList, isPVol, rootData);
                if (null != val)
                {
                    callback.returnItem(val);
                }
            }

        }
        catch (SanDataException | RemoteException | SANRmiException e)
        {
            // Reduced to the innermost cause, then both reported to the callback and thrown, so
            // the callback and the direct caller each see the failure.
            Throwable t = e;
            while(null != t.getCause())
            {
                t = t.getCause();
            }
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                 "Exception getting pair data from key/Value API",
                                                 null, t);
            callback.exceptionOccurred(we);
            throw we;
        }
        catch (GetRmiException e)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                                 "Exception getting BaseDeviceNumber",
                                                 null, e);
            callback.exceptionOccurred(we);
            throw we;
        }
        finally
        {
            callback.done();
        }
    }

    /**
     * Checks whether the volume is currently not paired
     *
     * @param vol2Chk volume to check
     * @return true if no pair with a non-zero status was found, false otherwise
     */
    public static boolean isVolumeUnpaired(DeviceNumber vol2Chk, Boolean isPVol) throws WBEMException
    {
        boolean ret = false;
        if (null != vol2Chk)
        {
            SnapshotInfo2 snapInfo = null;

            try
            {
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(vol2Chk.getSerialNumber());
                List<DeviceNumber> dns = new ArrayList<DeviceNumber>();
                dns.add(vol2Chk);
                ClosableAddableIteratorCB<SnapshotInfo2> callback =
                    new ClosableAddableIteratorCB<SnapshotInfo2>();
                getSnapshotInfo2(device.getRMIObject(), callback, dns, isPVol);
                CloseableAddableIterator<SnapshotInfo2> listSnapshotInfo = callback.getWrappedCloseableAddableIter();
                callback = null;

                if (listSnapshotInfo.hasNext())
                {
                    snapInfo = listSnapshotInfo.next();
                }
                if ((null != snapInfo) && (0 != snapInfo.status))
                {
                    providerLogger.log(Level.FINE, "Volume, {0}, is a target of {1}", new Object[]
                        {
                            vol2Chk.getDn(), snapInfo.primaryVolume.getDn()
                        });
                    ret = false;
                }
                else
                {
                    ret = true; // snapInfo == null or status == 0
                }
            }
            catch (Throwable e)
            {
                providerLogger.log(Level.SEVERE, "Unexpected error checking target volume " + e, e);
                ret = false;
            }
        }
        else
        {
            providerLogger.log(Level.SEVERE, "Target volume is null");
            ret = false; // null volume default false
        }
        return ret;
    }

    /**
     * Brings the cache of one system in line with the backend and reports the difference through
     * three caller-owned lists, which are appended to rather than cleared. Matching uses
     * compareTo, so a pair stays the same pair while its primary, secondary and mCtgID agree, and
     * equals detects changes in other fields. For example, suppose the cache has A(P1,S2) and
     * B(P1,S3) and the backend has A'(P1,S2, new status) and C(P4,S5). Then modified gets a copy
     * of the old A, A takes A's values, added gets C and removed gets B.
     */
    public static void modifyCache(Robj_interface_RJiLDEVIndex[] ldevIndexArray, Set<Short> changedCUs, List<SnapshotInfo2> added, List<SnapshotInfo2> modified, List<SnapshotInfo2> removed, String serialNum) throws WBEMException
    {
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
        // The LDEV array contributes only its length to this log line; the backend read below
        // covers every LDEV.
        logger.log(Level.INFO, "SnapshotInfo2 processing {0} potentially modified LDEVs on {1}", new Object[]
            {
                ldevIndexArray.length, serialNum
            });

        RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = rmiMap.getRMIObject();

        // Get a copy of all the cached SnapshotInfo2 objects
        CommonClassAsList<SnapshotInfo2> callback =
            new CommonClassAsList<SnapshotInfo2>();
        getSnapshotInfo2(rmiObj, callback);
        LinkedList<SnapshotInfo2> cached = callback.getReturnValue();
        callback = null;

        // Sorted by compareTo so each backend record can be found with binarySearch.
        Collections.sort(cached);
        logger.log(Level.FINE, "Found {0} cached SnapshotInfo(s)", cached.size());

        // Get a copy of all the new SnapshotInfo2 objects from the backend
        ClosableAddableIteratorCB<SnapshotInfo2> backendCB =
            new ClosableAddableIteratorCB<SnapshotInfo2>();
        // All-null filters read every pair on the system.
        getUncachedSnapshotInfo2(rmiObj, backendCB, (List<BaseDeviceNumber>)null, (Robj_interface_RJiLDEVIndex[])null, (Boolean)null);
        CloseableAddableIterator<SnapshotInfo2> uncachedIter = backendCB.getWrappedCloseableAddableIter();

        logger.log(Level.FINE, "Comparing cached and uncached SnapshotInfo2 objects");
        while(uncachedIter.hasNext())
        {
            SnapshotInfo2 unCachedSI = uncachedIter.next();
            int idx = Collections.binarySearch(cached, unCachedSI);
            if (idx >= 0)
            {
                // Removing each match leaves in cached only the pairs the backend no longer
                // reports, and the list stays sorted for later searches.
                SnapshotInfo2 cachedSI = cached.remove(idx);

                if (!cachedSI.equals(unCachedSI))
                {
                    // The copy keeps the pre-change values for the caller before the object from
                    // the cache read is overwritten in place.
                    SnapshotInfo2 origSI = new SnapshotInfo2(cachedSI);
                    modified.add(origSI);
                    cachedSI.copySnapshotInfo2(unCachedSI);
                }
            }
            else
            {
                added.add(unCachedSI);
            }
        }
        logger.log(Level.INFO, "Modified {0} SnapshotInfo2 in cache", modified.size());

        // Whatever is left is removed
        removed.addAll(cached);

        HashMap<String, List<SnapshotInfo2>> siMap = new HashMap<String, List<SnapshotInfo2>>();

        logger.log(Level.INFO, "Adding {0} SnapshotInfo2 in to cache", added.size());
        if (added.size() > 0)
        {
            siMap.clear();
            CacheLib.addDataToCache(siMap, added, clz, serialNum);
        }

        logger.log(Level.INFO, "Removing {0} SnapshotInfo2 from cache", removed.size());
        if (removed.size() > 0)
        {
            CacheLib.removeDataFromCache(siMap, removed.toArray(new SnapshotInfo2[removed.size()]), clz, serialNum);
        }
        logger.log(Level.INFO, "Done processing SnapshotInfo2 for {0}", serialNum);
    }

    /**
     * Copy constructor; modifyCache uses it to keep the old state of a changed pair.
     */
    private SnapshotInfo2(SnapshotInfo2 other)
    {
        super(other.getSerialNumber());
        copySnapshotInfo2(other);
    }

    /**
     * Builds a record from one TiPair object. Each volume is resolved by making a unique DN from
     * its three Id values and finding the DeviceNumber on the system. A missing volume, or no
     * RootLDEVInfo for the root LDEV, throws WBEMException. rootData must already be sorted
     * because it is searched with binarySearch.
     */
    private SnapshotInfo2(String serialNumber, SanObject tiPair, List<RootLDEVInfo> rootData) throws WBEMException
    {
        super(serialNumber);
        try
        {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();

            // Just a tollgate
            if (null == tiPair)
            {
                // Unchecked, so it leaves the constructor without passing through the
                // SanDataException handler.
                throw new NullPointerException("CTOR called with null value in key value response");
            }

            SanObject pvObject = tiPair.getObj("PrimaryVolume").getObj("Ldev");
            int[] dkcfb4 = pvObject.getIntArray("Id");
            // The first three Id entries go to makeUniqueDN as shorts, and the decimal string of
            // the result is passed to DeviceNumber.find.
            long dnVal = BaseDeviceNumber.makeUniqueDN((short)dkcfb4[0], (short)dkcfb4[1], (short)dkcfb4[2]);
            primaryVolume = DeviceNumber.find(Long.toString(dnVal), rmiObj);
            if (null == primaryVolume)
            {
                throw new WBEMException("Could not find primary Volume " + dnVal + " on " + serialNumber);
            }

            SanObject secondaryVolumeObj = tiPair.getObj("SecondaryVolume");
            int[] secondaryDkcCuFb = secondaryVolumeObj.getObj("Ldev").getIntArray("Id");
            dnVal = BaseDeviceNumber.makeUniqueDN((short)secondaryDkcCuFb[0], (short)secondaryDkcCuFb[1], (short)secondaryDkcCuFb[2]);
            secondaryVolume = DeviceNumber.find(Long.toString(dnVal), rmiObj);
            if (null == secondaryVolume)
            {
                throw new WBEMException("Failed to find secondary Volume " + dnVal + " on " + serialNumber);
            }

            // Write history comes from the secondary volume object, not from the pair.
            mWriteHist = secondaryVolumeObj.getInt("WriteHistory");

            int[] rootLDEVInts = tiPair.getObj("RootLdev").getIntArray("Id");
            rootLDEV = BaseDeviceNumber.makeUniqueDN((short)rootLDEVInts[0], (short)rootLDEVInts[1], (short)rootLDEVInts[2]);
            mirrorUnit = tiPair.getInt("MirrorUnit");
            status = tiPair.getInt("Status");

            // Only status 544 carries a SnapshotDate array.
            if (544 == getPairStatus())
            {

                Calendar cal = Calendar.getInstance();
                //YYYY?:MM:DD:HH:MM:SS
                int[] snapshotDateArr = tiPair.getIntArray("SnapshotDate");
                // The data's month is 1-based while Calendar months are 0-based, so month 1
                // becomes 0.
                cal.set(snapshotDateArr[0], snapshotDateArr[1] - 1, snapshotDateArr[2], snapshotDateArr[3], snapshotDateArr[4], snapshotDateArr[5]);
                // getInstance fills milliseconds from the current time, so zeroing them keeps two
                // reads of the same date equal for equals and hashCode.
                cal.set(Calendar.MILLISECOND, 0);
                mSnapshotDate = new CIMDateTimeAbsolute(cal);
            }
            else
            {
                // No snapshot date for any other status
                mSnapshotDate = null;
            }

            synchronousRate = tiPair.getInt("SynchronousRate");
            SanObject ctgObj = tiPair.getObj("Ctg");
            if (null != ctgObj)
            {
                mCtgID = ctgObj.getInt("Id");
            }
            else
            {
                mCtgID = -1;
            }
            SanObject snapshotGroupObj = tiPair.getObj("SnapshotGroup");
            if (null != snapshotGroupObj)
            {
                snapshotGroup = snapshotGroupObj.getInt("Id");
            }
            else
            {
                snapshotGroup = -1;
            }
            cascade = tiPair.getBoolean("Cascade");
            clone = tiPair.getBoolean("Clone");
            copyPace = tiPair.getInt("CopyPace");

            // Take the pool data from the RootLDEVInfo of our root LDEV
            int idx = Collections.binarySearch(rootData, new RootLDEVInfo(rootLDEV));
            if (idx < 0)
            {
                String msg = String.format("Unable to find RootLDEVInfo for root volume %d", rootLDEV);
                throw new WBEMException(msg);
            }
            RootLDEVInfo rootDataVal = rootData.get(idx);
            pairNum = rootDataVal.getPairNum();
            suspendErrorPairNum = rootDataVal.getSuspendErrorPairNum();
            tiPoolID = rootDataVal.getTiPoolID();
            tiPoolUsedCapacity = rootDataVal.getTiPoolUsedCapacity();


        }
        catch (SanDataException sde)
        {
            // primaryVolume may still be null when the failure came before it was found, which
            // puts "null" in the message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    "Exception getting TiPair data for volume " + primaryVolume, null, sde);
        }

    }

    /**
     * Orders by primary DN, then secondary DN, then mCtgID, comparing with == and <. For example,
     * P=5, S=9 sorts before P=5, S=12. Only these three fields count, so two records for the same
     * pair with different status compare equal, which modifyCache relies on.
     */
    @Override
    public int compareTo(SnapshotInfo2 o)
    {
        int ret = 0;

        // Just a tollgate
        if (null != primaryVolume)
        {
            ret = (primaryVolume.getDn() == o.primaryVolume.getDn() ? 0 : (primaryVolume.getDn() < o.primaryVolume.getDn() ? -1 : 1));
        }

        // Also reached when this record has no primary volume, in which case the secondary volume
        // decides.
        if (0 == ret)
        {
            ret = (secondaryVolume.getDn() == o.secondaryVolume.getDn() ? 0 : (secondaryVolume.getDn() < o.secondaryVolume.getDn() ? -1 : 1));
        }

        if (0 == ret)
        {
            ret = (mCtgID == o.mCtgID ? 0 : (mCtgID < o.mCtgID ? -1 : 1));
        }

        return ret;
    }

    /**
     * Overwrites this record's fields with those of other. It refreshes a record in modifyCache
     * and fills the copy constructor. Volume objects and the date are shared by reference, not
     * duplicated.
     */
    private void copySnapshotInfo2(SnapshotInfo2 other)
    {
        this.cascade = other.isCascade();
        this.clone = other.isClone();
        this.copyPace = other.getCopyPace();
        this.mCtgID = other.getCtgID();
        this.mirrorUnit = other.getMirrorUnit();
        this.mSnapshotDate = other.getSnapshotDate();
        this.mWriteHist = other.getWriteHist();
        this.primaryVolume = other.getPVol();
        this.rootLDEV = other.getRootLDEV();
        this.secondaryVolume = other.getSVol();
        this.snapshotGroup = other.getSnapshotGroup();
        this.status = other.getPairStatus();
        this.synchronousRate = other.getSynchronousRate();

        // from RootLdevInfo
        pairNum = other.getPairNum();
        suspendErrorPairNum = other.getSuspendErrorPairNum();
        tiPoolID = other.getTiPoolID();
        tiPoolUsedCapacity = other.getTiPoolUsedCapacity();
    }

    /**
     * Requires equal base-class state and the same concrete class, then compares each pair
     * attribute. The four RootLDEVInfo figures are not compared, so a change only in pool data
     * does not make modifyCache report a pair as modified.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SnapshotInfo2 other = (SnapshotInfo2)obj;
        if (this.cascade != other.cascade)
        {
            return false;
        }
        if (this.clone != other.clone)
        {
            return false;
        }
        if (this.copyPace != other.copyPace)
        {
            return false;
        }
        if (this.mCtgID != other.mCtgID)
        {
            return false;
        }
        if (this.mPairRate != other.mPairRate)
        {
            return false;
        }
        if (mSnapshotDate == null)
        {
            if (other.mSnapshotDate != null)
            {
                return false;
            }
        }
        else
        if (!mSnapshotDate.equals(other.mSnapshotDate))
        {
            return false;
        }

        if (this.mWriteHist != other.mWriteHist)
        {
            return false;
        }
        if (this.mirrorUnit != other.mirrorUnit)
        {
            return false;
        }
        if (primaryVolume == null)
        {
            if (other.primaryVolume != null)
            {
                return false;
            }
        }
        else
        if (!primaryVolume.equals(other.primaryVolume))
        {
            return false;
        }
        if (rootLDEV != other.rootLDEV)
        {
            return false;
        }
        if (secondaryVolume == null)
        {
            if (other.secondaryVolume != null)
            {
                return false;
            }
        }
        else
        if (!secondaryVolume.equals(other.secondaryVolume))
        {
            return false;
        }
        if (this.snapshotGroup != other.snapshotGroup)
        {
            return false;
        }
        if (this.status != other.status)
        {
            return false;
        }
        if (this.synchronousRate != other.synchronousRate)
        {
            return false;
        }

        return true;
    }

    public int getCopyPace()
    {
        return copyPace;
    }

    public int getCtgID()
    {
        return mCtgID;
    }

    public int getMirrorUnit()
    {
        return mirrorUnit;
    }

    public int getPairNum()
    {
        return pairNum;
    }

    public short getPairRate()
    {
        return mPairRate;
    }

    public int getPairStatus()
    {
        return status;
    }

    public DeviceNumber getPVol()
    {
        return primaryVolume;
    }

    /**
     * Null when no primary volume is set.
     */
    public String getPVolDNString()
    {
        String ret = null;
        if (null != primaryVolume)
        {
            return primaryVolume.getDNAsString();
        }
        return ret;
    }

    public long getRootLDEV()
    {
        return rootLDEV;
    }

    public CIMDateTimeAbsolute getSnapshotDate()
    {
        return mSnapshotDate;
    }

    public int getSnapshotGroup()
    {
        return snapshotGroup;
    }

    public int getSuspendErrorPairNum()
    {
        return suspendErrorPairNum;
    }

    /**
     * Secondary volume of this snapshot pair
     */
    public DeviceNumber getSVol()
    {
        return secondaryVolume;
    }

    public String getSVolDNString()
    {
        String ret = null;
        if (null != secondaryVolume)
        {
            return secondaryVolume.getDNAsString();
        }
        return ret;
    }

    public int getSynchronousRate()
    {
        return synchronousRate;
    }

    public int getTiPoolID()
    {
        return this.tiPoolID;
    }

    public long getTiPoolUsedCapacity()
    {
        return this.tiPoolUsedCapacity;
    }

    public int getWriteHist()
    {
        return mWriteHist;
    }

    /**
     * Combines the same fields that equals compares, so equal records hash equal; 1231 and 1237
     * are the values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (cascade ? 1231 : 1237);
        result = prime * result + (clone ? 1231 : 1237);
        result = prime * result + copyPace;
        result = prime * result + mCtgID;
        result = prime * result + mPairRate;
        result = prime * result + ((mSnapshotDate == null) ? 0 : mSnapshotDate.hashCode());
        result = prime * result + mWriteHist;
        result = prime * result + mirrorUnit;
        result = prime * result + ((primaryVolume == null) ? 0 : primaryVolume.hashCode());
        result = prime * result + (int)(rootLDEV ^ (rootLDEV >>> 32));
        result = prime * result + ((secondaryVolume == null) ? 0 : secondaryVolume.hashCode());
        result = prime * result + snapshotGroup;
        result = prime * result + status;
        result = prime * result + synchronousRate;
        return result;
    }

    public boolean isCascade()
    {
        return cascade;
    }

    public boolean isClone()
    {
        return clone;
    }

    /**
     * Prints the primary volume as its DN string but the secondary volume as its numeric DN.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SnapshotInfo2 [primaryVolume=");
        builder.append((null != primaryVolume) ? primaryVolume.getDNAsString() : "null");
        builder.append(", secondaryVolume=");
        builder.append((null != secondaryVolume) ? secondaryVolume.getDn() : "null");
        builder.append(", rootLDEV=");
        builder.append(rootLDEV);
        builder.append(", status=");
        builder.append(status);
        builder.append(", mPairRate=");
        builder.append(mPairRate);
        builder.append(", cascade=");
        builder.append(cascade);
        builder.append(", clone=");
        builder.append(clone);
        builder.append(", copyPace=");
        builder.append(copyPace);
        builder.append(", mirrorUnit=");
        builder.append(mirrorUnit);
        builder.append(", mWriteHist=");
        builder.append(mWriteHist);
        builder.append(", mSnapshotDate=");
        builder.append(mSnapshotDate);
        builder.append(", synchronousRate=");
        builder.append(synchronousRate);
        builder.append(", snapshotGroup=");
        builder.append(snapshotGroup);
        builder.append(", mCtgID=");
        builder.append(mCtgID);
        builder.append("]");
        return builder.toString();
    }
}
