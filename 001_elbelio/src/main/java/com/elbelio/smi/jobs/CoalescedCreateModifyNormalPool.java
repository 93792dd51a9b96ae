/*
 * Sends every CreateModifyNormalPool child of a coalesced job to the array as one
 * "MNTcreateParityGroups" key/value request. Each child adds one parity group, with its id pair,
 * RAID level and drives. The request is built on the first accepted child, and children of any
 * other class go to markAndRemoveChildJobWithError and add nothing. Each child's position in the
 * request is kept as its result index, and that index picks its entry in the response's
 * "ParityGroups" list. An error code on the whole response fails the coalesced job, while an error
 * code on one group is set only on that group's child.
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
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Creates the parity groups of CreateModifyNormalPool children with one "MNTcreateParityGroups"
 * request, the twin of CoalescedDeleteNormalPool: a group that fails sets its error on its child.
 */
public class CoalescedCreateModifyNormalPool extends Coalescable {

	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		setAbstractJobImpls(actionItems);
		createConcreteJobFromAbstractJobs();

		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);

		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
			final SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
			final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			SanData generalParam = null;
			SanRequest sanRequest = null;
			SanList pgs = null;
			// Counts only accepted children, so it matches the child's position in pgs. With
			// children [pool, volume, pool], the pools get indexes 0 and 1 and the volume gets
			// none.
			int x = 0;
			for (Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator(); iter.hasNext();) {
				final AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof CreateModifyNormalPool)) {
					markAndRemoveChildJobWithError(iter, childJob, "Expected all elements of the list to contain "
							+ "instances of CreateModifyNormalPool, however this job had a "
							+ childJob.getClass().getSimpleName());
					continue;
				}
				// The storage-info parameter and the request are made once, from the first
				// accepted child's client IP, and the later children share them. If no child is
				// accepted, sanRequest stays null and the check after the loop throws.
				if (null == sanRequest) {
					generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, childJob.getClientIP());
					sanRequest = sanRemote.newRequest(generalParam, "MNTcreateParityGroups");
					pgs = sanRequest.newList("ParityGroups");
				}
				childJob.setResultIndex(x++);
				final CreateModifyNormalPool child = (CreateModifyNormalPool) childJob;
				final SanObject pg = pgs.addObj();
				// A parity group is identified by the pair of the child's Fb4 and Pg values.
				pg.putIntArray("Id", new int[] { child.getFb4(), child.getPg() });
				pg.putInt("RaidLevel", child.getRaidLvl());
				final SanList drives = pg.newList("Drives");
				// Each PDEV entry of the child adds one drive, identified by its cdev and rdev
				// pair.
				for (PDEVInfoEntry pdev : child.getActionItem()) {
					drives.addObj().putIntArray("Id", new int[] { pdev.getCdev(), pdev.getRdev() });
				}
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			// The affected elements are set before the empty check, so they are recorded even when
			// the job then fails for lack of a request.
			setAffectedElements(affectedElements);
			if (null == sanRequest) {
				throw new WBEMException("No CreateModifyNormalPool job to run");
			}

			getHitachiJobServiceObject().updateServerJobPercentComplete(75, true);
			// invoke uses the same generalParam and sanRemote that built the request.
			final SanResponse response = invoke(rmiObj, generalParam, sanRequest, sanRemote);
			if (0 != response.errorCode()) {
				// For a request-level error, the message id pair is read from the response's
				// ErrorInfo object, and at least two ints are expected.
				final int[] message = response.getObj("ErrorInfo").getIntArray("MessageId");
				throw new WBEMException(String.format("Creating pool failed with code %d, message %d-%d",
						response.errorCode(), message[0], message[1]));
			}

			// Each group's own result ends its child with an error.
			final SanList results = response.getList("ParityGroups");
			for (AbstractJobImpl child : getAbstractJobImpls()) {
				// The child's result index selects the group at that position in the response
				// list, which keeps the order the groups were added in.
				final SanObject errorInfo = results.getObj(child.getResultIndex()).getObj("ErrorInfo");
				final int errorCode = errorInfo.getInt("ErrorCode");
				if (0 != errorCode) {
					final int[] msgID = errorInfo.getIntArray("MessageId");
					// Only this child gets the error. The loop goes on, and the coalesced job is
					// still marked done below.
					child.setError(new WBEMException(String.format("ErrorCode: %d, Message: %d-%d", errorCode, msgID[0], msgID[1])));
				}
			}
		} catch (NotBoundException | SanDataException | SanRmiException | RemoteException e) {
			// Walks to the deepest cause so the thrown WBEMException carries the root failure
			// rather than its wrappers.
			Throwable t = e;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
		}
		// Reached only when nothing above threw. Any WBEMException leaves the method before this
		// line.
		markServerJobDone();
	}
}
