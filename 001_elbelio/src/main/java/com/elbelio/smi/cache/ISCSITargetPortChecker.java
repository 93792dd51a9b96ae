/*
 * Keeps a single checker for the process; the serial number passed on the first request is the one
 * it keeps. The checker recomputes iSCSI target ports when the BASIC configuration version changes
 * or when PHGI resource group updates arrive. The added, modified and removed ports are pushed to
 * CacheUpdater as PORTHOSTGROUP callbacks. The static isCheckRunning flag lets only one recompute
 * run at a time. A request that arrives while a recompute is running returns at once and is not
 * queued.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ResourceGroupInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Keep track of changes to the phgi list and update the cache as a result.
 */
public class ISCSITargetPortChecker extends AbstractVersionChecker implements ResourceGroupInfoVersionChecker.RSGUpdateCallback {

    static volatile boolean isCheckRunning = false;
    static volatile ISCSITargetPortChecker singleton = null;
    
    /**
     * Double-checked creation on the volatile field. The serialNum only matters on the first call;
     * later calls get the existing checker bound to that first serial number.
     */
    protected static ISCSITargetPortChecker getISCSITargetPortChecker(String serialNum) {
        ISCSITargetPortChecker ret = singleton;
        if (null == ret) {
            synchronized (ISCSITargetPortChecker.class){
                ret = singleton;
                if (null == ret) {
                    ret = new ISCSITargetPortChecker(serialNum);
                    singleton = ret;
                }
            }
        }
        return ret;
    }

    /**
     * Runs once because only the singleton is constructed, so the BASIC branch (where a port's
     * targets change) and PHGI updates are registered once.
     */
    private ISCSITargetPortChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
        ResourceGroupInfoVersionChecker.registerForRSGUpdates(ResourceGroupInfo.SearchType.PHGI, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Both version arrays are ignored. The unsynchronized read is a fast path, and the recheck
        // under the lock decides which caller runs. The lock is this instance while the flag is
        // static, which works because only the singleton exists.
        boolean checkIsRunning = isCheckRunning;
        if (!checkIsRunning) {
            synchronized (this) {
                checkIsRunning = isCheckRunning;
                if (checkIsRunning) {
                    return;                    
                }
                isCheckRunning = true;
                checkIsRunning = true;
            }            
            try {
                mLogger.log(Level.INFO, "{0} starting", getClass().getName());

                List<ISCSITargetPort> added = new ArrayList<ISCSITargetPort>();
                List<ISCSITargetPort> modified = new ArrayList<ISCSITargetPort>();
                List<ISCSITargetPort> removed = new ArrayList<ISCSITargetPort>();

                // The three empty lists are passed in and read back afterwards to drive the
                // callbacks.
                ISCSITargetPort.update(getSerialNumber(), added, modified, removed);

                mLogger.log(Level.INFO, "ISCSITargetPort added: {0}, modified {1}, removed {2}", 
                		new Object[] {added.size(), modified.size(), removed.size()});
                // update the WBEM cache
                if (!modified.isEmpty()) {
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PORTHOSTGROUP, (Serializable[]) modified.toArray(new ISCSITargetPort[modified.size()]));
                }
                if (!added.isEmpty()) {
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP, (Serializable[]) added.toArray(new ISCSITargetPort[added.size()]));
                }
                if (!removed.isEmpty()) {
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP, (Serializable[]) removed.toArray(new ISCSITargetPort[removed.size()]));
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Error updating ISCSIPort!", t);
            } finally {
                // The flag is cleared in finally so that a failed run does not block every later
                // check.
                synchronized (this) {
                    isCheckRunning = false;
                }
                mLogger.log(Level.INFO, "{0} exiting", getClass().getName());
            }
        }
    }

    @Override
    public void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements, TreeSet<String> removedElements) {
        // A notification with both sets empty triggers no recompute. null is passed because
        // checkVersionDetails does not read the arrays.
        if (!addedElements.isEmpty() || !removedElements.isEmpty()) {
            checkVersionDetails(null, null);
        }
    }


}
