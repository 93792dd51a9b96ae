package com.elbelio.smi.jobs;

import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.CIM_MethodResult;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * Base for jobs. It checks the construction inputs, creates the concrete job on the server and
 * queues it. Subclasses store the back-end result or error, and getRMIResult hands it back to
 * callers.
 */
public abstract class AbstractJobImpl implements HitachiJobIF {

	protected final static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	// Time, in minutes, to wait for the cache to pick up a configuration change:
	protected static final int numMinutes2WaitForCacheUpdate = 10;

	// Successive interval between checks to see if the config cache is updated with a particular change.
	protected static final int waitMillisBetweenCacheChecks = 30 * 1000;

	/**
	 * Number of cache checks in the wait window: (10 * 60 * 1000) / 30000 = 20.
	 */
	protected static final int maxRetries = (numMinutes2WaitForCacheUpdate * 60 * 1000) / waitMillisBetweenCacheChecks;

	private String methodName;
	private String userName;
	private String clientIP;
	private List<String> affectedElementClassNames;
	private final String owningJobElementClassName;

	private CIMObjectPath[] affectedElements;
	private CIMObjectPath owningService;
	private HitachiJobService jobService;
	private HitachiJobCallbackIF callback;
	private Object theActionItem;
	private Object rmiResult;
	private int resultIndex;
	private Throwable exception;
	private String deviceSerial; // serial of the device this job is running on.

	protected AbstractJobImpl(final String pDeviceSerial, final String pMethodName, final String pUserName, final String pIPAddress, final CIMObjectPath pOwningSrvc, final String pAffectedElementClassName, final String pOwningJobElementClassName,
	        final HitachiJobCallbackIF pCallback) throws WBEMException {
		// A single class name is wrapped into a one-element array.
		this(pDeviceSerial, pMethodName, pUserName, pIPAddress, pOwningSrvc, new String[] { pAffectedElementClassName }, pOwningJobElementClassName, pCallback);
	}

	protected AbstractJobImpl(final String pDeviceSerial, final String pMethodName, final String pUserName, final String pIPAddress, final CIMObjectPath pOwningSrvc, final String[] pAffectedElementClassName, final String pOwningJobElementClassName,
	        final HitachiJobCallbackIF pCallback) throws WBEMException {

		// Only null is rejected here. An empty string passes these checks.
		if (pDeviceSerial != null) {
			this.deviceSerial = pDeviceSerial;
		} else {
			throw new WBEMException("DeviceSerial can not be null or empty.");
		}
		if (pMethodName != null) {
			this.methodName = pMethodName;
		} else {
			throw new WBEMException("MethodName can not be null or empty.");
		}

		if (pUserName != null) {
			this.userName = pUserName;
		} else {
			throw new WBEMException("UserName can not be null or empty.");
		}

		if (pIPAddress != null) {
			this.clientIP = pIPAddress;
		} else {
			throw new WBEMException("ClientIP can not be null or empty.");
		}

		if (pOwningSrvc != null) {
			this.owningService = pOwningSrvc;
		} else {
			throw new WBEMException("OwningService can not be null or empty.");
		}

		// At least one class name is required, but the entries themselves are not checked.
		if (pAffectedElementClassName == null || pAffectedElementClassName.length <= 0) {
			throw new WBEMException("AffectElementClassName can not be null or empty.");
		}

		// Arrays.asList returns a fixed-size list backed by the caller's array.
		this.affectedElementClassNames = Arrays.asList(pAffectedElementClassName);
		this.jobService = new HitachiJobService();

		// TODO Do we really want to throw an exception in this case? I
		// guess this is the correct place to go.
		if (null == this.jobService) {
			throw new WBEMException("Could not get JobService.");
		}

		// The owning job element class name and the callback are not checked and may be null.
		this.owningJobElementClassName = pOwningJobElementClassName;
		this.callback = pCallback;
		this.theActionItem = null;
		this.rmiResult = null;
		this.resultIndex = 0;
	}

	/**
	 * Recreates jobService if it is null. The owning service's host and port identify where the
	 * job is created.
	 */
	private void createConcreteJob() throws WBEMException {
		if (null == jobService) {
			jobService = new HitachiJobService();
		}
		jobService.createConcreteJobInServer(this.getDeviceSerial(), this.methodName, this.userName, this.clientIP, owningService.getHost(), owningService.getPort(), this);
	}

	/**@return This will return the actionItem for the job. Subclasses should not override.**/
	protected Object getActionItem() {
		return this.theActionItem;
	}

	/**@return - Returns the ObjectPaths of the elements that this job affects.
	 */
	public CIMObjectPath[] getAffectedElements() {

		StringBuilder msg = new StringBuilder("getAffectedElements called ");
		msg.append("for job ");
		msg.append(this.jobService.getJobID());
		msg.append(", affected class names are: ");
		msg.append(this.affectedElementClassNames.toString());
		msg.append(", returning the following ObjectPaths ");
		// A null element array is logged as a count of 0.
		msg.append(affectedElements == null ? 0 : affectedElements.length);
		msg.append("elements. Elements: ");
		msg.append(Arrays.toString(this.affectedElements));
		mLogger.info(msg.toString());
		return this.affectedElements;
	}

