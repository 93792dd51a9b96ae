/*
 * Runs a batch of child jobs as one storage request. executeJob records the children and marks the
 * job started. It then creates the request from the first valid child, adds a port entry per child
 * through addGroup, invokes the request and checks its error code. Children that are not
 * ExposeHidePaths are marked in error and removed, and only the rest get result indexes and
 * affected elements. A response error code, or any RMI or data failure, ends as a WBEMException,
 * so markServerJobDone runs only on success.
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
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Exposes (LUNMcreateLuPaths) or hides (LUNMdeleteLuPaths) the LU paths and initiators of the
 * ExposeHidePaths children with one request: per child its port, its host group or iSCSI target
 * (exposing makes a missing one, with the child's name and host mode, and a new target's iSCSI name),
 * its initiators, and its LUNs in ascending order with, when exposing, their LDEVs. Each LUN is
 * handed to its child (setLuNums) to wait for.
 */
public class CoalescableExposePathsJob extends Coalescable {

	/**
	 * When true, the request also carries group names, host modes, new iSCSI names and LDEVs; when
	 * false, only ports, groups, initiators and LUNs.
	 */
	private final boolean exposePaths;

	public CoalescableExposePathsJob(boolean exposePaths) {
		this.exposePaths = exposePaths;
	}

	@Override
	protected void executeJob(List<AbstractJobImpl> jobList) throws WBEMException {
		setAbstractJobImpls(jobList);
		createConcreteJobFromAbstractJobs();

		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(0);

		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
			final SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
			final List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			SanData generalParam = null;
			SanRequest sanRequest = null;
			SanList ports = null;
			int x = 0;
			for (Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator(); iter.hasNext();) {
				final AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof ExposeHidePaths)) {
					markAndRemoveChildJobWithError(iter, childJob, "Expected all elements of the list to contain "
							+ "instances of ExposeHidePaths, however this instance was a "
							+ childJob.getClass().getSimpleName());
					continue;
				}
				// The request is created lazily from the first valid child's client IP. If no
				// child is valid it stays null, and the check after the loop throws.
				if (null == sanRequest) {
					generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, childJob.getClientIP());
					rmiObj.addAccountInfo(generalParam);
					sanRequest = sanRemote.newRequest(generalParam, exposePaths ? "LUNMcreateLuPaths" : "LUNMdeleteLuPaths");
					ports = sanRequest.newList("Ports");
				}
				// Indexes count only accepted children: for children A, an invalid one, and B, A
				// gets 0 and B gets 1.
				childJob.setResultIndex(x++);
				addGroup(rmiObj, ports, (ExposeHidePaths) childJob);
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			// Affected elements are set before the empty check, so they are recorded even when the
			// job then fails.
			setAffectedElements(affectedElements);
			if (null == sanRequest) {
				throw new WBEMException("No ExposeHidePaths job to run");
			}

			// Progress is reported as 50 percent just before the request is sent.
			getHitachiJobServiceObject().updateServerJobPercentComplete(50, true);
			final SanResponse response = invoke(rmiObj, generalParam, sanRequest, sanRemote);
			if (0 != response.errorCode()) {
				// The first two MessageId entries are formatted as "first-second" in the error
				// text.
				final int[] message = response.getObj("ErrorInfo").getIntArray("MessageId");
				throw new WBEMException(String.format("%s failed with code %d, message %d-%d",
						exposePaths ? "Exposing paths" : "Hiding paths", response.errorCode(), message[0], message[1]));
			}
		} catch (NotBoundException | SanDataException | SanRmiException | RemoteException e) {
			// The cause chain is walked to its root, which becomes the cause of the CIM_ERR_FAILED
			// exception. WBEMExceptions thrown inside the try are not caught here and propagate
			// unchanged.
			Throwable t = e;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
		}
		markServerJobDone();
	}

	/** The child's port entry with its group: name, host mode, initiators and LUNs. */
	private void addGroup(RMIObjectCache rmiObj, SanList ports, ExposeHidePaths child)
			throws SanDataException, WBEMException {
		final ExposeHidePathsData data = child.getActionItem();
		// Each child adds its own port entry with exactly one group, even when several children
		// share a port.
		final SanObject port = ports.addObj();
		port.putInt("Id", data.getPortNum());
		final SanObject group = port.newList("Groups").addObj();
		group.putInt("Id", data.getHostGrp());
		if (exposePaths) {
			// A group name is sent only when the child has an element name.
			if (null != data.getElementName()) {
				group.putString("Name", data.getElementName());
			}
			group.putInt("HostMode", data.getHostMode());
			if (!data.isFC()) {
				final ISCSITargetPort targetPort = ISCSITargetPort.find(rmiObj, data.getPortNum());
				// For a non-FC port, an iSCSI name is generated only when the port exists and has
				// no target with this host group ID yet, i.e. when the target is about to be
				// created.
				if (null != targetPort && null == targetPort.getTarget(data.getHostGrp())) {
					group.putString("iScsiName",
							targetPort.createNewTargetName(targetPort.getLocationName(), data.getHostGrp(), null));
				}
			}
		}
		final SanList initiators = group.newList("Initiators");
		// A null initiator list still yields an empty Initiators list.
		if (null != data.getInitiatorPorts()) {
			for (String initiator : data.getInitiatorPorts()) {
				initiators.addObj().putString("Name", initiator);
			}
		}
		// LUNs in ascending order: the child binary-searches the list setLuNums builds.
		final SanList luns = group.newList("Luns");
		final short[] lunNums = data.getsLunNums();
		// The indexes are sorted rather than the LUN numbers, so each LUN keeps its own LDEV
		// entry. For example, lunNums {5, 2, 9} give order {1, 0, 2}: LUNs 2, 5 and 9 are sent
		// with luVals[1], luVals[0] and luVals[2].
		final Integer[] order = new Integer[null == lunNums ? 0 : lunNums.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> Short.compare(lunNums[a], lunNums[b]));
		for (int i : order) {
			final SanObject lun = luns.addObj();
			lun.putInt("Lun", lunNums[i]);
			if (exposePaths) {
				// Only the first three entries of each LDEV value are sent.
				final short[] ldev = data.getLuVals()[i];
				lun.putIntArray("Ldev", new int[] { ldev[0], ldev[1], ldev[2] });
			}
			// setLuNums receives the child's LUNs one at a time, in ascending order.
			child.setLuNums(lunNums[i]);
		}
	}
}
