/*
 * Flattens an array's ports into one LU path per LUN of each host group, or of each iSCSI target
 * on an iSCSI port, each pointing at an LDEV given as a dkc/cu/ldev triple. KEYS files every path
 * under its port, its port and host group, and its unique device number, and getLUPaths picks the
 * narrowest of the first two for its filter. assignLunNumbers and unassignLunNumber share the
 * static reservedLuns set under its own lock, so concurrent expose jobs get distinct LUN numbers
 * until released. The three cache-changing methods all go through update, which re-reads the given
 * ports and reports the LDEVs touched.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.LDEVBranchChecker;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wbem.WBEMException;

/**
 * An LU path of an array (RMIObjectCache.getPorts): the LDEV a LUN of a host group of a port maps
 * to, cached under LUPathObject[] and the LUPath keys of CacheLib.
 */
public class LUPathObject extends AbstractBaseCommonObject {

    private static final long serialVersionUID = 1L;
    private static final Class<LUPathObject[]> clz = LUPathObject[].class;
    /** LUN numbers an expose job holds ("serial:port:hostgroup:lun") until its paths are made. */
    private static final Set<String> reservedLuns = new HashSet<String>();

    private static final ArrayReads.Reader<LUPathObject> READER = new ArrayReads.Reader<LUPathObject>() {
        @Override
        public List<LUPathObject> read(RMIObjectCache rmiObj) throws Exception {
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            List<LUPathObject> ret = new ArrayList<LUPathObject>();
            for (SanObject port : rmiObj.getPorts()) {
                // The child list is named by port Type: "iScsiTargets" for ISCSI ports,
                // "HostGroups" for all others.
                String groups = "ISCSI".equals(ArrayReads.str(port, "Type")) ? "iScsiTargets" : "HostGroups";
                // The null checks run on every pass, so a port or group that lacks the list simply
                // contributes no paths.
                for (int i = 0; null != port.getList(groups) && i < port.getList(groups).size(); i++) {
                    SanObject group = port.getList(groups).getObj(i);
                    for (int j = 0; null != group.getList("Luns") && j < group.getList("Luns").size(); j++) {
                        SanObject lun = group.getList("Luns").getObj(j);
                        // The Ldev ids must hold at least three numbers; the constructor reads
                        // indexes 0 to 2 as dkc, cu and ldev.
                        ret.add(new LUPathObject(serialNum, (short) ArrayReads.num(port, "Id"), (short) ArrayReads.num(group, "Id"),
                                (short) ArrayReads.num(lun, "Lun"), ArrayReads.ids(lun, "Ldev")));
                    }
                }
            }
            return ret;
        }
    };

    private static final ArrayReads.Keys<LUPathObject> KEYS = new ArrayReads.Keys<LUPathObject>() {
        @Override
        public void keys(LUPathObject path, Map<String, List<LUPathObject>> map) {
            CacheLib.addToMap(map, CacheLib.getLUPathPort(path.port), path);
            CacheLib.addToMap(map, CacheLib.getLUPathPortHostgroup(path.port, path.hostGroup), path);
            CacheLib.addToMap(map, CacheLib.getLUPathDevNum(path.dn()), path);
        }
    };

    private final short port;
    private final short hostGroup;
    private final short lun;
    private final short dkc;
    private final short cu;
    private final short ldev;