	/**@return returns the class name of the instance that this job affects or may affect.*/
	public String[] getAffectedJobElementClassName() {
		return this.affectedElementClassNames.toArray(new String[this.affectedElementClassNames.size()]);
	}

	/**
	 * Subclasses can override this method and return the CIM_MethodResult class
	 * to be associated with this job.
	 * 
	 * Return null for now, no classes for CIM_MethodResult are defined/allowed
	 * yet.
	 */
	public String getAssociatedJobMethodResultClassName() {
		return null;
	}

	protected HitachiJobCallbackIF getCallback() {
		return callback;
	}

	public String getClientIP() {
		return clientIP;
	}

	/**
	 * Subclasses should provide the <code>Coalescable</code> object
	 * that can be run at same time. This method should not run any of the
	 * Coalescable objects given.
	 */
	protected abstract Coalescable getCoalescableObject();

	/**@return Device Serial Number*/
	public String getDeviceSerial() {
		return deviceSerial;
	}

	@Override
	public HitachiJobService getHitachiJobServiceObject() {
		return this.jobService;
	}

	/**
	 * @return Returns the CIM_ConcreteJob associated with the job for this operation.
	 */
	@Override
	public CIM_ConcreteJob getJob() {

		CIM_ConcreteJob ret = null;
		if (null != this.jobService) {
			ret = this.jobService.getJob();
		}
		return ret;
	}

	/**@return jobID**/
	public String getJobID() {

		String ret;
		CIM_ConcreteJob jobSvc = this.getJob();
		if (null != jobSvc) {
			ret = jobSvc.getInstanceID();
		} else {
			// "UNKNOWN" is returned while no concrete job exists, for example before submitJob has
			// run.
			ret = "UNKNOWN";
		}
		return ret;
	}

	/**
	 * @return the CIM method that this job represents.
	 */
	public String getMethodName() {
		return this.methodName;
	}

	/**@return null for now**/
	public CIM_MethodResult getMethodResult() {
		return null;
	}

	/** @return Returns the object that is creating this extrinsic method.**/
	public CIMObjectPath getOwningElement() {
		return this.owningService;
	}

	public String getOwningJobElementClassName() {
		return this.owningJobElementClassName;
	}

	protected int getResultIndex() {
		return resultIndex;
	}

	protected Object getRMIResult() throws WBEMException {

		// A stored error always wins over any stored result. A WBEMException is rethrown as is. A
		// SANRmiException becomes CIM_ERR_FAILED with its English message, and anything else is
		// wrapped with the original as the cause.
		if (null != this.exception) {

			if (this.exception instanceof WBEMException)
				throw (WBEMException) this.exception;

			if (this.exception instanceof SANRmiException) {
				SANRmiException sre = (SANRmiException) this.exception;
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
			}

			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception from back end: " + this.exception, null, this.exception);
		}

		return rmiResult;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Call this method to update the actionItem when you have more information.
	 * Can only be set once.
	 **/
	public void setActionItem(final Object obj) throws WBEMException {
		// Write-once: null is always rejected, and any second non-null value is refused.
		if (null != obj) {
			if (null != this.theActionItem) {
				throw new WBEMException("This instance has already been set, it is not changable");
			}
			this.theActionItem = obj;
		} else {
			throw new WBEMException("Passed in element is null");
		}
	}

	protected void setAffectedElements(final CIMObjectPath[] paths) {
		this.affectedElements = paths;

		// log some details about what elements were just set for this job:
		String jobInstanceID = (null != this.getJob()) ? this.getJob().getInstanceID() : "UNKNOWN";
		// A logging failure is swallowed so that setting the elements never fails because of it.
		try {
			int pathLen = (null != paths) ? paths.length : 0;
			// The log shows "null", "empty" or the first path, so paths[0] is read only when at
			// least one path exists.
			String pathStr = (null == paths) ? "null" : (pathLen > 0) ? paths[0].toString() : "empty";

			mLogger.log(Level.INFO, "Setting Affected elements for job {0}, there are  {1} elements, first one is: {2}. Affected element class: {3}", new Object[] { jobInstanceID, pathLen, pathStr, Arrays.toString(getAffectedJobElementClassName()) });
		} catch (Throwable t) {
			// swallow up any exception attempting to log this detail, we don't
			// want to stop anything for this.
			mLogger.log(Level.FINE, "Exception trying to log affected elements for job " + this.getJobID(), t);
		}
	}

	protected void setCallback(final HitachiJobCallbackIF pCallback) {
		this.callback = pCallback;
	}

	protected void setError(final Throwable error) {
		this.exception = error;
	}

	protected void setResultIndex(final int idx) {
		this.resultIndex = idx;
	}

	protected void setRmiResult(final Object theResult) {
		this.rmiResult = theResult;
	}

	public CIM_ConcreteJob submitJob() throws WBEMException {
		return submitJob(true);
	}

	public CIM_ConcreteJob submitJob(final boolean alwaysSubmit) throws WBEMException {

		// The concrete job must exist before queueing, so that the getJob() returned below refers
		// to it.
		createConcreteJob();

		// alwaysSubmit is passed to the queue unchanged. The no-argument submitJob passes true.
		JobQueue.getJobQ().addJobToQueue(this, alwaysSubmit);
		return this.getJob();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Child job [");
		builder.append(getJobID());
		builder.append("]");
		return builder.toString();
	}

}
