/*
 * Builds one immutable object per LDEV from the SanObject details that RMIObjectCache.getLdevs
 * returns, and serves lookups of those objects. READER turns an array read into objects, and KEYS
 * files each object under the sub-list keys used for fast lookups. ArrayReads supplies the
 * caching, lookup and diff logic: cache fills the cache once, and the find and getDNs methods pick
 * the narrowest cache key, then filter with DNComparator or a predicate. updateCache diffs a scope
 * of LDEVs against a fresh read. equals covers every field, so any change the array reports turns
 * a cached LDEV into a modified one.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.DNComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * One LDEV of an array, as the array's LDEV details (RMIObjectCache.getLdevs) give it, cached under
 * DeviceNumber[] and the DN keys of CacheLib; the lookups filter with DNComparator.
 */
public class DeviceNumber extends BaseDeviceNumber {

    private static final long serialVersionUID = 1L;
    /**
     * The array class doubles as the cache's type key for these objects.
     */
    private static final Class<DeviceNumber[]> clz = DeviceNumber[].class;
    /**
     * Bytes per block, used for the byte and KB sizes.
     */
    private static final long BLOCK = 512L;

    /** Reads every LDEV of the array. */
    private static final ArrayReads.Reader<DeviceNumber> READER = new ArrayReads.Reader<DeviceNumber>() {
        @Override
        public List<DeviceNumber> read(RMIObjectCache rmiObj) throws Exception {
            // The serial number comes from the cache object itself, so each read stamps its LDEVs
            // with the device being read.
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            List<DeviceNumber> ret = new ArrayList<DeviceNumber>();
            // A failing constructor aborts the whole read; ArrayReads.read then turns the
            // exception into a WBEMException.
            for (SanObject ldev : rmiObj.getLdevs()) {
                ret.add(new DeviceNumber(serialNum, ldev));
            }
            return ret;
        }
    };

    private static final ArrayReads.Keys<DeviceNumber> KEYS = new ArrayReads.Keys<DeviceNumber>() {
        @Override
        public void keys(DeviceNumber dn, Map<String, List<DeviceNumber>> map) {
            // Every LDEV is filed under four keys: its dkc/CU/LDEV id, its CU, its fb4, and its
            // fb4/PG/VDEV triple; these are the keys the lookups below pass to ArrayReads.get.
            CacheLib.addToMap(map, CacheLib.getDkcCuLdevString(dn.getLdkc(), dn.getCu(), dn.getLdev()), dn);
            CacheLib.addToMap(map, CacheLib.getCUString(dn.getCu()), dn);
            CacheLib.addToMap(map, CacheLib.getDevNumFB4String(dn.fb4), dn);
            CacheLib.addToMap(map, CacheLib.getLDEVIndexVDEVString(dn.fb4, dn.pg, dn.vdev), dn);
            // Only thin or snapshot volumes also go under the AOU-flag key and the pool key, so
            // those sub-lists never hold other LDEVs.
            if (dn.aouVol || dn.qsVvol) {
                CacheLib.addToMap(map, CacheLib.getDevNumAOUString(dn.aouVol), dn);
                CacheLib.addToMap(map, CacheLib.getDevNumThinPoolIDString(dn.thinPoolID, dn.aouVol), dn);
            }
        }
    };

    private final int fb4;
    private final int pg;
    private final int vdev;
    private final short clpr;
    private final short thinPoolID;
    private final boolean aouVol;
    private final boolean qsVvol;
    private final boolean external;
    private final boolean commandDevice;
    private final boolean volumeIsPool;
    private final long numOfBlocks;
    private final int luPathNumber;
    private final int usage;
    private final Long[] components;

