/*
 * Deletes a batch of host groups or iSCSI targets, together with their LU paths and, when asked,
 * the volumes behind them, as one coalesced job built from DeleteProtocolController children.
 * executeJob first runs processChildJobs, which fills the queues: LU path deletions go into
 * luPaths, host group deletions into hostGroups, and one shared iSCSI target request into
 * iSCSITargets. Volumes go to lazily created normal and thin volume workers. The batches then run
 * in a fixed order (LU paths, host groups, iSCSI targets, normal volumes, thin volumes), and the
 * children's percent complete is raised between stages. Any failure gives every remaining child
 * return value 2, and the server job is marked done either way.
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
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.jobs.workers.DeleteNormalVolumes;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;

/**
 * This coalesces requests to delete protocol controller requests. It inherits
 * from Coalescable because we wish to incrementally set percentages - as child
 * operations complete we want to be able to reflect this back to GUI.
 * 
 * 
 */
public class CoalescedDeleteProtocolController extends Coalescable {
	
	// These collect the queued requests built from the child jobs
	LinkedList<Object> luPaths = new LinkedList<Object>();
	/**
	 * Filled by PortandHostGroupInfo.deleteHostGroup, once for each child that has a host group;
	 * executeJob runs it through setItemQueue and apply(false) right after the LU path batch.
	 */
	LinkedList<Object> hostGroups = new LinkedList<Object>();
	/**
	 * Holds either nothing or exactly two entries: the general parameter followed by the
	 * SanRequest that gathers every iSCSI target. getKeyValueObjects keeps that order and
	 * deleteISCSITargets polls in it; the request is cast back from SanData on the way out.
	 */
	LinkedList<SanData> iSCSITargets = new LinkedList<SanData>();
	
	/**
	 * Stays null until processDeleteVolumes finds an internal volume to delete. It is then shared
	 * by all children, so doDeleteNormalVolumes sends one request for every such volume.
	 */
	DeleteNormalVolumes delNormalVols = null;
	/**
	 * Stays null until processDeleteVolumes finds an AOU volume; like the normal worker, it is
	 * created once and collects the volumes of all children.
	 */
	com.elbelio.smi.jobs.workers.DeleteThinVolume delThinVols = null;
		
	/**
	 * deleteIScsiTargets will use the following order in the LinkedLists: iSCSITargets.poll =
	 * SanData generalParameter iSCSITargets.poll = SanRequest
	 */
	private void deleteISCSITargets() throws WBEMException {
		// executeJob calls this only when iSCSITargets is non-empty, so the two polls below return
		// the parameter and request queued by getKeyValueObjects and leave the queue empty.
		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
			
			final SanData generalParameter = iSCSITargets.poll();
			final SanRequest request = (SanRequest) iSCSITargets.poll();
			final SanResponse response = invoke(rmiObj, generalParameter, request, rmiObj.keyValueAPI_GetSanRemote());
			// A non-zero error code becomes a WBEMException built from the code and the first two
			// MessageId values in ErrorInfo; executeJob catches it and gives all children return
			// value 2.
			if (0 != response.errorCode()) {
				final SanObject errorInfo = response.getObj("ErrorInfo");
				final int[] message = errorInfo.getIntArray("MessageId");
				final String msg = String.format("Deleting iSCSI Target failed with code %d, message %d-%d",
						response.errorCode(), message[0], message[1]);
				throw new WBEMException(msg);
			}
		} catch (final SanDataException e) {
			// Each checked backend exception is wrapped as CIM_ERR_FAILED, so executeJob only sees
			// WBEMException.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		} catch (final RemoteException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		} catch (final NotBoundException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}
	
	/**
	 * This does the job of digging out the data from the DeleteNormalVolumes
	 * class and executing it.
	 */
	private void doDeleteNormalVolumes() throws WBEMException {
		// Null means no child asked for an internal volume to be deleted, so no request is sent.
		if (null == delNormalVols) {
			return;
		}
		
		try {
			// Every volume added through addDN goes out in this one call, using the cache object
			// and client IP the worker was created with.
			final SanResponse response = invoke(delNormalVols.getRmiObject(), delNormalVols.getGeneralParameter(),
					delNormalVols.getRequest(), delNormalVols.getSanRemote());
			if (0 != response.errorCode()) {
				final SanObject errorInfo = response.getObj("ErrorInfo");
				final int[] message = errorInfo.getIntArray("MessageId");
				final String msg = String.format("Deleting iSCSI Target failed with code %d, message %d-%d",
						response.errorCode(), message[0], message[1]);
				throw new WBEMException(msg);
			}
		} catch (SanDataException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "SanDataException while invoking Key/Value API for "
					+ "deleting norma volumes.", null, e);
		}
	}
	
