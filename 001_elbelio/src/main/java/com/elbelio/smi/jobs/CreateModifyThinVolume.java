/*
 * Creates one or more thin volumes in a single AOU pool as one job, then waits for each volume to
 * appear in the device cache. The constructors build one CreateThinVolumeData per element name,
 * all sharing the same pool, size and emulation type, and store that list as the action item.
 * After step 1, each volume's back-end result is read from consecutive entries starting at the
 * job's result index, and each successful volume gets a device number string. After the
 * transaction, processJobComplete looks up each volume through verifyVolumeCreated. It then
 * publishes the pool path followed by one path per volume as the affected elements.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AOUAddVvol;
import lanvivan.common.Robj_interface_AOUsetAddVvol_OUT;

/**
 * Account for creating multiple Hitachi thinning volumes (LDEVs) in one step
 */
public class CreateModifyThinVolume extends CreateModifyVolumeBase implements
		HitachiJobCallbackIF2
{

	/**
	 * Per-volume record. The creation inputs are fixed at construction, while createdDNStr stays
	 * null until processStep1 stores the device number the back end reported.
	 */
	class CreateThinVolumeData implements CreateVolumeDataBase
	{
		private final ThinPool tp;
		private final long size;
		private final int emulationType;
		private final String elementName;

		/**
		 * Holds the decimal string of the unique device number; verifyVolumeCreated passes it to
		 * DeviceNumber.find.
		 */
		private String createdDNStr;

		public CreateThinVolumeData(ThinPool tp, long size, int emulationType,
				String elementName)
		{
			this.tp = tp;
			this.emulationType = emulationType;
			this.size = size;
			this.elementName = elementName;

			createdDNStr = null;
		}

		@Override
		public String getCreatedDNStr()
		{
			return createdDNStr;
		}

		@Override
		public String getElementName()
		{
			return elementName;
		}

		protected int getEmulationType()
		{
			return emulationType;
		}

		@Override
		public long getSize()
		{
			return size;
		}

		protected ThinPool getThinPool()
		{
			return tp;
		}

		protected void setCreatedDNStr(String createdDNStr)
		{
			this.createdDNStr = createdDNStr;
		}

		/**
		 * createdDNStr is left out, so log lines show only the creation inputs.
		 */
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CreateThinVolumeData [tp=");
			builder.append(tp);
			builder.append(", size=");
			builder.append(size);
			builder.append(", emulationType=");
			builder.append(emulationType);
			builder.append(", elementName=");
			builder.append(elementName);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * One entry per requested element name, in request order; processStep1 matches entry x with
	 * back-end result getResultIndex() + x.
	 */
	private final List<CreateThinVolumeData> vols;

	public CreateModifyThinVolume(String pUserName, String pIPAddress,
			CIMObjectPath owningService, ThinPool tp, long size,
			int emulationType, String elementName) throws WBEMException
	{
		// Wraps the single name in a one-element array so both constructors share one path.
		this(pUserName, pIPAddress, owningService, tp, size, emulationType, new String[]
		{ elementName });
	}

	/**
	 * Validate that the passed in thin pool holds thin volumes (kind 2 or 8), if
	 * not an exception will be thrown
	 * 
	 * @param tp
	 * @param size
	 * @param emulationType
	 * @param elementName
	 * @throws WBEMException
	 */
	public CreateModifyThinVolume(String pUserName, String pIPAddress,
			CIMObjectPath owningService, ThinPool tp, long size,
			int emulationType, String[] elementName) throws WBEMException
	{
		// The serial comes from the pool. Two affected-element classes are registered because the
		// job reports both the new volumes and their pool.
		super(tp.getSerialNumber(), "CreateOrModifyElementFromStoragePool",
				pUserName, pIPAddress, owningService, new String[]
				{ "HITACHI_AffectedJobElementStorageVolume",
						"HITACHI_AffectedJobElementThinProvisioningPool" },
				"HITACHI_StorageCSOwningJobElement", null);

		// Non-AOU pools are rejected before any volume data is built.
		if (!tp.isAOUPool())
		{
			throw new WBEMException(
					"The passed in ThinPool ("
							+ tp.getPoolID()
							+ ") object is a SnapShot, it can not be used");
		}

		setCallback(this);
		// An empty name array gives an empty list, so step 1 succeeds with no results read and an
		// empty affected-element array is set later.
		vols = new ArrayList<CreateThinVolumeData>(elementName.length);
		for (String element : elementName)
		{
			CreateThinVolumeData data = new CreateThinVolumeData(tp, size,
					emulationType, element);
			vols.add(data);
		}
		setActionItem(vols);
	}

	/**
	 * Returns the same list that was passed to setActionItem, typed so callers need no cast.
	 */
	@Override
	protected List<CreateThinVolumeData> getActionItem()
	{
		return vols;
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateModifyThinVolume();
	}

	/**
	 * BEFORE_TRANSACTION marks the server job started and AFTER_TRANSACTION runs the per-volume
	 * cache checks. Afterwards, every type except AFTER_JOB_COMPLETE pushes the job's CIM
	 * instance.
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
			case AFTER_TRANSACTION:
			{
				processJobComplete();
				break;
			}
		} // end switch (type)

		if (type != CallBackType.AFTER_JOB_COMPLETE)
		{
			getHitachiJobServiceObject().updateJob(
					getJob().getCIMInstance(getOwningElement()));
		}
	}

	@Override
	public boolean jobStepCompleted(StepCompleted step)
	{
		boolean ret = true;
		switch (step)
		{
			// Only AFTER_STEP_1 can return false; other steps log a warning and let the job
			// continue.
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
		try
		{

			// Sized for the pool path plus one path per volume; for example, three volumes give
			// four entries, with the pool first.
			List<CIMObjectPath> affectedElems = new ArrayList<CIMObjectPath>(
					vols.size() + 1);
			BaseInstrumentation bi = BaseInstrumentation
					.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
			for (CreateThinVolumeData volData : vols)
			{
				// add the pool just once, it is the same for all the new
				// volumes
				if (affectedElems.isEmpty())
				{
					BaseInstrumentation poolInst = BaseInstrumentation
							.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation");
					CIMObjectPath pool = poolInst.generateObjectPath(
							getOwningElement(), volData.getThinPool());
					affectedElems.add(pool);
				}
				// Blocks until this volume is in the cache or the retries run out. A throw here
				// abandons the remaining volumes, and setAffectedElements below is never reached.
				DeviceNumber createdDN = verifyVolumeCreated(volData);

				affectedElems.add(bi.generateObjectPath(getOwningElement(),
						createdDN));
			}
			setAffectedElements(affectedElems
					.toArray(new CIMObjectPath[affectedElems.size()]));

		}
		catch (WBEMException e)
		{
			we = e;
		}
		catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(),
					null, t);
		}
		// we is null on success, so the job is marked done cleanly only when every volume was
		// found.
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	private boolean processStep1()
	{
		WBEMException we = null;
		boolean ret = false;
		try
		{
			List<CreateThinVolumeData> vols = getActionItem();

			// A result of another type raises ClassCastException, which is caught below and turned
			// into CIM_ERR_FAILED.
			Robj_interface_AOUsetAddVvol_OUT jobRet = (Robj_interface_AOUsetAddVvol_OUT) getRMIResult();

			Robj_interface_AOUAddVvol[] data = jobRet.getAllAddVvol();
			/*
			 * set the created device numbers depending on the results of
			 * the back end call
			 */
			for (int x = 0; x < vols.size(); x++)
			{

				CreateThinVolumeData volData = vols.get(x);

				// Results for this job's volumes are consecutive: with result index 4 and three
				// volumes, entries 4, 5 and 6 are read. A shorter array ends in the Throwable
				// catch.
				Robj_interface_AOUAddVvol addPoolData = data[getResultIndex()
						+ x];

				long result = addPoolData.getResult();
				if (result == 0)
				{// success

					// Combines the three back-end identifiers into one unique device number,
					// stored as its decimal string.
					long dn = BaseDeviceNumber.makeUniqueDN(
							addPoolData.getSLDKC(), addPoolData.getSCU(),
							addPoolData.getSLDEV());
					volData.setCreatedDNStr(Long.toString(dn));

					ret = true;
				}
				else
				{
					// A failed volume does not stop the loop, and later volumes still get their
					// device numbers, but the exception from the last failure decides the step.
					String msg = "Job, " + getJobID()
							+ ", received error 3005 - " + result;
					mLogger.log(Level.SEVERE, msg);
					we = new WBEMException(msg);
				}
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
		catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(),
					null, t);
		}

		// The outcome rests only on we: any failed volume or exception marks the job done with the
		// error, then marks it complete, and returns false.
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
		builder.append("CreateModifyThinVolume ");
		builder.append(getActionItem());

		return builder.toString();

	}
}
