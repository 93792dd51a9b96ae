/*
 * Reads the virtual IDs of an array's LDEV IDs from RMIObjectCache and wraps each as a VirtualLDEV
 * holding the real and virtual LDKC:CU:LDEV triples plus a virtual serial number, caching them
 * through ArrayReads. READER builds the list from the backend. KEYS files each entry under
 * CacheLib.RealVirtualLDEV followed by the real ID's text, which is the same key find looks up.
 * compareCached2Backend gives the same reader and keys to ArrayReads.update, with the real ID as
 * each entry's identity, to sort entries into added, modified and removed.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wbem.WBEMException;

/**
 * The virtual ID of an LDEV ID of an array (RMIObjectCache.getVirtualLdevs): the LDKC, CU and LDEV
 * (and serial number) the LDEV ID shows to hosts, cached under VirtualLDEV[] and
 * CacheLib.RealVirtualLDEV keys.
 */
public class VirtualLDEV extends AbstractBaseCommonObject {

    /**
     * An LDKC, CU, LDEV triple.
     */
    public static final class LDEVID implements Serializable {
        private static final long serialVersionUID = 1L;
        private final short ldkc;
        private final short cu;
        private final short ldev;

        /**
         * id needs at least three elements, in the order ldkc, cu, ldev. Each int is narrowed to
         * short, so 65535 becomes -1.
         */
        LDEVID(int[] id) {
            ldkc = (short) id[0];
            cu = (short) id[1];
            ldev = (short) id[2];
        }

        public short getLdkc() {
            return ldkc;
        }

        public short getCu() {
            return cu;
        }

        public short getLdev() {
            return ldev;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof LDEVID && ldkc == ((LDEVID) obj).ldkc && cu == ((LDEVID) obj).cu
                    && ldev == ((LDEVID) obj).ldev;
        }

        @Override
        public int hashCode() {
            // The shifts spread the parts, so 0:1:2 hashes to 256 + 2 = 258. Equal triples always
            // hash equal.
            return (ldkc << 16) + (cu << 8) + ldev;
        }

        @Override
        public String toString() {
            // Gives "0:1:2" for ldkc 0, cu 1, ldev 2. This text is part of the cache key in KEYS
            // and find, so changing the format changes which entries find reaches.
            return ldkc + ":" + cu + ":" + ldev;
        }
    }

    private static final long serialVersionUID = 1L;
    private static final Class<VirtualLDEV[]> clz = VirtualLDEV[].class;

    private static final ArrayReads.Reader<VirtualLDEV> READER = new ArrayReads.Reader<VirtualLDEV>() {
        @Override
        public List<VirtualLDEV> read(RMIObjectCache rmiObj) throws Exception {
            List<VirtualLDEV> ret = new ArrayList<VirtualLDEV>();
            for (SanObject v : rmiObj.getVirtualLdevs()) {
                // The serial number passed on is the array's, from the mapping container, and goes
                // to the base class; the virtual serial is read from the object itself.
                ret.add(new VirtualLDEV(rmiObj.getSMISMappingContainer().getSerialNumber(), v));
            }
            return ret;
        }
    };

    private static final ArrayReads.Keys<VirtualLDEV> KEYS = new ArrayReads.Keys<VirtualLDEV>() {
        @Override
        public void keys(VirtualLDEV v, Map<String, List<VirtualLDEV>> map) {
            // Entries that share a real ID land in the same list under one key, so find must still
            // filter them.
            CacheLib.addToMap(map, CacheLib.RealVirtualLDEV + v.real, v);
        }
    };

    private final LDEVID real;
    private final LDEVID virt;
    private final int virtualSerial;

    private VirtualLDEV(String serialNum, SanObject v) throws Exception {
        super(serialNum);
        real = new LDEVID(ArrayReads.ids(v, "Id"));
        virt = new LDEVID(ArrayReads.ids(v, "VirtualId"));
        virtualSerial = ArrayReads.num(v, "VirtualSerialNumber");
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    /**
     * @param virtualSerial the virtual serial number wanted, -1 for any
     * @return the virtual ID of the LDEV ID, null when it has none
     */
    public static VirtualLDEV find(RMIObjectCache rmiObj, short ldkc, short cu, short ldev, int virtualSerial)
            throws WBEMException {
        // Builds the same key text KEYS used. The key selects only by real ID, so the predicate
        // checks the virtual serial; with -1 the first entry for the real ID is returned.
        LDEVID id = new LDEVID(new int[] {ldkc, cu, ldev});
        return ArrayReads.first(ArrayReads.get(rmiObj, clz, CacheLib.RealVirtualLDEV + id, READER,
                v -> v.real.equals(id) && (-1 == virtualSerial || virtualSerial == v.virtualSerial)));
    }

    public static void compareCached2Backend(List<VirtualLDEV> added, List<VirtualLDEV> modified, List<VirtualLDEV> removed,
            String serialNum) throws WBEMException {
        // v -> v.real is what pairs a cached entry with a backend entry, so a changed virtual ID
        // or serial counts as a modification, not as a removal plus an addition.
        ArrayReads.update(serialNum, clz, READER, KEYS, v -> v.real, null, added, modified, removed);
    }

    public LDEVID getVirtLDEVInfo() {
        return virt;
    }

    @Override
    public boolean equals(Object obj) {
        // hashCode uses only real, which stays consistent because objects that are equal here have
        // equal real IDs.
        return super.equals(obj) && real.equals(((VirtualLDEV) obj).real) && virt.equals(((VirtualLDEV) obj).virt)
                && virtualSerial == ((VirtualLDEV) obj).virtualSerial;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + real.hashCode();
    }

    @Override
    public String toString() {
        return "VirtualLDEV [" + real + " -> " + virt + "@" + virtualSerial + "]";
    }
}
