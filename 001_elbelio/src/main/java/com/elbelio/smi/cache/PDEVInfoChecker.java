/*
 * Detects changes to physical device information under the BASIC configuration version and
 * refreshes the cached data for one serial number. Construction registers the checker under
 * ConfVerID.BASIC. On each check, the second child leaf of both snapshots is compared. A change in
 * its version or summary version refreshes the PDEVInfo object and its entries, and then notifies
 * listeners.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.PDEVInfo;
import com.elbelio.smi.common.PDEVInfoEntry;

import java.util.LinkedList;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_VerLeaf;

public class PDEVInfoChecker extends AbstractVersionChecker {

    protected PDEVInfoChecker(final String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Both arrays must hold a BASICVerAllPG at index 1, or the cast throws before any
        // comparison is made.
        final Robj_interface_BASICVerAllPG basicCurrent = (Robj_interface_BASICVerAllPG) currentChildren[1];
        final Robj_interface_BASICVerAllPG basicPrev = (Robj_interface_BASICVerAllPG) prevChildren[1];
        this.comparePDEVInfoEntryBranch(basicCurrent, basicPrev);
    }

    private void comparePDEVInfoEntryBranch(Robj_interface_BASICVerAllPG current, Robj_interface_BASICVerAllPG prior) {
        // Either counter differing is enough; for example, an unchanged NVer with a different
        // NSummaryVer still triggers a refresh.
        if (current.getNVer() != prior.getNVer() || current.getNSummaryVer() != prior.getNSummaryVer()) {
            this.mLogger.info("Detected change in PDEVInfoEntry");
            this.updatePDEVInfo();
        }
    }

    private void updatePDEVInfo() {
        try {
            final PDEVInfo updated = PDEVInfo.modifyCachedPDEVInfoClass(this.getSerialNumber());
            // A null result means no PDEVInfo callback is made, but the entry refresh below still
            // runs.
            if (null != updated) {
                CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PDEVINFO, new PDEVInfo[]{updated});
            }
            LinkedList<PDEVInfoEntry> added = new LinkedList<>();
            LinkedList<PDEVInfoEntry> modified = new LinkedList<>();
            LinkedList<PDEVInfoEntry> removed = new LinkedList<>();
            PDEVInfoEntry.updateCachedEntries(added, modified, removed, this.getSerialNumber());
            this.mLogger.log(Level.INFO, "PDEVInfoEntry Modified: {0}, Added: {1}, Removed: {2}", new Object[]{modified.size(), added.size(), removed.size()});
            
            // These callbacks are made in DELETE, ADD, MODIFY order even when the lists are empty;
            // anything thrown, runtime errors included, is caught and logged below.
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PDEVINFOENTRY, removed.toArray(new PDEVInfoEntry[removed.size()]));
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PDEVINFOENTRY, added.toArray(new PDEVInfoEntry[added.size()]));
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PDEVINFOENTRY, modified.toArray(new PDEVInfoEntry[modified.size()]));
        } catch (final Throwable we) {
            this.mLogger.log(Level.SEVERE, "Excpetion occurred trying to update PDEVInfo: " + we, we);
        }
    }
}
