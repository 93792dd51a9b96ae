/*
 * Sets guard and retention protection attributes on an open volume and reports the device's
 * per-volume error code. The constructor rejects volumes that are not open and stores the
 * parameters in a ProtectData as the action item. It keeps the LDEV number for reading the result
 * and sets the affected element to either the given path or a generated one. At BEFORE_TRANSACTION
 * the job is marked started. At AFTER_TRANSACTION processResult reads the error code and finishes
 * the job. No cache wait is involved.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDsetGuardRetention;
import lanvivan.common.Robj_interface_ODGDsetGuardRetention_OUT;

/**
 * Job that sets protection on a device.
 * 
 */
public class Protect extends AbstractJobImpl implements HitachiJobCallbackIF {
  /**
   * Holds the request parameters as the job's action item. Its toString is what the job's toString
   * prints.
   */
  class ProtectData {
    DeviceNumber dn;
    byte guardVals;
    int retentionTerms;

    public ProtectData(DeviceNumber dn, byte guardVals, int retentionTerms) {
      this.dn = dn;
      this.guardVals = guardVals;
      this.retentionTerms = retentionTerms;
    }

    /**
     * @return the dn
     */
    protected DeviceNumber getDn() {
      return dn;
    }

    /**
     * @return the guardVals
     */
    protected byte getGuardVals() {
      return guardVals;
    }

    /**
     * @return the retentionTerms
     */
    protected int getRetentionTerms() {
      return retentionTerms;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("Parameters [DeviceNumber=");
      builder.append(this.dn);
      builder.append(", guardVals=");
      builder.append(this.guardVals);
      builder.append(", retentionTerms=");
      builder.append(this.retentionTerms);
      builder.append("]");
      return builder.toString();
    }

  }

  private static final String METHOD_NAME = "Protect";

  private CIMObjectPath opLDEVExtent;
  /**
   * The LDEV number used to pick this volume's error code out of the RMI result.
   */
  private final int dnNumber;

  /**
   * Job to set the protection attributes on a device.
   * 
   * @param pUserName String
   * @param pIPAddress String
   * @param owningService CIMObjectPath
   * @param dn2Protect DeviceNumber
   * @param guardVals byte
   * @param retentionTerms int
   * @param opLDEVExtent CIMObjectPath
   * @throws WBEMException
   */
  public Protect(String pUserName, String pIPAddress, CIMObjectPath owningService, DeviceNumber dn2Protect,
      byte guardVals, int retentionTerms, CIMObjectPath opLDEVExtent) throws WBEMException {
    super(dn2Protect.getSerialNumber(), METHOD_NAME,
        pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementStorageVolume",
        "HITACHI_StorageProtectionSOwningJobElement", null);
    // The check follows super because Java requires super first, so the base job is built before a
    // non-open volume is rejected.
    if (!dn2Protect.isOpenVolume()) { throw new WBEMException("Must pass in a DeviceNumber which is OPEN"); }

    final ProtectData data = new ProtectData(dn2Protect, guardVals, retentionTerms);
    dnNumber = dn2Protect.getLdev();
    this.setActionItem(data);
    this.setCallback(this);
    // Calls the private two-argument overload below, which builds the path and then calls the base
    // version.
    this.setAffectedElements(dn2Protect, opLDEVExtent);
  }

  /**
   * 
   * @return Coalescable
   */
  @Override
  protected Coalescable getCoalescableObject() {
    return new CoalescedProtectJob();
  }

  /**
   * 
   * @param type CallBackType
   * @throws WBEMException
   */
  @Override
  public void jobStateCallback(CallBackType type) throws WBEMException {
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

  private void processResult() {
    WBEMException we = null;
    try {
      final Object t = this.getRMIResult();
      final Robj_interface_ODGDsetGuardRetention_OUT outObject = (Robj_interface_ODGDsetGuardRetention_OUT) t;
      final Robj_interface_ODGDsetGuardRetention[] grResults = outObject.resultGuardRetention();
      // The entry at getResultIndex is asked for this LDEV's error code; zero means success. A bad
      // index or a null array ends up in the Throwable catch.
      final int actionResult = grResults[this.getResultIndex()].getIErrorCode(dnNumber);
      if (actionResult != 0) {
        final String msg = "Job, " + this.getJobID() + ", received error: " + actionResult;
        mLogger.log(Level.SEVERE, msg);

        we = new WBEMException(msg);
      }
    } catch (WBEMException e) {
      we = e;
    } catch (ClassCastException cce) {
      we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
    } catch (Throwable t) {
      we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
    }
    // Called on every path; a null we means success.
    getHitachiJobServiceObject().markServerJobDone(we);
  }

  /**
   * Generate the affected elements of the job, either provided in the constructor or generated.
   * 
   * @param dn DeviceNumber
   * @param pOPLDEVExtent CIMObjectPath
   * @throws WBEMException
   */
  private void setAffectedElements(DeviceNumber dn, CIMObjectPath pOPLDEVExtent) throws WBEMException {
    // With no path supplied, the volume path is generated by StorageVolumeInstrumentation under
    // the owning element. A WBEMException is rethrown unchanged, and anything else is wrapped as
    // CIM_ERR_FAILED.
    if (pOPLDEVExtent == null) {
      final BaseInstrumentation bi =
          BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
      try {
        opLDEVExtent = bi.generateObjectPath(this.getOwningElement(), dn);
      } catch (WBEMException we) {
        throw we;
      } catch (Throwable e) {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error generating objectpath for volume: " + dn, null,
            e);
      }
    } else {
      this.opLDEVExtent = pOPLDEVExtent;
    }

    // Exactly one affected element, the volume path.
    super.setAffectedElements(new CIMObjectPath[] { opLDEVExtent });
  }

  /**
   * Details on the job.
   * 
   * @return String
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("Protect ");
    builder.append(this.getActionItem());
    return builder.toString();
  }
}
