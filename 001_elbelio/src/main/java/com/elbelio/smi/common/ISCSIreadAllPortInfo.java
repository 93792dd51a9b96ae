/*
 * Reads the iSCSI ports out of an array's port list as pairs of port Id and TCP port number, and
 * serves them either from the cache or straight from the array. READER drops every port whose Type
 * is not "ISCSI", so Fibre Channel ports never appear here. cache registers the reader with no
 * keys, so both lookups pass a null key and pick entries by predicate or comparator.
 * getISCSIAllPortInfo hands the whole set to the callback together with a comparator built from
 * the requested port.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.ISCSIreadAllPortInfoComparator;

import java.util.ArrayList;
import java.util.List;

import javax.wbem.WBEMException;

/**
 * The TCP side of an iSCSI port (RMIObjectCache.getPorts): its TCP port number, cached under
 * ISCSIreadAllPortInfo[].
 */
public class ISCSIreadAllPortInfo extends AbstractBaseCommonObject {

    private static final long serialVersionUID = 1L;
    private static final Class<ISCSIreadAllPortInfo[]> clz = ISCSIreadAllPortInfo[].class;

    private static final ArrayReads.Reader<ISCSIreadAllPortInfo> READER = new ArrayReads.Reader<ISCSIreadAllPortInfo>() {
        @Override
        public List<ISCSIreadAllPortInfo> read(RMIObjectCache rmiObj) throws Exception {
            List<ISCSIreadAllPortInfo> ret = new ArrayList<ISCSIreadAllPortInfo>();
            for (SanObject port : rmiObj.getPorts()) {
                // The Type test is an exact, case-sensitive match on "ISCSI"; any other value,
                // including other casings, leaves the port out.
                if ("ISCSI".equals(ArrayReads.str(port, "Type"))) {
                    ret.add(new ISCSIreadAllPortInfo(rmiObj.getSMISMappingContainer().getSerialNumber(),
                            ArrayReads.num(port, "Id"), ArrayReads.num(port, "TcpPort")));
                }
            }
            return ret;
        }
    };

    private final int id;
    private final int tcpPortNumber;

    private ISCSIreadAllPortInfo(String serialNum, int id, int tcpPortNumber) {
        super(serialNum);
        this.id = id;
        this.tcpPortNumber = tcpPortNumber;
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        // No Keys object is given, so no secondary keys exist for these entries; callers can only
        // filter the full array.
        ArrayReads.cache(mapping, clz, READER, null);
    }

    public static ISCSIreadAllPortInfo find(RMIObjectCache rmiObj, int port) throws WBEMException {
        // Matches on the array's port Id, not on the TCP port number, so find(rmiObj, 5) means
        // port Id 5.
        return ArrayReads.first(ArrayReads.get(rmiObj, clz, null, READER, p -> p.id == port));
    }

    /**
     * @param port the port wanted, -1 for all
     * @param uncached true to ask the array, not the cache
     */
    public static void getISCSIAllPortInfo(RMIObjectCache rmiObj, IteratorCallback<ISCSIreadAllPortInfo> callback, int port,
            boolean uncached) throws WBEMException {
        // With uncached set, the array is read directly and the cache is bypassed; otherwise items
        // stays null, which is what sends the next line to the cached array.
        List<ISCSIreadAllPortInfo> items = uncached ? ArrayReads.read(rmiObj, READER) : null;
        ISCSIreadAllPortInfo[] all = null != items ? items.toArray(new ISCSIreadAllPortInfo[items.size()])
                : ArrayReads.get(rmiObj, clz, null, READER, null);
        // The port argument, -1 for all, is not used to filter here; it only goes into the
        // comparator handed to the callback.
        callback.returnItems(all, new ISCSIreadAllPortInfoComparator<ISCSIreadAllPortInfo>(port));
    }

    public int getId() {
        return id;
    }

    public int getTcpPortNumber() {
        return tcpPortNumber;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && id == ((ISCSIreadAllPortInfo) obj).id
                && tcpPortNumber == ((ISCSIreadAllPortInfo) obj).tcpPortNumber;
    }

    @Override
    public int hashCode() {
        // Uses only id, which agrees with equals because equal entries share an id; entries that
        // differ only in TCP port share a hash.
        return 31 * super.hashCode() + id;
    }

    @Override
    public String toString() {
        return "ISCSIreadAllPortInfo [id=" + id + ", tcpPort=" + tcpPortNumber + "]";
    }
}
