/*
 * Resynchronizes a replica pair given as two device numbers, the primary volume first and the
 * secondary second. After a successful transaction it waits for a matching snapshot cache deletion
 * before it reports success. The constructor registers for SNAPSHOT cache callbacks. At
 * AFTER_TRANSACTION, processResult checks the RMI result code, then polls mJobDone for up to five
 * minutes. mJobDone is set by cacheItemDeleted when the deleted snapshot has the same pair. The
 * listener is removed before the result is reported.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.SnapshotInfo2;

import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;

/**
 * Job that handles resyncing volumes.
 * 
 */
public class ModifyReplicaSynchronization extends AbstractJobImpl implements HitachiJobCallbackIF, CacheUpdateNotifier {

  private static final String METHOD_NAME = "ModifyReplicaSynchronization";

  /**
   * Volatile because it is written by the cache callback thread and polled without locks by the
   * sleep loop in processResult.
   */
  private volatile boolean mJobDone;
  /**
   * Lets processResult unregister only if the constructor got as far as registering.
   */
  private boolean registeredCallback = false;

  /**
   * Constructor for the job.
   * 
   * @param pUserName String
   * @param pIPAddress String
   * @param owningService CIMObjectPath
   * @param synchronizationDNs DeviceNumber[]
   * @param instSnapshotSynchronized CIMInstance
   * @throws WBEMException
   */
  public ModifyReplicaSynchronization(String pUserName, String pIPAddress, CIMObjectPath owningService,
      DeviceNumber[] synchronizationDNs, CIMInstance instSnapshotSynchronized) throws WBEMException {
    // The super call must come first, so element 0 is read before the length check. The rule
    // checked after it is exactly two entries; cacheItemDeleted reads them as pvol then svol.
    super(synchronizationDNs[0].getSerialNumber(), METHOD_NAME,
        pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementStorageVolume",
        "HITACHI_ReplicationCSOwningJobElement", null);
    if (2 != synchronizationDNs.length) { throw new WBEMException("Must pass in a non-null DeviceNumber array"); }

    this.mJobDone = false;
    CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
    registeredCallback = true;
    this.setCallback(this);
    this.setActionItem(synchronizationDNs);
  }

  /**
   * An object has been added to cache.
   * 
   * @param pObj T
   */
  @Override
  public <T extends Serializable> void cacheItemAdded(T pObj) {
    // unused
  }

  /**
   * Wait for cache to update, for this to occur the pvol and svol must match the current job.
   * 
   * @param pObj T
   */
  @Override
  public <T extends Serializable> void cacheItemDeleted(T pObj) {
    // Assumes SNAPSHOT callbacks pass SnapshotInfo2. Both volumes are compared as DN strings, and
    // only an exact pair match sets the flag. Example: for a job pair (A, B), a deletion of (A, C)
    // is logged and leaves mJobDone false.
    SnapshotInfo2 si = (SnapshotInfo2) pObj;
    DeviceNumber[] actionDNs = (DeviceNumber[]) this.getActionItem();
    final DeviceNumber jobPVol = actionDNs[0];
    final DeviceNumber jobSVol = actionDNs[1];

    mLogger.log(Level.FINE, "ModifyElementReplica Check if added pVol, {0}, matches the pVol, {1}, this job ({2}) wants",
        new Object[] { si.getPVolDNString(), jobPVol.getDNAsString(), this.getJobID() });
    if (si.getPVolDNString().equals(jobPVol.getDNAsString())) {
      mLogger.log(Level.FINE, "Check if updated cached sVol, {0}, matches the sVol, {1} this job ({2}) wants",
          new Object[] { si.getSVolDNString(), jobSVol.getDNAsString(), this.getJobID() });
      if (si.getSVolDNString().equals(jobSVol.getDNAsString())) {
        mLogger.log(Level.FINE, "Job {0}: cache has been updated.", this.getJobID());
        mJobDone = true;
      } else {
        mLogger.log(Level.FINE, "Job {0}: Cache change did not not match - this is OK", this.getJobID());
      }
    } else {
      mLogger.log(Level.FINE, "Job {0}: pVol change did not match - this is OK", this.getJobID());
    }
  }

