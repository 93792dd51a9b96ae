/*
 * Keeps one record per storage system with its data, reserve and spare counts, read from the
 * system's PDEV info call. The record is served through an IteratorCallback, either from the
 * per-system cache or from a live read. cache loads it once, find returns the single record for
 * one system, and modifyCachedPDEVInfoClass compares a fresh read with the cached record and
 * updates the cached object in place. Each live read yields one record followed by done, or an
 * exception followed by done.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;

public class PDEVInfo extends AbstractBaseCommonObject{

	private static final long serialVersionUID = 1L;
	private static final Class<PDEVInfo[]> clz = PDEVInfo[].class;
	/**
	 * Provider logger used for change messages; cache messages use a logger fetched by name inside
	 * each method.
	 */
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	
	public static void cache(RMIObjectMapping mapping) throws WBEMException
	{
		RMIObjectCache rmiObj = mapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if(!cache.isCached(clz))
		{
			// Double-checked on the class lock, so only one thread loads the record when the cache
			// is empty.
			synchronized(PDEVInfo.class)
			{
				if(!cache.isCached(clz))
				{
					CommonClassAsList<PDEVInfo> callback = new CommonClassAsList<PDEVInfo>();
					getUnCachedPDEVInfo(rmiObj, callback);
					List<PDEVInfo> pdevInfo = callback.getReturnValue();
					callback = null;
					// The map stays empty because the single record needs no key; only the list is
					// cached.
					HashMap<String, List<PDEVInfo>> map = new HashMap<String, List<PDEVInfo>>();
					CacheLib.addDataToCache(map, pdevInfo, clz, mapping.getSerialNumber());
				}
				else
				{
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
					logger.log(Level.FINE, "PDEVInfo was placed in cache{0}", mapping.getSerialNumber());
				}
			}
		}
		else
		{
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger.log(Level.WARNING,"PDEVInfo is already in cache {0}", mapping.getSerialNumber());
		}
	}

	/**
	 * Wraps any exception from the lookup, a WBEMException included, in a new CIM_ERR_FAILED one
	 * that names the system.
	 */
	public static final PDEVInfo find(RMIObjectCache rmiObj) throws WBEMException
	{
		PDEVInfo ret = null;
		try
		{
			FindMethodCallbackHandler<PDEVInfo> callback = new FindMethodCallbackHandler<PDEVInfo>();
			getPDEVInfo(rmiObj, callback);
			ret = callback.getReturnValue();
		}
		catch(Exception e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception finding PDEVInfo on " + rmiObj.getSMISMappingContainer().getSerialNumber(), null, e);
			throw we;
		}
		return ret;
	}

	/**
	 * Queries every known mapping into one callback, logging and skipping null entries.
	 */
	public static final void getPDEVInfo(IteratorCallback<PDEVInfo> callback) throws WBEMException
	{
		Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for(RMIObjectMapping mapObj : mappings)
		{
			if(null != mapObj)
			{
				getPDEVInfo(mapObj.getRMIObject(), callback);
			}
			else
			{
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}

	public static final void getPDEVInfo(RMIObjectCache rmiObj, IteratorCallback<PDEVInfo> callback) throws WBEMException
	{
		if(null == rmiObj)
		{
			getPDEVInfo(callback);
		}
		else
		{
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			// The cached path reads without a key and hands every cached record to the callback.
			if(cache.isCached(clz))
			{            
				PDEVInfo[] pdevInfo = cache.getCachedObject(clz);
				callback.returnItems(pdevInfo);
			}        
			else
			{
				// The attached exception captures the caller's stack for the uncached access
				// before the live read runs.
				LogRecord record = new LogRecord(Level.WARNING, "PDEVInfo not cached on {0}, performance issue");
				record.setParameters(new Object[] {rmiObj.getSMISMappingContainer().getSerialNumber()});
				record.setThrown(new Exception(record.getMessage()));
				cacheLogger.log(record);
				getUnCachedPDEVInfo(rmiObj, callback);
			}
		}
	}

	/**
	 * One live call gives one record. The answer from returnItem is not used, and done always
	 * follows, also after an error.
	 */
	private static void getUnCachedPDEVInfo(RMIObjectCache rmiObj, IteratorCallback<PDEVInfo> callback)
	{
		try
		{
			Robj_interface_DKCgetPDEVInfo2 pdevInfo = rmiObj.getPDEVInfo2();
			PDEVInfo ret = new PDEVInfo(rmiObj.getSMISMappingContainer().getSerialNumber(), pdevInfo);
			callback.returnItem(ret);
			callback.done();
		}
		catch(Exception e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}
	
	/**
	 * Refreshes the cached record for one system; both the cache and the live read must hold
	 * exactly one record, or a WBEMException reports both counts. When they differ, the method
	 * returns a copy of the old cached values and overwrites the cached object with the new
	 * counts; when they are equal, it returns null. For example, a cached data count of 10 and a
	 * live count of 12 return a record with 10, and the cache then shows 12.
	 */
	public static PDEVInfo modifyCachedPDEVInfoClass(String serialNumber) throws WBEMException
	{
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		PDEVInfo ret = null;
		logger.log(Level.INFO, "Modifiying cached PDEVInfo on {0}", serialNumber);
		try
		{
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			PDEVInfo[] pdevInfos = cache.getCachedObject(null, clz);
			CommonClassAsList<PDEVInfo> callback = new CommonClassAsList<PDEVInfo>();
			getUnCachedPDEVInfo(rmiObj, callback);
			List<PDEVInfo> newPDEVInfos = callback.getReturnValue();
			callback = null;
			if(pdevInfos == null || pdevInfos.length != 1 || newPDEVInfos == null || newPDEVInfos.size() != 1)
			{
				throw new WBEMException("Error in " + serialNumber + " it must have 1 PDEVInfo, cached:" + (pdevInfos != null ? pdevInfos.length : "0") + ", new: " + (newPDEVInfos != null ? newPDEVInfos.size() : "0"));
			}
			PDEVInfo cachedItem = (PDEVInfo) pdevInfos[0];
			PDEVInfo newItem = newPDEVInfos.get(0);
			if(!newItem.equals(cachedItem))
			{
				mLogger.log(Level.INFO, "Change detected in PDEVInfo on {0}", serialNumber);
				// The copy is taken before copyPDEVInfo because the cached object is changed in
				// place.
				ret = new PDEVInfo(cachedItem);
				cachedItem.copyPDEVInfo(newItem);
			}
			else
			{
				mLogger.log(Level.INFO, "No change detected in PDEVInfo on {0}", serialNumber);
			}
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify PDEVInfo in cache " + serialNumber, null, t);
		}
		logger.log(Level.INFO, "Done modifiying cached PDEVInfo on {0}", serialNumber);
		return ret;
	}
	
	/**
	 * Counts from the live call; copyPDEVInfo can overwrite them, so a cached object can change
	 * after it is created.
	 */
	private int dataCount;
	private int reserveCount;
	private int spareCount;

	/**
	 * Copy constructor used for the snapshot of old values that modifyCachedPDEVInfoClass returns.
	 */
	private PDEVInfo(PDEVInfo other)
	{
		super(other.getSerialNumber());
		copyPDEVInfo(other);
	}

	private PDEVInfo(String serialNum, Robj_interface_DKCgetPDEVInfo2 pdevInfo) throws WBEMException
	{
		super(serialNum);
		dataCount = pdevInfo.getIDataCount();
		reserveCount = pdevInfo.getIReserveCount();
		spareCount = pdevInfo.getISpareCount();

	}

	/**
	 * Overwrites all three counts and keeps the serial number.
	 */
	private void copyPDEVInfo(PDEVInfo other)
	{
		dataCount = other.getDataCount();
		reserveCount = other.getReserveCount();
		spareCount = other.getSpareCount();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// The serial number is compared by the superclass; all three counts must match.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PDEVInfo other = (PDEVInfo) obj;
		if (dataCount != other.dataCount)
			return false;
		if (reserveCount != other.reserveCount)
			return false;
		if (spareCount != other.spareCount)
			return false;
		return true;
	}

	public int getDataCount()
	{
		return dataCount;
	}

	public int getReserveCount()
	{
		return reserveCount;
	}

	public int getSpareCount()
	{
		return spareCount;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// The hash covers the superclass fields and the same three counts as equals.
		int result = super.hashCode();
		result = prime * result + dataCount;
		result = prime * result + reserveCount;
		result = prime * result + spareCount;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("PDEVInfo [serialNumber=");
		builder.append(getSerialNumber());
		builder.append(", dataCount=");
		builder.append(dataCount);
		builder.append(", reserveCount=");
		builder.append(reserveCount);
		builder.append(", spareCount=");
		builder.append(spareCount);
		builder.append("]");
		return builder.toString();
	}

}
