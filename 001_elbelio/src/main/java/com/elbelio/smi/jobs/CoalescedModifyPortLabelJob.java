/*
 * Changes the labels of several ports in one coalesced job, and the path taken depends on the port
 * type of the first child. processChildJobs walks the children, gives each one a result index and
 * an affected element, and fills a queue. For FC ports the queue gets one change-hostgroup object
 * per child. For iSCSI ports it gets one SanData/SanRequest pair that each child extends with its
 * port entry. The queue is saved with setItemQueue. executeJob then calls apply(false) for FC, or
 * polls the pair and invokes it once for iSCSI. Any throwable becomes the job result as its root
 * cause, and the server job is always marked done in finally.
 */
package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ChangeHostgroup;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedModifyPortLabelJob
extends Coalescable {

  /**
   * Builds one change-hostgroup object from the child's port ID, new label and domain ID, and
   * queues it for apply. The affectedElements argument is not touched here.
   */
  @SuppressWarnings("unchecked")
private void changeFCportLabel(RMIObjectCache rmiObj, ModifyPortLabel mpl,
      List<CIMObjectPath> affectedElements, Queue<Object> resourceNames)
      throws RemoteException, SANRmiException {
    Robj_interface_ChangeHostgroup resourceName = (Robj_interface_ChangeHostgroup)
         rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.CHANGEHOSTGROUP);
    resourceName.setSPort(mpl.getPortID());
    resourceName.setStrHostgroupNickName(mpl.getNewLabel());
    resourceName.setSHostgroupID(mpl.getDomainID());
    resourceNames.offer(resourceName);
  }

  /**
   * Adds this child's port and target alias to the shared iSCSI update request. The request
   * travels in the queue as a SanData followed by a SanRequest.
   */
  @SuppressWarnings("unchecked")
private void changeiSCSIPortLabel(RMIObjectCache rmiObj, ModifyPortLabel mpl,
      List<CIMObjectPath> affectedElements, Queue<Object> resourceNames,
      SanRemote sanRemote) throws WBEMException {
    // The iSCSI target ID is required.  Retrieve it
    ISCSITargetPort iPort = ISCSITargetPort.find(rmiObj, mpl.getPortID());
    ISCSITargetPort.ISCSITarget target = iPort.getTarget(mpl.getDomainID());

    SanData generalParam = null;
    SanRequest sanrequest = null;

    try {
      // The first iSCSI child creates the request with its own client IP and account info. Each
      // later child polls the pair and offers it back in the same order, so the queue always holds
      // [SanData, SanRequest] for executeJob.
      if (!resourceNames.isEmpty()) {
        generalParam = (SanData) resourceNames.poll();
        sanrequest = (SanRequest) resourceNames.poll();
      } else {
        generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote,
            mpl.getClientIP());
        rmiObj.addAccountInfo(generalParam);
        sanrequest = sanRemote.newRequest(generalParam, "LUNMupdateiScsiTarget");
      }

      resourceNames.offer(generalParam);
      resourceNames.offer(sanrequest);

      // getList is tried first so that every child adds to one iScsiPorts list instead of
      // replacing it.
      SanList iSCSIPorts = sanrequest.getList("iScsiPorts");

      if (null == iSCSIPorts) {
        iSCSIPorts = sanrequest.newList("iScsiPorts");
      }

      SanObject iSCSIPort = iSCSIPorts.addObj();
      iSCSIPort.putInt("Id", mpl.getPortID());

      // Each child gets its own port entry holding a single target. The target's ID and name come
      // from the looked-up target, and its alias is the new label.
      SanList names = iSCSIPort.newList("iScsiTargets");
      SanObject name = names.addObj();
      name.putInt("Id", target.getId());
      name.putString("Alias", mpl.getNewLabel());
      name.putString("Name", target.getName());

      return;
    } catch (RemoteException e) {
      Throwable t = e;
      while (null != t.getCause()) {
        t = t.getCause();
      }
      throw new WBEMException((short) WBEMException.CIM_ERR_FAILED,
          "Error getting key/value objects", null, t);
    } catch (SanDataException e) {
      Throwable t = e;
      while (null != t.getCause()) {
        t = t.getCause();
      }
      throw new WBEMException((short) WBEMException.CIM_ERR_FAILED,
          "Error getting key/value objects", null, t);
    } catch (SanRmiException e) {
      Throwable t = e;
      while (null != t.getCause()) {
        t = t.getCause();
      }
      throw new WBEMException((short) WBEMException.CIM_ERR_FAILED,
          "Error getting key/value objects", null, t);
    }
  }

  @SuppressWarnings("unchecked")
