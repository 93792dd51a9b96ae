/*
 * Runs a storage-pool create or modify job and waits for the cache to show the resulting array
 * group. The constructor registers for VDEV cache updates on the job's serial number.
 * `cacheItemAdded` looks for a `ChassisArrayGroup` with the same fb4 and pg values; on a match it
 * sets the pool's object path as the affected element, sets `jobDone` and wakes the waiter. After
 * the transaction, `processJobComplete` blocks on this object's monitor until that happens, then
 * marks the server job done. The cache callback is removed after the transaction or when an error
 * is set.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.io.Serializable;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class CreateModifyNormalPool extends AbstractJobImpl implements
					HitachiJobCallbackIF, CacheUpdateNotifier
{
	/**
	 * Shared by every instance and used to build the pool object path from a matched array group.
	 */
	private static final BaseInstrumentation bi = BaseInstrumentation
			.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation");
	private final int raidLvl;
	private boolean jobDone;
	private final int fb4;
	private final int pg;
	
	public CreateModifyNormalPool(String serialNumber, String user, String ip, CIMObjectPath owningSrvc,
			Set<PDEVInfoEntry> pdevInfos, 
			int raidLvlInt, int fb4, int pg) throws WBEMException
	{
		super(serialNumber, "CreateOrModifyStoragePool",
				user, ip, owningSrvc, 
				"HITACHI_AffectedJobElementStoragePool",
				"HITACHI_StorageCSOwningJobElement", null);
		
		this.raidLvl = raidLvlInt;
		super.setActionItem(pdevInfos);
		this.fb4 = fb4;
		this.pg = pg;
		
		this.jobDone = false;
		
		super.setCallback( this );
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.VDEV, 
				this, serialNumber);
	}

	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		final ChassisArrayGroup cag = (ChassisArrayGroup)pObj;
		
		// A cache addition counts only when both its fb4 and pg values equal those this job was
		// created with.
		if( getFb4() == cag.getFb4() &&
				getPg() == cag.getPg() )
		{
			final CreateModifyNormalPool param = this;
			synchronized (param)
			{
				try
				{
					// `jobDone` is set below even if building the path throws, so the waiting
					// thread is released; in that case the affected elements are not replaced.
					super.setAffectedElements(new CIMObjectPath[]{
						bi.generateObjectPath(getOwningElement(),cag)});
				}
				catch (final Throwable t)
				{
					this.mLogger.log(Level.SEVERE, "Unable to set affected elements",
							t);
				}
			
				this.jobDone = true;
				// Wakes `processJobComplete`, which waits on the same monitor.
				this.notifyAll();
			}
		}
	}

	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
		// nothing
	}
	
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
		// nothing
	}	
	
	/**
	 * Returns the PDEVs used in this pool create
	 * @return the PDEVs used in this pool create
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Set<PDEVInfoEntry> getActionItem()
	{
		return (Set<PDEVInfoEntry>) super.getActionItem();
	}

	@Override
	public CIMObjectPath[] getAffectedElements()
	{
		CIMObjectPath ret[] = null;
		// Returns null until the matching array group has been seen or the job has failed.
		if (this.jobDone)
		{
			ret = super.getAffectedElements();
		}
		return ret;
	}
	
	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateModifyNormalPool();
	}

	protected final int getFb4()
	{
		return this.fb4;
	}

	protected final int getPg()
	{
		return this.pg;
	}

	public int getRaidLvl()
	{
		return this.raidLvl;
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
			case BEFORE_JOB_COMPLETE :
				this.getHitachiJobServiceObject().updateElapsedTime();
				break;
			
			case AFTER_TRANSACTION :
				this.getHitachiJobServiceObject().updateElapsedTime();
				this.processJobComplete();
				this.unsubscribe();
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
	
	private void processJobComplete()
	{
		WBEMException we = null;
		try
		{
			// The result is fetched only to surface a failure. Success yields no value here, and
			// the job then waits for the cache.
			this.getRMIResult();
		}
		catch (WBEMException e)
		{
			we = e;
			
			// Kill the loop, the job is dead
			this.jobDone = true;
		}
		
		// The loop also ends when the cache manager is shutting down; the job is then marked done
		// with no error even though no match was seen.
		while (!jobDone && !HitachiCacheMangerService.isShuttingDown())
		{
			final CreateModifyNormalPool param = this;
			synchronized (param)
			{
				try
				{
					// The wait is limited to 5 seconds, so the loop re-checks `jobDone` and the
					// shutdown flag even if no notify arrives.
					param.wait(5 * 1000);
				}
				catch (final InterruptedException e)
				{
					this.mLogger.log(Level.SEVERE, "Wait was interuptted, job is in an unknown state", e);
					we = new WBEMException( "Wait was interuptted, " +
							"job is in an unknown state");
					break;
				}
			}
		}

		this.getHitachiJobServiceObject().markServerJobDone(we);
	}
	
	@Override
	protected void setError(Throwable error)
	{
		super.setError(error);
		// Unsubscribes on error as well, because an erroring job may never reach
		// AFTER_TRANSACTION, where it would otherwise unsubscribe.
		this.unsubscribe();
	}
	
	private void unsubscribe()
	{
		CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.VDEV, 
				this, this.getDeviceSerial());
	}
}
