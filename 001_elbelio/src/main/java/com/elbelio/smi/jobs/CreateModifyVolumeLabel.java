/*
 * Sets the element name of a volume as a job, or, through the second constructor, of a thin pool
 * or device number. Each constructor wraps the target and the new name in an ElementNameData
 * action item and fixes the affected element path at once. Around the transaction the job marks
 * the server job started, applies the name through processResult and marks the job done with any
 * error.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ThinPool;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

// used for setting the LDEV/AOU LDEV labels and nick names
public class CreateModifyVolumeLabel extends AbstractJobImpl implements
		HitachiJobCallbackIF
{
	public CreateModifyVolumeLabel(String pUserName, String pIPAddress,
			CIMObjectPath owningService, DeviceNumber dn, String label,
			CIMObjectPath volume) throws WBEMException
	{
		// The affected-element and owning-element classes are fixed to the storage volume ones,
		// and the given volume path becomes the affected element right away.
		super(dn.getSerialNumber(), "CreateOrModifyVolumeLabel", pUserName,
				pIPAddress, owningService,
				"HITACHI_AffectedJobElementStorageVolume",
				"HITACHI_StorageCSOwningJobElement", null);

		ElementNameData ld = new ElementNameData(dn, label);
		setActionItem(ld);
		setCallback(this);

		setAffectedElements(new CIMObjectPath[]
		{ volume });

	}

	/**
	 * Sets the element name of a thin pool or a device number; any other
	 * common object is rejected.
	 * 
	 * @param pUserName
	 * @param pIPAddress
	 * @param owningService
	 * @param label
	 * @param objPath
	 * @param obj
	 * @param affectedJobElement
	 * @param owningJobElement
	 * @throws WBEMException
	 */
	public CreateModifyVolumeLabel(String pUserName, String pIPAddress,
			CIMObjectPath owningService, String label,
			CIMObjectPath objPath, AbstractBaseCommonObject obj,
			String affectedJobElement, String owningJobElement)
			throws WBEMException
	{
		super(obj.getSerialNumber(), "CreateOrModifyVolumeLabel", pUserName,
				pIPAddress, owningService, affectedJobElement,
				owningJobElement, null);

		ElementNameData ld;
		// ThinPool is tested before BaseDeviceNumber, so an object of both types would be named as
		// a pool; any other subtype throws before an action item is set.
		if (obj instanceof ThinPool)
		{
			ld = new ElementNameData((ThinPool) obj, label);
		}
		else if (obj instanceof BaseDeviceNumber)
		{
			ld = new ElementNameData((BaseDeviceNumber) obj, label);
		}
		else
		{
			throw new WBEMException(
					"Common object, \""
							+ obj.getClass().getSimpleName()
							+ "\" is not supported by this class");
		}
		setActionItem(ld);
		setCallback(this);

		// The caller chooses the element class names and supplies the path reported as affected.
		setAffectedElements(new CIMObjectPath[]
		{ objPath });
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateVolumeLabelJob();
	}

	/**
	 * Only BEFORE_TRANSACTION and AFTER_TRANSACTION act. Afterwards, every type except
	 * AFTER_JOB_COMPLETE sends the job's CIM instance to the job service.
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
				processResult();

				break;
			}
		} // end switch (type)

		if (type != CallBackType.AFTER_JOB_COMPLETE)
		{
			getHitachiJobServiceObject().updateJob(
					getJob().getCIMInstance(getOwningElement()));
		}
	}

	/**
	 * Casts the action item back to ElementNameData, which both constructors store, and lets it
	 * read this job's result at getResultIndex(). Any failure, wrapped as CIM_ERR_FAILED when not
	 * already a WBEMException, goes to markServerJobDone instead of being thrown.
	 */
	public void processResult() throws WBEMException
	{
		WBEMException we = null;

		try
		{
			((ElementNameData) getActionItem()).processResult(this,
					getResultIndex());
		}
		catch (WBEMException e)
		{
			we = e;
		}
		catch (Throwable e)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception getting transaction result: " + e, null, e);
		}

		getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CreateVolumeLabel ");
		builder.append(getActionItem());

		return builder.toString();
	}
}