@Override
  protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
    try {
      setAbstractJobImpls(actionItems);
      createConcreteJobFromAbstractJobs();

      mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());

      markServerJobStarted();

      // processChildJobs returns true for FC ports; in that case the queued hostgroup objects are
      // handled by apply rather than by a key/value request.
      if (processChildJobs()) {
         apply(false);
      }
      else
      {
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();

        // The poll order matches the offer order in changeiSCSIPortLabel: the SanData first, then
        // the SanRequest.
        SanData   generalParameter  = (SanData)getItemQueue().poll();
        SanRequest request          = (SanRequest)getItemQueue().poll();

        SanResponse response        = invoke(rmiObj, generalParameter, request, rmiObj.keyValueAPI_GetSanRemote());

        try
        {
          if (0 != response.errorCode()) {
            // Unlike the delete job, this reply nests MessageId inside an ErrorInfo object.
            SanObject errorInfo = response.getObj("ErrorInfo");
            int[] message = errorInfo.getIntArray("MessageId");

            String msg = String.format("Changing label failed with code %d, message %d-%d",
                response.errorCode(), message[0], message[1]);
            throw new WBEMException(msg);
          }

          getHitachiJobServiceObject().updateServerJobPercentComplete(75, true);
        }
        catch (SanDataException e) {
          throw new WBEMException((short) WBEMException.CIM_ERR_FAILED,
                  e.toString(), null, e);
        }
      }
    }
    catch (Throwable e) {
      // Failures are not rethrown. The root cause is stored as the job result, and the finally
      // block still marks the server job done.
      Throwable t = e;
      while (null != t.getCause()) {
        t = t.getCause();
      }
      setResult(t);
    } finally {
      markServerJobDone();
    }
  }

  @SuppressWarnings("unchecked")
private boolean processChildJobs()
      throws WBEMException {
    try {
      RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();

      // Need to determine whether it is Fibre or iSCSI:
      FCPort port = (FCPort)getAbstractJobImpls().get(0).getActionItem();
      // Only the first child's action item decides the port type, and every later child follows
      // the same FC or iSCSI path.
      boolean isFCPort = port.isRequestedType(FCPort.PortTypeRequested.OPEN);

      int numChildren = getAbstractJobImpls().size();
      List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(numChildren);
      Queue<Object>  resourceNames = new LinkedList<Object>();   // Hostgroup change objects (FC) or the shared SanData/SanRequest pair (iSCSI).

      int x = 0;
      Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();

      while (iter.hasNext()) {
        AbstractJobImpl childJob = iter.next();

        if (!(childJob instanceof ModifyPortLabel)) {
          String msg = "Expected all elements of the list to contain instances of ModifyPortLabel, however this instance was a " + childJob.getClass().getSimpleName();
          markAndRemoveChildJobWithError(iter, childJob, msg);
          continue ;
        }

        ModifyPortLabel mpl = (ModifyPortLabel)childJob;
        // x counts only accepted children. For example, children [A, wrongType, B] get result
        // indexes A=0 and B=1.
        mpl.setResultIndex(x);
        // The affected element is resolved against this coalesced job's owning element, not
        // against the child's.
        affectedElements.add(mpl.getJob().getCIMObjectPath(getOwningElement()));

        if (isFCPort) {
          changeFCportLabel(rmiObj, mpl, affectedElements, resourceNames);
        } else {
          SanRemote sanRemote;
          try {
            // The SanRemote is fetched again for each iSCSI child before its entry is added.
            sanRemote = rmiObj.keyValueAPI_GetSanRemote();
          } catch (RemoteException | NotBoundException e) {
            Throwable t = e;
            while (null != t.getCause()) {
              t = t.getCause();
            }
            throw new WBEMException((short) WBEMException.CIM_ERR_FAILED,
                "Error getting SanRemote object", null, t);

          }

          changeiSCSIPortLabel(rmiObj, mpl, affectedElements, resourceNames, sanRemote);
        }

        x++;
      }

      setItemQueue(resourceNames);
      return isFCPort;
    } catch (Throwable t) {
      throw new WBEMException((short) WBEMException.CIM_ERR_FAILED,
          "Exception occurred building RMI Objects: " + t, null, t);
    }
  }
}
