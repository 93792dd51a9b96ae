/*
 * Builds one PortandHostGroupInfo per host group of every non-iSCSI port (READER) and files each
 * under its port ID, control ID, client type and every host WWN (KEYS). The lookups (find,
 * getCtrIDUsingPortID, getPortandHostGroupInfo) call ArrayReads.get with an optional cache key and
 * a predicate that filters the result. addPGHIToCache, removePGHIFromCache and modifyCachedPHGI
 * all go through update, which refreshes only the entries of the listed ports and sorts them into
 * added, modified and removed lists. deleteHostGroup and deleteLUPath only build array input
 * objects and queue them for a later transaction.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DeleteHostgroup;
import lanvivan.common.Robj_interface_DeleteLUPath;
import lanvivan.serverux.data.SANRmiException;

/**
 * A host group of a Fibre Channel port (RMIObjectCache.getPorts): its name, host mode and the WWNs
 * of its hosts (in upper case, as StorageHardwareIDs compares them), cached under
 * PortandHostGroupInfo[] and the PHGI keys of CacheLib.
 */
public class PortandHostGroupInfo extends AbstractBaseCommonObject {

    private static final long serialVersionUID = 1L;
    /**
     * The array class is the type under which every ArrayReads call here caches and returns host
     * groups.
     */
    private static final Class<PortandHostGroupInfo[]> clz = PortandHostGroupInfo[].class;
    /** The host modes the array reports as such; others read as 0. */
    private static final List<Integer> HOST_MODES = Arrays.asList(0, 1, 3, 5, 7, 9, 10, 12, 15, 33, 44, 76);

    /**
     * A port with no HostGroups list or of Type "ISCSI" adds nothing; a port with three groups
     * adds three entries, all sharing its port and control IDs.
     */
    private static final ArrayReads.Reader<PortandHostGroupInfo> READER = new ArrayReads.Reader<PortandHostGroupInfo>() {
        @Override
        public List<PortandHostGroupInfo> read(RMIObjectCache rmiObj) throws Exception {
            RMIObjectMapping mapping = rmiObj.getSMISMappingContainer();
            List<PortandHostGroupInfo> ret = new ArrayList<PortandHostGroupInfo>();
            for (SanObject port : rmiObj.getPorts()) {
                if (null != port.getList("HostGroups") && !"ISCSI".equals(ArrayReads.str(port, "Type"))) {
                    for (SanObject group : port.getList("HostGroups")) {
                        ret.add(new PortandHostGroupInfo(mapping, port, group));
                    }
                }
            }
            return ret;
        }
    };

    /**
     * One entry is filed under several keys: a group with two WWNs appears under both WWN keys,
     * and a group with no WWNs only under its port, control and client type keys.
     */
    private static final ArrayReads.Keys<PortandHostGroupInfo> KEYS = new ArrayReads.Keys<PortandHostGroupInfo>() {
        @Override
        public void keys(PortandHostGroupInfo phgi, Map<String, List<PortandHostGroupInfo>> map) {
            CacheLib.addToMap(map, CacheLib.getPHGIPortID(phgi.portID), phgi);
            CacheLib.addToMap(map, CacheLib.getPHGIControlID(phgi.ctrlID), phgi);
            CacheLib.addToMap(map, CacheLib.getPHGIClientType(phgi.clientType), phgi);
            for (String wwn : phgi.wwns.keySet()) {
                CacheLib.addToMap(map, CacheLib.getPHGIHostWWN(wwn), phgi);
            }
        }
    };

    private final short portID;
    private final short hostgroupID;
    private final short ctrlID;
    private final String nickName;
    private final String clientType;
    private final String systemName;
    /**
     * Maps each upper-cased WWN to its nickname; insertion order is kept so getHostWWNs returns
     * the array's order, and a repeated WWN keeps its first position with the last nickname.
     */
    private final LinkedHashMap<String, String> wwns = new LinkedHashMap<String, String>();