	/**
	 * This does the job of digging out the data from the DeleteThinVolume class
	 * and executing it.
	 */
	private void doDeleteThinVolumes() throws WBEMException {
		// Null means no AOU volume was queued by any child.
		if (null == delThinVols) {
			return;
		}
		
		// The worker's release object is run through the parent's item queue as a one-element
		// queue with apply2, the same way the other coalesced thin jobs run theirs.
		Queue<Robj_interface_EXDsetAOUReleaseVvol_IN> rmiAction = new LinkedList<Robj_interface_EXDsetAOUReleaseVvol_IN>();
		rmiAction.add(delThinVols.getReleaseVol());
		setItemQueue(rmiAction);
		apply2();
	}
	
	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		try {
			// The child list is stored before the concrete job is created from it; the log line
			// and the steps below read the job and the children.
			setAbstractJobImpls(actionItems);
			createConcreteJobFromAbstractJobs();
			
			mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
			
			markServerJobStarted(0);
			// A child that ends with code 5 makes processChildJobs throw, which skips every batch
			// below and lands in the catch.
			this.processChildJobs();
			updateChildrenJobPercentComplete(15);
			
			// LU path deletions run first, before host groups, iSCSI targets and volumes; an empty
			// list is skipped, e.g. when every child was removed.
			if (!this.luPaths.isEmpty()) {
				setItemQueue(this.luPaths);
				apply(false);
			}
			
			// Update children job percent complete
			updateChildrenJobPercentComplete(30);
			// Host group deletions run only after the LU path batch has been applied.
			if (!this.hostGroups.isEmpty()) {
				setItemQueue(this.hostGroups);
				apply(false);
			}
			
			// Update children job percent complete
			updateChildrenJobPercentComplete(50);
			// deleteISCSITargets relies on this check, because it polls the queue without testing
			// for empty.
			if (!this.iSCSITargets.isEmpty()) {
				deleteISCSITargets();
			}
			
			// Update children job percent complete
			updateChildrenJobPercentComplete(70);
			
			// Volume deletions come last, after their LU paths are gone; each helper returns at
			// once when its worker is null.
			doDeleteNormalVolumes();
			
			// Update children job percent complete
			updateChildrenJobPercentComplete(85);
			doDeleteThinVolumes();
			
		} catch (Throwable t) {
			// Children already removed by processChildJobs keep their own error. Each child still
			// in the list gets 2, which overrides values such as 4096 set earlier, even when some
			// batches have already run.
			mLogger.log(Level.SEVERE, "Exception processing DeleteProtocolController", t);
			for (AbstractJobImpl child : this.getAbstractJobImpls()) {
				((DeleteProtocolController) child).setRetVal(ProviderConstants.UINT32_TWO);
			}
		}
		