    private LUPathObject(String serialNum, short port, short hostGroup, short lun, int[] ldev) {
        super(serialNum);
        this.port = port;
        this.hostGroup = hostGroup;
        this.lun = lun;
        // All three parts are narrowed to short; an ids array shorter than three throws
        // ArrayIndexOutOfBoundsException.
        this.dkc = (short) ldev[0];
        this.cu = (short) ldev[1];
        this.ldev = (short) ldev[2];
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback, short port)
            throws WBEMException {
        // -1 for host group and -1L for LUN both mean any, so this returns every path of the port.
        getLUPaths(rmiObj, callback, port, (short) -1, -1L);
    }

    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback, short port, short hostGroup,
            short lun) throws WBEMException {
        // Widening to long routes the call to the filtering overload; a short LUN of -1 becomes
        // -1L and still means any LUN.
        getLUPaths(rmiObj, callback, port, hostGroup, (long) lun);
    }

    /**
     * The LU paths of a port, of a host group of it (hostGroup not -1) and of a LUN (lun not -1).
     */
    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback, short port, short hostGroup,
            long lun) throws WBEMException {
        // These are the same keys KEYS files paths under. Example: port 3, hostGroup -1 gives the
        // port-3 key; hostGroup 2 gives the port 3, group 2 key.
        String key = -1 == hostGroup ? CacheLib.getLUPathPort(port) : CacheLib.getLUPathPortHostgroup(port, hostGroup);
        // The predicate repeats the whole filter, so the key only narrows the set. Example: port
        // 3, hostGroup -1, lun 5 returns the LUN-5 paths of port 3 in every host group.
        callback.returnItems(ArrayReads.get(rmiObj, clz, key, READER, p -> p.port == port
                && (-1 == hostGroup || p.hostGroup == hostGroup) && (-1L == lun || p.lun == lun)));
    }

    /**
     * Holds for an expose job the count lowest LUN numbers that neither an LU path of the host group
     * nor another job uses; unassignLunNumber releases them.
     */
    public static short[] assignLunNumbers(RMIObjectCache rmiObj, short port, short hostGroup, int count)
            throws WBEMException {
        String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
        Set<Short> used = new HashSet<Short>();
        // Gathers the LUNs already mapped in this host group, as the cache holds them, before the
        // lock is taken.
        for (LUPathObject p : ArrayReads.get(rmiObj, clz, CacheLib.getLUPathPortHostgroup(port, hostGroup), READER,
                p -> p.port == port && p.hostGroup == hostGroup)) {
            used.add(p.lun);
        }
        // A count of 0 returns an empty array; a negative count throws NegativeArraySizeException
        // here.
        short[] ret = new short[count];
        synchronized (reservedLuns) {
            // lun walks the candidates from 0 and x counts those held. Example: used {0,1}, "…:2"
            // held by another job, count 2 gives {3,4}.
            for (short lun = 0, x = 0; x < count; lun++) {
                if (lun >= ProviderConstants.MAX_LUNS_PER_HOSTGROUP) {
                    // Only the first x entries are released; the rest of ret is still zero and
                    // would free a LUN 0 that another job may hold.
                    unassignLunNumber(serialNum, port, hostGroup, java.util.Arrays.copyOf(ret, x));
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No free LUN on " + port + "." + hostGroup);
                }
                // Used LUNs are checked first, so they are never reserved; Set.add returns false
                // when another job already holds the key, and the loop moves on.
                if (!used.contains(lun) && reservedLuns.add(serialNum + ":" + port + ":" + hostGroup + ":" + lun)) {
                    ret[x++] = lun;
                }
            }
        }
        return ret;
    }

    /**
     * Releases LUN numbers an expose job held.
     */
    public static void unassignLunNumber(String serialNum, short port, short hostGroup, short[] luns) {
        synchronized (reservedLuns) {
            for (short lun : luns) {
                // The key must be built exactly as assignLunNumbers builds it; removing a key that
                // is not held changes nothing.
                reservedLuns.remove(serialNum + ":" + port + ":" + hostGroup + ":" + lun);
            }
        }
    }

    public static LUPathObject[] addLUPathToCache(List<Short> ports, LinkedList<Short[]> affectedDNs, String serialNum)
            throws WBEMException {
        List<LUPathObject> added = new ArrayList<LUPathObject>();
        // The removed list is a throwaway, but update still puts the LDEVs of removed paths into
        // affectedDNs; modified paths come back as added.
        update(ports, added, new ArrayList<LUPathObject>(), affectedDNs, serialNum);
        return added.toArray(new LUPathObject[added.size()]);
    }

    public static LUPathObject[] removeLUPathFromCache(List<Short> ports, LinkedList<Short[]> affectedDNs, String serialNum)
            throws WBEMException {
        List<LUPathObject> removed = new ArrayList<LUPathObject>();
        // Here the added list, which also takes the modified paths, is the one thrown away;
        // affectedDNs still gets the LDEVs of both.
        update(ports, new ArrayList<LUPathObject>(), removed, affectedDNs, serialNum);
        return removed.toArray(new LUPathObject[removed.size()]);
    }

    /**
     * Re-reads the LU paths of the ports; the LDEVs of the paths added or removed go to affectedDNs.
     */
    public static void modifyCachedLUPath(List<Short> ports, List<LUPathObject> added, List<LUPathObject> removed,
            LinkedList<Short[]> affectedDNs, String serialNum) throws WBEMException {
        update(ports, added, removed, affectedDNs, serialNum);
    }

    private static void update(List<Short> ports, List<LUPathObject> added, List<LUPathObject> removed,
            LinkedList<Short[]> affectedDNs, String serialNum) throws WBEMException {
        List<LUPathObject> modified = new ArrayList<LUPathObject>();
        // Paths are matched by port, host group and LUN, not by LDEV, and only paths on the listed
        // ports are in scope.
        ArrayReads.update(serialNum, clz, READER, KEYS, p -> p.port + ":" + p.hostGroup + ":" + p.lun,
                p -> ports.contains(p.port), added, modified, removed);
        // Modified paths are merged into added, so callers see them as added and the loop below
        // reports their LDEVs too.
        added.addAll(modified);
        for (List<LUPathObject> list : java.util.Arrays.asList(added, removed)) {
            for (LUPathObject p : list) {
                // Only cu and ldev are passed; dkc is not.
                LDEVBranchChecker.addModifiedDN2List(p.cu, p.ldev, affectedDNs);
            }
        }
    }

    public short getSPort() {
        return port;
    }

    public short getSHostGrp() {
        return hostGroup;
    }

    public short getSLun() {
        return lun;
    }

    public String getLunString() {
        return String.valueOf(lun);
    }

    public short getDKC() {
        return dkc;
    }

    public short getCU() {
        return cu;
    }

    public short getLDEV() {
        return ldev;
    }

    /**
     * Combines all three LDEV parts; it is the device-number key in KEYS and part of equals.
     */
    private long dn() {
        return BaseDeviceNumber.makeUniqueDN(dkc, cu, ldev);
    }

    /**
     * @return the LDEV of the path, null when the device has it no more
     */
    public DeviceNumber getDeviceNumber() throws WBEMException {
        // Looks the LDEV up by the decimal string of the unique device number.
        return DeviceNumber.find(String.valueOf(dn()), RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getRMIObject());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        LUPathObject o = (LUPathObject) obj;
        // Includes the LDEV through dn(), while hashCode leaves it out; still consistent, since
        // equal paths share port, host group and LUN.
        return port == o.port && hostGroup == o.hostGroup && lun == o.lun && dn() == o.dn();
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * super.hashCode() + port) + hostGroup) + lun;
    }

    @Override
    public String toString() {
        return "LUPathObject [port=" + port + ", hostGroup=" + hostGroup + ", lun=" + lun + ", dn=" + dn() + "]";
    }
}
