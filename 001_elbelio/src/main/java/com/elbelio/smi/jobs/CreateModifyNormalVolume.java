/*
 * Runs a job that creates one or more equal volumes from a storage pool and reports them as
 * affected elements. Each element name becomes its own `CreateNormalVolumeData`, which shares the
 * pool, array group, size and emulation type. The list of these entries is the job's action item.
 * After the transaction, `processResult` obtains each created volume's device number through
 * `verifyVolumeCreated` and builds the affected-element list with the pool first. It then marks
 * the server job done, passing any error.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class CreateModifyNormalVolume extends CreateModifyVolumeBase
		implements HitachiJobCallbackIF
{
	/**
	 * Holds the request for one volume; only `createdDNStr` changes after construction.
	 */
	class CreateNormalVolumeData implements CreateVolumeDataBase
	{
		private final CIMObjectPath inPool;
		private final ChassisArrayGroup cag;
		private final long size;
		private final int emulationType;
		private final String elementName;
		private String createdDNStr; // this needs to be set by the transaction
		                             // after an execution
		public CreateNormalVolumeData(final CIMObjectPath inPool, final ChassisArrayGroup cag,
				          final long size, final int emulationType,
				          final String elementName)
		{
			this.inPool = inPool;
			this.cag = cag;
			this.emulationType = emulationType;
			this.size = size;
			this.elementName = elementName;
			this.createdDNStr = null;
		}

		protected ChassisArrayGroup getChassisArrayGroup()
		{
			return this.cag;
		}
		
		public String getCreatedDNStr()
		{
			return this.createdDNStr;
		}
		public String getElementName()
      {
	      return this.elementName;
      }

		protected int getEmulationType()
		{
			return this.emulationType;
		}

		protected CIMObjectPath getInPool()
		{
			return this.inPool;
		}

		public long getSize()
      {
	      return this.size;
      }

		protected void setCreatedDNStr(final String createdDNStr)
		{
			this.createdDNStr = createdDNStr;
		}

		@Override
		public String toString()
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("CreateNormalVolumeData [cag=");
			builder.append(this.cag);
			builder.append(", elementName=");
			builder.append(this.elementName);
			builder.append(", size=");
			builder.append(this.size);
			builder.append(", emulationType=");
			builder.append(this.emulationType);
			builder.append(", inPool=");
			builder.append(this.inPool);
			builder.append("]");
			return builder.toString();
		}
	}

	
	private final List<CreateNormalVolumeData> vols;

	public CreateModifyNormalVolume(String pUserName, String pIPAddress,
			CIMObjectPath owningService, CIMObjectPath inPool,
			ChassisArrayGroup cag, long size, int emulationType, String elementName) 
		throws WBEMException
	{
		// The single-name form wraps the name in a one-element array, giving a job with exactly
		// one volume.
		this(pUserName, pIPAddress, owningService, inPool, cag, size,
				emulationType, new String[]{elementName});
	}
	
	public CreateModifyNormalVolume(String pUserName, String pIPAddress,
			CIMObjectPath owningService, CIMObjectPath inPool,
			ChassisArrayGroup cag, long size, int emulationType, String [] elementNames) 
		throws WBEMException
	{
		super(cag.getSerialNumber(),
				"CreateOrModifyElementFromStoragePool", pUserName, pIPAddress,
				owningService, new String[]
				{
					"HITACHI_AffectedJobElementStorageVolume",
					"HITACHI_AffectedJobElementStoragePool"
				},
				"HITACHI_StorageCSOwningJobElement", null);
		
		// One entry is added per name, in array order; duplicate names give duplicate entries, and
		// an empty array gives an empty list.
		this.vols = new ArrayList<CreateNormalVolumeData>(elementNames.length);
		
		for (String elementName : elementNames)
		{
			final CreateNormalVolumeData data = new CreateNormalVolumeData(inPool, cag,
			      size, emulationType, elementName);
			
			this.vols.add( data );
		}
		
		super.setActionItem(this.vols);	
		
		super.setCallback( this );
	}

	@Override
	protected List<CreateNormalVolumeData> getActionItem()
	{
		// Returns the same list that was passed to `setActionItem`, not a copy.
		return this.vols;
	}
	
	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateModifyNormalVolume();
	}

	@Override
	public void jobStateCallback(HitachiJobCallbackIF.CallBackType type)
		throws WBEMException
	{
		switch (type)
		{
			case BEFORE_TRANSACTION :
				this.getHitachiJobServiceObject().markServerJobStarted(5);
				break;
				
			case AFTER_TRANSACTION :
				this.processResult();
				break;
				
			default :
				break;
		}

		if (type != CallBackType.AFTER_JOB_COMPLETE)
		{
			this.getHitachiJobServiceObject().updateJob(
						this.getJob().getCIMInstance(this.getOwningElement()));
		}
		
	}
	
	private void processResult()
	{
		WBEMException we = null;
		try
		{
			final List<CIMObjectPath> affectedElems = 
					new ArrayList<CIMObjectPath>(this.vols.size() + 1);
			final BaseInstrumentation bi = BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
			for (final CreateNormalVolumeData volData : this.vols)
			{
				// The pool path is added only once, before the first volume, since every entry
				// shares the same pool; with no entries, even the pool is left out and the
				// affected elements become an empty array.
				if (affectedElems.isEmpty())
				{
					affectedElems.add(volData.inPool);
				}
				
				// This is where the DN of the created volume is set 
				final DeviceNumber createdDN = this.verifyVolumeCreated(volData);
				
				affectedElems.add(bi.generateObjectPath(this
						.getOwningElement(), createdDN));
			}
			
			// Affected elements are set only if every volume was verified; a failure on any entry
			// skips this and is reported as the job error.
			this.setAffectedElements(affectedElems.
					toArray(new CIMObjectPath[affectedElems.size()]));
		}
		catch (WBEMException e)
		{
			we = e;
		}
		catch (final Throwable t)
		{
			// Exceptions that are not `WBEMException`s are wrapped as CIM_ERR_FAILED, so
			// `markServerJobDone` always receives a `WBEMException` or null.
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		
		this.getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
   public String toString()
   {
		final StringBuilder builder = new StringBuilder();
		builder.append("CreateModifyNormalVolume ");
		// Prints each entry's own `toString`, which omits `createdDNStr`.
		builder.append(this.getActionItem());
		return builder.toString();
   }

}
