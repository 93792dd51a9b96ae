/*
 * Reads the pools of an array, each with its id, kind, capacities, page size, usage, health, tier
 * relocation flag, pool-volume device numbers and one TierInfo per tier. It answers lookups by id,
 * by contained LDEV, by kind and by tier relocation. READER builds the objects from
 * RMIObjectCache, fetching tier details per pool, and KEYS files them under the CacheLib pool
 * keys. ArrayReads' cache, get and update all use READER and KEYS. isOfType decides which pools a
 * ThinPoolType covers, and kind 8 counts as both thin and snapshot.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_GetTierInfo2;

/**
 * A pool of an array (RMIObjectCache.getPools): a thin provisioning pool (kind 2), a snapshot pool
 * (kind 1) or a pool for both (kind 8), cached under ThinPool[] and the pool keys of CacheLib.
 */
public class ThinPool extends AbstractBaseCommonObject {

    /**
     * AOU: pools of thin volumes (kinds 2 and 8), QS: pools of snapshot volumes (kinds 1 and 8).
     */
    public enum ThinPoolType {
        /**
         * ALL accepts every kind in isOfType.
         */
        AOU, QS, ALL
    }

    private static final long serialVersionUID = 1L;
    private static final Class<ThinPool[]> clz = ThinPool[].class;

    private static final ArrayReads.Reader<ThinPool> READER = new ArrayReads.Reader<ThinPool>() {
        @Override
        public List<ThinPool> read(RMIObjectCache rmiObj) throws Exception {
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            List<ThinPool> ret = new ArrayList<ThinPool>();
            for (SanObject pool : rmiObj.getPools()) {
                // Tier details are fetched separately for each pool, using its Id narrowed to
                // short.
                ret.add(new ThinPool(serialNum, pool, rmiObj.getTierInfo2((short) ArrayReads.num(pool, "Id"))));
            }
            return ret;
        }
    };

    private static final ArrayReads.Keys<ThinPool> KEYS = new ArrayReads.Keys<ThinPool>() {
        @Override
        public void keys(ThinPool tp, Map<String, List<ThinPool>> map) {
            // Each pool is filed under its id key, and under the kind key given by isAOUPool, so a
            // kind 8 pool is filed as a thin pool. It also goes under one key per pool volume, and
            // under the tier relocation key only when relocation is on.
            CacheLib.addToMap(map, CacheLib.getThinPoolIDString(tp.poolID), tp);
            CacheLib.addToMap(map, CacheLib.getThinPoolKind(tp.isAOUPool()), tp);
            for (String dn : tp.containingLDEVs) {
                CacheLib.addToMap(map, CacheLib.getThinPoolByContainedLDEVID(dn), tp);
            }
            if (tp.tierAllocation) {
                CacheLib.addToMap(map, CacheLib.getThinPoolTierAllocationOn(), tp);
            }
        }
    };

    private final short poolID;
    private final byte poolKind;
    private final long poolCapa;
    private final long poolUsed;
    private final long pageSize;
    private final int usage;
    private final int healthState;
    private final boolean tierAllocation;
    /**
     * Decimal device number texts; the lookup by contained LDEV compares against this same text.
     */
    private final TreeSet<String> containingLDEVs = new TreeSet<String>();
    private final TierInfo[] tiers;

