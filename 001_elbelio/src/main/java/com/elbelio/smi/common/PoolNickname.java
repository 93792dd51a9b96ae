/*
 * Reads the names of the array's thin pools from its resource names and caches one entry for each
 * named pool, keyed by pool ID. READER first lists every thin pool through ThinPool.getThinPools
 * to collect their IDs, then asks for the type-2 resource names of just those IDs. The pool ID is
 * held as a string in the base class and parsed back to short by getPoolID, which both the key and
 * find rely on. modifyCachedNickename re-reads the names and sorts the differences into added,
 * modified and removed.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

/**
 * The name of a pool (the array's resource names of type 2), cached under PoolNickname[] and
 * CacheLib.getPoolNicknameByPoolID; the pool twin of LDevNickname.
 */
public class PoolNickname extends AbstractNickName {

    private static final long serialVersionUID = 1L;
    private static final Class<PoolNickname[]> clz = PoolNickname[].class;
    /**
     * Resource-name type requested from getResourceName for pools.
     */
    private static final int POOL = 2;

    private static final ArrayReads.Reader<PoolNickname> READER = new ArrayReads.Reader<PoolNickname>() {
        @Override
        public List<PoolNickname> read(RMIObjectCache rmiObj) throws Exception {
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            CommonClassAsList<ThinPool> pools = new CommonClassAsList<ThinPool>();
            // Pool -1 with ThinPoolType.ALL collects every thin pool into the list object, so
            // names are asked for all pool IDs at once.
            ThinPool.getThinPools(rmiObj, pools, (short) -1, ThinPool.ThinPoolType.ALL);
            List<ThinPool> list = pools.getReturnValue();
            int[] ids = new int[list.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = list.get(i).getPoolID();
            }
            List<PoolNickname> ret = new ArrayList<PoolNickname>();
            for (Robj_interface_RJiResourceName name : rmiObj.getResourceName(POOL, ids)) {
                // Pools with a null or empty name get no entry, so find returns no match for them.
                if (null != name.getName() && !name.getName().isEmpty()) {
                    // The resource name's number becomes the pool ID string that getPoolID later
                    // parses.
                    ret.add(new PoolNickname(String.valueOf(name.getNumber()), serialNum, name.getName()));
                }
            }
            return ret;
        }
    };

    private static final ArrayReads.Keys<PoolNickname> KEYS = new ArrayReads.Keys<PoolNickname>() {
        @Override
        public void keys(PoolNickname nick, Map<String, List<PoolNickname>> map) {
            CacheLib.addToMap(map, CacheLib.getPoolNicknameByPoolID(nick.getPoolID()), nick);
        }
    };

    private PoolNickname(String poolID, String serialNum, String nickname) {
        super(poolID, serialNum, nickname);
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    public static PoolNickname find(RMIObjectCache rmiObj, short poolID) throws WBEMException {
        return ArrayReads.first(ArrayReads.get(rmiObj, clz, CacheLib.getPoolNicknameByPoolID(poolID), READER,
                n -> n.getPoolID() == poolID));
    }

    /**
     * Brings the cached pool names in step with the array; a renamed pool is modified.
     */
    public static void modifyCachedNickename(List<PoolNickname> added, List<PoolNickname> removed,
            List<PoolNickname> modified, String serialNum) throws WBEMException {
        // Entries are matched by pool ID and the scope is null, so every cached name is compared;
        // the same ID with a new name counts as modified.
        ArrayReads.update(serialNum, clz, READER, KEYS, PoolNickname::getPoolID, null, added, modified, removed);
    }

    public short getPoolID() {
        // Parses the stored ID each call; an ID outside the short range, such as 40000, throws
        // NumberFormatException.
        return Short.parseShort(getDeviceNumber());
    }

    @Override
    public String toString() {
        return "PoolNickname " + super.toString();
    }
}
