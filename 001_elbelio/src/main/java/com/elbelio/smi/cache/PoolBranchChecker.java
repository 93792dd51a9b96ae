/*
 * Finds thin pools that were created, removed or changed by comparing the pool branch of two
 * configuration snapshots for one serial number, then updates the ThinPool cache and notifies
 * listeners. Construction registers the checker under ConfVerID.POOL. checkVersionDetails compares
 * the AllPool leaf at index 0, and only if its version or summary version changed does
 * versionChangeChecker walk the per-pool children in pairs. It sorts each position into an added,
 * deleted or modified list and passes the lists to processAffectedTPs, which handles deletions,
 * then additions, then modifications. Each processing step clears its list when done, whether or
 * not the cache update succeeded.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLVerAllPool;
import lanvivan.common.Robj_interface_POOLVerPool;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * A class for detecting changes down pool Branch of Conf Tree
 * 
 * 
 */
public class PoolBranchChecker extends AbstractVersionChecker  {

    /**
     * This method is static, so it can be called with just a serial number and an index list. The
     * cache call returns the modified pools and also fills addedTPs and removedTPs, and each of
     * those is sent with its own callback only when it is non-empty.
     */
    protected static void processModifiedTPs(final String serialNum, final LinkedList<Short> modifiedTPs) {

        try {
            final ArrayList<ThinPool> addedTPs = new ArrayList<>();
            final ArrayList<ThinPool> removedTPs = new ArrayList<>();

            ThinPool[] tps = ThinPool.modifyThinPoolsInCache(modifiedTPs, addedTPs, removedTPs, serialNum);
            // The MODIFY callback is issued with whatever array the cache call returned, without
            // checking whether it is empty.
            CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.THINPOOL, tps);

            if (!addedTPs.isEmpty()) {
                tps = addedTPs.toArray(new ThinPool[addedTPs.size()]);
                CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.THINPOOL, tps);
            }
            if (!removedTPs.isEmpty()) {
                tps = removedTPs.toArray(new ThinPool[removedTPs.size()]);
                CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.THINPOOL, tps);
            }
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Exception occurred trying modify thinPools in " + serialNum, e);
        } finally {
            // Clearing in finally empties the caller's list even when the update failed, so those
            // indices are not carried in this list to a later pass.
            modifiedTPs.clear();
        }

    }

    protected PoolBranchChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.POOL, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {

        Robj_interface_POOLVerAllPool currentTP = (Robj_interface_POOLVerAllPool) currentChildren[0];
        Robj_interface_POOLVerAllPool prevTP = (Robj_interface_POOLVerAllPool) prevChildren[0] ;

        if (currentTP.getNVer() != prevTP.getNVer() || prevTP.getNSummaryVer() != currentTP.getNSummaryVer()) {
            this.mLogger.info("Change detected in AllPool branch");
            this.versionChangeChecker(currentTP.getObjChildren(), prevTP.getObjChildren());
        }
    }

    private void ComparePoolVerPool(Robj_interface_POOLVerPool current, Robj_interface_POOLVerPool previous, short index, LinkedList<Short> addedTPs, LinkedList<Short> modifiedTPs, LinkedList<Short> deletedTPs) {
        // If both are null, the slot held no pool in either snapshot and nothing is recorded.
        // Otherwise the index goes to at most one list: null then non-null is an addition,
        // non-null then null is a deletion, and two pools with equal NVer are left out.
        if (current != null || previous != null) {
            if (current != null && previous == null) {
                this.mLogger.info("thinPool: " + index + ", has has been created");
                addedTPs.offer(index);
            } else if (current == null & previous != null) {
                this.mLogger.info("ThinPool: " + index + ", has been removed");
                deletedTPs.offer(index);
            } else if (current.getNVer() != previous.getNVer()) {
                this.mLogger.info("Possible change to ThinPool: " + index);
                modifiedTPs.offer(index);
            }
        }
    }

    private void processAddedTPs(final LinkedList<Short> addedTPs) {
        try {
            this.mLogger.info("Adding " + addedTPs.size() + " ThinPools to cache");
            final ThinPool[] tps = ThinPool.addThinPoolsToCache(addedTPs, this.getSerialNumber());
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.THINPOOL, tps);
        } catch (WBEMException e) {
            this.mLogger.log(Level.SEVERE, "Exception occurred trying add ThinPools to " + this.getSerialNumber(), e);
        } finally {
            addedTPs.clear();
        }
    }

    private void processAffectedTPs(LinkedList<Short> addedTPs, LinkedList<Short> deletedTPs, LinkedList<Short> modifiedTPs) {

        // Deletions run first, then additions, then modifications; a null or empty list is
        // skipped.
        if (deletedTPs != null && deletedTPs.size() > 0) {
            this.processDeletedTPs(deletedTPs);
        }

        if (addedTPs != null && addedTPs.size() > 0) {
            this.processAddedTPs(addedTPs);
        }

        if (modifiedTPs != null && modifiedTPs.size() > 0) {
            PoolBranchChecker.processModifiedTPs(this.getSerialNumber(), modifiedTPs);

        }
    }

    private void processDeletedTPs(final LinkedList<Short> deletedTPs) {
        try {
            this.mLogger.info("Removing " + deletedTPs.size() + " ThinPools from cache");
            final ThinPool[] tps = ThinPool.removeThinPoolsFromCache(deletedTPs, this.getSerialNumber());
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.THINPOOL, tps);
        } catch (WBEMException e) {
            this.mLogger.log(Level.SEVERE, "Exception occurred trying remove ThinPools from " + this.getSerialNumber(), e);
        } finally {
            deletedTPs.clear();
        }

    }

    private void versionChangeChecker(Robj_interface_VerLeaf[] current, Robj_interface_VerLeaf[] previous) {

        final Robj_interface_POOLVerPool[] currentPoolVer = (Robj_interface_POOLVerPool[]) current;
        final Robj_interface_POOLVerPool[] previousPoolVer = (Robj_interface_POOLVerPool[]) previous;

        //we're going to keep track of affected/modified pools here
        final LinkedList<Short> modifiedTPs = new LinkedList<>();
        final LinkedList<Short> deletedTPs = new LinkedList<>();
        final LinkedList<Short> addedTPs = new LinkedList<>();

        // The loop follows the current array's length and reads the previous array at the same
        // position, so a pool is identified by its position, stored as a short.
        for (short index = 0; index < current.length; ++index) {
            this.ComparePoolVerPool(currentPoolVer[index], previousPoolVer[index], index, addedTPs, modifiedTPs, deletedTPs);
        }
        this.processAffectedTPs(addedTPs, deletedTPs, modifiedTPs);
    }
 

}
