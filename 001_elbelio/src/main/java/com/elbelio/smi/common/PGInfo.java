/*
 * Turns an array's parity groups into cache entries, each named by a two-part id (fb4, pg) and
 * carrying an open flag and a drive size. cache registers READER with KEYS, which files each entry
 * under the key built from its fb4 and pg. find resolves the array from a serial number, looks
 * under that key and keeps only the exact pair. Entries do not change once read.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wbem.WBEMException;

/**
 * A parity group of an array (RMIObjectCache.getParityGroups), cached under PGInfo[] and
 * CacheLib.getPGNumberString(fb4, pg).
 */
public class PGInfo extends AbstractBaseCommonObject {

    private static final long serialVersionUID = 1L;
    private static final Class<PGInfo[]> clz = PGInfo[].class;

    private static final ArrayReads.Reader<PGInfo> READER = new ArrayReads.Reader<PGInfo>() {
        @Override
        public List<PGInfo> read(RMIObjectCache rmiObj) throws Exception {
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            List<PGInfo> ret = new ArrayList<PGInfo>();
            for (SanObject pg : rmiObj.getParityGroups()) {
                ret.add(new PGInfo(serialNum, pg));
            }
            return ret;
        }
    };

    private static final ArrayReads.Keys<PGInfo> KEYS = new ArrayReads.Keys<PGInfo>() {
        @Override
        public void keys(PGInfo pg, Map<String, List<PGInfo>> map) {
            CacheLib.addToMap(map, CacheLib.getPGNumberString(pg.fb4, pg.pg), pg);
        }
    };

    private final int fb4;
    private final int pg;
    private final boolean open;
    private final long pdevSize;

    private PGInfo(String serialNum, SanObject obj) throws Exception {
        super(serialNum);
        // Id must yield at least two numbers: the first becomes fb4, the second pg.
        int[] id = ArrayReads.ids(obj, "Id");
        fb4 = id[0];
        pg = id[1];
        open = ArrayReads.bool(obj, "Open");
        // DriveSize is kept as the array reports it, with no unit conversion here.
        pdevSize = ArrayReads.lng(obj, "DriveSize");
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    public static PGInfo find(String serialNum, int fb4, int pg) throws WBEMException {
        // The predicate demands both parts, so only the exact pair is returned; for example fb4 1
        // and pg 3 never matches an entry 1-4.
        return ArrayReads.first(ArrayReads.get(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), clz,
                CacheLib.getPGNumberString(fb4, pg), READER, p -> p.fb4 == fb4 && p.pg == pg));
    }

    public int getFb4() {
        return fb4;
    }

    public int getPG() {
        return pg;
    }

    /**
     * @return whether the parity group holds open-system (OPEN emulation) volumes
     */
    public boolean isOpen() throws WBEMException {
        // Returns the flag read at construction; nothing here throws the declared WBEMException.
        return open;
    }

    /**
     * @return the size of each drive of the parity group in bytes
     */
    public long getLPDEVSize() {
        return pdevSize;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the open flag and drive size as well, while hashCode uses only fb4 and pg;
        // consistent, since equal entries share both.
        return super.equals(obj) && fb4 == ((PGInfo) obj).fb4 && pg == ((PGInfo) obj).pg && open == ((PGInfo) obj).open
                && pdevSize == ((PGInfo) obj).pdevSize;
    }

    @Override
    public int hashCode() {
        // Entries with the same fb4 and pg but a different open flag or size share a hash and
        // differ only in equals.
        return 31 * (31 * super.hashCode() + fb4) + pg;
    }

    @Override
    public String toString() {
        return "PGInfo [" + fb4 + "-" + pg + ", open=" + open + ", pdevSize=" + pdevSize + "]";
    }
}
