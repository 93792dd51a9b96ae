/*
 * Compares the cached VirtualLDEV data for one storage serial number with the backend and sends
 * the differences to the VIRTUALID callbacks. The constructor registers this checker for VIRTUALID
 * version changes and a listener on LDEV callbacks, so an added LDEV also starts a full
 * comparison. Both paths run checkVersionDetails, which ignores the version leaves it is given.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.VirtualLDEV;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Class to create the VirtualLDEV cache
 */
public class VirtualIDBranchChecker extends AbstractVersionChecker {

    /**
    * This class will listen for LDEV updates and will force an update of Virtual IDs.
    */
    private class LDEVUpdateListener implements CacheUpdateNotifier {

        /**
         * While one LDEV-triggered check is running, further additions are skipped, not queued.
         */
        final AtomicBoolean checking = new AtomicBoolean(false);

        @Override
        public <T extends Serializable> void cacheItemAdded(final T obj) {
            if (checking.compareAndSet(false, true)) {
                mLogger.info("LDEV added, forcing update of Virtual data");
                // Nulls are passed because checkVersionDetails never reads its arguments and
                // always rereads the backend.
                checkVersionDetails(null, null);
                // checkVersionDetails catches every Throwable, so this reset is always reached and
                // the guard cannot stay stuck at true.
                checking.set(false);
            }
        }

        @Override
        public <T extends Serializable> void cacheItemDeleted(final T obj) {
        } // end cacheItemDeleted method

        @Override
        public <T extends Serializable> void cacheItemModified(final T obj) {
        } // end cacheItemModified method
    } // end LDEVUpdateListener class

    /**
     * @param String Serial Number of the Hitachi device
     */
    protected VirtualIDBranchChecker(final String serialNumber) {
        super(serialNumber);

        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.VIRTUALID, this);
        // Only LDEV additions do anything in the listener; deletions and modifications are
        // ignored.
        CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, new LDEVUpdateListener(), serialNumber);
    } // end constructor

    @Override
    public void checkVersionDetails(final Robj_interface_VerLeaf[] currentChildren, final Robj_interface_VerLeaf[] prevChildren) {
        // Check or update VirtualLDEV cache
        try {
            mLogger.info("Checking VirtualID version");

            final List< VirtualLDEV > added = new ArrayList< >();
            final List< VirtualLDEV > modified = new ArrayList< >();
            final List< VirtualLDEV > removed = new ArrayList< >();

            // Fills the three empty lists with the differences between the cached and the backend
            // data for this serial number.
            VirtualLDEV.compareCached2Backend(added, modified, removed, getSerialNumber());

            // Full list contents are logged only at FINE; otherwise only the counts, for example
            // Added: 2, Modified: 0, Removed: 1.
            if (mLogger.isLoggable(Level.FINE)) {
                mLogger.log(Level.FINE, "Cache update for VirtualLDEV{0}\tAdded: {1}{0}\tRemoved: {2}{0}\tModified: {3}",
                        new Object[] { System.lineSeparator() , added.toString(), removed.toString(), modified.toString() });
            } else {
                mLogger.log(Level.INFO, "Cache update for VirtualLDEV, Added: {0}, Modified: {1}, Removed: {2}",
                        new Object[] { added.size(), modified.size(), removed.size() });
            } // end if-else fine debug
            // Callbacks go out in the order delete, add, modify, and each one is sent even when
            // its array is empty.
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.VIRTUALID, removed.toArray(new VirtualLDEV[removed.size()]));
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.VIRTUALID, added.toArray(new VirtualLDEV[added.size()]));
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.VIRTUALID, modified.toArray(new VirtualLDEV[modified.size()]));
        } catch(final Throwable cce) {
            // Any failure, including one thrown from a callback, is logged here and not rethrown.
            mLogger.log(Level.SEVERE, "Unexpected exception updating VirtualID cache: " + cce, cce);
        }
    } // end checkVersionDetails method
} // end VirtualIDBranchChecker class