		// The job is always marked done, also after a failure
		markServerJobDone();
	}
	
	/**
	 * This creates or returns a DeleteNormalVolumes object as needed.
	 * 
	 * @param rmiObj
	 * @param clientIP
	 * @return
	 * @throws WBEMException
	 */
	private DeleteNormalVolumes getDelNormalVols(RMIObjectCache rmiObj, String clientIP) throws WBEMException {
		// Created on the first internal volume and reused afterwards, so the rmiObj and clientIP
		// of that first call serve the whole batch and later arguments are ignored.
		if (null == delNormalVols) {
			delNormalVols = new DeleteNormalVolumes(rmiObj, clientIP);
		}
		return delNormalVols;
	}
	
	private com.elbelio.smi.jobs.workers.DeleteThinVolume getDelThinVols(RMIObjectCache rmiObj) throws WBEMException {
		// Same lazy creation for AOU volumes; once the worker exists, later rmiObj arguments are
		// ignored.
		if (null == delThinVols) {
			delThinVols = new com.elbelio.smi.jobs.workers.DeleteThinVolume(rmiObj);
		}
		return delThinVols;
	}
	
	/**
	 * getKeyValueObjects will put the stuff into LinkedLists for later action
	 * of iSCSI target deletion.
	 * 
	 * @param rmiObj
	 * @param dpc
	 * @param target
	 * @throws WBEMException
	 */
	private void getKeyValueObjects(RMIObjectCache rmiObj, DeleteProtocolController dpc,
			ISCSITargetPort.ISCSITarget target) throws WBEMException {
		try {
			final SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
			SanData generalParam = null;
			SanRequest sanrequest = null;
			
			// The first iSCSI child creates the parameter and a LUNMdeleteiScsiTarget request.
			// Later children take the pair out and offer it back in the same order, so the queue
			// always ends as parameter then request, and all targets share one request.
			if (iSCSITargets.isEmpty()) {
				generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, dpc.getClientIP());
				rmiObj.addAccountInfo(generalParam);
				sanrequest = sanRemote.newRequest(generalParam, "LUNMdeleteiScsiTarget");
			} else {
				generalParam = iSCSITargets.poll();
				sanrequest = (SanRequest) iSCSITargets.poll();
			}
			iSCSITargets.offer(generalParam);
			iSCSITargets.offer(sanrequest);
			
			// Create the iSCSIPorts list if the request has none yet
			SanList iSCSIPorts = sanrequest.getList("iScsiPorts");
			if (null == iSCSIPorts) {
				iSCSIPorts = sanrequest.newList("iScsiPorts");
			}
			
			// Each target adds its own port entry with a one-element iScsiTargets list, even when
			// targets share a port; e.g. targets 3 and 4 on port 1 give two port objects, both
			// with Id 1.
			final SanObject iSCSIPort = iSCSIPorts.addObj();
			iSCSIPort.putInt("Id", target.getPortID());
			
			// Add the target entry under the port
			final SanList targetList = iSCSIPort.newList("iScsiTargets");
			final SanObject targetObj = targetList.addObj();
			targetObj.putInt("Id", target.getId());
		} catch (RemoteException e) {
			// The cause chain is walked to its root, so the WBEMException carries the innermost
			// exception and not the wrapper.
			Throwable t = e;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
		} catch (SanDataException e) {
			Throwable t = e;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
		} catch (SanRmiException e) {
			Throwable t = e;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
		} catch (NotBoundException e) {
			Throwable t = e;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
		}
	}
	
	/**
	 * process a given list of DeleteProtocolControllers as child jobs
	 */
	private void processChildJobs() throws WBEMException {
		// x counts the accepted children and becomes each one's result index, so the indices stay
		// 0 to n-1 without gaps when children are removed.
		int x = 0;
		final Iterator<AbstractJobImpl> iter = this.getAbstractJobImpls().iterator();
		FCPort fcPort = null;
		// The cache object is looked up once and used for every child.
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(this.getAbstractJobImpls().size());

		while (iter.hasNext()) {
			final AbstractJobImpl childJob = iter.next();
			// Removal goes through the iterator, so the child list shrinks safely while it is
			// being walked.
			if (!(childJob instanceof DeleteProtocolController)) {
				final String msg = "Expected all elements of the list to contain instances of "
						+ "DeleteProtocolController,  however this instance was a "
						+ childJob.getClass().getSimpleName();
				markAndRemoveChildJobWithError(iter, childJob, msg);
				continue;
			}
			
			final DeleteProtocolController dpc = (DeleteProtocolController) childJob;
			
			// Find FC Port
			PortandHostGroupInfo phg = null;
			ISCSITargetPort.ISCSITarget target = null;
			short portID;
			
			// A host group takes precedence; the iSCSI target is used only when it is null. A
			// child with neither is removed with return value 2.
			phg = dpc.getHostGroup();
			if (null != phg) {
				portID = phg.getPortID();
			} else {
				target = dpc.getiSCSITarget();
				if (null == target) {
					final String msg = String.format("Unable to find HostGroup or iSCSITarget: %s", dpc);
					
					markAndRemoveChildJobWithError(iter, childJob, msg);
					dpc.setRetVal(ProviderConstants.UINT32_TWO);
					continue;
				}
				// The target's port id is narrowed to short so that both kinds of child share one
				// FCPort lookup.
				portID = (short) target.getPortID();
			}
			// Both kinds of child look up their port with FCPort.find over ALL port types; a miss,
			// or a null rmiObj, removes the child with return value 5.
			fcPort = FCPort.find(portID, FCPort.PortTypeRequested.ALL, rmiObj);
			
			if ((null != fcPort) && (null != rmiObj)) {
				childJob.setResultIndex(x);
				// processLUPaths queues the child's paths and sets its return value before the
				// host group or target is queued.
				processLUPaths(rmiObj, dpc);
				// A child without a host group only reaches here with a non-null target, which was
				// checked above.
				if (null == phg) {
					getKeyValueObjects(rmiObj, dpc, target);
				} else {
					PortandHostGroupInfo.deleteHostGroup(hostGroups, rmiObj.getSMISMappingContainer(),
							phg.getPortID(), phg.getHostgroupID(), mLogger);
				}
				
				// A 5 from processLUPaths aborts the whole coalesced job: the exception leaves
				// before setAffectedElements, and executeJob gives the remaining children 2. A
				// 4096 does not abort.
				if (5L == dpc.getRetVal().longValue()) {
					throw new WBEMException("Child job failed with code 5: " + dpc);
				}
				
				x++;
				
				// Add the child job as an affected element
				affectedElements.add(childJob.getJob().getCIMObjectPath(childJob.getOwningElement()));
			} else {
				final String msg = String.format("Unable to find port for HostGroup: %s", dpc.getActionItem());
				
				dpc.setRetVal(ProviderConstants.UINT32_FIVE);
				markAndRemoveChildJobWithError(iter, childJob, msg);
			}
		}
		
		// Add the affected elements to this (the coalsced parent)
		setAffectedElements(affectedElements);
	}
	
	/**
	 * This method checks to see if we are to delete the underlying volume(s)
	 * from a LU Path delete operation
	 * 
	 * @param rmiObj
	 * @param lu
	 * @param dpc
	 * @return UINT32_ZED means we're good, anything else means we can't delete
	 * @throws WBEMException
	 */
	private UnsignedInteger32 processDeleteVolumes(RMIObjectCache rmiObj, LUPathObject lu, DeleteProtocolController dpc)
			throws WBEMException {
		// Starts at 0, which is also the result when volume deletion wasn't requested or no
		// DeviceNumber matches the path.
		UnsignedInteger32 retVal = ProviderConstants.UINT32_ZED;
		
		if (dpc.isDeleteVols()) {
			// The device number is rebuilt from the path's DKC, CU and LDEV and looked up by its
			// decimal string.
			final long dnNum = BaseDeviceNumber.makeUniqueDN(lu.getDKC(), lu.getCU(), lu.getLDEV());
			final DeviceNumber dn = DeviceNumber.find(Long.toString(dnNum), rmiObj);

			if (null != dn) {
				// The checks run in this order. A volume with more than one LU path is refused
				// with 4096 before its type is checked. AOU volumes go to the thin worker, QSV and
				// external volumes get 4096, internal volumes go to the normal worker, and any
				// other type gets 5.
				if (dn.getILUPathNumber() > 1) {
					retVal = ProviderConstants.UINT32_4096;
				} else if (dn.isAOUVol()) {
					delThinVols = getDelThinVols(rmiObj);
					delThinVols.addDN(dn);
				} else if (dn.isQSVvol()) {
					mLogger.log(Level.SEVERE, "Can not delete QSVvol: {0}", dn.getDn());
					retVal = ProviderConstants.UINT32_4096;
				} else if (dn.isExternal()) {
					mLogger.log(Level.SEVERE, "Can not delete external volumes: {0}", dn.getDn());
					retVal = ProviderConstants.UINT32_4096;
				} else if (dn.isInternalVolume()) {
					delNormalVols = getDelNormalVols(rmiObj, dpc.getClientIP());
					delNormalVols.addDN(dn);
				} else {
					mLogger.log(Level.SEVERE, "Unsupported volume type: {0}, DN: {1}", new Object[] { dn.getVolType(),
							dn });
					retVal = ProviderConstants.UINT32_FIVE;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * This method iterates over LUPaths. The use of a closable iterator here
	 * should help memory when the number of LU Path instances is large.
	 */
	private void processLUPaths(final RMIObjectCache rmiObj, final DeleteProtocolController dpc) throws WBEMException {
		// Becomes the child's return value: 0 when all went through, 4096 when some volume
		// couldn't be deleted, 5 on failure.
		UnsignedInteger32 retVal = ProviderConstants.UINT32_ZED;
		final PortandHostGroupInfo phg = dpc.getHostGroup();
		short portID;
		short hostID;
		
		// processChildJobs only calls this for a child with a host group or a non-null target, so
		// target is set in the else branch.
		if (null != phg) {
			portID = phg.getPortID();
			hostID = phg.getHostgroupID();
		} else {
			final ISCSITargetPort.ISCSITarget target = dpc.getiSCSITarget();
			portID = (short) target.getPortID();
			hostID = target.getId();
		}

		final ClosableAddableIteratorCB<LUPathObject> callback = new ClosableAddableIteratorCB<LUPathObject>();
		LUPathObject.getLUPaths(rmiObj, callback, portID, hostID, -1l);
		final CloseableAddableIterator<LUPathObject> iter = callback.getWrappedCloseableAddableIter();
		
		try {
		// The loop stops at the first 5 but keeps going after 4096, so the remaining paths are
		// still queued.
		while (iter.hasNext() && (5L != retVal.longValue())) {
			final LUPathObject lu = iter.next();
			
			try {
				// deleteLUPath adds the path to luPaths; a non-zero result means 5, and the volume
				// check is skipped for that path.
				if (0 != PortandHostGroupInfo.deleteLUPath(luPaths, rmiObj, portID, hostID, lu.getSLun())) {
					retVal = ProviderConstants.UINT32_FIVE;
				} else {
					final UnsignedInteger32 volRetVal = processDeleteVolumes(rmiObj, lu, dpc);
					// Once retVal is 4096, only a non-zero volume result replaces it, so a later 0
					// can't clear it. E.g. results 0, 4096, 0 leave 4096, while 0, 4096, 5 leave 5
					// and end the loop.
					if ((4096L != retVal.longValue()) || (0L != volRetVal.longValue())) {
						retVal = volRetVal;
					}
				}
			} catch (WBEMException we) {
				// An error on one path is logged and turned into 5, which ends the loop and does
				// not propagate.
				mLogger.log(Level.SEVERE, "Error processing delete LU request", we);
				retVal = ProviderConstants.UINT32_FIVE;
			} catch (Throwable e) {
				mLogger.log(Level.SEVERE, "Unexpected error deleting LUPaths", e);
				retVal = ProviderConstants.UINT32_FIVE;
			}
		}
		} finally {
			// The iterator is closed even when the loop ends early or throws.
			iter.close();
		}
		// processChildJobs reads this value right after the call to decide whether to abort the
		// job.
		dpc.setRetVal(retVal);
	}
}
