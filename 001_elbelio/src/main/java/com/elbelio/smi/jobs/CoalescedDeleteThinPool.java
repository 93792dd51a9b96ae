/*
 * Deletes several thin pools in one backend call by merging DeleteThinPool child jobs. executeJob
 * stores the children and creates and starts the concrete job. createPOOLsetDeletePoolIN then
 * builds a single delete-pool input with one PoolData entry for each accepted child and records
 * those children as affected elements. That input runs as a one-element queue through apply2.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLsetDeletePool_IN;
import lanvivan.common.Robj_interface_PoolData;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedDeleteThinPool extends Coalescable {
	private Robj_interface_POOLsetDeletePool_IN createPOOLsetDeletePoolIN() throws WBEMException {
		Robj_interface_POOLsetDeletePool_IN setDeletePool_IN = null;
		
		// Children that are not DeleteThinPool are removed with an error. Each accepted child's
		// result index is its slot in poolData, which matches the results back to the children.
		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
			final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			setDeletePool_IN = (Robj_interface_POOLsetDeletePool_IN) rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLSETDELETEPOOL_IN);
			
			// Create the pool data object
			final List<AbstractJobImpl> childJobs = this.getAbstractJobImpls();
			// Sized from the full child list before any are removed, so slots past the last
			// accepted child stay null; e.g. children A, B (wrong type) and C fill slots 0 and 1
			// and leave slot 2 null.
			final Robj_interface_PoolData[] poolData = new Robj_interface_PoolData[childJobs.size()];
			int x = 0;
			final Iterator<AbstractJobImpl> iter = this.getAbstractJobImpls().iterator();
			
			while (iter.hasNext()) {
				final AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof DeleteThinPool)) {
					final String msg = "Expected all elements of the list to contain instances of "
							+ "DeleteThinPool, however at this instance was a "
							+ childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}
				
				childJob.setResultIndex(x);
				final ThinPool tp = (ThinPool) childJob.getActionItem();
				// Each entry gets a new backend object holding the pool id from the child's
				// ThinPool, kind 2 and an error code starting at 0.
				poolData[x] = (Robj_interface_PoolData) rmiObj
						.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLDATA);
				poolData[x].setSPoolId(tp.getPoolID());
				poolData[x].setByPoolKind((byte) 2);
				poolData[x].setLErrorCode(0L);
				
				// Add the child job to the coalesced job as an affected element
				affectedElements.add(childJob.getJob().getCIMObjectPath(this.getOwningElement()));
				x++;
			}
			
			// Add the affected elements to this (the coalsced parent)
			setAffectedElements(affectedElements);
			setDeletePool_IN.setObjPoolData(poolData);
		} catch (SANRmiException sre) {
			final String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
			mLogger.log(Level.SEVERE, msg, sre);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
		} catch (RemoteException re) {
			final String msg = "Remote Exception with backend: " + re;
			mLogger.log(Level.SEVERE, msg, re);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
		return setDeletePool_IN;
	}
	
	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		// The child list is stored before the concrete job is created from it, and both are in
		// place before the input is built.
		setAbstractJobImpls(actionItems);
		createConcreteJobFromAbstractJobs();
		
		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);
		// No exception is caught in this method, so a failure while building the input leaves
		// executeJob at once.
		final Robj_interface_POOLsetDeletePool_IN rmiDelObject = createPOOLsetDeletePoolIN();
		
		final Queue<Robj_interface_POOLsetDeletePool_IN> rmiAction = new LinkedList<Robj_interface_POOLsetDeletePool_IN>();
		rmiAction.add(rmiDelObject);
		setItemQueue(rmiAction);
		apply2();
	}
}
