/*
 * Registers as a checker of the BASIC branch. When that branch's first child changes, it re-reads
 * LDEVs through DeviceNumber.updateCache and reports the removed, added and modified ones as LDEV
 * callbacks. Other code collects {cu, ldev} pairs with the static add methods and passes them to
 * processAffectedDNs. That method merges them into one deduplicated list and runs the same update.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.DeviceNumber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Brings the cached LDEVs (DeviceNumber) in step with the array, for the LDEVs other checkers find
 * affected (their {cu, ldev} lists, ldev -1 for a whole CU) and for the LDEV leaf of the BASIC branch
 * (child 0), and reports them as LDEV changes.
 */
public class LDEVBranchChecker extends AbstractVersionChecker {

    /**
     * Accessors shouldn't be using this.  Access through CacheUpdater.
     */
    protected LDEVBranchChecker(String serialNum) {
        super(serialNum);
        // CacheUpdater calls this checker only when the BASIC node changed and the checker's
        // serial number matches the polled device.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        if (currentChildren[0].getNVer() != prevChildren[0].getNVer()
                || currentChildren[0].getNSummaryVer() != prevChildren[0].getNSummaryVer()) {
            mLogger.info("Detected change in LDEV branch");
            // Passes no affected list, leaving the choice of LDEVs to DeviceNumber.updateCache;
            // processAffectedDNs never passes null.
            update(null, getSerialNumber());
        }
    }

    /**
     * The three add methods behave alike; the only difference is which list the caller passes, and
     * processAffectedDNs merges the lists anyway.
     */
    public static void addAddedDN2List(short cu, short ldev, LinkedList<Short[]> added) {
        add(cu, ldev, added);
    }

    public static void addModifiedDN2List(short cu, short ldev, LinkedList<Short[]> modified) {
        add(cu, ldev, modified);
    }

    public static void addRemovedDN2List(short cu, short ldev, LinkedList<Short[]> removed) {
        add(cu, ldev, removed);
    }

    private static void add(short cu, short ldev, LinkedList<Short[]> list) {
        for (Short[] known : list) {
            // Skips a pair already covered: same CU and either the same LDEV or a whole-CU entry
            // (-1). Example: with {3,-1} listed, add(3,7) does nothing; with {3,7} listed,
            // add(3,-1) is still appended, so both entries stay.
            if (known[0] == cu && (-1 == known[1] || known[1] == ldev)) {
                return;
            }
        }
        list.add(new Short[] {cu, ldev});
    }

    /**
     * Re-reads the LDEVs of the lists (any may be null) and reports each one found added, modified
     * or removed.
     */
    public static void processAffectedDNs(LinkedList<Short[]> added, LinkedList<Short[]> modified,
            LinkedList<Short[]> removed, String serialNum) {
        // The added, modified and removed kinds are not kept in the merge;
        // DeviceNumber.updateCache sorts the LDEVs into those three lists itself.
        LinkedList<Short[]> affected = new LinkedList<Short[]>();
        for (LinkedList<Short[]> list : new LinkedList[] {added, modified, removed}) {
            if (null != list) {
                for (Short[] cuLdev : list) {
                    add(cuLdev[0], cuLdev[1], affected);
                }
            }
        }
        // An empty merge calls nothing, so no update runs when no LDEV was collected.
        if (!affected.isEmpty()) {
            update(affected, serialNum);
        }
    }

    private static void update(LinkedList<Short[]> affected, String serialNum) {
        try {
            List<DeviceNumber> added = new ArrayList<DeviceNumber>();
            List<DeviceNumber> modified = new ArrayList<DeviceNumber>();
            List<DeviceNumber> removed = new ArrayList<DeviceNumber>();
            DeviceNumber.updateCache(serialNum, affected, added, modified, removed);
            mLogger.log(Level.INFO, "LDEVs added: {0}, modified: {1}, removed: {2} on {3}",
                    new Object[] {added.size(), modified.size(), removed.size(), serialNum});
            CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEV,
                    removed.toArray(new DeviceNumber[removed.size()]));
            CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV,
                    added.toArray(new DeviceNumber[added.size()]));
            CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEV,
                    modified.toArray(new DeviceNumber[modified.size()]));
        } catch (Throwable t) {
            // Failures are logged and not thrown, so callers of processAffectedDNs and
            // checkVersionDetails never see them.
            mLogger.log(Level.SEVERE, "Exception occurred trying to update LDEVs of " + serialNum, t);
        }
    }
}
