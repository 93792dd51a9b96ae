/*
 * Builds, caches and looks up one record for each channel adapter reported by a storage device's
 * RMI object. getUnCachedCHAInfo fetches the raw adapter array and queues one WorkerThread per
 * entry on a TaskProcessor. Each worker filters its entry by adapter number, cluster or controller
 * ID, wraps it in a CHAInfo and hands it to an IteratorCallback, and the worker that finishes last
 * calls done. The cache-building methods index every record under several keys through
 * addCHAInfoToMap, and getCHAInfo reads those keys back, falling back to a live fetch when the
 * class is not cached.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiChaInfo;
import lanvivan.serverux.data.SANRmiException;

public class CHAInfo extends AbstractBaseCommonObject {
	
	/**
	 * Task that turns one adapter entry into a CHAInfo for the shared callback. All workers queued
	 * by one getUnCachedCHAInfo call share one TaskProcessor, whose stop flag and done counter
	 * coordinate them.
	 */
	private static class WorkerThread implements Task {
		
		private final IteratorCallback<CHAInfo> mCallBack;
		private final Robj_interface_RJiChaInfo mInfo;
		private final TaskProcessor mTheTask;
		/**
		 * Filter values where -1 means no filter on that field.
		 */
		private final short mChaNum;
		private final short mClusternum;
		private final int mCtrlID;
		private final String serialNum;
		
		public WorkerThread(String serialNum, IteratorCallback<CHAInfo> callback, Robj_interface_RJiChaInfo infoDetail, 
				TaskProcessor theTask, short pChaNum, short pClusterNum, int pCtrID) {
			super();
			this.serialNum = serialNum;
			this.mInfo = infoDetail;
			this.mCallBack = callback;
			this.mTheTask = theTask;
			this.mChaNum = pChaNum;
			this.mClusternum = pClusterNum;
			this.mCtrlID = pCtrID;
		}

		@Override
		public void doTask() {
			try {
				// Once any worker has set stop, because the callback refused an item or a failure
				// occurred, the remaining workers skip their entry but still count down in
				// finally.
				if (!mTheTask.shouldStop()) {
					short clusterNum = mInfo.getSChassis();
					short chaNum = mInfo.getSID();					
					// With neither adapter number nor cluster given, the controller ID filter
					// applies if it is set; for example mCtrlID 37 keeps only the entry with
					// chassis 1 and adapter 5 (1*32+5).
					if (this.mChaNum == -1 && this.mClusternum == -1) {
						if (this.mCtrlID != -1) {
							if (this.mCtrlID != calculateCtrID(clusterNum, chaNum)) {
								return;
							}							
						}
					}
					else {
						// Otherwise each given value must match, and -1 acts as a wildcard, so the
						// filter (3, -1) keeps every entry whose adapter number is 3.
						if ((this.mChaNum != -1 && this.mChaNum != chaNum)
								|| (this.mClusternum != -1 && this.mClusternum != clusterNum)) {
							return;
						}
					}
					
				    boolean ret = processInfoDetail(serialNum, mCallBack, mInfo);
				    // A false return means the callback wants no more items, so the other workers
				    // are told to stop.
				    if (!ret) {
				    	mTheTask.setStop(true);
				    }
				}
			}
			catch (Throwable e) {
				// Any failure reaches the callback as a WBEMException, with non-WBEM throwables
				// wrapped as CIM_ERR_FAILED, and further work is stopped.
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							"Exception while processing items",
							null, e);
				}
				mCallBack.exceptionOccurred(we);
				mTheTask.setStop(true);
			}
			finally {
				// Runs for every worker, including the ones that were filtered out or returned
				// early, so the counter can fall below one and the worker that finishes last
				// signals done.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallBack.done();
				}
			}
		}
	}
	
	/**
	 * Array class used as the cache type key, because the cached data is stored and fetched as
	 * CHAInfo arrays.
	 */
	private final static Class<CHAInfo[]> clz = CHAInfo[].class;

	/**
	 * Fetches the matching adapters live, indexes them and adds them to the device's cache, then
	 * returns the added records, or an empty array when none match. Exceptions other than
	 * WBEMException are wrapped as CIM_ERR_FAILED.
	 */
	public static CHAInfo[] addCHAInfoToCache(short pChaNum, short pClusterNum, String serialNum) 
		throws WBEMException {
		
		CHAInfo[] ret = new CHAInfo[0];
		try {
			ClosableAddableIteratorCB<CHAInfo> callback = new ClosableAddableIteratorCB<CHAInfo>();
			getUnCachedCHAInfo(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, pChaNum, pClusterNum, -1);			 
			CloseableIterator<CHAInfo> paths = callback.getWrappedCloseableAddableIter();
			callback = null;
			HashMap<String, List<CHAInfo>> pathMap = new HashMap<String, List<CHAInfo>>();
			List<CHAInfo> pathList = new ArrayList<CHAInfo>();

			// Drains the iterator that the workers fill, building the key index and the flat list
			// together.
			while (paths.hasNext()) {
				CHAInfo path = paths.next();
				addCHAInfoToMap(pathMap, path);
				pathList.add(path);
			}
	
			CacheLib.addDataToCache(pathMap, pathList, clz, serialNum);
			ret = pathList.toArray(new CHAInfo[pathList.size()]);
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
	        		"Exception occurred trying to add LUPath to cache" + t, null, t);
		}	
		
		return ret;
	}

	/**
	 * Registers one record under four keys: adapter number alone, chassis ID alone, both together,
	 * and controller ID. These match the key that getCHAInfo builds for each combination of
	 * filters, with -1 standing for the part that is absent.
	 */
	private static void addCHAInfoToMap(HashMap<String, List<CHAInfo>> pathMap,
			CHAInfo chaInfo) {
		String key = CacheLib.getCHAInfoChaNumClusterNum(chaInfo.mChaNum, (short) -1);
		CacheLib.addToMap(pathMap, key, chaInfo);
		
		key = CacheLib.getCHAInfoChaNumClusterNum((short) -1, chaInfo.mChassisID);
		CacheLib.addToMap(pathMap, key, chaInfo);
		
		key = CacheLib.getCHAInfoChaNumClusterNum(chaInfo.mChaNum, chaInfo.mChassisID);
		CacheLib.addToMap(pathMap, key, chaInfo);
		
		key = CacheLib.getCHAInfoCtrID(chaInfo.mCtrID);
		CacheLib.addToMap(pathMap, key, chaInfo);
	}

    /**
     * Loads every adapter for the device into the cache unless the class is already cached. The
     * check is repeated inside the lock on CHAInfo.class so concurrent callers do not both fetch
     * and add the data; a caller that finds the data already cached only logs a warning.
     */
    public static void cache(RMIObjectMapping mapObj) 
    	throws WBEMException, RemoteException, SANRmiException {
    	
    	RMIObjectCache rmiObj = mapObj.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		if (!cache.isCached(clz)) {
			synchronized (CHAInfo.class) {
				if (!cache.isCached(clz)) {				
					CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();                
					getUnCachedCHAInfo(rmiObj, callback, (short) -1, (short) -1, -1);  
					LinkedList<CHAInfo> paths = callback.getReturnValue();
					callback = null;
					HashMap<String, List<CHAInfo>> pathMap = new HashMap<String, List<CHAInfo>>();
	
		            for (CHAInfo path : paths) {
		            	addCHAInfoToMap(pathMap, path);       
		            }
	
		            CacheLib.addDataToCache(pathMap, paths, clz, mapObj.getSerialNumber());
				}
				else {
					cacheLogger.warning("CHAInfo is already in the cache");
				}
			}
		}
		else {
			cacheLogger.warning("CHAInfo is already in the cache");
		}
    }
	
    /**
     * Combines the cluster and adapter numbers into one ID; cluster 2 and adapter 7 give 2*32+7 =
     * 71.
     */
    public static int calculateCtrID(short clusterNum, short chaNum) {
		return (clusterNum * 32) + chaNum;
	}
    
	/**
	 * Looks up the record with the given controller ID on one device and returns what
	 * FindMethodCallbackHandler holds after the search. Any exception, WBEMException included, is
	 * rewrapped as CIM_ERR_FAILED.
	 */
	public static final CHAInfo find(int ctrID, RMIObjectCache rmiObj) throws WBEMException {
		if (null == rmiObj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
        CHAInfo ret = null;
        try {  
			FindMethodCallbackHandler<CHAInfo> callback = new FindMethodCallbackHandler<CHAInfo>();
			getCHAInfo(rmiObj, callback, (short) -1, (short) -1, ctrID);
			ret = callback.getReturnValue();
        }
        catch (Exception e) {
        	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;        	
        }
        return ret;
    }    	    
        
     /**
      * Delivers the matching records to the callback, from the cache when the class is cached and
      * otherwise by a live fetch. In the cached path the key comes from the filters: the
      * controller ID when both numbers are -1 and the ID is set, the whole cached array when all
      * three are -1, and the combined adapter/cluster key otherwise. done is called even when
      * nothing is found.
      */
     public static void getCHAInfo(RMIObjectCache rmiObj, 
    		IteratorCallback<CHAInfo> callback, 
    		short pChaNum, 
    		short pClusterNum, 
    		int pCtrID) throws WBEMException {
    	
    	HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		
		if (cache.isCached(clz)) {
			CHAInfo[] paths = null;
			
			if (pChaNum == -1 && pClusterNum == -1) {
				if(pCtrID != -1) {
					String key = CacheLib.getCHAInfoCtrID(pCtrID);
					paths = (CHAInfo[]) cache.getCachedObject(key, clz);
				}
				else {
					paths = (CHAInfo[]) cache.getCachedObject(clz);
				}
			}
			else {
				String key = CacheLib.getCHAInfoChaNumClusterNum(pChaNum, pClusterNum);
				paths = (CHAInfo[]) cache.getCachedObject(key, clz);
			}
			
			if (paths != null) {
				callback.returnItems(paths);
			}
			callback.done();
		}
		else {
			// The record carries an exception only so that the log shows the caller's stack trace
			// for the uncached access.
			LogRecord record = new LogRecord(Level.WARNING,
					"CHAInfo not cached on {0}, performance issue");
			record.setParameters(new Object[] { rmiObj
					.getSMISMappingContainer().getSerialNumber() });
			record.setThrown(new Exception(record.getMessage()));

			cacheLogger.log(record);

			// The live fetch signals done itself, either through the last worker or at once when
			// the device reports no adapters.
			try {
				getUnCachedCHAInfo(rmiObj, callback, pChaNum, pClusterNum, pCtrID);
			} 
			catch (Throwable e) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Exception getting CHA Info on "
								+ rmiObj.getSMISMappingContainer(), null, e);
			}
		}
    }
    
    public static void getCHAInfoByChaNum(RMIObjectCache rmiObj, 
    		IteratorCallback<CHAInfo> callback, short chaNum) throws WBEMException {
    	
    	getCHAInfo(rmiObj, callback, chaNum, (short) -1, -1);
    }
     
    /**
     * Searches every registered device mapping for the controller ID; each device's lookup ends
     * with its own done call on the shared callback.
     */
    private static void getCHAInfoByCtrID(
   		IteratorCallback<CHAInfo> callback,
   		int ctrID) throws WBEMException {
    	
   	 Collection <RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
   	 for (RMIObjectMapping map : mappings) {
   		 if (null != map) {
   			getCHAInfo(map.getRMIObject(), callback, (short) -1, (short) -1, ctrID);
   		 }
   		 else {
   			providerLogger.severe("One of the mappings is null.");
   		 }
   	 }
    }
    
    /**
     * A null cache object widens the search to every registered device.
     */
    public static void getCHAInfoByCtrID(RMIObjectCache rmiObj, 
    		IteratorCallback<CHAInfo> callback, int ctrID) throws WBEMException {
    	
    	if (null == rmiObj) {
    		getCHAInfoByCtrID(callback, ctrID);
    	}
    	else {
    		getCHAInfo(rmiObj, callback, (short) -1, (short) -1, ctrID);
    	}
    }
    
    /**
     * Fetches the device's adapter array and queues one WorkerThread per entry. The TaskProcessor
     * is sized to the entry count so that its done counter can run down to the last worker.
     */
    private static void getUnCachedCHAInfo(RMIObjectCache rmiObj, 
			IteratorCallback<CHAInfo> callback, short pChaNum, 
			short pClusterNum, int pCtrID)
			throws RemoteException, SANRmiException, WBEMException {

		initPKGTypeHash();
		Robj_interface_RJiChaInfo[] infoDetails = rmiObj.getCHALocation();
		if (infoDetails.length > 0) {
			TaskProcessor task = new TaskProcessor("CHAInfo", infoDetails.length);
	
			for (Robj_interface_RJiChaInfo infoDetail : infoDetails) {
	
				cacheLogger.log(Level.FINE, "SChassis: {0}, SID: {1}, StrLocation: {2}",
	
				new Object[] { infoDetail.getSChassis(),
						infoDetail.getSID(),
						infoDetail.getStrLocation() });
	
				WorkerThread worker = new WorkerThread(
						rmiObj.getSMISMappingContainer().getSerialNumber(),
						callback, infoDetail, task, pChaNum, pClusterNum, pCtrID);
	
				task.addTask(worker);
			}
		}
		else {
			// With no entries no worker runs, so done must be called here or the callback would
			// never be told the fetch has finished.
			callback.done();
		}
	}
    
	/**
	 * Two-way lookup between package type codes and their labels, filled from pkgTypeData by
	 * initPKGTypeHash.
	 */
	private static Hashtable<Byte, String> pkgType2String =  new Hashtable<Byte, String> ();
    private static Hashtable<String, Byte> String2pkgType =  new Hashtable<String, Byte> ();
    
    private static String [][] pkgTypeData = {
    	{"106", "FICON 8port - 8G"},
    	{"107", "FC 8port - 8G"},
    	{"108", "FC 4port - 8G"},
    	{"118", "FC 4port - 16G"}
    };

	/**
	 * Fills both tables on first use. Emptiness is checked again under the class lock so that
	 * concurrent first callers do not both fill them.
	 */
	private static void initPKGTypeHash() {
		if (pkgType2String.isEmpty()) {
			synchronized (CHAInfo.class) {
				if (pkgType2String.isEmpty()) {
			    	for (String[] element : pkgTypeData) {
			    		byte pkgByteVal = Byte.parseByte(element[0]);
			    		String pkgTypeStr = element[1];
			
			    		pkgType2String.put(pkgByteVal, pkgTypeStr);
			    		String2pkgType.put(pkgTypeStr, pkgByteVal);
			    	}
				}
			}
		}
	}
	
	/**
	 * Compares a live fetch with the cached array and updates the cache by difference. Live
	 * records that are not cached are appended to added and cached. Cached records missing from
	 * the live set are placed in removed, which is cleared first, and taken out of the cache. Both
	 * comparisons use CHAInfo.equals, so a record with any changed field counts as one removal
	 * plus one addition.
	 */
	public static void modifyCachedCHAInfo(List<CHAInfo> added, List<CHAInfo> removed, String serialNum) 
		throws WBEMException {
	
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			
			//Get the cached items
			CHAInfo[] cachedLUs = (CHAInfo[]) cache.getCachedObject(null, clz);
			
			//get the new items
			CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>(); 
			getUnCachedCHAInfo(rmiObj, callback, (short) -1, (short) -1, -1);
			LinkedList<CHAInfo> newLUs = callback.getReturnValue();
			callback = null;
			
			if (newLUs != null) {
				// A null cached array is treated as empty, so every live record counts as added.
				List<CHAInfo> cachedList = (cachedLUs != null) ? Arrays.asList(cachedLUs) : new ArrayList<CHAInfo>(0);
				
				// get the items to be added to the cache
				added.addAll(newLUs);
				added.removeAll(cachedList);
						
				// get the items to be removed from the cache
				removed.clear();					
				removed.addAll(cachedList);
				removed.removeAll(newLUs);
				
				//update the cache
				HashMap<String, List<CHAInfo>> luMap = new HashMap<String, List<CHAInfo>>();						
				for (CHAInfo lu : added) {
					addCHAInfoToMap(luMap, lu);
				}
	
				CacheLib.addDataToCache(luMap, added, clz, serialNum);	
				// The map is cleared so that removal uses only the keys of the removed records.
				luMap.clear();
				removeItemsFromMap(luMap, removed, serialNum);
			}
			else {
				cacheLogger.info("No changes detected in CHAInfo");
			}					
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					"Exception occurred trying to modify LUUSEInfo in cache" + t, null, t);
		}				
	}
	
	/**
	 * Wraps one adapter entry and returns the callback's answer on whether processing should
	 * continue.
	 */
	public static boolean processInfoDetail(String serialNum, IteratorCallback<CHAInfo> mCallBack, 
			Robj_interface_RJiChaInfo mInfo) {
		CHAInfo lup = new CHAInfo(serialNum, mInfo);
		return mCallBack.returnItem(lup);
	}

	/**
	 * Removes the records stored under the adapter/cluster key, together with all their other
	 * index keys, and returns them, or returns null when the key has no entry.
	 */
	public static CHAInfo[] removeCHAInfoFromCache(short pChaNum, short pClusterNum, String serialNum) 
	throws WBEMException {

		try {
			String key = CacheLib.getCHAInfoChaNumClusterNum(pChaNum, pClusterNum);
			HitachiCacheInterface cache = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject().smisGetHitachiCacheIF();
			CHAInfo[] paths = (CHAInfo[]) cache.getCachedObject(key, clz);
		
			if (paths != null) {        	
		    	HashMap<String, List<CHAInfo>> pathMap = new HashMap<String, List<CHAInfo>>();
						
				for (CHAInfo path : paths) {
					addCHAInfoToMap(pathMap, path);
				}
		
				CacheLib.removeDataFromCache(pathMap, paths, clz, serialNum);
			}
		
			return paths;	
		}
		catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
	        		"Exception occurred trying to remove CHAInfo from cache " + serialNum, null, t);
		}
	}

	/**
	 * Rebuilds the same four-key index for the given records so that every key they were added
	 * under is removed.
	 */
	private static void removeItemsFromMap(HashMap<String, List<CHAInfo>> pathMap, 
			List<CHAInfo> theList, String serialNum) throws WBEMException {
		
		for (CHAInfo path : theList) {
			addCHAInfoToMap(pathMap, path);
		}
	
		CacheLib.removeDataFromCache(pathMap, theList.toArray(new CHAInfo[theList.size()]), clz, serialNum);
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Chassis number reported by the device; it is used as the cluster part of the controller ID
	 * and of the cache keys.
	 */
	private short mChassisID;
	private short mChaNum;
	private int mCtrID;
	private String mDisplayName;
	private byte mCHAPackageType;
	/**
	 * Taken from getSCL; it takes no part in the controller ID or the cache keys.
	 */
	private short mClusterNum;

	CHAInfo(CHAInfo orig) {
		super(orig.getSerialNumber());
		copy(orig);
	}

	/**
	 * The controller ID is derived from the chassis and adapter numbers, so chassis 1 and adapter
	 * 5 give 37.
	 */
	CHAInfo(final String serialNum, Robj_interface_RJiChaInfo mInfo) {
		super(serialNum);
		this.mChassisID = mInfo.getSChassis();
		this.mChaNum = mInfo.getSID();
		this.mCtrID = calculateCtrID(mChassisID, mChaNum);
	    this.mDisplayName = mInfo.getStrLocation();		
		this.mCHAPackageType = mInfo.getByCHAPackageType();	
		this.mClusterNum = mInfo.getSCL();
	}

	private void copy(CHAInfo orig) {
		this.mChassisID = orig.getChassisID();
		this.mChaNum = orig.getChaNum();
		this.mCtrID = orig.getCtrID();
	    this.mDisplayName = orig.getDisplayName();	    
	    this.mCHAPackageType = orig.getCHAPackageType();
	    this.mClusterNum = orig.mClusterNum;		
	}

	/**
	 * Compares the inherited state through super.equals and then every field, so
	 * modifyCachedCHAInfo treats any change in a record as a different record.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CHAInfo other = (CHAInfo) obj;
		if (mCHAPackageType != other.mCHAPackageType) {
			return false;
		}
		if (mChaNum != other.mChaNum) {
			return false;
		}
		if (mChassisID != other.mChassisID) {
			return false;
		}
		if (mClusterNum != other.mClusterNum) {
			return false;
		}
		if (mCtrID != other.mCtrID) {
			return false;
		}
		if (mDisplayName == null) {
			if (other.mDisplayName != null) {
				return false;
			}
		} 
		else if (!mDisplayName.equals(other.mDisplayName)) {
			return false;
		}
		return true;
	}

	public short getChaNum() {
		return mChaNum;
	}
	
	public byte getCHAPackageType() {
		return mCHAPackageType;
	}

	public short getChassisID() {
		return mChassisID;
	}
	
	public short getClusterNum() {
		return mClusterNum;
	}

	public int getCtrID() {
		return mCtrID;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
	
	/**
	 * Looks up the label for the package type code; a code that pkgTypeData lacks is logged and
	 * reported as UNKNOWN.
	 */
	public String getPKGType() {
    	initPKGTypeHash();
        String ret = pkgType2String.get(this.mCHAPackageType);
        if (ret == null) {
        	providerLogger.log(Level.SEVERE, "UNKNOWN PKG Type: " + mCHAPackageType);
        	ret = "UNKNOWN";
        }
        return ret;
    }
    
	/**
	 * Hashes the same fields that equals compares, which keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mCHAPackageType;
		result = prime * result + mChaNum;
		result = prime * result + mChassisID;
		result = prime * result + mClusterNum;
		result = prime * result + mCtrID;
		result = prime * result + ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CHAInfo [SerialNum=");
		builder.append(getSerialNumber());
		builder.append(", mChassisID=");
		builder.append(mChassisID);
		builder.append(", mChaNum=");
		builder.append(mChaNum);
		builder.append(", mCtrID=");
		builder.append(mCtrID);
		builder.append(", mDisplayName=");
		builder.append(mDisplayName);
		builder.append(", mCHAPackageType=");
		builder.append(mCHAPackageType);
		builder.append(", mClusterNum=");
		builder.append(mClusterNum);
		builder.append("]");
		return builder.toString();
	}
}
