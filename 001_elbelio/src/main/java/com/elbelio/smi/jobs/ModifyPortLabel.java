/*
 * Changes the label of a storage port (a host group nickname or an iSCSI target alias) and then
 * waits until the cache shows the new label before it reports the job as finished. The constructor
 * registers the object twice: as its own job-state callback and as a PORTHOSTGROUP cache listener
 * for the device serial. The job framework calls jobStateCallback at each stage. At
 * AFTER_JOB_COMPLETE, processResult reads the RMI result and then blocks in verifyNameChange until
 * cacheItemModified, running on the cache side, sets jobDone and calls notifyAll. jobDone and
 * storedError are the state shared between those two threads. The cache listener is removed either
 * in processResult or in setError.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ModifyPortLabel extends AbstractJobImpl implements HitachiJobCallbackIF, CacheUpdateNotifier {
  /**
   * Used both as the affected-element class name and as the owning-element class name passed to
   * the base job.
   */
  private static final String CCN_HITACHI_AFFECTEDJOBELEMENTPORTLABEL = "HITACHI_AffectedJobElementPortLabel";

  private final FCPort thePort;
  private final String newLabel;
  private final String ctrlID;
  private final String domainID;

  /**
   * Set only by cacheItemModified, including its error paths, and read by verifyNameChange.
   * storedError holds a label mismatch or lookup failure that processResult reports if nothing
   * else failed.
   */
  private boolean jobDone = false;
  private WBEMException storedError = null;

  /**
   * 
   * @param pUserName String
   * @param pIPAddress String
   * @param owningService CIMObjectPath
   * @param label String
   * @param objPath CIMObjectPath
   * @param obj FCPort
   * @param ctrID String
   * @param domainID String
   * @throws WBEMException
   */
  public ModifyPortLabel(String pUserName, String pIPAddress, CIMObjectPath owningService, String label,
      CIMObjectPath objPath, FCPort obj, String ctrID, String domainID) throws WBEMException {
    // The job name gets the port's kind number appended, so jobs on different ports get different
    // names.
    super(obj.getSerialNumber(), "ModifyPortLabel_" + obj.getByPortKindNo(),
        pUserName, pIPAddress, owningService, CCN_HITACHI_AFFECTEDJOBELEMENTPORTLABEL,
        CCN_HITACHI_AFFECTEDJOBELEMENTPORTLABEL, null);

    this.thePort = obj;
    this.newLabel = label;
    this.ctrlID = ctrID;
    this.domainID = domainID;

    // Without the cache registration, cacheItemModified is never called and verifyNameChange would
    // only stop at shutdown. Each path that ends the job must call unsubscribe.
    setCallback(this);
    setAffectedElements(new CIMObjectPath[] { objPath });
    CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, this.getDeviceSerial());
  }

  /**
   * Called when a new object has been added to cache.
   * 
   * @param pObj T
   */
  @Override
  public <T extends Serializable> void cacheItemAdded(T pObj) {
  }

  /**
   * Called when an object in cache has been deleted.
   * 
   * @param pObj T
   */
  @Override
  public <T extends Serializable> void cacheItemDeleted(T pObj) {
  }

  /**
   * Cache has been modified, check to make sure name has changed on the locally modified copy of cache.
   * 
   * @param pObj T
   */
  @Override
  public <T extends Serializable> void cacheItemModified(T pObj) {
    try {
      // Changes of other host groups and ports are not this job's
      if (pObj instanceof PortandHostGroupInfo ? ((PortandHostGroupInfo) pObj).getPortID() != getPortID()
          || ((PortandHostGroupInfo) pObj).getHostgroupID() != getDomainID()
          : pObj instanceof ISCSITargetPort && ((ISCSITargetPort) pObj).getPortId() != getPortID()) {
        return;
      }
      if (pObj instanceof PortandHostGroupInfo) {
        // Re-reads the current entry from the cache by serial, controller, port and host group
        // ids, converted to strings, instead of reading the label from the notified object.
        PortandHostGroupInfo port =
            PortandHostGroupInfo.find(((PortandHostGroupInfo) pObj).getSerialNumber(), null, Short
                .toString(((PortandHostGroupInfo) pObj).getCtrlID()), Short
                .toString(((PortandHostGroupInfo) pObj).getPortID()), Short
                .toString(((PortandHostGroupInfo) pObj).getHostgroupID()), null,
                false, null);
        // A mismatch only records an error; the job is still marked done below, so processResult
        // fails it instead of waiting further.
        if (!this.newLabel.equals(port.getHostGroupNickName())) {
          storedError =
              new WBEMException(String.format("Port %d was modified but the name is %s but should be %s", this.thePort
                  .getPort(), port.getHostGroupNickName(), this.newLabel));
        }
      } else if (pObj instanceof ISCSITargetPort) {
        // For iSCSI, the device's RMI cache is looked up by serial, then the port, then the target
        // whose id equals the job's domain id.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(((ISCSITargetPort) pObj).getSerialNumber());
        RMIObjectCache rmiObj = device.getRMIObject();
        ISCSITargetPort port = ISCSITargetPort.find(rmiObj, ((ISCSITargetPort) pObj).getPortId());
        ISCSITargetPort.ISCSITarget target = port.getTarget(getDomainID());
        if (!this.newLabel.equals(target.getAlias())) {
          storedError =
              new WBEMException(String.format("Port %d was modified but the name is %s but should be %s", this.thePort
                  .getPort(), target.getAlias(), this.newLabel));
        }
      } else {
        // Any other object type also ends the wait, but with an error.
        mLogger.log(Level.SEVERE, "Unexpected object passed to function: {0}", pObj);
        storedError = new WBEMException("Unexpected object passed to function: " + pObj);
      }
      // notifyAll wakes verifyNameChange. jobDone is set inside the lock so the waiting thread
      // sees it on its next check.
      synchronized (this) {
        jobDone = true;
        this.notifyAll();
      }
    } catch (WBEMException e) {
      mLogger.log(Level.SEVERE, "Error finding modified HostGroup/iSCSITarget: " + pObj, e);
      storedError = e;
      synchronized (this) {
        jobDone = true;
        this.notifyAll();
      }
    } catch (Throwable t) {
      // Any other throwable, for example a runtime failure in the lookups above or in parsing the
      // ids, still ends the wait and is reported as CIM_ERR_FAILED.
      storedError = new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected error finding modified HostGroup/iSCSITarget: " + pObj, null, t);
      synchronized (this) {
        jobDone = true;
        this.notifyAll();
      }
    }
  }

  /**
   * 
   * @return FCPort
   */
  @Override
  protected FCPort getActionItem() {
    return thePort;
  }

  /**
   * 
   * @return Coalescable
   */
  @Override
  protected Coalescable getCoalescableObject() {
    return new CoalescedModifyPortLabelJob();
  }

  /**
   * 
   * @return short
   */
  public short getCtrlID() {
    // Parsed on every call; a non-numeric ctrlID throws NumberFormatException.
    return Short.parseShort(ctrlID);
  }

  /**
   * 
   * @return short
   */
  public short getDomainID() {
    return Short.parseShort(domainID);
  }

  /**
   * 
   * @return FCPort
   */
  public FCPort getFCPort() {
    return thePort;
  }

  /**
   * 
   * @return String
   */
  public String getNewLabel() {
    return newLabel;
  }

  /**
   * 
   * @return short
   */
  public short getPortID() {
    return thePort.getPort();
  }

  /**
   * 
   * @param type CallBackType
   * @throws WBEMException
   */
  @Override
  public void jobStateCallback(CallBackType type) throws WBEMException {
    // The earlier stages only report progress (50, 75, 90). The final stage hands off to
    // processResult.
    switch (type) {
      case BEFORE_TRANSACTION:
        this.getHitachiJobServiceObject().markServerJobStarted(50);
        break;
      case AFTER_TRANSACTION:
        this.getHitachiJobServiceObject().markServerJobStarted(75);
        break;
      case BEFORE_JOB_COMPLETE:
        this.getHitachiJobServiceObject().markServerJobStarted(90);
        break;
      case AFTER_JOB_COMPLETE:
        processResult();
    }
    // The job instance is refreshed after progress stages only; at the final stage
    // markServerJobDone in processResult reports the outcome.
    if (type != CallBackType.AFTER_JOB_COMPLETE) {
      getHitachiJobServiceObject().updateJob(this.getJob().getCIMInstance(this.getOwningElement()));
    }
  }

  /**
   * 
   * @throws WBEMException
   */
  public void processResult() throws WBEMException {
    // The steps run in this order: getRMIResult first, so a failed transaction throws before any
    // waiting; then the cache wait; storedError is used only when neither step threw. The finally
    // block removes the cache listener on every path.
    WBEMException we = null;
    try {
      getRMIResult();
      verifyNameChange();
      if (null != storedError) {
        we = storedError;
      }
    } catch (WBEMException e) {
      we = e;
    } catch (Throwable e) {
      we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting transaction result: " + e, null, e);
    } finally {
      unsubscribe();
    }

    // A null we reports success.
    getHitachiJobServiceObject().markServerJobDone(we);
  }

  /**
   * 
   * @param error Throwable
   */
  @Override
  protected void setError(Throwable error) {
    // A job that fails through the framework never reaches processResult, so the cache listener is
    // removed here instead.
    super.setError(error);
    unsubscribe();
  }

  /**
   * 
   * @return String
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CreateVolumeLabel ");
    builder.append(this.getActionItem());
    return builder.toString();
  }

  private void unsubscribe() {
    CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, this.getDeviceSerial());
  }

  /**
   * Wait until the cache has been modified.
   * 
   * @throws WBEMException
   */
  private void verifyNameChange() throws WBEMException {
    // The loop waits at most 2 seconds per pass, so a shutdown is noticed within about that time
    // even with no notify. There is no other timeout. An interrupt turns into a WBEMException,
    // which processResult reports.
    while ((!jobDone) && (!HitachiCacheMangerService.isShuttingDown())) { // We have to wait until the cache has been
      // updated
      synchronized (this) {
        try {
          this.wait(2000);
        } catch (InterruptedException e) {
          mLogger.log(Level.SEVERE, "Wait was interuptted, job is in an unknown state", e);
          throw new WBEMException("Wait was interuptted, job is in an unknown state");
        }
      }
    }
  }
}
