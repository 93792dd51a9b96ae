/*
 * Runs the cache fillers of one device in a fixed order, logging and recording each failure while
 * still running the rest. On the first run that ends with no failure, it builds the device's
 * version checkers and starts CacheUpdater polling. The volatile flags let the thread pool's owner
 * see whether a run is under way, whether it ended in error, and whether the starter was queued
 * again. A later run calls every filler again but does not build the checkers or start polling a
 * second time.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.DeviceNumberAOUProcessor;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ISCSIreadAlliScsiInitiator;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.LUSEInfo;
import com.elbelio.smi.common.PDEVInfo;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PairInfo;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ResourceGroupInfo;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VirtualLDEV;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fills the cache of one device, then builds the device's version checkers and starts its version
 * poll (CacheUpdater). A run that failed is marked so (isProcessingError) and may be run again: what
 * is already cached is kept, and the checkers are built once.
 */
public class CacheStarter implements Runnable {

    /**
     * One step of the fill: a static cache method of a common type that takes the device's mapping
     * and may throw anything.
     */
    private interface Filler {
        void cache(RMIObjectMapping mapping) throws Exception;
    }

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    /**
     * Each run calls these in this array order; when one throws, it is logged and the next one
     * still runs.
     */
    private static final Filler[] FILLERS = {PDEVInfo::cache, PDEVInfoEntry::cache, ChassisArrayGroup::cache,
        CHAInfo::cache, FCoE::cache, DeviceNumber::cache, LUSEInfo::cache, LDevNickname::cache,
        DeviceNumberAOUProcessor::cache, ThinPool::cache, PoolNickname::cache, FCPort::cache,
        PortandHostGroupInfo::cache, LUPathObject::cache, ResourceGroupInfo::cache, VirtualLDEV::cache,
        SnapshotInfo2::cache, PairInfo::cache, ISCSITargetPort::cache, ISCSIreadAlliScsiInitiator::cache};

    private final RMIObjectMapping mapping;
    /**
     * Starts true, so a starter that has not run yet already counts as processing; run sets it
     * false when it ends.
     */
    private volatile boolean processing = true;
    /**
     * Cleared at the start of each run, so it describes the latest run only.
     */
    private volatile boolean processingError = false;
    private volatile boolean reAdded = false;
    private boolean checkersBuilt = false;

    public CacheStarter(RMIObjectMapping mapping) {
        this.mapping = mapping;
    }

    @Override
    public void run() {
        // Resetting the flags here means a re-run after an error starts with no error recorded.
        processing = true;
        processingError = false;
        try {
            for (Filler filler : FILLERS) {
                try {
                    filler.cache(mapping);
                } catch (Throwable t) {
                    // Catching Throwable keeps one failing filler from stopping the others, but
                    // this run will not build the checkers.
                    processingError = true;
                    mLogger.log(Level.SEVERE, "Unable to fill the cache of " + mapping, t);
                }
            }
            // Example: on the first run ThinPool::cache throws, so no checkers are built; a re-run
            // where all twenty fillers succeed builds them and starts polling; a third run skips
            // this block.
            if (!processingError && !checkersBuilt) {
                // Set before the checkers are built, so if building them or starting the poll
                // throws, a later run still does not build them again.
                checkersBuilt = true;
                startCheckers(mapping.getSerialNumber());
                CacheUpdater.startPolling(mapping);
            }
            mLogger.log(Level.INFO, "Cache of {0} filled{1}", new Object[] {mapping, processingError ? " with errors" : ""});
        } catch (Throwable t) {
            // Filler failures are caught inside the loop, so this mostly catches a failure in
            // building the checkers or starting the poll.
            processingError = true;
            mLogger.log(Level.SEVERE, "Unable to start the version checkers of " + mapping, t);
        } finally {
            // Placed in finally so isProcessing turns false even after an error.
            processing = false;
        }
    }

    /**
     * The checker objects are not kept here; LDEVBranchChecker, for one, registers itself with
     * CacheUpdater under BASIC in its constructor, and that registration keeps it in use.
     */
    private static void startCheckers(String serialNum) {
        new PDEVInfoChecker(serialNum);
        new VDEVBranchChecker(serialNum);
        new CHABranchChecker(serialNum);
        new LicenseBranchChecker(serialNum);
        new LUSEBranchChecker(serialNum);
        new LUPathBranchChecker(serialNum);
        new LDEVBranchChecker(serialNum);
        new AOUVolInfoVersionChecker(serialNum);
        new PoolBranchChecker(serialNum);
        new NicknameVersionChecker(serialNum);
        new LocalCopyBranchChecker(serialNum);
        new RetentionBranchChecker(serialNum);
        new VirtualIDBranchChecker(serialNum);
        new ResourceGroupInfoVersionChecker(serialNum);
        ISCSITargetPortChecker.getISCSITargetPortChecker(serialNum);
    }

    public boolean isProcessing() {
        return processing;
    }

    public boolean isProcessingError() {
        return processingError;
    }

    public boolean isCacheStarterReAddedToThreadPool() {
        return reAdded;
    }

    /**
     * Also sets processing, so isProcessing reports true from the moment the starter is queued
     * again until that run finishes.
     */
    public void CacheStarterReAddedToThreadPool() {
        reAdded = true;
        processing = true;
    }
}
