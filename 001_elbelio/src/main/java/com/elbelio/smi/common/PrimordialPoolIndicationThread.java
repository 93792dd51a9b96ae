/*
 * Snapshots the primordial storage pool instance of each managed device, then periodically
 * regenerates each one and compares its TotalManagedSpace. run takes the snapshot once through
 * getAllPrimordialPools and then loops, sleeping and calling performCheck. performCheck delivers a
 * modification indication through the provider handle for each pool whose size changed, and the
 * new instance becomes that pool's baseline. The mStop flag ends both the loop and any check in
 * progress; stopThread sets it, and shouldStopThread latches it once the cache manager reports
 * shutdown.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.instrumentation.StoragePoolInstrumentation;
import com.ws.wbem.jserver.JServerProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger64;
import javax.wbem.provider.ProviderHandle;

public class PrimordialPoolIndicationThread extends Thread {
	/**
	 * Logger to use for recording errors/exceptions
	 */
	protected static final Logger mLogger = Logger.getLogger(ProviderConstants.ProviderLoggerName);

	/**
	 * Volatile so that a stopThread call made from another thread is seen by the run loop without
	 * locking.
	 */
	private volatile boolean mStop;
	private final List<CIMInstance> mPrevInsts;
	private final StoragePoolInstrumentation mInstrumentation;
	private final ProviderHandle mHandle;
	private final String mClassName;

	/**
	 * Creates a new primordial pool modify check thread.
	 */
	public PrimordialPoolIndicationThread(final StoragePoolInstrumentation inst, final ProviderHandle pHandle, final String pClassName) {
		// Daemon status means this thread does not keep the JVM alive at exit.
		super(pClassName +" modify check thread");
        setDaemon(true);
		this.mClassName = pClassName;
		this.mHandle = pHandle;
		this.mInstrumentation = inst;
        this.mStop = false;
        this.mPrevInsts = new ArrayList<CIMInstance>();

		return;
	}

    private void getAllPrimordialPools() {
	Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_StoragePoolPrimordial", null, null);
        for (RMIObjectMapping device : devices) {
            try {
                // A device that fails here is logged and left out of the snapshot, and since
                // performCheck walks only the snapshot, that device is never checked afterwards.
                CIMInstance prev = mInstrumentation.generateInstance(op, null, device.getRMIObject());
                mPrevInsts.add(prev);
            } catch (Throwable e) {
                mLogger.log(Level.SEVERE, "Caught exception trying to get primordial pool from " +device, e);
            }
        }
        return;
    }

	/**
	 * Checks the primordial pools for a changed total managed space and
	 * delivers a modification indication for each changed pool
	 */
    public void performCheck() {
        List<CIMInstance> changed = new ArrayList<CIMInstance>();
        Iterator<CIMInstance> prevInsts = this.mPrevInsts.iterator();
        // The stop flag is tested before each pool, so a shutdown cuts a long check short and
        // leaves the remaining entries untouched.
        while (prevInsts.hasNext() && !shouldStopThread()) {
            CIMInstance prev = prevInsts.next();
            try {
                // Reuses the stored path's scheme, host and port but names mClassName as the
                // class, so the regenerated instance is of the class given to the constructor.
                CIMObjectPath op = new CIMObjectPath(prev.getObjectPath().getScheme(), prev.getObjectPath().getHost(), prev.getObjectPath().getPort(),
                                                     ProviderLibs.getImplementationNamespace(), this.mClassName, null, ProviderConstants.XML_SCHEMA_NAME);
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(prev.getObjectPath(), "InstanceID");
                UnsignedInteger64 oldSize = (UnsignedInteger64)prev.getPropertyValue("TotalManagedSpace");
                CIMInstance cur = mInstrumentation.generateInstance(op, null, device.getRMIObject());
                UnsignedInteger64 curSize = (UnsignedInteger64)cur.getPropertyValue("TotalManagedSpace");
                // Only the size is compared, as a long; e.g. old 100 and new 120 sends one
                // indication carrying both instances, while any other property change sends
                // nothing.
                if (curSize.longValue() != oldSize.longValue()) {
                    // Removed through the iterator and re-added after the loop, because adding to
                    // mPrevInsts during iteration would throw ConcurrentModificationException.
                    prevInsts.remove();
                    changed.add(cur);
                    IndicationHelper helper = new IndicationHelper(this.mHandle);
                    CIMInstance ind = helper.createInstModificationInstance(cur, prev);
                    this.mHandle.deliverEvent(ind, null);
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Unexpected exception checking for HITACHI_ImportedStoragePoolPrimordial", t);
            }
        }
        this.mPrevInsts.addAll(changed);
	return;
    }

    /**
     * Run loop
     */
    @Override
	public void run() {
        getAllPrimordialPools();
        for (;;) {
            try {
                Thread.sleep(ProviderProperties.getVersionCheckIntervalSeconds() * 1000);
                if (!shouldStopThread()) {
                    performCheck();
                }
            } catch (InterruptedException e) {
                // continue on
            }
            // An interrupt skips the check and reaches this test, so stopThread followed by an
            // interrupt ends the thread without waiting out the sleep.
            if (shouldStopThread()) {
                break;
            }
        }
	return;
    }

    public boolean shouldStopThread() {
        // Latches: once shutdown has been seen, the flag stays true.
        if (!this.mStop && HitachiCacheMangerService.isShuttingDown()) {
            this.mStop = true;
        }
        return this.mStop;
    }
        
	/**
	 * Stops the primordial pool modify check thread.
	 */
	public void stopThread() {
		this.mStop = true;
		return;
	}
}