  /**
   * Job modified in cache.
   * 
   * @param pObj T
   */
  @Override
  public <T extends Serializable> void cacheItemModified(T pObj) {
    // unused
  }

  /**
   * 
   * @return Coalescable
   */
  @Override
  protected Coalescable getCoalescableObject() {
    return new CoalescedModifyReplicaSynchronization();
  }

  /**
   * {@inheritDoc}
   * 
   * @param type CallBackType
   */
  @Override
  public void jobStateCallback(CallBackType type) throws WBEMException {
    // Only BEFORE_TRANSACTION and AFTER_TRANSACTION do work. AFTER_JOB_COMPLETE neither processes
    // nor refreshes the job.
    switch (type) {
      case BEFORE_TRANSACTION:
        this.getHitachiJobServiceObject().markServerJobStarted();
        break;
      case AFTER_TRANSACTION:
        processResult();
        break;
    }
    if (type != CallBackType.AFTER_JOB_COMPLETE) {
      getHitachiJobServiceObject().updateJob(this.getJob().getCIMInstance(this.getOwningElement()));
    }
  }

  /**
   * Process the result of the job and wait for cache if all was successful.
   */
  private void processResult() {
    WBEMException we = null;
    try {
      final Object t = this.getRMIResult();
      // The cast fails with ClassCastException if the RMI result has another type; that case is
      // caught below.
      final Robj_interface_MRCFsetQSPairInfo_OUT jobRet = (Robj_interface_MRCFsetQSPairInfo_OUT) t;
      final Robj_interface_MRCFsetQSPairMain data = jobRet.getQSPairMain();
      final long result = data.getIResult();
      // A non-zero iResult from the device fails the job at once without waiting for the cache.
      // The message text includes 7005 before the code.
      if (result != 0) {
        final String msg = "Job ," + this.getJobID() + " received error: 7005 - " + result;
        mLogger.log(Level.SEVERE, msg);
        we = new WBEMException(msg);
      } else {
        final long current = System.currentTimeMillis();
        // The deadline is 300000 ms ahead. With 5-second sleeps that is about 60 checks, so a
        // cache update may be noticed up to 5 s late.
        final long end = current + (5 * 60 * 1000); // We should wait no more than 5 minutes
        long currentTime = current;

        // wait for the cache to update to include the correct snapshot.
        while (!mJobDone && (end > currentTime)) {
          try {
            Thread.sleep(5000);
          } catch (InterruptedException ie) {
            // just log the error and keep waiting.
            mLogger.log(Level.WARNING, "Job " + this.getJobID() + ": " + "While waiting for cache update an "
                + "InterruptedException occurred (non-fatal)", ie);
          }
          currentTime = System.currentTimeMillis();
        }
        // When the wait times out, the job fails even though the device call returned zero.
        if (!mJobDone) {
          we =
              new WBEMException("Job " + this.getJobID() + " completed successfully, however; we could "
                  + "not detect any changes to the back end");
        }
      }
    } catch (WBEMException e) {
      we = e;
    } catch (ClassCastException cce) {
      we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
    } catch (Throwable t) {
      we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
    } finally {
      // Runs on success, on error and on timeout, so the listener never outlives the job's result
      // handling.
      if (registeredCallback) {
        CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
      }
    }
    getHitachiJobServiceObject().markServerJobDone(we);
  }

  /**
   * Get the information associated with the job.
   * 
   * @return String
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("ModifyReplicaSynchronization [");
    builder.append(this.getMethodName());
    builder.append("] Parameters:\nDeviceNumbers: ");
    // The action item is the DeviceNumber[] set in the constructor.
    DeviceNumber[] dns = (DeviceNumber[]) this.getActionItem();
    builder.append(Arrays.toString(dns));
    return builder.toString();
  }

}
