/*
 * Merges DeleteThinVolume child jobs into one request that releases their volumes. executeJob
 * stores the children and creates and starts the concrete job. createEXDPGOperationObjects then
 * builds a single EXDsetAOUReleaseVvol input, passes it one EXDPGOperation for each accepted
 * child, taken from that child's DeviceNumber, and records those children as affected elements.
 * The input runs as a one-element queue through apply2.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDPGOperation;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedDeleteThinVolumeJob extends Coalescable {
	private Robj_interface_EXDsetAOUReleaseVvol_IN createEXDPGOperationObjects() throws WBEMException {
		Robj_interface_EXDsetAOUReleaseVvol_IN ret = null;
		
		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
			ret = (Robj_interface_EXDsetAOUReleaseVvol_IN) rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDSETAOURELEASEVVOL_IN);
			final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			int x = 0;
			// Children that are not DeleteThinVolume are removed with an error. x gives each
			// accepted child a gap-free result index, so results can be matched back.
			final Iterator<AbstractJobImpl> iter = this.getAbstractJobImpls().iterator();

			while (iter.hasNext()) {
				final AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof DeleteThinVolume)) {
					final String msg = "Expected all elements of the list to contain instances of "
							+ "DeleteThinVolume, however this instance was a "
							+ childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}
				
				childJob.setResultIndex(x);
				// The child's action item is cast to DeviceNumber; its FB4 and PG values are
				// copied into a new operation object.
				final DeviceNumber dn = (DeviceNumber) childJob.getActionItem();
				final Robj_interface_EXDPGOperation vvolData = (Robj_interface_EXDPGOperation) rmiObj
						.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDPGOPERATION);
				vvolData.setIFB4(dn.getFb4());
				vvolData.setIPG(dn.getPg());
				// Each accepted child's operation is handed to setRobjPG on the same input object.
				ret.setRobjPG(vvolData);
				
				// Add the child job to the coalesced job as an affected element
				affectedElements.add(childJob.getJob().getCIMObjectPath(this.getOwningElement()));
				x++;
			}
			
			// Add the affected elements to this (the coalsced parent)
			setAffectedElements(affectedElements);
		} catch (SANRmiException sre) {
			// Backend exceptions are logged and rethrown as CIM_ERR_FAILED, so executeJob stops
			// before apply2.
			final String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
			mLogger.log(Level.SEVERE, msg, sre);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
		} catch (RemoteException re) {
			final String msg = "Remote Exception with backend: " + re;
			mLogger.log(Level.SEVERE, msg, re);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
		return ret;
	}
	
	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException {
		// The child list is stored and the concrete job created from it before logging, starting
		// the job and building the input.
		setAbstractJobImpls(abstractItems);
		createConcreteJobFromAbstractJobs();
		
		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);
		// A failure while building the input is not caught here and leaves executeJob before the
		// queue is applied.
		final Robj_interface_EXDsetAOUReleaseVvol_IN rmiDelObject = createEXDPGOperationObjects();
		
		final Queue<Robj_interface_EXDsetAOUReleaseVvol_IN> rmiAction = new LinkedList<Robj_interface_EXDsetAOUReleaseVvol_IN>();
		rmiAction.add(rmiDelObject);
		setItemQueue(rmiAction);
		apply2();
	}
}
