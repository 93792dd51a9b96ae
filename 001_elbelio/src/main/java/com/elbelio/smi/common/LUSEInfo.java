/*
 * Builds, caches and serves LUSE records for storage systems. Each record is the ordered list of
 * unique device numbers taken from one detail returned by the system's RMI object, and the first
 * number is the head. An uncached read gives each detail to a WorkerThread on a TaskProcessor.
 * Each worker converts its detail through processInfoDetail and hands the result to the caller's
 * IteratorCallback. cache fills a system's cache once with every record, keyed by head device
 * number, and modifyCachedLUSE later compares a fresh read with the cache to add and remove the
 * difference.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLUSEInfoDetail;

public class LUSEInfo extends AbstractBaseCommonObject{

	/**
	 * Task run by the TaskProcessor for one detail; all workers of one read share that processor,
	 * whose stop flag and done count tie them together.
	 */
	private static class WorkerThread implements Task
	{
		private final IteratorCallback<LUSEInfo> mCallback;
		Robj_interface_RJiLUSEInfoDetail mTheVal;
		private final TaskProcessor mTheTask;
		private final String mSerialNumber;
		
		public WorkerThread(String serialNum, IteratorCallback<LUSEInfo> callback, Robj_interface_RJiLUSEInfoDetail val, TaskProcessor pTheTask)
		{
			mSerialNumber = serialNum;
			mCallback = callback;
			mTheVal = val;
			mTheTask = pTheTask;
		}

		@Override
		public void doTask()
		{
			try
			{
				// Skips conversion once another worker or the callback has asked to stop, but
				// still reaches the finally block so this worker is counted as done.
				if(!mTheTask.shouldStop())
				{
					boolean ret = processInfoDetail(mCallback, mTheVal, mSerialNumber);
					// A false return means the callback wants no more items, so the shared stop
					// flag is raised for the workers still waiting.
					if(!ret)
					{
						mTheTask.setStop(true);
					}
				}
			}
			catch(Throwable e)
			{
				WBEMException we;
				// Any failure, runtime errors included, reaches the callback as a WBEMException,
				// with non-WBEM ones wrapped as CIM_ERR_FAILED, and stops the remaining workers.
				if(e instanceof WBEMException)
				{
					we = (WBEMException) e;
				}
				else
				{
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			}
			finally
			{
				// Runs on every path so each worker is counted; done goes to the callback only
				// when taskDone reports a count below one.
				int counter = mTheTask.taskDone();
				if(counter < 1)
				{
					mCallback.done();
				}
			}
		}
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Array class used as the cache type key in every cache call in this file.
	 */
	private static final Class<LUSEInfo[]> clz = LUSEInfo[].class;

	/**
	 * Files the record under the string form of its head device number, so the cache map groups
	 * records by their first component.
	 */
	private static void addLUSEInfoToMap(HashMap<String, List<LUSEInfo>> map, LUSEInfo luse)
	{
		String key = CacheLib.getLUSEDevNum(luse.getHeadLuse());
		CacheLib.addToMap(map, key, luse);
	}

	public static void cache(RMIObjectMapping mapping) throws WBEMException
	{
		RMIObjectCache rmiObj = mapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// Double-checked: the unlocked test avoids the lock once the data is cached, and the test
		// inside the lock stops two threads from loading it twice. The lock is on the class, so
		// loads for different systems also wait on each other.
		if(!cache.isCached(clz))
		{
			synchronized(LUSEInfo.class)
			{
				if(!cache.isCached(clz))
				{
					ClosableAddableIteratorCB<LUSEInfo> callback = new ClosableAddableIteratorCB<LUSEInfo>();
					// Three values of -1 ask for every LUSE on the system; the workers push
					// records into the callback, and the loop below drains its iterator into a
					// flat list and a map keyed by head.
					getUnCachedLUSEInfo(rmiObj, callback, (short) -1, (short) -1, (short) -1);
					CloseableAddableIterator<LUSEInfo> cbIter = callback.getWrappedCloseableAddableIter();
					List<LUSEInfo> luses = new ArrayList<LUSEInfo>();
					HashMap<String, List<LUSEInfo>> map = new HashMap<String, List<LUSEInfo>>();
					while(cbIter.hasNext())
					{
						LUSEInfo luse = (LUSEInfo) cbIter.next();
						luses.add(luse);
						addLUSEInfoToMap(map, luse);
					}
					CacheLib.addDataToCache(map, luses, clz, mapping.getSerialNumber());
				}
				else
				{
					cacheLogger.log(Level.WARNING, "LUSEInfo was on {0}", mapping.getSerialNumber());
				}
			}
		}
		else
		{
			cacheLogger.log(Level.WARNING, "LUSEInfo is already on {0}", mapping.getSerialNumber());
		}
	}

	/**
	 * Sends the query to every known mapping, logging and skipping null entries, so one callback
	 * receives records from all systems.
	 */
	private static void getLUSEInfo(IteratorCallback<LUSEInfo> callback, short pDKC, short pCU, short pLDEV) throws WBEMException
	{
		Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for(RMIObjectMapping mapObj : mappings)
		{
			if(null != mapObj)
			{
				getLUSEInfo(mapObj.getRMIObject(), callback, pDKC, pCU, pLDEV);
			}
			else
			{
				providerLogger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}

	public static void getLUSEInfo(RMIObjectCache rmiObj, IteratorCallback<LUSEInfo> callback) throws WBEMException
	{
		getLUSEInfo(rmiObj, callback, (short) -1, (short) -1, (short) -1);
	}

	public static void getLUSEInfo(RMIObjectCache rmiObj, IteratorCallback<LUSEInfo> callback, short pDKC, short pCU, short pLDEV) throws WBEMException
	{
		// A null RMI object means no particular system was named, so every mapping is queried.
		if(null == rmiObj)
		{
			getLUSEInfo(callback, pDKC, pCU, pLDEV);
		}
		else
		{
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if(cache.isCached(clz))
			{
				String key = null;
				// A cache key is built only when DKC, CU and LDEV are all set; if any is -1 the
				// key stays null, the same key modifyCachedLUSE uses to read the whole cached set.
				if((pDKC != -1) && (pCU != -1) && (pLDEV != -1))
				{
					key = CacheLib.getLUSEDevNum(BaseDeviceNumber.makeUniqueDN(pDKC, pCU, pLDEV));
				}
				LUSEInfo[] items = cache.getCachedObject(key, clz);
				if(items != null){
					callback.returnItems(items);
				}else{
					providerLogger.warning("Did not find any LUSEInfo in cache");
					callback.done();
				}

			}
			else
			{
				// The attached exception records the stack of the caller that reached the uncached
				// path; the live read is then used.
				LogRecord record = new LogRecord(Level.WARNING, "LUSEInfo not cached on {0}, performance issue");
				record.setParameters(new Object[] {rmiObj.getSMISMappingContainer().getSerialNumber()});
				record.setThrown(new Exception(record.getMessage()));
				cacheLogger.log(record);
				getUnCachedLUSEInfo(rmiObj, callback, pDKC, pCU, pLDEV);
			}
		}
	}

	/**
	 * Reads the details from the device and queues one WorkerThread per detail; results reach the
	 * callback through the workers, not through this method.
	 */
	private static void getUnCachedLUSEInfo(RMIObjectCache rmiObj, IteratorCallback<LUSEInfo> callback, short dkc, short cu, short ldev)
	{
		try
		{
			Robj_interface_RJiLUSEInfoDetail[] infoDetails;
			// When all three parts are given, a single LDEV index is built from them and only its
			// detail is requested; otherwise every detail is read.
			if((dkc != -1) && (cu != -1) && (ldev != -1))
			{
				Robj_interface_RJiLDEVIndex[] luseToGet = new Robj_interface_RJiLDEVIndex[1];
				luseToGet[0] = (Robj_interface_RJiLDEVIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
				luseToGet[0].setSCU(cu);
				luseToGet[0].setSLDEV(ldev);
				luseToGet[0].setSLDKC(dkc);
				infoDetails = rmiObj.getLUSEInfoDetail(luseToGet);
			}
			else
			{
				infoDetails = rmiObj.getLUSEInfoDetail();
			}
			if(infoDetails.length < 1) // If the device returned empty array, this generally means there are no items on the device.
			{
				callback.done();
				return;
			}
			String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
			// The processor is named after the system and sized to the number of details, which is
			// the count the workers' taskDone calls run against.
			TaskProcessor task = new TaskProcessor("LUSEInfo - " + serialNum, infoDetails.length);
			for(Robj_interface_RJiLUSEInfoDetail infoDetail : infoDetails)
			{
				// Stops queuing as soon as a worker already queued has raised the stop flag.
				if(task.shouldStop())
				{
					callback.done();
					return;
				}
				WorkerThread worker = new WorkerThread(serialNum, callback, infoDetail, task);
				task.addTask(worker);
			}
		}
		catch(Exception e)
		{
			// Any failure while reading or queuing is passed on as CIM_ERR_FAILED, followed by
			// done.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}

	/**
	 * Syncs the cache with the device: added gets records present now but not cached, and removed
	 * gets cached records no longer present, compared with equals (serial number plus component
	 * list in order). For example, cached {A, B} and device {B, C} give added {C} and removed {A};
	 * C is then cached, A is removed, and the caller can read both lists afterwards.
	 */
	public static void modifyCachedLUSE(ArrayList<LUSEInfo> added, ArrayList<LUSEInfo> removed, String serialNum) throws WBEMException
	{
		try
		{
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			LUSEInfo[] cachedLUs = cache.getCachedObject(null, clz);
			cacheLogger.log(Level.INFO, "Found {0} cached LUSE on {1}", new Object[] {(cachedLUs != null ? cachedLUs.length : "none"), serialNum});
			CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
			// Reads live data directly rather than through getLUSEInfo, so the cache cannot answer
			// in place of the device.
			getUnCachedLUSEInfo(rmiObj, callback, (short) -1, (short) -1, (short) -1);
			List<LUSEInfo> newLUs = callback.getReturnValue();
			callback = null;
			cacheLogger.log(Level.INFO, "Found {0} LUSE on {1}", new Object[] {(newLUs != null ? newLUs.size() : "none"), serialNum});
			List<LUSEInfo> cachedList = cachedLUs != null ? Arrays.asList(cachedLUs) : new ArrayList<LUSEInfo>(0);
			List<LUSEInfo> newList = null != newLUs ? new ArrayList<LUSEInfo>(newLUs) : new ArrayList<LUSEInfo>(0);
			// added is not cleared first, so entries the caller already put in it stay unless they
			// are also cached; removed is cleared before it is filled.
			added.addAll(newList);
			added.removeAll(cachedList);
			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);
			cacheLogger.log(Level.INFO, "Found that {0} LUSE have been added to {1}", new Object[] {added.size(), serialNum});
			HashMap<String, List<LUSEInfo>> luMap = new HashMap<String, List<LUSEInfo>>();
			if(!added.isEmpty())
			{
				for(LUSEInfo lu : added)
				{
					addLUSEInfoToMap(luMap, lu);
				}
				CacheLib.addDataToCache(luMap, added, clz, serialNum);
			}
			
			cacheLogger.log(Level.INFO, "Found that {0} LUSE have been removed from {1}", new Object[] {removed.size(), serialNum});
			if(!removed.isEmpty())
			{
				// The map is reused for removal, so it is emptied before being rebuilt from the
				// removed records.
				luMap.clear();
				removeItemsFromMap(luMap, removed, serialNum);
			}
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify LUUSEInfo in " + serialNum, null, t);
		}
		cacheLogger.log(Level.INFO, "Done modifiying cached LUSE on {0}", serialNum);
	}
	
	/**
	 * Turns one detail into one record. The first index becomes the head and later ones are
	 * appended in the order given, each as a unique number built from DKC, CU and LDEV. With no
	 * indexes the item stays null and null goes to the callback. Returns the callback's answer,
	 * where false means stop.
	 */
	public static boolean processInfoDetail(IteratorCallback<LUSEInfo>mCallback, Robj_interface_RJiLUSEInfoDetail mTheVal, String serialNumber)
	{
		boolean ret = true;
		LUSEInfo item = null;
		Robj_interface_RJiLDEVIndex[] luses = mTheVal.getObjLUSEIndex();
		for(Robj_interface_RJiLDEVIndex luse : luses)
		{
			long devNum = BaseDeviceNumber.makeUniqueDN(luse.getSLDKC(), luse.getSCU(), luse.getSLDEV());
			if(item == null)
			{
				item = new LUSEInfo(serialNumber, devNum);
			}
			else
			{
				item.addComponent(devNum);
			}
		}
		ret = mCallback.returnItem(item);
		return ret;
	}

	/**
	 * Builds the head-keyed map for the given records and hands both the map and the records to
	 * the cache removal for that system.
	 */
	private static void removeItemsFromMap(HashMap<String, List<LUSEInfo>> pathMap, List<LUSEInfo> theList, String serialNum) throws WBEMException
	{
		for(LUSEInfo path : theList)
		{
			addLUSEInfoToMap(pathMap, path);
		}
		CacheLib.removeDataFromCache(pathMap, theList.toArray(new LUSEInfo[theList.size()]), clz, serialNum);		
	}

	/**
	 * Component device numbers. Index 0 is the head, and the only constructor adds it, so
	 * getHeadLuse can read index 0.
	 */
	private final ArrayList<Long> mComponents = new ArrayList<Long>();
	
	private LUSEInfo(String serialNumber, long head)
	{
		super(serialNumber);
		addComponent(head);
	}


	private void addComponent(long dn)
	{
		mComponents.add(dn);
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Serial number equality is left to the superclass; the components must match in the same
		// order.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LUSEInfo other = (LUSEInfo) obj;
		if (mComponents == null)
		{
			if (other.mComponents != null)
				return false;
		}
		else if (!mComponents.equals(other.mComponents))
			return false;
		return true;
	}

	/**
	 * Returns this record's head number when the string parses to one of its components, else -1,
	 * including for text that is not a number. For components [100, 101, 102], "101" gives 100 and
	 * "7" gives -1.
	 */
	public Long findHeadLuse(String deviceIDKeyVal)
	{
		Long ret = -1L;
		try
		{
			Long LookingForDn = Long.valueOf(deviceIDKeyVal);
			if(mComponents.contains(LookingForDn))
			{
				ret = mComponents.get(0);
			}
		}catch(NumberFormatException nfe){};
		return ret;
	}

	/**
	 * Array copy of the components, head first.
	 */
	public Long[] getComponents()
	{
		return mComponents.toArray(new Long[mComponents.size()]);
	}

	private Long getHeadLuse()
	{
		return mComponents.get(0);
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Combines the superclass hash with the component list, the same fields equals compares.
		int result = super.hashCode();
		result = prime * result + ((mComponents == null) ? 0 : mComponents.hashCode());
		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("LUSEInfo [mComponents=");
		builder.append(mComponents);
		builder.append(", serialNumber=");
		builder.append(getSerialNumber());
		builder.append("]");
		return builder.toString();
	}
}
