package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Job that deletes a host group of a Fibre Channel port or a target of an iSCSI port, with its LU
 * paths and, when asked, the volumes only it maps (DeleteProtocolController).
 * CoalescedDeleteProtocolController sets the method's return value: 0 done, 2 failed, 5 no port or
 * an unsupported volume, 4096 a volume kept; the method has no Job, so its caller waits for the
 * return value with waitForRetVal.
 */
public class DeleteProtocolController extends AbstractJobImpl implements HitachiJobCallbackIF {

	private final PortandHostGroupInfo hostGroup;
	private final ISCSITargetPort.ISCSITarget iSCSITarget;
	private final boolean deleteVols;
	private volatile UnsignedInteger32 retVal = ProviderConstants.UINT32_ZED;

	/**
	 * @param hostGroup the host group to delete
	 * @param deleteVols whether to delete the volumes only the host group maps (DeleteUnits)
	 * @param protocolController the path of the host group's protocol controller
	 */
	public DeleteProtocolController(String pUserName, String pIPAddress, CIMObjectPath owningService,
			PortandHostGroupInfo hostGroup, boolean deleteVols, CIMObjectPath protocolController) throws WBEMException {
		this(hostGroup.getSerialNumber(), pUserName, pIPAddress, owningService, hostGroup, null, deleteVols,
				protocolController);
	}

	/**
	 * @param target the iSCSI target to delete
	 */
	public DeleteProtocolController(String pUserName, String pIPAddress, CIMObjectPath owningService,
			ISCSITargetPort.ISCSITarget target, boolean deleteVols, CIMObjectPath protocolController) throws WBEMException {
		this(target.getSerialNumber(), pUserName, pIPAddress, owningService, null, target, deleteVols,
				protocolController);
	}

	private DeleteProtocolController(String serial, String pUserName, String pIPAddress, CIMObjectPath owningService,
			PortandHostGroupInfo hostGroup, ISCSITargetPort.ISCSITarget target, boolean deleteVols,
			CIMObjectPath protocolController) throws WBEMException {
		super(serial, "DeleteProtocolController", pUserName, pIPAddress, owningService,
				"HITACHI_AffectedJobElementSCSIProtocolController", "HITACHI_ControllerCSOwningJobElement", null);
		this.hostGroup = hostGroup;
		this.iSCSITarget = target;
		this.deleteVols = deleteVols;
		setActionItem(null != hostGroup ? hostGroup : target);
		setCallback(this);
		setAffectedElements(new CIMObjectPath[] { protocolController });
	}

	/** @return the host group, null for an iSCSI target */
	PortandHostGroupInfo getHostGroup() {
		return hostGroup;
	}

	/** @return the iSCSI target, null for a host group */
	ISCSITargetPort.ISCSITarget getiSCSITarget() {
		return iSCSITarget;
	}

	boolean isDeleteVols() {
		return deleteVols;
	}

	public UnsignedInteger32 getRetVal() {
		return retVal;
	}

	void setRetVal(UnsignedInteger32 retVal) {
		this.retVal = retVal;
	}

	/**
	 * Waits until the submitted job is done (Completed or Exception) and answers the method's return
	 * value.
	 */
	public UnsignedInteger32 waitForRetVal() throws InterruptedException {
		CIM_ConcreteJob.JobState state = getJob().getJobState();
		while (CIM_ConcreteJob.JobState.Completed != state && CIM_ConcreteJob.JobState.Exception != state) {
			Thread.sleep(Coalescable.STATUS_WAIT_INTERVAL);
			state = getJob().getJobState();
		}
		return retVal;
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteProtocolController();
	}

	/**
	 * AFTER_TRANSACTION ends the job, with an error when the transaction failed or the return value
	 * is neither 0 nor 4096.
	 */
	@Override
	public void jobStateCallback(CallBackType type) throws WBEMException {
		switch (type) {
		case BEFORE_TRANSACTION:
			getHitachiJobServiceObject().markServerJobStarted();
			break;
		case AFTER_TRANSACTION:
			WBEMException we = null;
			try {
				getRMIResult();
				final long rc = retVal.longValue();
				if (0L != rc && 4096L != rc) {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Job " + getJobID() + " returned " + rc);
				}
			} catch (WBEMException e) {
				we = e;
			}
			getHitachiJobServiceObject().markServerJobDone(we);
			break;
		default:
			break;
		}
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
		}
	}

	@Override
	public String toString() {
		return "DeleteProtocolController " + getActionItem() + ", deleteVols=" + deleteVols;
	}
}
