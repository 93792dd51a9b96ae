/*
 * Reads the resource groups of an array into objects holding the group id, name and four sets of
 * member texts, one set per SearchType. It then finds the group that a device number, port, host
 * group, iSCSI target or parity group belongs to. READER builds the objects from RMIObjectCache,
 * and KEYS files each object under one CacheLib key per member. cache hands both to ArrayReads to
 * fill the cache. The find overloads build member texts in the same format that add writes, so the
 * cache key and the contains test match.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.wbem.WBEMException;

/**
 * A resource group of an array (RMIObjectCache.getResourceGroups) with its members, cached under
 * ResourceGroupInfo[] and the RSG keys of CacheLib (one per member).
 */
public class ResourceGroupInfo extends AbstractBaseCommonObject {

    /**
     * The kinds of members, each kept as text: DN the decimal device number, PORT the port number,
     * PHGI "port:hostgroup", VDEV "fb4-pg".
     */
    public enum SearchType {
        /**
         * Declaration order matters: the ordinals index the members array, which is sized from
         * values(), so a new kind gets its own set without other changes.
         */
        DN, PORT, PHGI, VDEV
    }

    private static final long serialVersionUID = 1L;
    private static final Class<ResourceGroupInfo[]> clz = ResourceGroupInfo[].class;

    /**
     * Builds one object per resource group, each stamped with the serial number of the array it
     * was read from.
     */
    private static final ArrayReads.Reader<ResourceGroupInfo> READER = new ArrayReads.Reader<ResourceGroupInfo>() {
        @Override
        public List<ResourceGroupInfo> read(RMIObjectCache rmiObj) throws Exception {
            List<ResourceGroupInfo> ret = new ArrayList<ResourceGroupInfo>();
            for (SanObject rsg : rmiObj.getResourceGroups()) {
                ret.add(new ResourceGroupInfo(rmiObj.getSMISMappingContainer().getSerialNumber(), rsg));
            }
            return ret;
        }
    };

    /**
     * Files a group under one key per member of every kind, so a group with three LDEVs and one
     * port ends up under four keys.
     */
    private static final ArrayReads.Keys<ResourceGroupInfo> KEYS = new ArrayReads.Keys<ResourceGroupInfo>() {
        @Override
        public void keys(ResourceGroupInfo rsg, Map<String, List<ResourceGroupInfo>> map) {
            for (SearchType type : SearchType.values()) {
                for (String member : rsg.getMembers(type)) {
                    CacheLib.addToMap(map, key(type, member), rsg);
                }
            }
        }
    };

    private final int id;
    private final String name;
    /**
     * Indexed by SearchType ordinal; TreeSet drops duplicate members and keeps them sorted, and
     * equals compares these sets.
     */
    @SuppressWarnings("unchecked")
    private final TreeSet<String>[] members = new TreeSet[SearchType.values().length];

    private ResourceGroupInfo(String serialNum, SanObject rsg) throws Exception {
        super(serialNum);
        id = ArrayReads.num(rsg, "Id");
        name = ArrayReads.str(rsg, "Name");
        // Every set must exist before add runs, because add writes into members[type.ordinal()]
        // without a check.
        for (SearchType type : SearchType.values()) {
            members[type.ordinal()] = new TreeSet<String>();
        }
        add(rsg.getList("Ldevs"), SearchType.DN);
        add(rsg.getList("Ports"), SearchType.PORT);
        add(rsg.getList("HostGroups"), SearchType.PHGI);
        add(rsg.getList("ParityGroups"), SearchType.VDEV);
    }

    private void add(SanList list, SearchType type) throws Exception {
        // A null list leaves the set empty. DN combines all three ids through makeUniqueDN, PORT
        // keeps the first id, PHGI becomes "first:second" and VDEV "first-second", so a host group
        // with ids {3, 7} is stored as "3:7".
        for (int i = 0; null != list && i < list.size(); i++) {
            int[] id = ArrayReads.ids(list.getObj(i), "Id");
            members[type.ordinal()].add(SearchType.DN == type
                    ? String.valueOf(BaseDeviceNumber.makeUniqueDN((short) id[0], (short) id[1], (short) id[2]))
                    : SearchType.PORT == type ? String.valueOf(id[0]) : SearchType.PHGI == type ? id[0] + ":" + id[1]
                    : id[0] + "-" + id[1]);
        }
    }

    private static String key(SearchType type, String member) {
        switch (type) {
        case DN:
            return CacheLib.getRSGbyDN(member);
        case PORT:
            return CacheLib.getRSGbyPort(member);
        case PHGI:
            return CacheLib.getRSGbyHostGrp(member);
        // Serves VDEV, the last kind.
        default:
            return CacheLib.getRSGbyVDEV(member);
        }
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    /**
     * All resource groups of the device, as the array has them now.
     */
    public static ResourceGroupInfo[] read(String serialNum) throws WBEMException {
        // Reads from the array through READER, not through the cache keys.
        List<ResourceGroupInfo> list = ArrayReads.read(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), READER);
        return list.toArray(new ResourceGroupInfo[list.size()]);
    }

    /**
     * Takes the cache key of the member and keeps only groups whose set of that kind contains the
     * exact text, then passes the result to ArrayReads.first.
     */
    private static ResourceGroupInfo find(String serialNum, SearchType type, String member) throws WBEMException {
        return ArrayReads.first(ArrayReads.get(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), clz,
                key(type, member), READER, rsg -> rsg.getMembers(type).contains(member)));
    }

    public static ResourceGroupInfo find(DeviceNumber dn) throws WBEMException {
        return find(dn.getSerialNumber(), SearchType.DN, dn.getDNAsString());
    }

    public static ResourceGroupInfo find(FCPort port) throws WBEMException {
        return find(port.getSerialNumber(), port.getPort());
    }

    public static ResourceGroupInfo find(String serialNum, Short portID) throws WBEMException {
        return find(serialNum, SearchType.PORT, String.valueOf(portID));
    }

    public static ResourceGroupInfo find(PortandHostGroupInfo phgi) throws WBEMException {
        return find(phgi.getSerialNumber(), SearchType.PHGI, phgi.getPortID() + ":" + phgi.getHostgroupID());
    }

    public static ResourceGroupInfo find(ISCSITargetPort.ISCSITarget target) throws WBEMException {
        // An iSCSI target is searched as a host group, with the target id in the host group
        // position of the text.
        return find(target.getSerialNumber(), SearchType.PHGI, target.getPortID() + ":" + target.getId());
    }

    public static ResourceGroupInfo find(PGInfo pg) throws WBEMException {
        return find(pg.getSerialNumber(), SearchType.VDEV, pg.getFb4() + "-" + pg.getPG());
    }

    public int getId() {
        return id;
    }

    /**
     * @return the members of a kind, as text (see SearchType)
     */
    public TreeSet<String> getMembers(SearchType type) {
        // Returns a copy, so callers cannot change the sets held by the object.
        return new TreeSet<String>(members[type.ordinal()]);
    }

    @Override
    public boolean equals(Object obj) {
        // The name is not compared: two groups are equal when the superclass parts, the id and
        // every member set match.
        if (!super.equals(obj) || id != ((ResourceGroupInfo) obj).id) {
            return false;
        }
        for (SearchType type : SearchType.values()) {
            if (!members[type.ordinal()].equals(((ResourceGroupInfo) obj).members[type.ordinal()])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the id is added to the superclass hash, which agrees with equals because equal
        // groups share the id.
        return 31 * super.hashCode() + id;
    }

    @Override
    public String toString() {
        return "ResourceGroupInfo [id=" + id + ", name=" + name + "]";
    }
}