    private PortandHostGroupInfo(RMIObjectMapping mapping, SanObject port, SanObject group) throws Exception {
        super(mapping.getSerialNumber());
        portID = (short) ArrayReads.num(port, "Id");
        ctrlID = (short) ArrayReads.num(port, "CtrlId");
        hostgroupID = (short) ArrayReads.num(group, "Id");
        nickName = ArrayReads.str(group, "Name");
        clientType = setClientType((byte) ArrayReads.num(group, "HostMode"));
        // For storage system name "M.123" and control ID 1 this gives "M.123.1", the value the
        // systemName filter compares by prefix.
        systemName = mapping.getStorageSystemName() + "." + ctrlID;
        if (null != group.getList("Wwns")) {
            for (SanObject wwn : group.getList("Wwns")) {
                // Upper-casing here means hostWWN filters and getWWNNickName match only when the
                // caller passes upper case.
                wwns.put(ArrayReads.str(wwn, "Wwn").toUpperCase(), ArrayReads.str(wwn, "NickName"));
            }
        }
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    /**
     * @return the host mode as the decimal text of its CIM value (see RMIObjectMapping.getHostMode)
     */
    public static String setClientType(byte hostMode) {
        // The mask makes the byte unsigned, so a read of 200 (byte -56) becomes 200; a mode in the
        // list such as 44 gives "44", any other such as 2 gives "0".
        int mode = hostMode & 0xFF;
        return String.valueOf(HOST_MODES.contains(mode) ? mode : 0);
    }

    /**
     * @return the control ID of the port (of its host groups, or its own), -1 when the device has no such port
     */
    public static short getCtrIDUsingPortID(short portID, String serialNum) throws WBEMException {
        // Narrows the read to the port's cache key; when the port has no host groups the control
        // ID comes from FCPort instead.
        PortandHostGroupInfo phgi = ArrayReads.first(ArrayReads.get(RMIObjectMapping.getRMIObjectMapping(serialNum)
                .getRMIObject(), clz, CacheLib.getPHGIPortID(portID), READER, p -> p.portID == portID));
        return null == phgi ? FCPort.getCtrlID(portID, serialNum) : phgi.ctrlID;
    }

    /**
     * Splits an instance ID model.serial.ctrlID.portID.hostgroupID, which may go on with the ID of
     * a host (an authorized privilege's).
     *
     * @return {serial, ctrlID, portID, hostgroupID}
     */
    public static String[] parseInstanceID(String instanceID) {
        // Limit 6 keeps everything after the fifth dot in one token, so "M.123.1.5.7.a.b" yields
        // {"123", "1", "5", "7"}; with fewer tokens the missing places are null, e.g. "M.123"
        // gives {"123", null, null, null}.
        return Arrays.copyOfRange(instanceID.split("\\.", 6), 1, 5);
    }

    /**
     * The first host group that matches; a null argument matches any.
     *
     * @param hostWWN a WWN of the host group's hosts
     * @param hostsOnly only host groups that have hosts
     */
    public static PortandHostGroupInfo find(String serialNum, String systemName, String ctrlID, String portID,
            String hostgroupID, String hostWWN, boolean hostsOnly, String clientType) throws WBEMException {
        // continueOnError is false here, so a failed read reaches the caller instead of looking
        // like "not found".
        ClosableAddableIteratorCB<PortandHostGroupInfo> callback = new ClosableAddableIteratorCB<PortandHostGroupInfo>();
        getPortandHostGroupInfo(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, systemName,
                ctrlID, portID, hostgroupID, hostWWN, hostsOnly, clientType, false);
        return callback.getWrappedCloseableAddableIter().hasNext() ? callback.getWrappedCloseableAddableIter().next() : null;
    }

    public static void getPortandHostGroupInfo(RMIObjectCache rmiObj, IteratorCallback<PortandHostGroupInfo> callback,
            String systemName, boolean hostsOnly, boolean continueOnError) throws WBEMException {
        // Leaves control, port, host group, WWN and client type open, so every host group of the
        // device that passes the system name and hostsOnly tests is returned.
        getPortandHostGroupInfo(rmiObj, callback, systemName, null, null, null, null, hostsOnly, null, continueOnError);
    }

    /**
     * The host groups that match; a null argument matches any.
     *
     * @param continueOnError on a failed read, return no host groups instead of failing
     */
    public static void getPortandHostGroupInfo(RMIObjectCache rmiObj, IteratorCallback<PortandHostGroupInfo> callback,
            String systemName, String ctrlID, String portID, String hostgroupID, String hostWWN, boolean hostsOnly,
            String clientType, boolean continueOnError) throws WBEMException {
        PortandHostGroupInfo[] found;
        try {
            // A given portID narrows the read to its cache key; one that is not a short number
            // throws NumberFormatException, which the WBEMException catch does not take. The
            // system name matches both ways: "M.123" finds entry "M.123.1", and so does
            // "M.123.1.x".
            found = ArrayReads.get(rmiObj, clz, null == portID ? null : CacheLib.getPHGIPortID(Short.parseShort(portID)),
                    READER, p -> (null == systemName || systemName.startsWith(p.systemName) || p.systemName.startsWith(systemName))
                    && (null == ctrlID || ctrlID.equals(String.valueOf(p.ctrlID)))
                    && (null == portID || portID.equals(String.valueOf(p.portID)))
                    && (null == hostgroupID || hostgroupID.equals(String.valueOf(p.hostgroupID)))
                    && (null == hostWWN || p.wwns.containsKey(hostWWN)) && (!hostsOnly || !p.wwns.isEmpty())
                    && (null == clientType || clientType.equals(p.clientType)));
        } catch (WBEMException we) {
            // Without continueOnError the callback hears of the failure before it is rethrown;
            // with it, a warning is logged and the callback gets an empty array.
            if (!continueOnError) {
                callback.exceptionOccurred(we);
                throw we;
            }
            cacheLogger.log(java.util.logging.Level.WARNING, "Unable to read host groups", we);
            found = new PortandHostGroupInfo[0];
        }
        callback.returnItems(found);
    }

    public static PortandHostGroupInfo[] addPGHIToCache(List<Short> ports, String serialNum) throws WBEMException {
        List<PortandHostGroupInfo> added = new ArrayList<PortandHostGroupInfo>();
        // Entries that changed rather than appeared go into a throwaway list, so only new host
        // groups are returned.
        update(ports, added, new ArrayList<PortandHostGroupInfo>(), new ArrayList<PortandHostGroupInfo>(), serialNum);
        return added.toArray(new PortandHostGroupInfo[added.size()]);
    }

    public static PortandHostGroupInfo[] removePGHIFromCache(List<Short> ports, String serialNum) throws WBEMException {
        List<PortandHostGroupInfo> removed = new ArrayList<PortandHostGroupInfo>();
        update(ports, new ArrayList<PortandHostGroupInfo>(), new ArrayList<PortandHostGroupInfo>(), removed, serialNum);
        return removed.toArray(new PortandHostGroupInfo[removed.size()]);
    }

    public static void modifyCachedPHGI(List<Short> ports, List<PortandHostGroupInfo> added,
            List<PortandHostGroupInfo> removed, List<PortandHostGroupInfo> modified, String serialNum) throws WBEMException {
        // The parameters come in as added, removed, modified, but update takes added, modified,
        // removed; they are passed on by name.
        update(ports, added, modified, removed, serialNum);
    }

    private static void update(List<Short> ports, List<PortandHostGroupInfo> added, List<PortandHostGroupInfo> modified,
            List<PortandHostGroupInfo> removed, String serialNum) throws WBEMException {
        // Entries are matched by "port:hostgroup" (port 3, group 12 gives "3:12"), and only cached
        // entries of the listed ports take part in the comparison.
        ArrayReads.update(serialNum, clz, READER, KEYS, p -> p.portID + ":" + p.hostgroupID, p -> ports.contains(p.portID),
                added, modified, removed);
    }

    /**
     * Queues the deletion of the host group for the job's transaction.
     */
    public static void deleteHostGroup(Queue<Object> queue, RMIObjectMapping mapping, short portID, short hostgroupID,
            Logger logger) throws WBEMException {
        // -1 fills the LUN slot, which deletion sets only on an LU path input.
        queue.offer(deletion(mapping.getRMIObject(), "DELETEHOSTGROUP", portID, hostgroupID, (short) -1));
        logger.log(java.util.logging.Level.FINE, "Queued deletion of host group {0}:{1}", new Object[] {portID, hostgroupID});
    }

    /**
     * Queues the deletion of the LU path for the job's transaction.
     *
     * @return 0
     */
    public static int deleteLUPath(Queue<Object> queue, RMIObjectCache rmiObj, short portID, short hostgroupID, short lun)
            throws WBEMException {
        // Only queues the request, so 0 says nothing about whether the later deletion succeeds.
        queue.offer(deletion(rmiObj, "DELETELUPATH", portID, hostgroupID, lun));
        return 0;
    }

    private static Object deletion(RMIObjectCache rmiObj, String name, short portID, short hostgroupID, short lun)
            throws WBEMException {
        try {
            // The input objects for both names are cast to the host group type; only one that is
            // also an LU path input gets the LUN.
            Robj_interface_DeleteHostgroup in = (Robj_interface_DeleteHostgroup) rmiObj.createInputObject(name);
            in.setSPort(portID);
            in.setSHostgroupID(hostgroupID);
            if (in instanceof Robj_interface_DeleteLUPath) {
                ((Robj_interface_DeleteLUPath) in).setSLun(lun);
            }
            return in;
        } catch (RemoteException | SANRmiException e) {
            // RMI and array errors surface as CIM_ERR_FAILED with the original as cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to create " + name, null, e);
        }
    }

    public short getPortID() {
        return portID;
    }

    public short getHostgroupID() {
        return hostgroupID;
    }

    public short getCtrlID() {
        return ctrlID;
    }

    public String getHostGroupNickName() {
        return nickName;
    }

    public String getClientType() {
        return clientType;
    }

    public String getSystemName() {
        return systemName;
    }

    public String[] getHostWWNs() {
        return wwns.keySet().toArray(new String[wwns.size()]);
    }

    public String getWWNNickName(String wwn) {
        return wwns.get(wwn);
    }

    @Override
    public boolean equals(Object obj) {
        // Adds every field but systemName to the superclass test.
        if (!super.equals(obj)) {
            return false;
        }
        PortandHostGroupInfo o = (PortandHostGroupInfo) obj;
        return portID == o.portID && hostgroupID == o.hostgroupID && ctrlID == o.ctrlID && Objects.equals(nickName, o.nickName)
                && Objects.equals(clientType, o.clientType) && wwns.equals(o.wwns);
    }

    @Override
    public int hashCode() {
        // Hashes only port and host group on top of super's hash, which equals also requires to
        // match, so equal objects hash alike.
        return 31 * (31 * super.hashCode() + portID) + hostgroupID;
    }

    @Override
    public String toString() {
        return "PortandHostGroupInfo [port=" + portID + ", hostgroup=" + hostgroupID + ", name=" + nickName + "]";
    }
}
