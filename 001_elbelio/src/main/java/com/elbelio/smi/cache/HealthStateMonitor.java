/*
 * Runs a single daemon thread that wakes once per version-check interval. For each known device,
 * it has PDEVInfoEntry bring the cached drive entries up to date, then passes the removed, added
 * and modified entries, in that order, to CacheUpdater.doCallback. The thread ends when the cache
 * service shuts down or when the thread is interrupted.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Once the caches are filled, re-reads the drives of every device at each version-check interval:
 * a drive's state changes without a configuration change, so no version checker sees it. Changed
 * drives are reported as PDEVINFOENTRY changes.
 */
public class HealthStateMonitor {

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
    private static Thread monitor = null;

    /**
     * The method is synchronized together with the null check, so repeated calls start no second
     * thread.
     */
    public static synchronized void startHealthStateMonitor() {
        if (null != monitor) {
            return;
        }
        monitor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!HitachiCacheMangerService.isShuttingDown()) {
                    try {
                        // Sleeps before each check, so the first drive check comes one interval
                        // after start; 1000L makes the millisecond count a long, e.g. 30 seconds
                        // gives 30000.
                        Thread.sleep(ProviderProperties.getVersionCheckIntervalSeconds() * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Iterates over a copy of the mappings, so a mapping added meanwhile is picked
                    // up at the next interval.
                    for (RMIObjectMapping mapping : new ArrayList<RMIObjectMapping>(RMIObjectMapping.getAllRMIObjectMappings())) {
                        check(mapping);
                    }
                }
            }
        }, "Health state monitor");
        // As a daemon, this thread does not keep the JVM running.
        monitor.setDaemon(true);
        monitor.start();
    }

    private static void check(RMIObjectMapping mapping) {
        try {
            String serialNum = mapping.getSerialNumber();
            LinkedList<PDEVInfoEntry> added = new LinkedList<>();
            LinkedList<PDEVInfoEntry> modified = new LinkedList<>();
            LinkedList<PDEVInfoEntry> removed = new LinkedList<>();
            PDEVInfoEntry.updateCachedEntries(added, modified, removed, serialNum);
            CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.PDEVINFOENTRY,
                    removed.toArray(new PDEVInfoEntry[removed.size()]));
            CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.PDEVINFOENTRY,
                    added.toArray(new PDEVInfoEntry[added.size()]));
            CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PDEVINFOENTRY,
                    modified.toArray(new PDEVInfoEntry[modified.size()]));
        } catch (Throwable t) {
            // A failure for one device is logged here, so the loop goes on to the other devices
            // and the thread keeps running.
            mLogger.log(Level.SEVERE, "Unable to check the drives of " + mapping, t);
        }
    }
}
