/*
 * Deletes one or more parity groups by sending one key/value API request that holds an entry for
 * every child job. executeJob gets the remote object, createRMIObjects builds the general
 * parameter and the request and queues them in that order, invoke sends both, and
 * checkIndividualPGs reads each per-group result back into its child job. The child list must be
 * in the same order when the request is built and when the response is read, because the position
 * x is the only link between a child and its result. A nonzero overall error code fails the whole
 * job before any per-group result is read.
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

/**
 * Deal with deleting one or more pools
 */
public class CoalescedDeleteNormalPool extends Coalescable {

	/**
	 * Check individual PGs for errors, and set them as mErrors on the child
	 * of the job item.
	 * @param rmiObj
	 * @param response
	 * @throws WBEMException if the job item for a PG cannot be found
	 */
	@SuppressWarnings("PMD.UnnecessaryBoxing")
	private void checkIndividualPGs(RMIObjectCache rmiObj,SanList response) throws WBEMException, SanDataException {
		// x walks the response list in the order the groups were added, so the first child reads
		// entry 0, the second reads entry 1, and so on.
		int x = 0;
		for(Iterator<AbstractJobImpl> childIter = getAbstractJobImpls().iterator();
		childIter.hasNext();) {
			// Get the child job
			DeleteNormalPool child = (DeleteNormalPool) childIter.next();
			SanObject result = response.getObj(x++);
			SanObject errorInfo = result.getObj("ErrorInfo");
			int errorCode = errorInfo.getInt("ErrorCode");
			// Zero means that group was deleted. Any other code marks only this child with an
			// error and leaves the other children and the overall job as they are.
			if ( 0 != errorCode ) {
				int[] msgID = errorInfo.getIntArray("MessageId");
				// TODO:  Find the combined message for prefix msgID[0]+"-"+msgID[1]
				// for the time being we will just print one message.
				String msg = String.format("ErrorCode: %d, Message: %d-%d", errorCode, msgID[0],msgID[1]);
				// For example, error code 5 with message ids 1 and 2 gives "ErrorCode: 5, Message:
				// 1-2".
				child.setError(new Throwable(msg));
			}
		}
	}

	/**
	 * Process the jobs -- that is generate RMIs to do actual work
	 * @param rmiObj
	 * @param sanRemote key/value API remote object
	 * @return queue holding the general parameter and the request
	 * @throws WBEMException
	 */
	private Queue<SanData> createRMIObjects(RMIObjectCache rmiObj, SanRemote sanRemote) throws WBEMException {
		// The caller polls this queue twice and expects the general parameter first and the
		// request second.
		Queue<SanData> ret = new LinkedList<SanData>();
		try {
			List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			SanData generalParam = null;
			SanRequest sanrequest = null;
			SanList pgs = null;
			int x = 0;
			for (Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator(); iter.hasNext();) {
				AbstractJobImpl childJob = iter.next();
				if (! (childJob instanceof DeleteNormalPool) ) {
					String msg = "Expected all elements of the list to contain " +
						"instances of DeleteNormalPool, however this job had a "+
						childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}
				// The general parameter, request and group list are built only for the first child
				// that passes the type check, using that child's client IP. Later children add to
				// the same list.
				if ( 0 == x ) {
					try {
						generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, childJob.getClientIP());
						sanrequest = sanRemote.newRequest(generalParam, "MNTdeleteParityGroups");
						pgs = sanrequest.newList("ParityGroups");
						if ( null == pgs ) {
							throw new SanDataException("SanRequest.newList failed");
						}
					} catch (SanDataException e) {
						// Walks to the deepest cause so that the WBEMException carries the root
						// error rather than the wrappers.
						Throwable t = e;
						while ( null != t.getCause() ) {
							t = t.getCause();
						}
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects: "+t, null, t);
					} catch (SanRmiException e) {
						Throwable t = e;
						while ( null != t.getCause() ) {
							t = t.getCause();
						}
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects: "+t, null, t);
					}
				}

				// To be checked in checkIndividualPGs quickly
				childJob.setResultIndex(x++);

				try {
					SanObject pg = pgs.addObj();
					DeleteNormalPool child = (DeleteNormalPool) childJob;
					// Each group entry holds a two-int Id: the FB4 value first, then the PG
					// number.
					pg.putIntArray("Id", new int[]{child.getFB4(), child.getPG()});
				} catch (SanDataException e) {
					Throwable t = e;
					while ( null != t.getCause() ) {
						t = t.getCause();
					}
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value object for LDEV", null, t);
				}
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			setAffectedElements(affectedElements);
			ret.offer(generalParam);
			ret.offer(sanrequest); 
		} catch (RemoteException re) {
			String msg = "Remote Exception with backend: "+re;
			mLogger.log(Level.SEVERE, msg,re); 
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
		return ret;
	}

	// javadoc in base class
	@Override
	@SuppressWarnings("PMD.UnnecessaryBoxing")
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		setAbstractJobImpls(actionItems);
		createConcreteJobFromAbstractJobs();

		mLogger.log(Level.INFO,"CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);

		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
		RMIObjectCache rmiObj = device.getRMIObject();

		// Get the key/value API remote object.
		SanRemote sanRemote;
		// Both lookup failures are unwrapped to their root cause before being wrapped as
		// CIM_ERR_FAILED.
		try {
			sanRemote = rmiObj.keyValueAPI_GetSanRemote();
		} catch (RemoteException e) {
			Throwable t = e;
			while ( null != t.getCause() ) {
				t = t.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting SanRemote object", null, t);
		} catch (NotBoundException e) {
			Throwable t = e;
			while ( null != t.getCause() ) {
				t = t.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting SanRemote object", null, t);
		}

		Queue<SanData> rmiObjects = createRMIObjects(rmiObj,sanRemote);

		// Progress is set to 75 for the server job and 50 for the children before the request is
		// sent.
		getHitachiJobServiceObject().updateServerJobPercentComplete(75,true);

		updateChildrenJobPercentComplete(50);

		// Go deleting the PGs.
		SanResponse response = invoke(rmiObj, rmiObjects.poll(), (SanRequest)rmiObjects.poll(),sanRemote);

		try {
			// A nonzero top-level code throws here, so the per-group check and markServerJobDone
			// are skipped.
			if ( 0 != response.errorCode() ) {
				SanObject errorInfo = response.getObj("ErrorInfo");
				int[] message = errorInfo.getIntArray("MessageId");
				// TODO: Find the combined message for MessageId[0]+"-"+MessageId[1]
				String msg = String.format("Deleting pool failed with code %d, message %d-%d",
					response.errorCode(), message[0], message[1]);
				throw new WBEMException(msg);
			}

			getHitachiJobServiceObject().updateServerJobPercentComplete(99,true);
			updateChildrenJobPercentComplete(75);

			// Reached only on overall success; individual groups can still carry their own error
			// codes.
			checkIndividualPGs(rmiObj, response.getList("ParityGroups"));
			markServerJobDone();
		} catch (SanDataException e) {
			// A failure while reading response fields becomes a CIM_ERR_FAILED WBEMException.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),null,e);
		}
	}

}
