package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Keeps the cache of each device in step with the array: a thread per device polls the array's
 * configuration-version tree (one node per ConfVerID, in that order) and hands the children of each
 * changed node, current and previous, to the version checkers registered for it. The checkers
 * update the cache and report through doCallback to the notifiers registered per CallBackType.
 */
public class CacheUpdater {

    public enum CallBackType {
        PORTHOSTGROUP, LUPATH, SNAPSHOT, PORT, THINPOOL, VDEV, CHA, VIRTUALID, POOLNICKNAME, PDEVINFOENTRY,
        LDEVNICKNAME, NICKNAME, LUSE, PDEVINFO, LDEV
    }

    /**
     * The branches of the configuration-version tree, in the order the array answers them.
     */
    public enum ConfVerID {
        BASIC, THIN_PROVISION, POOL, NICKNAME, LOCAL_COPY, RETENTION, VIRTUALID
    }

    private static final class Registration {
        final CallBackType type;
        final CacheUpdateNotifier notifier;
        final String serialNum;

        Registration(CallBackType type, CacheUpdateNotifier notifier, String serialNum) {
            this.type = type;
            this.notifier = notifier;
            this.serialNum = serialNum;
        }

        boolean isFor(CallBackType t, String serial) {
            // Pool nicknames go to the NICKNAME listeners, the only ones that read them.
            return (type == t || (CallBackType.NICKNAME == type && CallBackType.POOLNICKNAME == t))
                    && (null == serialNum || serialNum.equals(serial));
        }
    }

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
    private static final Map<ConfVerID, List<VersionCheckerIF>> checkers = new EnumMap<>(ConfVerID.class);
    private static final List<Registration> callbacks = new CopyOnWriteArrayList<>();

    public static void registerVersionChecker(ConfVerID id, VersionCheckerIF checker) {
        synchronized (checkers) {
            checkers.computeIfAbsent(id, k -> new ArrayList<>()).add(checker);
        }
    }

    /**
     * @param serialNum the device whose changes are wanted, null for all
     */
    public static void registerUpdateCallback(CallBackType type, CacheUpdateNotifier notifier, String serialNum) {
        callbacks.add(new Registration(type, notifier, serialNum));
    }

    public static void unregisterUpdateCallback(CallBackType type, CacheUpdateNotifier notifier, String serialNum) {
        for (Registration r : callbacks) {
            if (r.type == type && r.notifier == notifier
                    && (null == serialNum ? null == r.serialNum : serialNum.equals(r.serialNum))) {
                callbacks.remove(r);
            }
        }
    }

    /**
     * Tells every notifier registered for type (and this device) of each item; a null or empty
     * array tells nothing.
     */
    public static <T extends Serializable> void doCallback(String serialNum, CacheUpdateType updateType, CallBackType type,
            T[] items) {
        if (null == items || 0 == items.length) {
            return;
        }
        for (Registration r : callbacks) {
            if (!r.isFor(type, serialNum)) {
                continue;
            }
            for (T item : items) {
                try {
                    switch (updateType) {
                    case ADD:
                        r.notifier.cacheItemAdded(item);
                        break;
                    case DELETE:
                        r.notifier.cacheItemDeleted(item);
                        break;
                    default:
                        r.notifier.cacheItemModified(item);
                        break;
                    }
                } catch (Throwable t) {
                    mLogger.log(Level.SEVERE, "Cache update notifier failed on " + type + " " + updateType, t);
                }
            }
        }
    }

    /**
     * Starts the version poll of the mapping's device, once its cache is filled.
     */
    static void startPolling(final RMIObjectMapping mapping) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(mapping);
            }
        }, "CacheUpdater " + mapping);
        t.setDaemon(true);
        t.start();
    }

    private static void poll(RMIObjectMapping mapping) {
        Robj_interface_VerLeaf[] prev = null;
        while (!HitachiCacheMangerService.isShuttingDown()) {
            try {
                Robj_interface_VerLeaf[] cur = mapping.getRMIObject().getConfVersion();
                if (null != prev) {
                    check(mapping.getSerialNumber(), cur, prev);
                }
                prev = cur;
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Unable to check configuration version of " + mapping, t);
            }
            try {
                Thread.sleep(ProviderProperties.getVersionCheckIntervalSeconds() * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs the checkers of each branch whose version or summary version changed.
     */
    static void check(String serialNum, Robj_interface_VerLeaf[] cur, Robj_interface_VerLeaf[] prev) {
        for (ConfVerID id : ConfVerID.values()) {
            Robj_interface_VerLeaf c = cur[id.ordinal()];
            Robj_interface_VerLeaf p = prev[id.ordinal()];
            if (c.getNVer() == p.getNVer() && c.getNSummaryVer() == p.getNSummaryVer()) {
                continue;
            }
            mLogger.log(Level.INFO, "Configuration change in {0} on {1}", new Object[] {id, serialNum});
            List<VersionCheckerIF> list;
            synchronized (checkers) {
                list = new ArrayList<>(checkers.getOrDefault(id, new ArrayList<VersionCheckerIF>()));
            }
            for (VersionCheckerIF checker : list) {
                if (!serialNum.equals(checker.getSerialNumber())) {
                    continue;
                }
                try {
                    checker.checkVersionDetails(c.getObjChildren(), p.getObjChildren());
                } catch (Throwable t) {
                    mLogger.log(Level.SEVERE, checker.getClass().getSimpleName() + " failed on " + serialNum, t);
                }
            }
        }
    }
}