    private ThinPool(String serialNum, SanObject pool, Robj_interface_GetTierInfo2[] tierInfos) throws Exception {
        super(serialNum);
        poolID = (short) ArrayReads.num(pool, "Id");
        poolKind = (byte) ArrayReads.num(pool, "Kind");
        poolCapa = ArrayReads.lng(pool, "Capacity");
        poolUsed = ArrayReads.lng(pool, "UsedCapacity");
        pageSize = ArrayReads.lng(pool, "PageSize");
        usage = ArrayReads.num(pool, "Usage");
        healthState = ArrayReads.num(pool, "HealthState");
        tierAllocation = ArrayReads.bool(pool, "TierAllocation");
        for (SanObject vol : pool.getList("PoolVolumes")) {
            int[] id = ArrayReads.ids(vol, "Id");
            // Same device number format as the ResourceGroupInfo members, so a Long device number
            // matches after String.valueOf.
            containingLDEVs.add(String.valueOf(BaseDeviceNumber.makeUniqueDN((short) id[0], (short) id[1], (short) id[2])));
        }
        SanList tierList = pool.getList("Tiers");
        // The tier count comes from tierInfos, and entry i of the Tiers list is read for tier i.
        // Without a Tiers list, every tier gets an empty LDEV list. Tier numbers start at 0.
        tiers = new TierInfo[tierInfos.length];
        for (short i = 0; i < tiers.length; i++) {
            ArrayList<Long> ldevs = new ArrayList<Long>();
            int[] tierLdevs = null == tierList ? null : ArrayReads.ids(tierList.getObj(i), "Ldevs");
            for (int j = 0; null != tierLdevs && j < tierLdevs.length; j++) {
                ldevs.add((long) tierLdevs[j]);
            }
            tiers[i] = new TierInfo(serialNum, poolID, i, tierInfos[i], ldevs);
        }
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    /**
     * @param thin true for the pools of thin volumes, false for those of snapshot volumes
     */
    public static ThinPool find(RMIObjectCache rmiObj, short poolID, boolean thin) throws WBEMException {
        // true maps to AOU and false to QS; a kind 8 pool is found either way.
        return find(rmiObj, poolID, thin ? ThinPoolType.AOU : ThinPoolType.QS);
    }

    public static ThinPool find(RMIObjectCache rmiObj, short poolID, ThinPoolType type) throws WBEMException {
        // The id key narrows the candidates, and the filter checks both the id and the type,
        // because the key alone does not carry the type.
        return ArrayReads.first(ArrayReads.get(rmiObj, clz, CacheLib.getThinPoolIDString(poolID), READER,
                tp -> tp.poolID == poolID && tp.isOfType(type)));
    }

    /**
     * The pool that holds the LDEV containedDN as a pool volume.
     */
    public static ThinPool find(RMIObjectCache rmiObj, Long containedDN, ThinPoolType type) throws WBEMException {
        // The LDEV becomes the same decimal text stored in containingLDEVs, so the key and the
        // contains test agree.
        String dn = String.valueOf(containedDN);
        return ArrayReads.first(ArrayReads.get(rmiObj, clz, CacheLib.getThinPoolByContainedLDEVID(dn), READER,
                tp -> tp.containingLDEVs.contains(dn) && tp.isOfType(type)));
    }

    /**
     * @param poolID a pool, -1 for all
     * @param thin true for the pools of thin volumes, false for those of snapshot volumes
     */
    public static void getThinPools(RMIObjectCache rmiObj, IteratorCallback<ThinPool> callback, short poolID, boolean thin)
            throws WBEMException {
        getThinPools(rmiObj, callback, poolID, thin ? ThinPoolType.AOU : ThinPoolType.QS);
    }

    public static void getThinPools(RMIObjectCache rmiObj, IteratorCallback<ThinPool> callback, short poolID,
            ThinPoolType type) throws WBEMException {
        // A poolID of -1 passes a null key and a filter that accepts any id; any other value
        // applies both the id key and the id test.
        callback.returnItems(ArrayReads.get(rmiObj, clz, -1 == poolID ? null : CacheLib.getThinPoolIDString(poolID), READER,
                tp -> (-1 == poolID || tp.poolID == poolID) && tp.isOfType(type)));
    }

    /**
     * The pools (or pool, poolID not -1) whose tier relocation is on.
     */
    public static void getThinPoolsTierAllocationOn(RMIObjectCache rmiObj, IteratorCallback<ThinPool> callback, short poolID)
            throws WBEMException {
        // The key is always null here, so the tier relocation and poolID tests are made by the
        // filter alone.
        callback.returnItems(ArrayReads.get(rmiObj, clz, null, READER,
                tp -> tp.tierAllocation && (-1 == poolID || tp.poolID == poolID)));
    }

    public static ThinPool[] addThinPoolsToCache(LinkedList<Short> poolIDs, String serialNum) throws WBEMException {
        List<ThinPool> added = new ArrayList<ThinPool>();
        // Only the added list is returned; the modified and removed lists are discarded.
        update(poolIDs, added, new ArrayList<ThinPool>(), new ArrayList<ThinPool>(), serialNum);
        return added.toArray(new ThinPool[added.size()]);
    }

    public static ThinPool[] removeThinPoolsFromCache(LinkedList<Short> poolIDs, String serialNum) throws WBEMException {
        List<ThinPool> removed = new ArrayList<ThinPool>();
        // Only the removed list is returned; the others are discarded.
        update(poolIDs, new ArrayList<ThinPool>(), new ArrayList<ThinPool>(), removed, serialNum);
        return removed.toArray(new ThinPool[removed.size()]);
    }

    /**
     * Re-reads the given pools; those found added or removed on the way go to added and removed.
     *
     * @return the pools modified
     */
    public static ThinPool[] modifyThinPoolsInCache(LinkedList<Short> poolIDs, ArrayList<ThinPool> added,
            ArrayList<ThinPool> removed, String serialNum) throws WBEMException {
        List<ThinPool> modified = new ArrayList<ThinPool>();
        update(poolIDs, added, modified, removed, serialNum);
        return modified.toArray(new ThinPool[modified.size()]);
    }

    private static void update(final LinkedList<Short> poolIDs, List<ThinPool> added, List<ThinPool> modified,
            List<ThinPool> removed, String serialNum) throws WBEMException {
        // getPoolID matches a pool between the old and new reads, and the filter limits the update
        // to the listed ids; ArrayReads sorts the results into the three lists.
        ArrayReads.update(serialNum, clz, READER, KEYS, ThinPool::getPoolID, tp -> poolIDs.contains(tp.poolID), added,
                modified, removed);
    }

    private boolean isOfType(ThinPoolType type) {
        // ALL and kind 8 always pass; otherwise AOU needs kind 2 and QS needs kind 1, so a kind 2
        // pool asked for as QS gives false.
        return ThinPoolType.ALL == type || 8 == poolKind
                || (ThinPoolType.AOU == type ? 2 == poolKind : 1 == poolKind);
    }

    public short getPoolID() {
        return poolID;
    }

    /**
     * @return 1 snapshot pool, 2 thin provisioning pool, 8 pool of thin and snapshot volumes
     */
    public byte getByPoolKind() {
        return poolKind;
    }

    public boolean isAOUPool() {
        // Kind 8 counts as thin too, matching isOfType and the kind key in KEYS.
        return 2 == poolKind || 8 == poolKind;
    }

    public boolean isSnapShotPool() {
        return 1 == poolKind || 8 == poolKind;
    }

    public boolean isTierAllocationFunctionON() {
        return tierAllocation;
    }

    /**
     * @return the capacity in KB
     */
    public long getPoolCapa() {
        return poolCapa;
    }

    /**
     * @return the capacity used in KB
     */
    public long getPoolUsed() {
        return poolUsed;
    }

    public long getPoolCapaAsBytes() {
        // KB to bytes, e.g. 1,048,576 gives 1,073,741,824.
        return poolCapa * 1024L;
    }

    /**
     * @return the page size in units of 512 bytes
     */
    public long getPageSize() {
        return pageSize;
    }

    /**
     * @return the pages in use (getPoolUsedPages() * getPageSize() * 2 is about getPoolUsed())
     */
    public long getPoolUsedPages() {
        // Divides poolUsed by pageSize * 2 and rounds up, e.g. poolUsed 100 and pageSize 8 give
        // (100 + 15) / 16 = 7; a zero page size returns 0 instead of dividing by zero.
        return 0 == pageSize ? 0 : (poolUsed + pageSize * 2 - 1) / (pageSize * 2);
    }

    public UnsignedInteger16 getUsage() {
        return new UnsignedInteger16(usage);
    }

    /**
     * @return 2 (a pool consists of whole pool volumes)
     */
    public UnsignedInteger16 getConsistsOfAsU16() {
        return ProviderConstants.UINT16_TWO;
    }

    public UnsignedInteger16 getHealthState() {
        return new UnsignedInteger16(healthState);
    }

    /**
     * @return the decimal device numbers of the pool volumes
     */
    public Set<String> getContainingLDEVs() {
        // A copy, so callers cannot change the set the cache keys were built from.
        return new TreeSet<String>(containingLDEVs);
    }

    public TierInfo[] getTierInfo() {
        // clone copies the array only, not the TierInfo objects in it.
        return tiers.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        ThinPool o = (ThinPool) obj;
        // Every read value is compared, the tiers element by element through Arrays.equals, so a
        // changed capacity or tier makes two reads of the same pool unequal.
        return poolID == o.poolID && poolKind == o.poolKind && poolCapa == o.poolCapa && poolUsed == o.poolUsed
                && pageSize == o.pageSize && usage == o.usage && healthState == o.healthState
                && tierAllocation == o.tierAllocation && containingLDEVs.equals(o.containingLDEVs)
                && Arrays.equals(tiers, o.tiers);
    }

    @Override
    public int hashCode() {
        // Only the id is added to the superclass hash; equal pools share it, so this agrees with
        // equals.
        return 31 * super.hashCode() + poolID;
    }

    @Override
    public String toString() {
        return "ThinPool [poolID=" + poolID + ", kind=" + poolKind + ", capa=" + poolCapa + ", used=" + poolUsed + "]";
    }
}