    private DeviceNumber(String serialNum, SanObject ldev) throws Exception {
        // Elements 0, 2 and 1 of the Id member are passed in that order; if Id is missing, ids
        // returns null and the indexing throws.
        super(serialNum, (short) ArrayReads.ids(ldev, "Id")[0], (short) ArrayReads.ids(ldev, "Id")[2],
                (short) ArrayReads.ids(ldev, "Id")[1], ArrayReads.num(ldev, "Emulation"));
        int[] pgId = ArrayReads.ids(ldev, "ParityGroupId");
        // ParityGroupId element 0 is the fb4 and element 1 the PG, the same pair the fb4 and VDEV
        // keys use.
        fb4 = pgId[0];
        pg = pgId[1];
        vdev = ArrayReads.num(ldev, "Vdev");
        clpr = (short) ArrayReads.num(ldev, "Clpr");
        String vvol = ArrayReads.str(ldev, "Vvol");
        aouVol = "AOU".equals(vvol);
        qsVvol = "QS".equals(vvol);
        // A pool is read whenever Vvol is present, even for values other than AOU and QS; with no
        // Vvol the pool is -1.
        thinPoolID = null == vvol ? -1 : (short) ArrayReads.num(ldev, "PoolId");
        external = ArrayReads.bool(ldev, "External");
        commandDevice = ArrayReads.bool(ldev, "CommandDevice");
        volumeIsPool = ArrayReads.bool(ldev, "PoolVolume");
        numOfBlocks = ArrayReads.lng(ldev, "LbaSize");
        luPathNumber = ArrayReads.num(ldev, "LuPathCount");
        usage = ArrayReads.num(ldev, "Usage");
        int[] luse = ArrayReads.ids(ldev, "LuseComponents");
        // LUSE components are widened from int to Long; an absent member leaves components null,
        // which later means the LDEV heads no LUSE volume.
        components = null == luse ? null : new Long[luse.length];
        for (int i = 0; null != luse && i < luse.length; i++) {
            components[i] = (long) luse[i];
        }
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        // Does nothing if DeviceNumber[] is already cached.
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    public static DeviceNumber find(String dn, RMIObjectCache rmiObj) throws WBEMException {
        return find(dn, false, rmiObj);
    }

    /**
     * @param uncached true to ask the array, not the cache
     */
    public static DeviceNumber find(String dn, boolean uncached, RMIObjectCache rmiObj) throws WBEMException {
        short[] id = getDevIdStringValues(dn);
        String key = CacheLib.getDkcCuLdevString(id[0], id[1], id[2]);
        DNComparator<DeviceNumber> match = new DNComparator<DeviceNumber>(id[0], id[1], id[2]);
        // The uncached path reads every LDEV from the array and scans it linearly, filing nothing
        // in the cache.
        if (uncached) {
            for (DeviceNumber item : ArrayReads.read(rmiObj, READER)) {
                if (match.isMatch(item)) {
                    return item;
                }
            }
            return null;
        }
        // The cached path looks up only the sub-list of this id's key and returns its first match,
        // or null when none matches.
        return ArrayReads.first(ArrayReads.get(rmiObj, clz, key, READER, match::isMatch));
    }

    /**
     * The LDEV heading the LUSE volume that dn is part of, or dn's own LDEV when it is in none.
     */
    public static DeviceNumber findHeadLUSE(String dn, RMIObjectCache rmiObj) throws WBEMException {
        CommonClassAsList<LUSEInfo> luses = new CommonClassAsList<LUSEInfo>();
        LUSEInfo.getLUSEInfo(rmiObj, luses);
        for (LUSEInfo luse : luses.getReturnValue()) {
            // The first LUSE volume that reports a head for dn wins; its head's number, as decimal
            // text, is looked up through the cache.
            Long head = luse.findHeadLuse(dn);
            if (-1L != head) {
                return find(String.valueOf(head), rmiObj);
            }
        }
        // With no LUSE volume claiming dn, dn's own LDEV is returned, or null if it is unknown.
        return find(dn, rmiObj);
    }

    /** The LDEVs of a CU, -1 for all. */
    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, short cu) throws WBEMException {
        // A cu of -1 passes no key, so the whole cached list is filtered.
        deliver(rmiObj, callback, -1 == cu ? null : CacheLib.getCUString(cu), new DNComparator<DeviceNumber>(cu)::isMatch);
    }

