/*
 * Runs a replica-creation job for one source device and confirms it against the snapshot cache
 * before it reports success. The constructor registers the job for snapshot cache updates and
 * picks the replica type. When step 1 completes, `processStep1` checks the back-end result and
 * then polls for up to five minutes. During that time `cacheItemAdded`, running on the cache side,
 * sets the volatile `jobDone` once a snapshot with the matching primary and secondary volumes
 * appears. Step 1 then records the secondary volume's device number and unregisters the callback.
 * After the transaction, `processJobComplete` uses that number to name the new LDEV and marks the
 * server job done.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.ReplicationServiceInstrumentation;
import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.common.Robj_interface_RJiLDEVIndex;

public class CreateElementReplica extends AbstractJobImpl implements
      HitachiJobCallbackIF2, CacheUpdateNotifier
{
	enum TypeOfReplica { Snapshot, Snap2Snap, FastClone };
	private static final String METHOD_NAME = "CreateElementReplica";
	/**
	 * Written by the cache callback and read by the polling loop in `processStep1`, which run on
	 * different threads; volatile makes the change visible to the polling loop.
	 */
	private volatile boolean jobDone;
	/**
	 * Guards the unregister in `processStep1`; it is set once the constructor has registered.
	 */
	private boolean registeredCallback = false;
	private final ProviderHandle handle;
	private final TypeOfReplica typeOfReplica;
   /**
    * Device number of the created secondary volume; -1 means step 1 has not recorded one.
    */
   private long sVolDN;
   private final ReplicationServiceInstrumentation.CreateElementReplicaParams params;
	
	public CreateElementReplica(String pUserName, String pIPAddress,
			CIMObjectPath owningService,
			final ReplicationServiceInstrumentation.CreateElementReplicaParams pParams, ProviderHandle pHandle) 
		throws WBEMException
	{
		// The job's device serial comes from the source element, so the job belongs to the array
		// holding the primary volume.
		super(pParams.getDnSourceElement().getSerialNumber(), METHOD_NAME, 
				pUserName, 
				pIPAddress, owningService, 
				"HITACHI_AffectedJobElementStorageVolume", 
				"HITACHI_ReplicationCSOwningJobElement", null);
		
		this.handle = pHandle;
		this.params = pParams;
		
		this.jobDone = false;
		// Registration happens before the job can run, so snapshot additions that arrive during
		// the transaction are not missed.
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
		this.registeredCallback = true;
		super.setCallback(this);
		super.setActionItem( pParams.getDnSourceElement() );
		
      this.sVolDN = -1;
      // sync type 8 requests a fast clone
      if (8 == pParams.getSyncType())
      {
      	this.typeOfReplica = TypeOfReplica.FastClone;
      }
		else if (null != pParams.getTargetPool())
		{
			this.typeOfReplica = TypeOfReplica.Snap2Snap;
		}
		else
		{
			this.typeOfReplica = TypeOfReplica.Snapshot;
		}
	}
	
	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		final SnapshotInfo2 updatedSI = (SnapshotInfo2)pObj;
		this.mLogger.log(Level.FINE, "Job {0}: CreateElementReplica cache addition: {1}", 
			new Object[] { getJobID(), pObj });
		
		// Only snapshot entries whose primary volume is this job's source device are considered.
		if( updatedSI.getPVol().equals(this.getActionItem()) )
		{
			CIMObjectPath opSyncedElement = null;
			try
			{
				this.mLogger.log(Level.FINE, "Job {0}: CreateElementReplica Correct pVol",
					this.getJobID());
				
				final StorageVolumeInstrumentation svi = (StorageVolumeInstrumentation)
				BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
				
				// Builds the object path of the snapshot's secondary volume so it can be compared
				// with the target the job expects.
				opSyncedElement = svi.generateObjectPath(super.getOwningElement(), 
						updatedSI.getSVol());
				
				// Calls the superclass directly, because this class's own override returns null
				// until `jobDone` is set, which would hide the target being checked.
				final CIMObjectPath affected[] = super.getAffectedElements();
				final CIMObjectPath affected0;
				if(null == affected)
				{
					affected0 = null;
				}
				else
				{
					affected0 = affected[0];
				}
				this.mLogger.log(Level.FINE, "Job {0}: Check if updated cache objectpath, {1}, equals the affected element we want, {2}",
					new Object[]{ this.getJobID(), opSyncedElement, affected0});
				
				// If no affected elements were set, `affected0` is null and this comparison is
				// false, so the job is never marked done from the cache.
				if(opSyncedElement.equals(affected0))
				{
					this.mLogger.fine("Job " + this.getJobID() + ": Matched, job can be marked complete");
					this.jobDone = true;
				}
				else
				{
					this.mLogger.fine("Job " + this.getJobID() + ": No match, job can not be marked complete"); 
				}
			}
			catch (WBEMException we)
			{
				// A failed path build is only logged; `jobDone` stays false, and step 1 will time
				// out if no other addition matches.
				final LogRecord record = new LogRecord(Level.WARNING,
						"Job {0}: Failed to create objectpath for sVol {1}");
				record.setParameters(new Object[]{getJobID(), updatedSI.getSVolDNString()});
				record.setThrown(we);
				this.mLogger.log(record);
			}
		}
		else
		{
			this.mLogger.log(Level.FINE, "Job {0}: CreateElementReplica does match {1}", 
				new Object[]{this.getJobID(), this.getActionItem()});
		}
	}
	
	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
	}
	
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
	}
	
	@Override
	public CIMObjectPath[] getAffectedElements()
	{
		// Callers see no affected elements until the cache has confirmed the replica, because the
		// result stays null while `jobDone` is false.
		CIMObjectPath ret[] = null;
		if (this.jobDone)
		{
			ret = super.getAffectedElements();
		}
		return ret;
	}
	
	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateElementReplica(this.getDeviceSerial());
	}
	
	protected String getElementName()
	{
		return this.params.getElementName();
	}

	public ProviderHandle getHandle()
	{
		return this.handle;
	}

	@Override
	public String getMethodName()
	{
		// Appends the replica type in parentheses, for example producing a name ending in
		// "(Snap2Snap)".
		return super.getMethodName() + '(' + this.typeOfReplica + ')';
	}

   public TypeOfReplica getReplicaType()
   {
   	return this.typeOfReplica;
   }

	public CIMObjectPath getTargetGoal()
	{
		return this.params.getTargetSettingGoal();
	}

	public ThinPool getTargetPool()
	{
		return this.params.getTargetThinPool();
	}
	
	@Override
	public void jobStateCallback(HitachiJobCallbackIF.CallBackType type)
		throws WBEMException
	{
		switch (type)
		{
			case BEFORE_TRANSACTION :
				this.getHitachiJobServiceObject().markServerJobStarted(10);
				break;
				
			case AFTER_TRANSACTION :
				this.processJobComplete();
				break;
				
			default :
				break;
		}

		// Every callback type except AFTER_JOB_COMPLETE pushes the job's current CIM instance to
		// the job service, including types the switch ignores.
		if (type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE)
		{
			this.getHitachiJobServiceObject().updateJob(
						this.getJob().getCIMInstance(this.getOwningElement()));
		}
	}

	
	@Override
	public boolean jobStepCompleted(HitachiJobCallbackIF2.StepCompleted step)
	{
		// Returns false only when step 1 failed and has already ended the job; unhandled steps log
		// a warning but still return true.
		boolean ret = true;
		
		switch (step)
		{
			case AFTER_STEP_1:
				ret = processStep1();
				break;
	
			default :
				this.mLogger.log(Level.WARNING, "Job {0}: Called step completed {1}, however; that step is not implemented",
					new Object[]{this.getJobID(), step});
				break;
		}
		
		return ret;
	}

	private void processJobComplete()
	{
		WBEMException we = null;
		final DeviceNumber dn = (DeviceNumber)this.getActionItem();
		try
		{
			// `sVolDN` keeps its -1 when step 1 failed or never reached the line that records it.
			if (-1 != this.sVolDN)
			{
				// Here, we check if we need to set a name for the LDEV
				final ElementNameData element = new ElementNameData(
						Long.toString(this.sVolDN), dn.getSerialNumber(), 
						SetResourceNameHelper.ResourceType.LDEV,
						this.getElementName());
				
				// Names the LDEV at the same result index that step 1 used to pick the secondary
				// volume.
				element.processResult(this, super.getResultIndex());
			}
			else
			{
				we = new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Error checking element name, unable to determine sVol for pVol: "
						+ this.getActionItem(), null, null);
			}
		}
		catch (WBEMException e)
		{
			we = e;
		}
		catch (final Throwable t)
		{
			Throwable t2 = t;
			while (null != t2.getCause())
			{
				t2 = t2.getCause();
			}
			
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Error checking element name",
					null, t2);
		}
		
		// Any naming failure is logged with its innermost cause and then cleared, so the job is
		// always marked done without an error here.
		if (null != we)
		{
			Throwable t2 = we;
			while (null != t2.getCause())
			{
				t2 = t2.getCause();
			}
			
			this.mLogger.log(Level.WARNING,
					"Job " + this.getJobID() + ": Unable to name LDEV: " + dn, t2);
			we = null;
		}
		
		this.getHitachiJobServiceObject().markServerJobDone(we);
	}

	private boolean processStep1()
	{
		WBEMException we = null;
		try
		{
			try
			{
				final Object t = this.getRMIResult();
				final Robj_interface_MRCFsetQSPairInfo_OUT jobRet = (Robj_interface_MRCFsetQSPairInfo_OUT) t;
				final Robj_interface_MRCFsetQSPairMain data = jobRet.getQSPairMain();
				final long result = data.getIResult();
				// A nonzero back-end result fails the step at once, and affected elements are
				// cleared first.
				if (result != 0)
				{
					setAffectedElements(null);
					final String msg = "Job " + this.getJobID() + ": Error from job 7005 - " + result;
					this.mLogger.log(Level.SEVERE, msg);
					we = new WBEMException(msg);
					
				}
				else
				{
					long current		= System.currentTimeMillis();
					// The deadline is 5 × 60 × 1000 = 300000 ms. With a 5000 ms sleep, the loop
					// checks `jobDone` about 60 times before it gives up.
					final long end		= current + 5 * 60 * 1000;
					while (!this.jobDone && end > current)
					{
						try
						{
							Thread.sleep(5000);
						}
						catch (final InterruptedException ie)
						{
							this.mLogger.log(Level.WARNING, 
								"Job " + this.getJobID() + ": While waiting for cache " +
								"update an InterruptedException occurred " +
								"(non-fatal)", ie);
						}
						current = System.currentTimeMillis();
					}
					// The back end reported success, but without a matching cache entry the job is
					// still failed.
					if (!this.jobDone)
					{
						we = new WBEMException("Job " + this.getJobID() + 
								": completed successfully, however; we could " +
								"not detect any changes to the back end");
					}
					else
	            {
	               
	               final Robj_interface_MRCFsetQSPairDetail [] details = data.getQSPairDetail();
	               
	               // The pair details are indexed by the job's result index; the secondary
	               // volume's three index parts are combined into one unique device number.
	               final Robj_interface_MRCFsetQSPairDetail detail = details[super.getResultIndex()];
	               final Robj_interface_RJiLDEVIndex sVol = detail.getRobjSVolIndex();
	               this.sVolDN = BaseDeviceNumber.makeUniqueDN(sVol.getSLDKC(), sVol.getSCU(), sVol.getSLDEV());
	            }
				}
			}
			catch (WBEMException e)
			{
				we = e;
			}
			catch (ClassCastException cce)
			{
				we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Job " + this.getJobID() + ": " + cce, null, cce);
			}
			catch (Throwable t)
			{
				we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Job " + this.getJobID() + ": " + t, null, t);
			}
		}
		finally
		{
			// The cache callback is removed whatever the outcome, so no cache additions reach this
			// job after step 1.
			if (this.registeredCallback)
			{
				CacheUpdater.unregisterUpdateCallback(
						CacheUpdater.CallBackType.SNAPSHOT, this, null);
			}
		}

		final boolean ret;
		if (null != we )
		{
			// If we have an error at this point, we need to end the job
			this.getHitachiJobServiceObject().markServerJobDone(we);
			this.getHitachiJobServiceObject().markServerjobComplete();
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
		final StringBuilder builder = new StringBuilder();
		// Only `jobDone` and the request parameters are shown; the replica type and `sVolDN` are
		// left out.
		builder.append("CreateElementReplica [jobDone=");
		builder.append(this.jobDone);
		builder.append(", params=");
		builder.append(this.params);
		builder.append("]");
		return builder.toString();
	}




}
