/*
 * Reads per-port I/O statistics from the device's port objects and builds one immutable PortStats
 * for each port that carries a Statistics object; ports without one are skipped.
 * getIndividualPortStats passes all of them to an iterator, findPortStats picks the one whose ID
 * equals an FCPort's port, and getMaxPortStatisticTime takes the latest TargetTime. Each public
 * lookup calls read anew. Counters are held as signed longs and turned into UnsignedInteger64
 * through their decimal text on every get.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.RMIObjectCache;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.cim.CIMDateTimeAbsolute;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * The statistics of a port (the Statistics of RMIObjectCache.getPorts), read from the array each
 * time: I/O count, KB transferred and I/O time, taken at the array's TargetTime.
 */
public class PortStats extends AbstractBaseCommonObject {

    private static final long serialVersionUID = 1L;

    private final short portID;
    private final long ios;
    private final long transRate;
    private final long totalIOTime;
    private final long targetTime;

    /**
     * Any failure of ArrayReads.lng on a missing or unreadable value propagates, so no PortStats
     * exists with a partly read set of counters.
     */
    private PortStats(String serialNum, short portID, SanObject stats) throws Exception {
        super(serialNum);
        this.portID = portID;
        ios = ArrayReads.lng(stats, "IOs");
        transRate = ArrayReads.lng(stats, "TransRate");
        totalIOTime = ArrayReads.lng(stats, "TotalIOTime");
        targetTime = ArrayReads.lng(stats, "TargetTime");
    }

    private static List<PortStats> read(RMIObjectCache rmiObj) throws WBEMException {
        return ArrayReads.read(rmiObj, r -> {
            List<PortStats> ret = new ArrayList<PortStats>();
            for (SanObject port : r.getPorts()) {
                if (null != port.getObj("Statistics")) {
                    // The Id is narrowed to a short, the type findPortStats compares against
                    // FCPort.getPort.
                    ret.add(new PortStats(r.getSMISMappingContainer().getSerialNumber(), (short) ArrayReads.num(port, "Id"),
                            port.getObj("Statistics")));
                }
            }
            return ret;
        });
    }

    /**
     * Adds the statistics of every port to iter, then marks it done.
     */
    public static void getIndividualPortStats(RMIObjectMapping mapping, CloseableAddableIterator<PortStats> iter)
            throws WBEMException {
        try {
            for (PortStats stats : read(mapping.getRMIObject())) {
                iter.add(stats);
            }
        } finally {
            // done runs in the finally block, so the consumer is released even when reading the
            // ports fails.
            iter.done();
        }
    }

    public static PortStats findPortStats(RMIObjectMapping mapping, FCPort port) throws WBEMException {
        for (PortStats stats : read(mapping.getRMIObject())) {
            if (stats.portID == port.getPort()) {
                return stats;
            }
        }
        return null;
    }

    /**
     * @return the time of the latest statistics of the device's ports, null when none has any
     */
    public static CIMDateTimeAbsolute getMaxPortStatisticTime(String serialNum) throws WBEMException {
        // -1 is a sentinel below any real time: with TargetTimes 1000 and 2000 max ends at 2000,
        // and with no port statistics it stays -1 and null is returned.
        long max = -1;
        for (PortStats stats : read(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject())) {
            max = Math.max(max, stats.targetTime);
        }
        return -1 == max ? null : time(max);
    }

    /**
     * The millis are read as time since the epoch, placed in a Calendar of the default time zone
     * and locale.
     */
    private static CIMDateTimeAbsolute time(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return new CIMDateTimeAbsolute(cal);
    }

    public short getPortID() {
        return portID;
    }

    public UnsignedInteger64 getIOs() {
        return new UnsignedInteger64(String.valueOf(ios));
    }

    /**
     * @return the KB transferred
     */
    public UnsignedInteger64 getTransRate() {
        return new UnsignedInteger64(String.valueOf(transRate));
    }

    public UnsignedInteger64 getTotalIOTime() {
        return new UnsignedInteger64(String.valueOf(totalIOTime));
    }

    public CIMDateTimeAbsolute getTargetTime() {
        return time(targetTime);
    }

    @Override
    public String toString() {
        return "PortStats [port=" + portID + ", ios=" + ios + ", transRate=" + transRate + "]";
    }
}