    /**
     * @param isObjectPath and hasProperties what the caller builds of the LDEVs (paths, instances
     *            with properties); they select no LDEV
     * @param dn a decimal device number, null for all
     */
    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath,
            boolean hasProperties, String dn) throws WBEMException {
        getDNs(rmiObj, callback, isObjectPath, hasProperties, dn, -1, -1, -1, false);
    }

    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath,
            boolean hasProperties, String dn, int fb4, int pg, int vdev) throws WBEMException {
        getDNs(rmiObj, callback, isObjectPath, hasProperties, dn, fb4, pg, vdev, false);
    }

    /**
     * @param compositeOnly only the heads of LUSE volumes
     */
    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath,
            boolean hasProperties, String dn, int fb4, int pg, int vdev, boolean compositeOnly) throws WBEMException {
        short[] id = getDevIdStringValues(dn);
        final DNComparator<DeviceNumber> match = new DNComparator<DeviceNumber>(false, false, (short) -1, fb4, pg, vdev,
                id[0], id[1], id[2], (short) -1, compositeOnly);
        // The narrowest available key is chosen: a device number beats a VDEV, which beats an fb4;
        // with none given the whole list is filtered. Example: dn null, fb4 1, pg 2, vdev -1 reads
        // the fb4-1 list and the comparator keeps PG 2.
        String key = null != dn ? CacheLib.getDkcCuLdevString(id[0], id[1], id[2])
                : -1 != vdev ? CacheLib.getLDEVIndexVDEVString(fb4, pg, vdev)
                : -1 != fb4 ? CacheLib.getDevNumFB4String(fb4) : null;
        // Besides the comparator, compositeOnly drops every LDEV with no LUSE components.
        deliver(rmiObj, callback, key, dnc -> match.isMatch(dnc) && (!compositeOnly || 0 != dnc.getSLUSEElmCount()));
    }

    /**
     * The LDEVs of a type, of a pool (-1 for any) when thin or snapshot volumes are asked for.
     *
     * @param compositeOnly only the heads of LUSE volumes
     */
    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, short poolID,
            boolean compositeOnly, VolumeTypeEnum type) throws WBEMException {
        // No cache key applies here, so every cached LDEV is tested against the pool, LUSE and
        // type conditions.
        deliver(rmiObj, callback, null, dn -> (-1 == poolID || poolID == dn.thinPoolID)
                && (!compositeOnly || 0 != dn.getSLUSEElmCount()) && dn.isOfType(type));
    }

    private static void deliver(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, String key,
            java.util.function.Predicate<DeviceNumber> match) throws WBEMException {
        try {
            // ArrayReads.get falls back to a fresh array read when nothing is cached, so the
            // callback sees the same items either way.
            callback.returnItems(ArrayReads.get(rmiObj, clz, key, READER, match));
        } catch (WBEMException we) {
            // The callback learns of the failure before the caller does, since the exception is
            // rethrown after reporting.
            callback.exceptionOccurred(we);
            throw we;
        }
    }

    /**
     * Brings the cached LDEVs of the given CUs and LDEVs ({cu, ldev}, ldev -1 for the whole CU; null
     * for all) in step with the array.
     */
    public static void updateCache(String serialNum, final LinkedList<Short[]> affected, List<DeviceNumber> added,
            List<DeviceNumber> modified, List<DeviceNumber> removed) throws WBEMException {
        // Items are matched by getDn, so an LDEV whose number persists but whose fields differ is
        // reported as modified. A null affected list puts every LDEV in scope; LDEVs out of scope
        // are left untouched in the cache.
        ArrayReads.update(serialNum, clz, READER, KEYS, DeviceNumber::getDn, null == affected ? null : dn -> {
            for (Short[] cuLdev : affected) {
                // Example: affected {[3,-1],[4,7]} covers every LDEV of CU 3 and only LDEV 7 of CU
                // 4.
                if (cuLdev[0] == dn.getCu() && (-1 == cuLdev[1] || cuLdev[1] == dn.getLdev())) {
                    return true;
                }
            }
            return false;
        }, added, modified, removed);
    }

    private boolean isOfType(VolumeTypeEnum type) {
        switch (type) {
        case AOUVOL:
            return aouVol;
        case NON_AOUVOL:
            return !aouVol;
        case QSVVOL:
            return qsVvol;
        case NON_QSVVOL:
            return !qsVvol;
        case NON_AOUVOL_OR_NON_QSVVOL:
            return !aouVol && !qsVvol;
        case AOUVOL_OR_QSVVOL:
            return aouVol || qsVvol;
        // Any type not listed here selects every LDEV.
        default:
            return true;
        }
    }

    public int getFb4() {
        return fb4;
    }

    public int getPg() {
        return pg;
    }

    public int getVdev() {
        return vdev;
    }

    public short getSCLPR() {
        return clpr;
    }

    /**
     * @return the pool of a thin or snapshot volume, -1 for others
     */
    public short getThinPoolID() {
        return thinPoolID;
    }

    /**
     * @return the pool of a snapshot volume (as getThinPoolID)
     */
    public short getSPoolID() {
        return thinPoolID;
    }

    public int getILUPathNumber() {
        return luPathNumber;
    }

    public boolean hasPaths() {
        return 0 < luPathNumber;
    }

    /**
     * @return 0 normal volume, 1 thin volume, 2 snapshot volume, 3 external volume
     */
    public int getVolType() {
        // The checks run in order, so an LDEV flagged both thin and external reports 1.
        return aouVol ? 1 : qsVvol ? 2 : external ? 3 : 0;
    }

    /**
     * @return the Usage of the volume (the array's value; 3 = not to be used)
     */
    public UnsignedInteger16 getUsageValue() {
        return new UnsignedInteger16(usage);
    }

    public UnsignedInteger64 getBlockSize() {
        return ProviderConstants.UINT64_512;
    }

    public UnsignedInteger64 getNumOfBlocks() {
        return new UnsignedInteger64(String.valueOf(numOfBlocks));
    }

    public long getNumOfBlocksAsLong() {
        return numOfBlocks;
    }

    public long getNumOfBytes() {
        // Example: 2097152 blocks give 1073741824 bytes, which getNumOfKBytes turns into 1048576.
        return numOfBlocks * BLOCK;
    }

    public long getNumOfKBytes() {
        return getNumOfBytes() / 1024L;
    }

    /**
     * @return the bytes a thin volume uses of its pool, 0 for a snapshot volume, the size of others
     */
    public long getSpaceConsumed() {
        if (aouVol) {
            DeviceNumberAOUProcessor.DeviceNumberAOUInfo info = DeviceNumberAOUProcessor.findAOUInfo(this);
            // A thin volume with no AOU info counts as using nothing.
            return null == info ? 0L : info.getAouVolUsed();
        }
        return qsVvol ? 0L : getNumOfBytes();
    }

    public boolean isTierRelocationFrozen() {
        DeviceNumberAOUProcessor.DeviceNumberAOUInfo info = DeviceNumberAOUProcessor.findAOUInfo(this);
        // False when no AOU info is found for this LDEV.
        return null != info && info.isTierRelocationFrozen();
    }

    /**
     * @return the number of LDEVs of the LUSE volume this LDEV heads, 0 when it heads none
     */
    public short getSLUSEElmCount() {
        return (short) (null == components ? 0 : components.length);
    }

    /**
     * @return the LDEVs of the LUSE volume this LDEV heads, or this LDEV alone
     */
    public Long[] getCompositeComponents() {
        // A copy is returned, so callers cannot alter the cached components.
        return null == components ? new Long[] {getDn()} : components.clone();
    }

    public boolean isAOUVol() {
        return aouVol;
    }

    public boolean isQSVvol() {
        return qsVvol;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isInternalVolume() {
        return !aouVol && !qsVvol && !external;
    }

    public boolean isCommandDevice() {
        return commandDevice;
    }

    public boolean isVolumeIsPool() {
        return volumeIsPool;
    }

    public boolean isTargetCandidate() {
        return Boolean.TRUE.equals(PairInfo.isTargetCandidate(this));
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        DeviceNumber o = (DeviceNumber) obj;
        // Every field takes part, so ArrayReads.update treats any changed value from the array as
        // a modification.
        return fb4 == o.fb4 && pg == o.pg && vdev == o.vdev && clpr == o.clpr && thinPoolID == o.thinPoolID
                && aouVol == o.aouVol && qsVvol == o.qsVvol && external == o.external && commandDevice == o.commandDevice
                && volumeIsPool == o.volumeIsPool && numOfBlocks == o.numOfBlocks && luPathNumber == o.luPathNumber
                && usage == o.usage && Arrays.equals(components, o.components);
    }

    @Override
    public int hashCode() {
        // Only the base hash and the block count are used; LDEVs that are equal share both, so the
        // hash stays consistent with equals.
        return 31 * super.hashCode() + (int) (numOfBlocks ^ (numOfBlocks >>> 32));
    }

    @Override
    public String toString() {
        return "DeviceNumber [" + getDNAsString() + ", fb4=" + fb4 + ", pg=" + pg + ", type=" + getVolType()
                + ", pool=" + thinPoolID + ", blocks=" + numOfBlocks + "]";
    }
}
