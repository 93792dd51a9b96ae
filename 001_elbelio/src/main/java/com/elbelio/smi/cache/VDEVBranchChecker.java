/*
 * Keeps the cached array groups of one device in step with the array after parity-group changes.
 * CacheUpdater hands checkVersionDetails the current and previous BASIC leaves. Only when the
 * all-PG leaf moved does updateCAGs rescan the VDEV index, compare the result with the cached
 * groups, and fire one VDEV callback per kind of change. The static add helper groups array-group
 * ids under their fb4 for the ChassisArrayGroup cache calls. No state is kept between checks
 * beyond the cache itself.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Checks the BASIC branch for parity group changes: when the all-PG leaf changed, the array groups
 * of the array are compared with the cached ones, and the cache gets the new ones, drops the gone
 * ones and re-reads the others, each reported as a VDEV callback (delete, add, modify). Registers
 * itself under BASIC on construction.
 */
public class VDEVBranchChecker extends AbstractVersionChecker {

    protected VDEVBranchChecker(final String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Element 1 of both leaf arrays is taken as the all-PG leaf; a change in either its
        // version or its summary version triggers a rescan.
        final Robj_interface_BASICVerAllPG current = (Robj_interface_BASICVerAllPG) currentChildren[1];
        final Robj_interface_BASICVerAllPG prior = (Robj_interface_BASICVerAllPG) prevChildren[1];
        if (current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer()) {
            this.mLogger.info("Detected change in parity groups");
            this.updateCAGs();
        }
    }

    private void updateCAGs() {
        final String serialNum = this.getSerialNumber();
        try {
            final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
            final Robj_interface_RJSetGettingParamDevice param = (Robj_interface_RJSetGettingParamDevice) rmiObj
                    .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingParam);
            // Asks for the VDEV index of every device, not a subset.
            param.setBAllDevice(true);
            final Set<List<Integer>> actual = new HashSet<>();
            for (Robj_interface_RJiVDEVIndex vdev : rmiObj.getVDEVIndex(param)) {
                // Each VDEV maps to an array group from its fb4 and PG; negative results are
                // skipped, and the set collapses the many VDEVs of one group into a single [fb4,
                // ag] pair.
                final int ag = ChassisArrayGroup.makeArrayGroup(vdev.getIFB4(), vdev.getIPG(), -1);
                if (ag >= 0) {
                    actual.add(List.of(vdev.getIFB4(), ag));
                }
            }
            final ChassisArrayGroup[] cached = rmiObj.smisGetHitachiCacheIF().getCachedObject(ChassisArrayGroup[].class);
            final HashMap<Integer, List<Integer>> added = new HashMap<>();
            final HashMap<Integer, List<Integer>> removed = new HashMap<>();
            final HashMap<Integer, List<Integer>> modified = new HashMap<>();
            // A null cache read counts as no cached groups, so every current group becomes added.
            // Each cached group still present is taken out of actual and marked modified, so it is
            // re-read. Example: actual {[1,3],[1,4]} and cached {[1,3],[2,5]} give modified
            // {1:[3]}, removed {2:[5]}, added {1:[4]}.
            for (ChassisArrayGroup cag : null == cached ? new ChassisArrayGroup[0] : cached) {
                final List<Integer> id = List.of(cag.getFb4(), cag.getArrayGroup());
                add(actual.remove(id) ? modified : removed, id);
            }
            // Only groups with no cached counterpart are left in actual at this point.
            for (List<Integer> id : actual) {
                add(added, id);
            }
            this.mLogger.log(Level.INFO, "Array groups added: {0}, removed: {1} on {2}",
                    new Object[] {added.size(), removed.size(), serialNum});
            // The DELETE callback runs even when nothing was removed, while ADD and MODIFY run
            // only for non-empty maps; the order is delete, add, modify, each callback receiving
            // what its cache call returns.
            CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.VDEV,
                    ChassisArrayGroup.removeCAGFromCache(removed, serialNum));
            if (!added.isEmpty()) {
                CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.VDEV,
                        ChassisArrayGroup.addCAGToCache(added, serialNum));
            }
            if (!modified.isEmpty()) {
                CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.VDEV,
                        ChassisArrayGroup.modifyCAGInCache(modified, serialNum));
            }
        } catch (final Throwable t) {
            // A failure stops the remaining steps; cache changes made before it stay in place.
            this.mLogger.log(Level.SEVERE, "Exception occurred trying to update the array groups of " + serialNum, t);
        }
    }

    /** Adds the array group {fb4, array group} under its fb4. */
    private static void add(HashMap<Integer, List<Integer>> map, List<Integer> id) {
        // Groups sharing an fb4 collect in one list, e.g. [1,3] and [1,4] give 1 -> [3, 4].
        map.computeIfAbsent(id.get(0), k -> new ArrayList<>()).add(id.get(1));
    }
}
