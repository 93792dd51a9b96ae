/*
 * Creates or expands an AOU thin pool as a storage job and reports its progress through the job
 * service. The constructor stores the device numbers, the optional pool to expand and the element
 * name in a CreateThinPoolData action item, and registers the instance as its own callback. After
 * step 1, the back end's error code at this job's result index is checked, and a failure ends the
 * job at once. After the transaction, processJobComplete polls the device cache until the pool
 * appears, records its object path as the affected element and then tries to name it. Only after
 * that does it set jobDone, so getAffectedElements starts returning paths.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddPoolDataSx;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_OUT;

// used for create ThinPool and expandThinPool
public class CreateModifyThinPool extends AbstractJobImpl implements HitachiJobCallbackIF2
{

	/** used to mark if the job is fully done, not just the transation is done */
	private boolean jobDone;

	/**
	 * Action item for the job. It holds the constructor's inputs plus the pool ID that the
	 * completion checks look up, and only poolID can change after construction.
	 */
	class CreateThinPoolData
	{

		List<DeviceNumber> dns;

		final ThinPool pool2Expand;
		/**
		 * Starts at -1 and changes only through setPoolID; verifyPoolCreated searches the cache
		 * for whatever value it holds when the transaction finishes.
		 */
		short poolID;
		final String elementName;

		public CreateThinPoolData(List<DeviceNumber> dns, ThinPool pool2Expand,
				String elementName)
		{
			this.dns = dns;
			this.pool2Expand = pool2Expand;
			this.elementName = elementName;
			poolID = -1;
		}

		protected List<DeviceNumber> getDns()
		{
			return dns;
		}

		protected String getElementName()
		{
			return elementName;
		}

		protected ThinPool getPool2Expand()
		{
			return pool2Expand;
		}

		protected short getPoolID()
		{
			return poolID;
		}

		protected void setPoolID(short poolID)
		{
			this.poolID = poolID;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CreateThinPoolData [dns=");
			builder.append(dns);
			builder.append(", pool2Expand=");
			builder.append(pool2Expand);
			builder.append(", poolID=");
			builder.append(poolID);
			builder.append(", elementName=");
			builder.append(elementName);
			builder.append("]");
			return builder.toString();
		}
	}

	public CreateModifyThinPool(String serialNumber, String pUserName,
			String pIPAddress, CIMObjectPath owningService,
			List<DeviceNumber> dns, ThinPool pool2Expand, String elementName)
			throws WBEMException
	{
		// Registers the thin pool affected-element class and the owning-element class with the
		// base job; the null callback passed here is replaced by setCallback below.
		super(serialNumber, "CreateOrModifyStoragePool", pUserName, pIPAddress,
				owningService,
				"HITACHI_AffectedJobElementThinProvisioningPool",
				"HITACHI_StorageCSOwningJobElement", null);

		CreateThinPoolData tpData = new CreateThinPoolData(dns, pool2Expand,
				elementName);
		// The action item must be a CreateThinPoolData, since processJobComplete and
		// verifyPoolCreated cast getActionItem back to that type.
		setActionItem(tpData);
		setCallback(this);

		jobDone = false;
	}

	@Override
	public CIMObjectPath[] getAffectedElements()
	{
		CIMObjectPath[] ret = null;
		// Until AFTER_TRANSACTION handling has finished, callers get null, even if
		// verifyPoolCreated has already stored the pool path.
		if (jobDone)
		{
			ret = super.getAffectedElements();
		}
		return ret;
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		// Each call returns a new coalesced-job object.
		return new CoalescedCreateModifyThinPoolJob();
	}

	private CIMObjectPath getThinPoolCOP(ThinPool tp) throws Exception
	{
		// Builds the pool's CIM object path under this job's owning element through the thin
		// provisioning pool instrumentation; any failure reaches the caller as a plain Exception
		// to wrap.
		BaseInstrumentation instrumentation = BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation");
		CIMObjectPath affectedElement = instrumentation.generateObjectPath(
				getOwningElement(), tp);
		return affectedElement;
	}

	/**
	 * BEFORE_TRANSACTION marks the server job started, BEFORE_JOB_COMPLETE only refreshes elapsed
	 * time, and AFTER_TRANSACTION runs the completion checks, which can take minutes, before
	 * setting jobDone; other types skip the switch.
	 */
	public void jobStateCallback(CallBackType type) throws WBEMException
	{
		switch (type)
		{
			case BEFORE_TRANSACTION:
			{
				getHitachiJobServiceObject().markServerJobStarted();
				break;
			}
			case BEFORE_JOB_COMPLETE:
			{
				getHitachiJobServiceObject().updateElapsedTime();
				break;
			}
			case AFTER_TRANSACTION:
			{
				getHitachiJobServiceObject().updateElapsedTime();
				processJobComplete();

				jobDone = true;
				break;
			}
		} // end switch (type)

		// Every callback type except AFTER_JOB_COMPLETE pushes the job's current CIM instance to
		// the job service, so the state changes made above become visible.
		if (type != CallBackType.AFTER_JOB_COMPLETE)
		{
			getHitachiJobServiceObject().updateJob(
					getJob().getCIMInstance(getOwningElement()));
		}
	}

	@Override
	public boolean jobStepCompleted(StepCompleted step)
	{
		// Steps other than AFTER_STEP_1 only log a warning and return true, so they never stop the
		// job.
		boolean ret = true;
		switch (step)
		{
			case AFTER_STEP_1:
			{
				ret = processStep1();
				break;
			}
			default:
			{
				mLogger.log(
						Level.WARNING,
						"{0} called for {1}, however; that step is not implemented",
						new Object[] { getClass().getSimpleName(), step });
				break;
			}
		}

		return ret;
	}

	private void processJobComplete()
	{
		WBEMException we = null;
		// Set only once verifyPoolCreated returns. It separates a pool that was never found from
		// one that exists but could not be named.
		boolean poolCreated = false;
		CreateThinPoolData data = (CreateThinPoolData) getActionItem();

		short poolID = data.getPoolID();

		// set element name
		try
		{
			verifyPoolCreated();
			poolCreated = true;
			ElementNameData element = new ElementNameData(
					Short.toString(poolID), getDeviceSerial(),
					SetResourceNameHelper.ResourceType.POOL, data.getElementName());
			// Names the pool through ElementNameData, identified by its decimal pool ID and the
			// device serial, using this job's result index.
			element.processResult(this, getResultIndex());
		}
		catch (WBEMException e)
		{
			we = e;
		}
		catch (Throwable e)
		{
			// Non-WBEM failures are unwrapped to their deepest cause before wrapping, so the job
			// error carries the underlying exception instead of a chain of wrappers.
			Throwable t = e;
			while (null != t.getCause())
			{// find the root cause
				t = t.getCause();
			}
			we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Error checking element name", null, t);
		}

		if (null != we && poolCreated)
		{
			// if we were unable to set the pool element name, but we were able
			// to find a pool with the passed in pool ID we will consider this a
			// success
			Throwable t = we;
			while (null != t.getCause())
			{// find the root cause
				t = t.getCause();
			}
			mLogger.log(Level.WARNING, "Unable to name pool " + poolID, t);
			we = null;
		}
		// we is null here on full success or when only the naming failed, so markServerJobDone
		// reports success in both cases; otherwise it carries the lookup or naming error.
		getHitachiJobServiceObject().markServerJobDone(we);

	}

	private boolean processStep1()
	{
		WBEMException we = null;
		try
		{
			Robj_interface_POOLsetAddPoolSx_OUT jobRet = (Robj_interface_POOLsetAddPoolSx_OUT) getRMIResult();

			Robj_interface_AddPoolDataSx[] results = jobRet.getObjPoolData();
			// Reads only the entry at this job's result index, so the RMI result may hold entries
			// for other jobs; an index past the array end lands in the Throwable catch.
			long result = results[getResultIndex()].getLErrorCode();

			// Any non-zero error code fails the step, and the code is logged and placed unchanged
			// in the exception message.
			if (0 != result)
			{
				String msg = "Job, " + getJobID()
						+ ", received error from back end 3005 - " + result;
				mLogger.log(Level.SEVERE, msg);
				we = new WBEMException(msg);
			}

		}
		catch (WBEMException e)
		{
			we = e;
		}
		catch (ClassCastException cce)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(),
					null, cce);
		}
		catch (Throwable e)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception getting transaction result: " + e, null, e);
		}

		boolean ret;
		// On any failure the job is marked done with the error and then marked complete, and
		// returning false tells the caller to stop after this step.
		if (null != we)
		{
			getHitachiJobServiceObject().markServerJobDone(we);
			getHitachiJobServiceObject().markServerjobComplete();
			ret = false;
		}
		else
		{
			ret = true;
		}
		return ret;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CreateModifyThinPool ");
		builder.append(getActionItem());

		return builder.toString();

	}

	/**
	 * May be used to be called once after fully processing a job callback from
	 * a create pool job. If that happens this method will ensure that the pool
	 * was created by doing a double check.
	 * 
	 * If all the checks to be made pass, properly set the affected elements
	 * data in this job.
	 * 
	 * @throws WBEMException
	 */
	private void verifyPoolCreated() throws WBEMException
	{
		// The pool is looked up by the ID the action item holds when this runs, searching only AOU
		// thin pools in the device's RMI object.
		CreateThinPoolData tpData = (CreateThinPoolData) getActionItem();
		short poolID = tpData.getPoolID();

		RMIObjectMapping device = RMIObjectMapping
				.getRMIObjectMapping(getDeviceSerial());

		ThinPool tp = ThinPool.find(device.getRMIObject(), poolID,
				ThinPool.ThinPoolType.AOU);
		CIMObjectPath[] paths = null;

		// Starting at -1 gives the initial lookup plus up to 21 sleep-and-retry passes, with
		// retryCount running 0 to 20. A pool that never appears costs about 21 × 30 s = 630 s
		// before the exception below.
		int retryCount = -1;
		while (null == tp && retryCount < 20)
		{
			retryCount++;
			try
			{

				// Elapsed time is refreshed before each sleep, so the job's reported duration
				// keeps moving during the wait.
				getHitachiJobServiceObject().updateElapsedTime();

				mLogger.fine("Thin Pool(" + poolID
						+ ") not in cache, will retry in"
						+ 30 + " seconds.");
				Thread.sleep(30000L);
			}
			catch (InterruptedException ie)
			{// mask it
				// An interrupt only cuts the current wait short; it is logged and the loop goes on
				// to the next lookup.
				mLogger.log(Level.FINEST,
						"transaction sleep interrupted - this is OK", ie);
			}

			tp = ThinPool.find(device.getRMIObject(), poolID,
					ThinPool.ThinPoolType.AOU);
		}

		if (null != tp)
		{
			// A found pool yields exactly one affected element, its object path; a failure to
			// build that path is wrapped as CIM_ERR_FAILED.
			paths = new CIMObjectPath[1];
			try
			{
				paths[0] = getThinPoolCOP(tp);
			}
			catch (Exception e)
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Exception getting ThinPool(" + poolID
								+ ") ObjectPath: " + e, null, e);
			}
		}
		else
		{
			// Reached when the pool is still missing after the last retry; affected elements are
			// left unset.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Unable to find the thin pool with ID: " + poolID);
		}

		//all validation checks have passed, set the affected elements for this job
		setAffectedElements(paths);
	}
}
