package com.elbelio.smi.jobs;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Base of the jobs that remove an element of the storage configuration service: after the
 * coalesced transaction the job waits until the cache no longer finds the element.
 */
abstract class DeleteElementJob extends AbstractJobImpl implements HitachiJobCallbackIF {

	/**
	 * @param item the cache object of the element, the job's action item
	 * @param element the path of the element, the job's affected element
	 */
	protected DeleteElementJob(String pDeviceSerial, String pMethodName, String pUserName, String pIPAddress,
			CIMObjectPath pOwningSrvc, String pAffectedElementClassName, Object item, CIMObjectPath element)
			throws WBEMException {
		super(pDeviceSerial, pMethodName, pUserName, pIPAddress, pOwningSrvc, pAffectedElementClassName,
				"HITACHI_StorageCSOwningJobElement", null);
		setActionItem(item);
		setCallback(this);
		setAffectedElements(new CIMObjectPath[] { element });
	}

	/** The element as the cache has it now, null once it is gone. */
	protected abstract Object findElement() throws WBEMException;

	/** The error code of the job's entry in the transaction's answer; 0 where the answer has none. */
	protected long getEntryError(Object result) {
		return 0;
	}

	@Override
	public void jobStateCallback(CallBackType type) throws WBEMException {
		switch (type) {
		case BEFORE_TRANSACTION:
			getHitachiJobServiceObject().markServerJobStarted();
			break;
		case AFTER_TRANSACTION:
			processResult();
			break;
		default:
			break;
		}
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
		}
	}

	/**
	 * Marks the job done: with the transaction's error or its entry's, or once the element is gone,
	 * or with an error when it is still found after maxRetries checks waitMillisBetweenCacheChecks
	 * apart.
	 */
	private void processResult() {
		WBEMException we = null;
		try {
			long code = getEntryError(getRMIResult());
			if (0 != code) {
				throw new WBEMException("Job, " + getJobID() + ", received error from back end - " + code);
			}
			for (int retry = 0; null != findElement(); retry++) {
				if (retry >= maxRetries) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, getActionItem() + " was not removed from cache");
				}
				getHitachiJobServiceObject().updateElapsedTime();
				try {
					Thread.sleep(waitMillisBetweenCacheChecks);
				} catch (InterruptedException ie) {
					mLogger.log(Level.FINEST, "removal check sleep interrupted - this is OK", ie);
				}
			}
		} catch (WBEMException e) {
			we = e;
		} catch (Throwable t) {
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getActionItem();
	}
}
