/*
 * Runs a storage job that exposes or hides LU paths on one port and host group, then waits until
 * the provider's cache reflects the change before marking the job done. The constructor packs the
 * request into ExposeHidePathsData as the action item and registers this object as its own
 * job-state callback. setLuNums queues each LUN number to watch and subscribes to LUPATH cache
 * events the first time; cache add or delete events then remove matching entries from luNums.
 * After the transaction, processResult reads the RMI result, polls the protocol controller's host
 * group or iSCSI target, then waits for luNums to empty. It then unsubscribes, calls
 * unassignLunNumber when exposing, and reports the outcome to the job service.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ExposeHidePaths extends AbstractJobImpl implements HitachiJobCallbackIF, CacheUpdateNotifier {
   
   /**
    * Passed to the superclass as the job's method name; exposePaths picks one of the two.
    */
   private static String EXPOSE_METHOD_NAME = "ExposePaths";
   private static String HIDE_METHOD_NAME = "HidePaths";

   /**
    * True for expose, false for hide; decides which cache event counts and how each check judges
    * completion.
    */
   private final boolean exposePaths;
   
   /**
    * LUN numbers still waiting for cache confirmation, guarded by the list's own monitor.
    * setLuNums fills it, checkLunNumList drains it, and getCoalescableObject sorts it so the
    * binary searches work.
    */
   private final List<Short> luNums;
   /**
    * Volatile so the unlocked first check in setLuNums and processResult sees the latest value
    * before the locked recheck.
    */
   private volatile boolean registeredLUPathCallback;
   
   public ExposeHidePaths(String pSerialNumber, String pUserName,
         String pIPAddress, CIMObjectPath pOwningSrvc, FCPort fcPort,
         short portNum, short hostGrp, String[] initiatorPorts, short[][] luVals, 
         short[] sLunNum, CIMObjectPath[] protocolControllers, 
         String elementName, int hostMode, boolean exposePaths)
         throws WBEMException {
      super(pSerialNumber, exposePaths ? EXPOSE_METHOD_NAME : HIDE_METHOD_NAME, 
            pUserName, pIPAddress, pOwningSrvc,
            "HITACHI_AffectedJobElementSCSIProtocolController", 
            "HITACHI_ControllerCSOwningJobElement", null);

      this.exposePaths = exposePaths;
      
      // A supplied port counts as FC unless it is of iSCSI type. Without one, the port is looked
      // up by number on the device and counts as FC only if it is of OPEN type.
      final boolean isFC;
      if( null != fcPort ) {
         isFC = ! fcPort.isRequestedType(FCPort.PortTypeRequested.iSCSI);
      } else {
         FCPort localFCPort = FCPort.find(portNum, FCPort.PortTypeRequested.ALL, RMIObjectMapping.getRMIObjectMapping(pSerialNumber).getRMIObject());
         // An unknown port number fails construction instead of producing a job.
         if( null == localFCPort ) {
            throw new WBEMException("Specified Port is invalid " + portNum);
         }
         isFC = localFCPort.isRequestedType(FCPort.PortTypeRequested.OPEN);
      }
      
      ExposeHidePathsData data = new ExposeHidePathsData(fcPort, portNum,
            hostGrp, initiatorPorts, luVals, sLunNum, isFC, elementName, hostMode);
      
      setActionItem(data);
      
      // Only sizes the list; entries arrive later through setLuNums.
      luNums = new ArrayList<Short>(null != sLunNum ? sLunNum.length : 0);
      registeredLUPathCallback = false;
      setCallback(this);

      // A null or empty array leaves the affected elements unset.
      if (protocolControllers != null && protocolControllers.length > 0) {
         setAffectedElements(protocolControllers);
      }
   }
   
   @Override
   public <T extends Serializable> void cacheItemAdded(T pObj) {
      // The cast expects LUPathObject items, matching the LUPATH subscription made in setLuNums.
      LUPathObject lu = (LUPathObject) pObj;
      final ExposeHidePathsData data = getActionItem();

      // Additions only matter to an expose job; a hide job ignores them.
      if(exposePaths) {
         mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been added", 
               new Object[]{getJobID(), pObj});
         checkLunNumList(lu, data);
      }
   }
   @Override
   public <T extends Serializable> void cacheItemDeleted(T pObj) {
      LUPathObject lu = (LUPathObject) pObj;
      final ExposeHidePathsData data = getActionItem();
      
      // Deletions only matter to a hide job; an expose job ignores them.
      if(! exposePaths) {
         mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been deleted", 
               new Object[]{getJobID(), pObj});
         checkLunNumList(lu, data);
      }
   }

   /**
    * Modifications never touch luNums; they are only logged.
    */
   @Override
   public <T extends Serializable> void cacheItemModified(T pObj) {
      mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been modified", 
            new Object[]{getJobID(), pObj});
   }

   /**
    * For expose, completion means only that the target exists. For hide, a missing target or an
    * empty initiator list counts as done, and any remote name still found among the initiators
    * means not done yet.
    */
   private boolean checkiSCSIRemoteNames(ISCSITargetPort.ISCSITarget target) {
      boolean ret = null != target;      
      mLogger.log(Level.INFO, "Job: {0}: Target: {1}", new Object[]{getJobID(), target});
      
      if( !exposePaths ) {
         if( null != target ) {
            final ExposeHidePathsData data = getActionItem();
            String[] initiators = data.getInitiatorPorts();
            
            if( null != initiators && initiators.length > 0) {
               // Arrays.asList is a view of the job's array, so this sort reorders initiatorPorts
               // itself; the binary search below needs that order.
               List<String> removedInitPorts = Arrays.asList(initiators);
               Collections.sort(removedInitPorts);
               mLogger.log(Level.INFO, "Job: {0}: Verifying that iSCSI Names have been removed: {1}", 
                     new Object[]{getJobID(), removedInitPorts});
               for(ISCSITargetPort.RemoteiSCSIName remoteName : target.getRemoteNames()) {
                  final int index = Collections.binarySearch(removedInitPorts, remoteName.getName());
                  mLogger.log(Level.INFO, "Job: {0}: Binary search returned: {1}", 
                        new Object[]{getJobID(), index});
                  // One leftover name is enough to report not done.
                  if( 0 <= index ) {
                     ret = false;
                     break;
                  }
               }
            } else {
               mLogger.log(Level.WARNING, "Job: {0}: has no iSCSI Names specified", getJobID());
               ret = true;
            }
         } else {
            ret = true;
         }
      }

      mLogger.log(Level.INFO, "Job: {0}: checkTargetPort returning: {1}", new Object[]{getJobID(), ret});
      return ret;
   }

   /**
    * Only an LU on the job's port and host group that also passes checkLUVals can clear a pending
    * LUN number. Its sLun is then removed once, so a repeated event for the same LUN finds nothing
    * left to remove.
    */
   private void checkLunNumList(LUPathObject lu, ExposeHidePathsData data) {
      if (data.portNum == lu.getSPort() && data.getHostGrp() == lu.getSHostGrp() 
            && checkLUVals(lu, data.getLuVals())) {
         mLogger.log(Level.INFO, "Job: {0}: checking if LUPath has been updated: {1}", 
               new Object[]{getJobID(), lu.toString()});
         mLogger.log(Level.INFO, "Job: {0}: ExposeHidePaths.luNums: {1}", 
               new Object[]{getJobID(), luNums});
         final short sLunNum = lu.getSLun();
         mLogger.log(Level.INFO, "Job: {0}: checking if {1} is in luNums({2})",
               new Object[]{getJobID(), sLunNum, luNums});
         // A locked search as a cheap filter; the result can go stale if another callback
         // removes an entry before the lock is taken again.
         int index;
         synchronized (luNums) {
            index = Collections.binarySearch(luNums, sLunNum);
         }

         if (index >= 0) {
            mLogger.log(Level.INFO, "Job: {0}: {1} is in luNums ({2}), at index {3}",
                  new Object[]{getJobID(), lu, luNums, index});
            
            try {
               synchronized (luNums) {
                  // synchronized block protects index
                  index = Collections.binarySearch(luNums, sLunNum);
                  if( index >= 0 ) {
                     mLogger.log(Level.INFO, "Job: {0}: {1} still in luNums ({2}), at index {3}",
                           new Object[]{getJobID(), lu, luNums, index});
                     luNums.remove(index);
                     mLogger.log(Level.INFO, "Job: {0}: Index removed, luNums has {1} elements",
                              new Object[] { getJobID(), luNums.size() });
                  } else {
                     mLogger.log(Level.INFO, "Job: {0}: {1} was removed from luNums "
                           + "({2})", new Object[] { getJobID(), lu, luNums });                     
                  }
               }
            } catch( IndexOutOfBoundsException iobe ) {
               mLogger.log(Level.SEVERE, "Job: {0}: While checking {1} we got an IndexOutOfBoundsException, "
                     + "index is {2} and luNums has {3} elements which are {4}", new Object[] { getJobID(), lu, index, luNums.size(), luNums.toString()});               
            }
         }
      }
   }
   /**
    * For hide, every LU passes, because ret starts true and the loop never runs. For expose, the
    * LU must match some row's DKC, CU and LDEV at indexes 0, 1 and 2. For example, the row {0, 1,
    * 5} matches an LU with DKC 0, CU 1 and LDEV 5. Each row needs at least three entries.
    */
   private boolean checkLUVals(LUPathObject lu, short[][] luVals) {
      boolean ret = !exposePaths;
      
      for(int x=0; !ret && x<luVals.length; x++) {
         short[] vals = luVals[x];
         if (lu.getDKC() == vals[0] && lu.getCU() == vals[1] && lu.getLDEV() == vals[2]) {
            ret = true;
         }
      }
      
      return ret;
   }
   /**
    * For expose, only a non-null phgi is needed. For hide, a missing phgi or one with no host WWNs
    * counts as done, and the result stays true when no initiators were given. It turns false if
    * any host WWN is still among the initiators.
    */
   private boolean checkPHGIStatus(PortandHostGroupInfo phgi) {
      boolean phgiTest = phgi != null;
      mLogger.log(Level.INFO, "Job: {0}: Initial phgiTest: {1}", new Object[]{getJobID(), phgiTest});
      if (!exposePaths) {
         String[] wwns = (phgiTest) ? phgi.getHostWWNs() : null;
         if (phgiTest && null != wwns && wwns.length > 0) {
            final ExposeHidePathsData data = getActionItem();
            String[] initiators = data.getInitiatorPorts();
            if (null != initiators
                  && initiators.length > 0) {
               List<String> removedInitPorts = Arrays.asList(initiators);
               // Sorting the list view also reorders the job's initiator array; the binary search
               // below depends on that order.
               Collections.sort(removedInitPorts);
               mLogger.log(Level.INFO, "Job: {0}: Verifying that initiators have been removed: {1}",
                     new Object[] { getJobID(), removedInitPorts });
               mLogger.log(Level.INFO, 
                     "Job: {0}: Current PHGI: {1}", new Object[]{getJobID(), phgi});
               for (String wwn : wwns) {
                  final int index = Collections.binarySearch(removedInitPorts, wwn);
                  mLogger.log(Level.INFO, "Job: {0}: Binary search returned: {1}",
                        new Object[] { getJobID(), index });
                  if (0 <= index) {
                     phgiTest = false;
                     break;
                  }
               }
            }
         } else {
            phgiTest = true;
         }
      }
      mLogger.log(Level.INFO, "Job: {0}: checkPHGIStatus returning: {1}", new Object[]{getJobID(), phgiTest});
      return phgiTest;
   }

   @Override
   protected ExposeHidePathsData getActionItem() {
      return (ExposeHidePathsData) super.getActionItem();
   }

   @Override
   protected Coalescable getCoalescableObject() {
      Collections.sort(luNums); // sorted for the binary searches in checkLunNumList
      return new CoalescableExposePathsJob(exposePaths);
   }

   /**
    * BEFORE_TRANSACTION marks the server job started with the value 5, and AFTER_TRANSACTION runs
    * the whole verification. Every type except AFTER_JOB_COMPLETE then pushes the job's current
    * CIM instance to the job service. After AFTER_TRANSACTION, that push carries the state set by
    * processResult.
    */
   @Override
   public void jobStateCallback(CallBackType type)
         throws WBEMException {
      switch (type) {
      case BEFORE_TRANSACTION:
         getHitachiJobServiceObject().markServerJobStarted(5);
         break;
      case AFTER_TRANSACTION:
         processResult();
         break;
      default:
         break;
      }
      if (type != CallBackType.AFTER_JOB_COMPLETE) {
         getHitachiJobServiceObject().updateJob(
               getJob().getCIMInstance(getOwningElement()));
      }
   }

   /**
    * The three checks run in order and stop at the first failure. A WBEMException is kept as is;
    * any other Throwable becomes a CIM_ERR_FAILED WBEMException. Unsubscribing, the LUN
    * unassignment and markServerJobDone run either way, with null meaning success.
    */
   private void processResult() {
      WBEMException we = null;
      try {
         getRMIResult();
         verifyAffectedElementUpdated();
         verifyLUPathsUpdated();
      } catch (WBEMException e) {
         we = e;
      } catch (Throwable t) {
         we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null,
               t);
      }

      {
         // Checked again under this object's lock, as in setLuNums, so the LUPATH callback is
         // unregistered at most once.
         boolean temp = registeredLUPathCallback;
         if (temp) {
            synchronized (this) {
               if (registeredLUPathCallback) {
                  CacheUpdater.unregisterUpdateCallback(
                        CacheUpdater.CallBackType.LUPATH,
                        this, null);
                  temp = registeredLUPathCallback = false;
               }
            }
         }
      }

      // For expose, unassignLunNumber gets the job's port, host group and sLunNums whether or not
      // verification succeeded.
      if( exposePaths ) {
         final ExposeHidePathsData exposePathData = getActionItem();
         if( null != exposePathData ) {
            LUPathObject.unassignLunNumber(getDeviceSerial(),
                  exposePathData.portNum, exposePathData.getHostGrp(),
                  exposePathData.getsLunNums());
         }
      }
      
      this.getHitachiJobServiceObject().markServerJobDone(we);
   }
   
   /**
    * Adds one LUN to wait for and subscribes to LUPATH cache events on the first call. The
    * volatile flag plus a recheck under this object's lock keeps the registration to once. The
    * list is sorted in getCoalescableObject, not here.
    */
   protected void setLuNums(short luNum) {
      synchronized(luNums) {
         luNums.add(luNum);
      }
      if (!registeredLUPathCallback) {
         synchronized(this) {
            if( !registeredLUPathCallback ) {
               CacheUpdater.registerUpdateCallback(
                     CacheUpdater.CallBackType.LUPATH, this, null);
               registeredLUPathCallback = true;
            }
         }
      }
   }
   @Override
   public String toString() {
      // Gives the method name, a newline, then the data's own description.
      StringBuilder ret = new StringBuilder(getMethodName());
      ret.append("\n");
      ret.append(getActionItem().toString());
      
      return ret.toString();
   }
   
   /**
    * Takes the DeviceID key of the first affected element named HITACHI_SCSIProtocolController and
    * derives a port ID and a domain ID from it with ProviderLibs. It then polls the FC host group
    * info or the iSCSI target until the check for the job's transport passes.
    */
   private void verifyAffectedElementUpdated() throws WBEMException {
      final CIMObjectPath[] affectedElems = getAffectedElements();
      String pcDevID = null;

      for (CIMObjectPath affectedElem : affectedElems) {
         final String objName = affectedElem.getObjectName();
         if ("HITACHI_SCSIProtocolController"
               .equals(objName)) {
            final CIMProperty<?> pcDevProp = affectedElem.getKey("DeviceID");
            pcDevID = (String) pcDevProp.getValue();
            break;
         }
      }
      
      // Starting at -1 with the bound below 20 allows up to 21 sleeps of 30 seconds, about 10.5
      // minutes. Each pass also refreshes the job's elapsed time.
      int retryCount = -1;

      final String portID = ProviderLibs.getAllButEndString(pcDevID,
            ProviderConstants.ID_SEPERATOR_AS_CHAR);
      final String domainID = ProviderLibs.getEndString(pcDevID,
            ProviderConstants.ID_SEPERATOR_AS_CHAR);
      final RMIObjectMapping device = RMIObjectMapping
            .getRMIObjectMapping(getDeviceSerial());
      
      ISCSITargetPort.ISCSITarget target = null;
      PortandHostGroupInfo phgi = null;
      
      // For iSCSI, both IDs must parse as shorts; a NumberFormatException propagates and
      // processResult wraps it as CIM_ERR_FAILED.
      if(getActionItem().isFC()) {
         phgi = PortandHostGroupInfo.find(
               device.getSerialNumber(), null, null, portID,
               domainID, null, false, null);         
      } else {
         final ISCSITargetPort targetPort = 
            ISCSITargetPort.find(device.getRMIObject(),
               Short.parseShort(portID));
         target = targetPort.getTarget(Short.parseShort(domainID));
      }

      // Polls until the check for the job's transport reports done; the other transport's
      // object stays null.
      while (! (getActionItem().isFC() ? checkPHGIStatus(phgi) : checkiSCSIRemoteNames(target))
            && retryCount < 20) {
         try {
            getHitachiJobServiceObject().updateElapsedTime();
            mLogger.log(Level.FINE,
                  "Job: {0}: SCSIProtocolController({1}) {2} in cache, will retry in {3} seconds.",
                  new Object[] { getJobID(), pcDevID,
                        (exposePaths ? "not" : "still"), 
                        30 });
            Thread.sleep(30000L);
         } catch (InterruptedException ie) {
            mLogger.log(Level.FINEST,
                  "transaction sleep interrupted - this is OK", ie);
         }
         retryCount++;

         // Re-read on each pass so the next check sees the current cache state.
         if (getActionItem().isFC()) {
            phgi = PortandHostGroupInfo.find(device.getSerialNumber(),
                  null, null, portID, domainID, null, false, null);
         } else {
            ISCSITargetPort targetPort = ISCSITargetPort.find(
                  device.getRMIObject(), Short.parseShort(portID));
            target = targetPort.getTarget(Short.parseShort(domainID));
         }
      } // End while

      // Fails only when the retries are used up and a final check still reports not done.
      if (retryCount >= 20
            && ! (getActionItem().isFC() ? checkPHGIStatus(phgi) : checkiSCSIRemoteNames(target))) {
         throw new WBEMException("SCSIProtocolController(" 
               + pcDevID + ") was not "
               + (exposePaths ? "added to" : "removed from") + " cache");
      }
   }

   /**
    * Waits for the cache callbacks to empty luNums, sleeping 30 seconds per pass for at most 20
    * passes, about 10 minutes. An empty list on entry returns at once.
    */
   private void verifyLUPathsUpdated() throws WBEMException {
      int retryCount = 0;
      mLogger.log(Level.INFO, "Job: {0}, {1}, waiting for {2} LUPaths to be updated", 
            new Object[]{getJob().getInstanceID(), getMethodName(), luNums.size()});
      while (luNums.size() > 0) {
         if (retryCount < 20) {
            try {
               getHitachiJobServiceObject().updateElapsedTime();
               mLogger.log(Level.FINE, "Job: {0}: Not all LUPaths {1} cache, will wait {2} seconds.",
                     new Object[] { getJob().getInstanceID(), exposePaths ? "added to" : "removed from",
                           30 });
               Thread.sleep(30000L);
            } catch (InterruptedException ie) {
               mLogger.log(Level.FINEST,
                     "transaction sleep interrupted - this is OK", ie);
            }
         } else {
            // On the 21st pass, with retryCount at 20, the loop ends without another sleep.
            break;
         }
         retryCount++;
      } // End while
      
      // Any LUN still listed means its cache event did not arrive in time.
      if (luNums.size() > 0) {
         mLogger.log(Level.SEVERE, "Job: {0}, {1}, not all LUPaths have been updated: {2}",
               new Object[]{getJob().getInstanceID(), getMethodName(), luNums.toString()});
         throw new WBEMException("Job: " + getJob().getInstanceID() + ", "
               + "LUPaths not updated in allowed time.");
      }
      mLogger.log(Level.INFO, "Job: {0}, {1}, all LUPaths have been updated",
            new Object[]{getJob().getInstanceID(), getMethodName()});
   }
}
