/*
 * Represents one physical drive reported by a storage system, identified by cdev and rdev, and
 * keeps per-system caches of those drives up to date. The uncached path reads every backend drive
 * record and schedules one task per record on a TaskProcessor; each task builds an entry, applies
 * the cdev/rdev and chassis filters, records the chassis location and hands the entry to an
 * IteratorCallback, and the last task to finish calls done(). The cached path instead reads a
 * prebuilt index whose keys come from addPDEVEntryToMap. updateCachedEntries diffs the backend
 * against the cache, then removes and adds index entries in that order.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.keyvalueapis.MNTreadDriveBoxInfo;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_CVSgetPGEncryptionInfoEx;
import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry3;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry4;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry5;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry6;
import lanvivan.common.Robj_interface_RJSetGettingParamDeviceEx;
import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Natural ordering and equals both rest on cdev and rdev, so sorting and binary searching in
 * compareBackEnd2Cache match a backend record to its cached copy by drive address alone.
 */
public class PDEVInfoEntry  extends AbstractBaseCommonObject implements Comparable<PDEVInfoEntry>   {

	/**
	 * Task run by the TaskProcessor for a single backend record. All workers of one run share the
	 * callback, the encryption list, the drive-size reader and the processor's stop flag.
	 */
	private static class WorkerThread implements Task {
		private final IteratorCallback<PDEVInfoEntry> mCallback;
		Robj_interface_DKCgetPDEVInfoEntry2 mTheVal;
		private final TaskProcessor mTheTask;
		/**
		 * -1 in mCdev turns off the address filter; otherwise only the record whose cdev and rdev
		 * both match is passed on.
		 */
		int mCdev;
		int mRdev;
		String mChassisLocation;
		private final String mSerialNumber;
		List<Robj_interface_CVSgetPGEncryptionInfoEx> encryptInfo;
		private final MNTreadDriveBoxInfo driveSizes;
		
		public WorkerThread(String serial, IteratorCallback<PDEVInfoEntry> callback,
				Robj_interface_DKCgetPDEVInfoEntry2 val, TaskProcessor pTheTask, int cdev, int rdev, String chassisLocation, List<Robj_interface_CVSgetPGEncryptionInfoEx> encryptInfo, MNTreadDriveBoxInfo driveSizes) {
			mSerialNumber = serial;
			mCallback = callback;
			mTheVal = val;
			mTheTask = pTheTask;
			mCdev = cdev;
			mRdev = rdev;
			mChassisLocation = chassisLocation;
			this.encryptInfo = encryptInfo;
			this.driveSizes = driveSizes;
		}
		
		/**
		 * Any failure, including non-WBEM throwables, reaches the callback as a WBEMException and
		 * stops the remaining tasks. The finally block runs on every path, so the task that brings
		 * the taskDone count below 1 is the one that calls done(), even if it failed.
		 */
		@Override
		public void doTask() {
			try {
				if ( !mTheTask.shouldStop()) {
					if ( -1 != mCdev ) {
						// With mCdev set, rdev is compared too. With mCdev at -1, mRdev is not
						// checked and every record is processed.
						if ( mTheVal.getICDEV() == mCdev && mTheVal.getIRDEV() == mRdev ) {
							boolean ret = processPDEVInfoEntry(mSerialNumber, mCallback, mTheVal, mChassisLocation,encryptInfo,driveSizes);
							// processPDEVInfoEntry returns false when the callback wants no more
							// items; setting stop makes the workers still queued skip their work.
							if ( !ret ) {
								mTheTask.setStop(true);
							}
						}
					} else {
						boolean ret = processPDEVInfoEntry(mSerialNumber, mCallback, mTheVal, mChassisLocation, encryptInfo,driveSizes);
						if ( !ret ) {
							mTheTask.setStop(true);
						}					
					}
				}
			} catch ( Throwable e ) {
				WBEMException we;
				if ( e instanceof WBEMException ) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing PDEVINfo on "+mSerialNumber, null,e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
		
	}
	
	/**
	 * Chassis-location token used in cache keys for the index that covers all locations, and the
	 * default location when a caller passes none.
	 */
	public static String DKALL = "DKALL";
	/**
	 * Serial number mapped to the set of chassis locations seen while processing entries.
	 * Hashtable guards the map, and each set is a synchronized set, because workers add to it
	 * concurrently.
	 */
	private static Hashtable<String, Set<String>> dkuChassisLocations = new Hashtable<String, Set<String>>();
	private static final long serialVersionUID = 1L;
	/**
	 * The array class is the cache's type key, and its toString() is the map key under which the
	 * full list of entries is gathered.
	 */
	private static final Class<PDEVInfoEntry[]> clz = PDEVInfoEntry[].class;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	/**
	 * Values compared with driveKind in getDriveKindStr.
	 */
	public static final int FREE_DISK = 5;
	public static final int SPARE = 2;
	public static final int DATA = 1;
	public static final int DATA_DISK = 3;
	public static final int RESERVED = 4;
	/**
	 * Values compared with driveType in getDriveTypeString.
	 */
	public static final int SASDRIVE = 0;
	public static final int SATADrive = 1;
	public static final int SSDDRIVE = 5;
	/**
	 * Drains pdevs with poll(), so the caller's list is empty afterwards. The full list is pulled
	 * out of the index map and passed separately from the keyed sublists.
	 */
	public static void addItemsToCache(LinkedList<PDEVInfoEntry> pdevs, String serialNum) {
		if ( null != pdevs && !pdevs.isEmpty() ) {
			HashMap<String, List<PDEVInfoEntry>> map = new HashMap<String, List<PDEVInfoEntry>>();
			for (PDEVInfoEntry entry = pdevs.poll(); entry != null; entry = pdevs.poll()) {
				addPDEVEntryToMap(map, entry);
			}			
			List<PDEVInfoEntry> list = map.remove(clz.toString());
			CacheLib.addDataToCache(map, list, clz, serialNum);
		}
	}

	/**
	 * Files one entry under several keys. For cdev 3, rdev 7, fb4 1, pg 2 at location L the keys
	 * are: the full list, DKALL, DKALL with 3/7, fb4/pg 1/2, L, and L with 3/7, six keys in all.
	 * Entries without a pg index carry fb4 and pg of -2, so they still get an fb4/pg key.
	 */
	private static void addPDEVEntryToMap(
			HashMap<String, List<PDEVInfoEntry>> map, PDEVInfoEntry entry) {
		String key;
		CacheLib.addToMap(map, clz.toString(), entry);
		key = CacheLib.getPDEVLocKey(DKALL);
		CacheLib.addToMap(map, key, entry);
		key = CacheLib.getPDEVLocCdevRdevKey(DKALL, entry.getCdev(), entry.getRdev());
		CacheLib.addToMap(map, key, entry);
		if ( -1 != entry.getFb4() && -1 != entry.getPg() ) {
			key = CacheLib.getPDEVFB4PG(entry.getFb4(),entry.getPg());
			CacheLib.addToMap(map, key, entry);
		}
		String location = entry.getChassisLocation();
		if ( null != location ) {
			key = null;
			key = CacheLib.getPDEVLocKey(location);
			CacheLib.addToMap(map, key, entry);
			key = CacheLib.getPDEVLocCdevRdevKey(location, entry.getCdev(), entry.getRdev());
			CacheLib.addToMap(map, key, entry);
		}
	}
	/**
	 * Chassis data is populated first because the constructor looks up each drive's chassis
	 * location through ChassisInfo. The isCached check is repeated inside the class lock so that
	 * only one thread builds and stores the cache. A second caller that waited on the lock only
	 * logs.
	 */
	public static void cache(RMIObjectMapping mapping) throws WBEMException {
		RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        ChassisInfo.populateDKCChassis(mapping);
        if ( !cache.isCached(clz) ) {
			synchronized (PDEVInfoEntry.class) {
				if ( !cache.isCached(clz) ) {
		            CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();    	
		    		getUnCachedPDEVInfoEntry(rmiObj, callback, -1, -1, null);
		            LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
		            callback = null;
		            addItemsToCache(pdevs,mapping.getSerialNumber());
		        } else {
		        	Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		    		logger.log(Level.FINE, "PDEVInfoEntry was added to {0}", mapping.getSerialNumber());			
		        }
			}
		} else {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger.log(Level.WARNING, "PDEVInfo is already in {0}", mapping.getSerialNumber());
		}
			
	}
	/**
	 * Fills three lists for the caller. removed starts with every cached item sorted by cdev/rdev,
	 * so binary search applies. Each backend item that matches is taken out of removed; if any
	 * field differs, a snapshot of the old cached object goes to modified and the cached object is
	 * overwritten in place under its own lock. Unmatched backend items go to added. Example:
	 * cached 1.1 and 1.2, backend 1.2 and 2.0, gives removed [1.1] and added [2.0], with 1.2
	 * placed in modified only if isSame fails.
	 */
	public static void compareBackEnd2Cache(LinkedList<PDEVInfoEntry> added,
			LinkedList<PDEVInfoEntry> modified, LinkedList<PDEVInfoEntry> removed, String serialNum) throws WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		ClosableAddableIteratorCB<PDEVInfoEntry> callback = new ClosableAddableIteratorCB<PDEVInfoEntry>();    	
		getUnCachedPDEVInfoEntry(rmiObj, callback, -1, -1, null);
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		PDEVInfoEntry[] cachedItems = cache.getCachedObject(null, clz);
		removed.addAll(Arrays.asList(null != cachedItems ? cachedItems : new PDEVInfoEntry[0])); // add everything and remove the matches as we go along.
		Collections.sort(removed);
		CloseableAddableIterator<PDEVInfoEntry> backEndIter = callback.getWrappedCloseableAddableIter();
		while(backEndIter.hasNext() ) {
			PDEVInfoEntry beItem = backEndIter.next();
			int index = Collections.binarySearch(removed, beItem);
			if ( index > -1 ) {
				PDEVInfoEntry cItem = removed.remove(index);
				synchronized (cItem) {
					if ( !beItem.isSame(cItem) ) {
						modified.add(new PDEVInfoEntry(cItem));
						cItem.copyPDEVInfoEntry(beItem);
					}
				}
			} else {
				added.add(beItem);
			}
		}
	}
	/**
	 * False when no entry for this serial number has been processed yet, since the location set is
	 * created on first use.
	 */
	public static boolean dkuChassExists(String serialNum, String chassisLoc) {
		Set<String> theSet = dkuChassisLocations.get(serialNum);
		return null != theSet ? theSet.contains(chassisLoc) : false;
	}
	/**
	 * Returns null without any lookup when either cdev or rdev is -1. Every exception,
	 * WBEMException included, is rewrapped as CIM_ERR_FAILED.
	 */
	public static final PDEVInfoEntry find(RMIObjectCache rmiobj, int cdev, int rdev) throws WBEMException {
		PDEVInfoEntry ret = null;
		try {
			if ( -1 != cdev && -1 != rdev) {
				FindMethodCallbackHandler<PDEVInfoEntry> callback = new FindMethodCallbackHandler<PDEVInfoEntry>();
				getPDEVInfoEntry(rmiobj, callback,cdev,rdev);
				ret = callback.getReturnValue();
			}
		} catch ( Exception e ) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}
		return ret;
	}
	
	/**
	 * Linear scan that returns the first record matching both fb4 and pg, or null.
	 */
	private static Robj_interface_CVSgetPGEncryptionInfoEx findEncryptInfo(
			List<Robj_interface_CVSgetPGEncryptionInfoEx> list, int fb4, int pg) {
		Robj_interface_CVSgetPGEncryptionInfoEx ret = null;
		for ( Robj_interface_CVSgetPGEncryptionInfoEx item : list) {
			if ( item.getIFB4() == fb4 && item.getIPG() == pg ) {
				ret = item;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns an empty iterator for an unknown serial number. The live set is iterated, not a
	 * copy.
	 */
	public static Iterator<String> getDKUChassisLocations(String serialNumber) {
		Set<String> ret = dkuChassisLocations.get(serialNumber);
		return null != ret ? ret.iterator() : Collections.<String>emptySet().iterator();
	}
	/**
	 * Walks every registered mapping and feeds all of their results into the same callback. A null
	 * mapping is logged and skipped.
	 */
	protected static void getPDEVInfoEntry(IteratorCallback<PDEVInfoEntry> callback , int cdev, int rdev, String pChassisLoc) throws WBEMException {
		Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for( RMIObjectMapping mapObj : mappings) {
			if ( null != mapObj ) {
				getPDEVInfoEntry(mapObj.getRMIObject(), callback,cdev,rdev, pChassisLoc, -1, -1);
			} else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}	
	public static void getPDEVInfoEntry(RMIObjectCache rmiObj,IteratorCallback<PDEVInfoEntry> callback) throws WBEMException {
		getPDEVInfoEntry(rmiObj,callback,-1,-1,null,-1,-1);
	}
	public static void getPDEVInfoEntry(RMIObjectCache rmiObj, IteratorCallback<PDEVInfoEntry> callback , int cdev, int rdev) throws WBEMException {
		getPDEVInfoEntry(rmiObj,callback,cdev,rdev,null,-1,-1);
	}
	/**
	 * A null rmiObj means all systems. On a cached system the key is chosen as follows: all four
	 * ids at -1 selects the location index; cdev and rdev both set selects the location plus
	 * address key, ignoring fb4/pg; otherwise fb4 and pg must both be set, and that key ignores
	 * location. Example: cdev 5, rdev -1 throws the cdev/rdev message, while cdev and rdev at -1
	 * with fb4 1 and pg -1 throws the FB4/PG message.
	 */
	public static void getPDEVInfoEntry(RMIObjectCache rmiObj, IteratorCallback<PDEVInfoEntry> callback , int cdev, int rdev, String pChassisLoc, int fb4, int pg) throws WBEMException {
		if ( null != rmiObj ) {
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if ( cache.isCached(clz) ) {
				String key = null;
				String chassisLococation = pChassisLoc;
				if ( null == chassisLococation ) {
					chassisLococation = DKALL;
				} 
				if ( -1 == cdev && -1 == rdev && -1 == fb4 && -1 == pg ) {			
					key = CacheLib.getPDEVLocKey(chassisLococation);
				} else if ( -1 != cdev && -1 != rdev ) {
					key = CacheLib.getPDEVLocCdevRdevKey(chassisLococation, cdev, rdev);
				} else {
					if ( -1 == fb4 || -1 == pg ) {
						if ( -1 != cdev || -1 != rdev ) {
							throw new WBEMException("Both cdev & rdev must be -1 or have a value. cdev: "+ cdev + ", rdev: "+rdev);
						}
						throw new WBEMException("Both FB4 & PG must be -1 or have a value. Fb4: "+ fb4 + ", PG: "+pg);
					}
					key = CacheLib.getPDEVFB4PG(fb4,pg);
				}
				PDEVInfoEntry[] pdevInfo = cache.getCachedObject(key, clz);
				callback.returnItems(pdevInfo);
			} else {
				// An exception is attached only so that the log shows the calling stack of this
				// slow path.
				LogRecord record = new LogRecord(Level.WARNING, "PDEVInfoEntry not cached on {0}, performance issue");
				record.setParameters(new Object[] {rmiObj.getSMISMappingContainer().getSerialNumber()});
				record.setThrown(new Exception(record.getMessage()));
				cacheLogger .log(record);
				getUnCachedPDEVInfoEntry(rmiObj, callback,cdev,rdev, pChassisLoc);				
			}
		} else {
			getPDEVInfoEntry(callback,cdev,rdev, pChassisLoc);
		}
	}

	/**
	 * Backend fetch. Encryption info and drive sizes are read once and shared by all workers. One
	 * task per record is queued, and results arrive through the callback as the tasks finish. An
	 * empty record list calls done() at once, and any setup failure is reported through
	 * exceptionOccurred.
	 */
	private static void getUnCachedPDEVInfoEntry(RMIObjectCache rmiObj,
			IteratorCallback<PDEVInfoEntry> callback, int cdev, int rdev, String chassisLocation) throws WBEMException {
		try {
			Robj_interface_DKCgetPDEVInfo2 pdevInfo = rmiObj.getPDEVInfo2();
			Robj_interface_DKCgetPDEVInfoEntry2[] entries = pdevInfo.getObjEntry();

			if ( entries != null && entries.length > 0) {
				String serial = rmiObj.getSMISMappingContainer().getSerialNumber();
				Robj_interface_RJSetGettingParamDeviceEx encryptParam = (Robj_interface_RJSetGettingParamDeviceEx)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJSETGETTINGPARAMDEVICEEX);
				encryptParam.setBInternalDevice(true);
				List<Robj_interface_CVSgetPGEncryptionInfoEx> encryptInfo = new ArrayList<Robj_interface_CVSgetPGEncryptionInfoEx>(Arrays.asList(rmiObj.getPGEncryptionInfoEx(encryptParam)));
				MNTreadDriveBoxInfo driveSizes = new MNTreadDriveBoxInfo(rmiObj,"127.0.0.1");
				TaskProcessor task = new TaskProcessor("PDEVEntry - "+serial, entries.length);
				for(Robj_interface_DKCgetPDEVInfoEntry2 entry : entries) {
					// If an earlier task has already set stop, queuing ends here and done() is
					// signalled directly.
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					
					WorkerThread worker = new WorkerThread(serial, callback, entry, task, cdev, rdev, chassisLocation,encryptInfo,driveSizes);
					task.addTask(worker);
				}
				
			} else {
				callback.done();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}
	/**
	 * pdevInfos must be non-empty, since get(0) is read first. Each disk is checked against the
	 * first one. If all are compatible, the result is the total capacity in bytes: three
	 * compatible disks with hddCapa 600 give 1,800,000,000. Otherwise it is the negated index of
	 * the first incompatible disk, for example -2 when the third disk differs, and the loop
	 * condition ret >= 0 stops the scan there.
	 */
	public static long isParityGroupCompatible(
			List<PDEVInfoEntry> pdevInfos) {
	
		PDEVInfoEntry firstDisk = pdevInfos.get(0);
		long ret = firstDisk.getHDDCapaInBytes().longValue();
		for(int idx = 1; idx < pdevInfos.size() && ret >= 0; idx++ ) {
			PDEVInfoEntry disk2Compare = pdevInfos.get(idx);
			if( !firstDisk.isPGCompatible(disk2Compare)) {
				ret = idx * -1;
			} else {
				ret += disk2Compare.getHDDCapaInBytes().longValue();
			}
		}
		return ret;
	}
	/**
	 * Parses the cdev.rdev form that getDeviceID produces: "3.17" gives {3, 17}. "3" and "3.17.2"
	 * give null, and so do non-numeric parts. StringTokenizer merges repeated dots, so "3..17"
	 * also gives {3, 17}. Each null result is logged.
	 */
	public static int[] parseDeviceID(String deviceID) {
		int[] ret = null;
		if ( null != deviceID ) {
			StringTokenizer tokenizer = new StringTokenizer(deviceID,".");
			if ( tokenizer.countTokens() == 2 ) {
				try {
					ret = new int[2];
					ret[0] = Integer.parseInt(tokenizer.nextToken());
					ret[1] = Integer.parseInt(tokenizer.nextToken());
				} catch ( NumberFormatException nfe) {
					ret = null;
				}
			}
		}
		if ( null == ret ) {
			mLogger.log(Level.WARNING, "Invalid Disk deviceID: {0}", deviceID);
		}
		return ret;
	}
	/**
	 * The device id is whatever follows the second separator, and everything before it is the
	 * system name. For a tag A<s>B<s>3.17, where <s> is the separator, systemName[0] becomes A<s>B
	 * and the result is {3, 17}. The first separator must not be at index 0, and the second must
	 * not be the last character. systemName is an optional out-parameter, written only when it has
	 * a slot, and it is written even if the device id then fails to parse.
	 */
	public static int[] parseTag(String tag, String[] systemName) {
		int[] ret = null;
		if ( null != tag ) {
			int index = tag.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			if ( index > 0 ) {
				index = tag.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR,index+1);
				if ( index > 0 && index < tag.length() - 1) {
					String sysName = tag.substring(0, index);
					if ( null != systemName && systemName.length > 0 ) {
						systemName[0] = sysName;
					}
					String deviceID = tag.substring(index+1);
					ret = parseDeviceID(deviceID);
				}
			}
		}
		if ( null == ret ) {
			mLogger.log(Level.WARNING, "Invalid Disk tag {0}", tag);			
		}
		return ret;
	}
	
	/**
	 * The entry is built before the location filter can be applied, because its location comes
	 * from the constructor. A mismatch returns true so that other tasks keep running. The
	 * per-serial set is created under the map's lock with a second get inside, so two workers for
	 * the same serial number end up sharing one set.
	 */
	private static boolean processPDEVInfoEntry(String serialNumber, IteratorCallback<PDEVInfoEntry> callback, Robj_interface_DKCgetPDEVInfoEntry2 theVal, String chassisLocation, List<Robj_interface_CVSgetPGEncryptionInfoEx> encryptInfo,MNTreadDriveBoxInfo driveSizes) {
		PDEVInfoEntry entry = new PDEVInfoEntry(serialNumber,theVal,encryptInfo,driveSizes);
		if (null != chassisLocation && !chassisLocation.equals(entry.getChassisLocation())) {
			return true;
		}
		String entryLocation = entry.getChassisLocation();
		if ( null != entryLocation ) {
			Set<String> theSet = dkuChassisLocations.get(serialNumber);
			if (null == theSet) {
				synchronized (dkuChassisLocations) {
					theSet = dkuChassisLocations.get(serialNumber);
					if (null == theSet) {
						theSet = Collections.synchronizedSet(new HashSet<String>());
						dkuChassisLocations.put(serialNumber, theSet);
					}
				}
			}
			theSet.add(entryLocation);
		}
		return callback.returnItem(entry);
	}
	
	/**
	 * Builds the same keys that addPDEVEntryToMap used when adding, so each entry leaves every
	 * index it was filed under. The full-list key is dropped from the map, and the array is passed
	 * instead. Unlike addItemsToCache, this leaves pdevs intact.
	 */
	public static void removeItemsFromCache(List<PDEVInfoEntry> pdevs, String serialNum) throws WBEMException {
		if ( null != pdevs && !pdevs.isEmpty() ) {
			HashMap<String, List<PDEVInfoEntry>> map = new HashMap<String, List<PDEVInfoEntry>>();
			for (PDEVInfoEntry entry : pdevs) {
				addPDEVEntryToMap(map, entry);
			}	
			map.remove(clz.toString());
			CacheLib.removeDataFromCache(map, pdevs.toArray(new PDEVInfoEntry[pdevs.size()]), clz, serialNum);
		}
	}
	/**
	 * The order matters. The diff fills all three lists, stale entries leave the index before new
	 * ones enter, and addItemsToCache drains added. Any throwable is logged and not rethrown, so
	 * callers only see partly filled lists.
	 */
	public static void updateCachedEntries(LinkedList<PDEVInfoEntry> added,
			LinkedList<PDEVInfoEntry> modified,
			LinkedList<PDEVInfoEntry> removed, String serialNum) {
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		try {
			compareBackEnd2Cache(added,modified,removed,serialNum);
			removeItemsFromCache(removed, serialNum);
			addItemsToCache(added, serialNum);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Error updating PDEVInfoEntry cache: "+t, t);
		}
	}
	private byte driveType;
	private int cdev;
	private int driveKind;
	private int hddRPM;
	private int rdev;
	private long hddCapa;
	private short clprNum;
	private short slprNum;
	private String hddKind;
	private String hddLocation;
	private String hddSerial;
	private String hddVer;
	private int fb4;
	private int pg;
	private boolean openVol;
	private long capacityInBytes;
	private String chassisLoc;
	private int hddStatus;
	private byte hddDriveDetail;
	private String hddSpecCapacity;
	private UnsignedInteger16 hddDrivePhysicalSize;
	private int hddEncryption;
	private long hddDiskCapacity;
	
	/**
	 * Snapshot copy, used to report the previous state of a cached entry before copyPDEVInfoEntry
	 * overwrites it.
	 */
	private PDEVInfoEntry(PDEVInfoEntry other){
		super(other.getSerialNumber());
		copyPDEVInfoEntry(other);
	}
		
	private PDEVInfoEntry(String serialNumber, int cdev, int rdev) {
		super(serialNumber);
		this.cdev = cdev;
		this.rdev = rdev;
	}
	/**
	 * The backend record is cast to the entry 3, 4, 5 and 6 interfaces, so it must implement all
	 * of them; a ClassCastException would reach the worker's catch block. A failed chassis lookup
	 * stores "UNKNOWN", which getChassisLocation retries later.
	 */
	private PDEVInfoEntry(String serialNumber, Robj_interface_DKCgetPDEVInfoEntry2 entry,List<Robj_interface_CVSgetPGEncryptionInfoEx> encryptInfo,MNTreadDriveBoxInfo driveSizes) {
		this(serialNumber,entry.getICDEV(),entry.getIRDEV());

		this.driveType = entry.getByDriveType();
		this.driveKind = entry.getIDriveKind();
		this.hddRPM = entry.getIHDDrpm();
		this.hddCapa = entry.getLHDDCapa();
		this.clprNum = entry.getSCLPRNo();
		this.slprNum = entry.getSSLPRNo();			
		this.hddKind = entry.getStrHDDKind();

		this.hddLocation = entry.getStrHDDLocation();
		this.hddSerial = entry.getStrHDDSerialNo();
		this.hddVer = entry.getStrHDDver();
		this.hddStatus = ((Robj_interface_DKCgetPDEVInfoEntry3) entry).getHDDStatus();
		this.hddDriveDetail = ((Robj_interface_DKCgetPDEVInfoEntry4) entry).getByDriveTypeDetail();
		this.hddSpecCapacity = ((Robj_interface_DKCgetPDEVInfoEntry5) entry).getStrHDDSpecCapa();
		this.hddDiskCapacity = ((Robj_interface_DKCgetPDEVInfoEntry6) entry).getLHDDCapaDependOnCE();
		hddDrivePhysicalSize = driveSizes.getType(cdev, rdev);
		try {
			ChassisInfo info = ChassisInfo.getChassisInfo(serialNumber);
			this.chassisLoc = info.getChassisLocation(cdev, rdev);
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
			this.chassisLoc = "UNKNOWN";		
		}
		
		Robj_interface_RJiPGIndex tPG = entry.getObjPGIndex();
		try {
			// Without a pg index, fb4 and pg become -2 and the drive counts as open with zero
			// capacity. When PGInfo is not found, openVol stays false and capacity stays 0.
			if ( tPG != null ) {
				this.fb4 = tPG.getIFB4();
				this.pg = tPG.getIPG();
				PGInfo pgInf = PGInfo.find(serialNumber, fb4, pg);
				if ( pgInf != null ) {
					try {
						this.openVol = pgInf.isOpen();
					} catch ( WBEMException we ) {
						mLogger.log(Level.SEVERE, "Exception determining if PDEV is open", we);
						// An error while reading the open state is treated as open.
						this.openVol = true;
					}
					this.capacityInBytes = pgInf.getLPDEVSize();
				} else {
					mLogger.warning("Unable to find PGInfo("+fb4+", "+pg);
				}
				Robj_interface_CVSgetPGEncryptionInfoEx t = findEncryptInfo(encryptInfo, fb4, pg);
				if (null != t) {
					// The backend flag is mapped onto this class's encryption codes: 0 becomes 2,
					// 1 becomes 3, and any other value becomes 0. When no record matches, the
					// field keeps its default of 0.
					switch ( t.getIEncrypt() ) {
					case 0:
						hddEncryption = 2;
						break;
					case 1:
						hddEncryption = 3;
						break;
					default:
						hddEncryption = 0;
						break;
					}
				} else {
					providerLogger.log(Level.FINE, "No encryption data for FB: {0}, PG: {1}", new Object[] {fb4, pg});
				}
			} else {
				this.fb4 = -2;
				this.pg = -2;
				this.capacityInBytes = 0;
				this.openVol = true;
			}
		} catch ( WBEMException e ) {
			mLogger.log(Level.SEVERE, "Exception getting PGinfo: "+e, e);
		}
	}
	@Override
	public int compareTo(PDEVInfoEntry other) {
		int thisVal = getCdev();
		int otherVal = other.getCdev();
		int ret = thisVal == otherVal ? 0 : (thisVal < otherVal ? -1 : 1 );
		if ( 0 == ret ) {
			thisVal = getRdev();
			otherVal = other.getRdev();
			ret = thisVal == otherVal ? 0 : (thisVal < otherVal ? -1 : 1 );
		}
		return ret;
	}
	
	/**
	 * Copies every field, including the cdev/rdev identity, so the target takes on the other
	 * entry's address as well as its data.
	 */
	public void copyPDEVInfoEntry(PDEVInfoEntry other) {
		if ( other == null ) {
			throw new NullPointerException("Can't copy a null object");
		}
		this.capacityInBytes = other.capacityInBytes;
		this.cdev = other.cdev;
		this.chassisLoc = other.chassisLoc;
		this.clprNum = other.clprNum;
		this.driveKind = other.driveKind;
		this.driveType = other.driveType;
		this.fb4 = other.fb4;
		this.hddCapa = other.hddCapa;
		this.hddDriveDetail = other.hddDriveDetail;
		this.hddKind = other.hddKind;
		this.hddLocation = other.hddLocation;
		this.hddRPM = other.hddRPM;
		this.hddSerial = other.hddSerial;
		this.hddSpecCapacity = other.hddSpecCapacity;
		this.hddStatus = other.hddStatus;
		this.hddVer = other.hddVer;
		this.openVol = other.openVol;
		this.pg = other.pg;
		this.rdev = other.rdev;
		this.slprNum = other.slprNum;
		this.hddEncryption = other.hddEncryption;
		this.hddDrivePhysicalSize = other.hddDrivePhysicalSize;
		this.hddDiskCapacity = other.hddDiskCapacity;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ( ! super.equals(obj) ) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PDEVInfoEntry other = (PDEVInfoEntry) obj;
		if ( cdev != other.cdev) {
			return false;			
		}
		if ( rdev != other.rdev) {
			return false;
		}
		return true;
	}
	
	public long getCapacityInBytes() {
		return capacityInBytes;
	}
	public int getCdev() {
		return cdev;
	}
	/**
	 * When the location is "UNKNOWN", the lookup is retried and the result is kept on success. If
	 * the lookup fails again, "UNKNOWN" is returned.
	 */
	public String getChassisLocation() {
		if (chassisLoc.equals("UNKNOWN")) {
			try {
				ChassisInfo info = ChassisInfo.getChassisInfo(getSerialNumber());
				this.chassisLoc = info.getChassisLocation(cdev, rdev);
			} catch (WBEMException we) {
				mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
			}	
		}
		return chassisLoc;
	}
	public short getClprNum() {
		return clprNum;
	}
	/**
	 * Builds "cdev.rdev", for example "3.17", which is the form parseDeviceID reads back.
	 */
	public String getDeviceID() {
		StringBuffer deviceID = new StringBuffer(String.valueOf(cdev));
		deviceID.append(".");
		deviceID.append(String.valueOf(rdev));
		return deviceID.toString();
	}
	public int getDriveKind() {
		return driveKind;
	}
	/**
	 * Values outside the constants are logged at SEVERE and reported as "UNKNOWN".
	 */
	public String getDriveKindStr() {
		String ret;
		switch(driveKind) {
		case DATA :
			ret = "Data";
			break;
		case DATA_DISK:
			ret = "Data disk";
			break;
		case FREE_DISK:
			ret = "Free Disk";
			break;
		case RESERVED:
			ret = "Reserved disk";
			break;
		case SPARE:
			ret = "Spare";
			break;
		default:
			mLogger.severe("UNKNOWN drive kind: "+driveKind);
			ret = "UNKNOWN";
			break;
		}
		return ret;
	}
	public byte getDriveType() {
		return driveType;
	}
	
	/**
	 * Same fallback as getDriveKindStr, applied to the driveType constants.
	 */
	public String getDriveTypeString() {
		String ret;
				
		switch(driveType) {
		case SATADrive  :
			ret = "SATA drive";
			break;
		case SASDRIVE :
			ret =  "Normal (SAS) drive";
			break;
		case SSDDRIVE  :
			ret = "SSD drive";
			break;
		default:
			mLogger.severe("UNKNOWN Drive Type: "+driveType);
			ret = "UNKNOWN";
			break;
		}
		return ret;
	}
	public int getFb4() {
		return fb4;
	}
	
	public long getHddCapa() {
		return hddCapa;
	}
	/**
	 * Scales hddCapa by 1000 twice: 600 becomes 600,000,000. BigInteger keeps large values from
	 * overflowing a long.
	 */
	public BigInteger getHDDCapaInBytes() {
		final BigInteger oneK = BigInteger.valueOf(1000);
		BigInteger capacity = BigInteger.valueOf(getHddCapa());
		capacity = capacity.multiply(oneK);
		capacity = capacity.multiply(oneK);
		return capacity;
	}
	/**
	 * Scales hddCapa by 1000 once: 600 becomes 600,000.
	 */
	public BigInteger getHDDCapaInKBytes() {
		final BigInteger oneK = BigInteger.valueOf(1000);
		BigInteger capacity = BigInteger.valueOf(getHddCapa());
		capacity = capacity.multiply(oneK);
		return capacity;
	}
	public BigInteger getHddDiskCapacity() {
		return BigInteger.valueOf(hddDiskCapacity);
	}
	
	/**
	 * Same double scaling by 1000 as getHDDCapaInBytes, applied to the disk capacity field instead
	 * of hddCapa.
	 */
	public BigInteger getHddDiskCapacityInBytes() {
		final BigInteger oneK = BigInteger.valueOf(1000);
		BigInteger capacity = getHddDiskCapacity();
		capacity = capacity.multiply(oneK);
		capacity = capacity.multiply(oneK);
		return capacity;
	}
	public BigInteger getHddDiskCapacityInKBytes() {
		final BigInteger oneK = BigInteger.valueOf(1000);
		BigInteger capacity = getHddDiskCapacity();
		capacity = capacity.multiply(oneK);
		return capacity;
	}
	public final byte getHddDriveDetail() {
		return hddDriveDetail;
	}
	public UnsignedInteger16 getHddDrivePhysicalSize() {
		return hddDrivePhysicalSize;
	}
	public int getHddEncryption() {
		return hddEncryption;
	}
	public String getHddKind() {
		return hddKind;
	}
	public String getHddLocation() {
		return hddLocation;
	}
	public int getHddRPM() {
		return hddRPM;
	}
	public String getHddSerial() {
		return hddSerial;
	}
	public String getHddSpecCapacity() {
		return hddSpecCapacity;
	}
	public int getHddStatus() {
		return hddStatus;
	}
	public String getHddVer() {
		return hddVer;
	}
	
	public int getPg() {
		return pg;
	}
	public int getRdev() {
		return rdev;
	}
	public short getSlprNum() {
		return slprNum;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + cdev;
		result = prime * result + rdev;
		return result;
	}
	public boolean isOpenVol() {
		return openVol;
	}
	/**
	 * Two disks can share a group only if rpm, drive detail, hddCapa, status and drive kind all
	 * match. Location, serial and encryption are not compared.
	 */
	private boolean isPGCompatible(PDEVInfoEntry disk2Compare) {
		if (getHddRPM() != disk2Compare.getHddRPM()) {
			return false;
		}
		if (getHddDriveDetail() != disk2Compare.getHddDriveDetail() ) {
			return false;
		}
		if ( getHddCapa() !=  disk2Compare.getHddCapa()) {
			return false;
		}
		if ( getHddStatus() != disk2Compare.getHddStatus()) {
			return false;
		}
		if ( getDriveKind() != disk2Compare.getDriveKind()) {
			return false;
		}
		return true;
	}
	/**
	 * Field-by-field comparison used to detect that a cached entry changed. It starts from equals,
	 * so entries with different addresses never count as the same. Strings and the physical size
	 * are compared null-safely.
	 */
	public boolean isSame(PDEVInfoEntry other) {
		if ( !equals(other)) {
			return false;
		}
		if ( clprNum != other.clprNum ) {
			return false;
		}
		if ( driveKind != other.driveKind ) {
			return false;
		}
		if (driveType != other.driveType) {
			return false;
		}
		if (fb4 != other.fb4) {
			return false;
		}
		if (hddCapa != other.hddCapa) {
			return false;
		}
		if (capacityInBytes != other.getCapacityInBytes()) {
			return false;
		}
		if (hddKind == null) {
			if (other.hddKind != null) {
				return false;
			}
		} else if (!hddKind.equals(other.hddKind)) {
			return false;
		}
		if (hddLocation == null) {
			if (other.hddLocation != null) {
				return false;
			}
		} else if (!hddLocation.equals(other.hddLocation)) {
			return false;
		}
		if ( chassisLoc == null ) {
			if ( other.chassisLoc != null)  {
				return false;
			}
		} else if ( !chassisLoc.equals(other.chassisLoc)) {
			return false;
		}
		if (hddRPM != other.hddRPM) {
			return false;
		}
		if (hddSerial == null) {
			if (other.hddSerial != null) {
				return false;
			}
		} else if (!hddSerial.equals(other.hddSerial)) {
			return false;
		}
		if (hddVer == null) {
			if (other.hddVer != null) {
				return false;
			}
		} else if (!hddVer.equals(other.hddVer)) {
			return false;
		}
		if (pg != other.pg) {
			return false;
		}
		if (slprNum != other.slprNum) {
			return false;
		}
		
		if ( hddStatus != other.hddStatus ) {
			return false;
		}
		if ( hddEncryption != other.hddEncryption ) {
			return false;
		}
		
		if ( hddDrivePhysicalSize == null ) {
			if ( other.hddDrivePhysicalSize != null ) {
				return false;
			}
		} else if ( !hddDrivePhysicalSize.equals(other.hddDrivePhysicalSize)) {
			return false;
		}

		if ( hddDiskCapacity != other.hddDiskCapacity ) {
			return false;
		}
		
		if ( getHddDriveDetail() != other.getHddDriveDetail()) {
			return false;
		}
		if ( openVol != other.openVol ) {
			return false;
		}
		if ( hddSpecCapacity == null ) {
			if ( other.hddSpecCapacity != null ) {
				return false;
			}
		} else if ( !hddSpecCapacity.equals(other.hddSpecCapacity)) {
			return false;
		}
		return true;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PDEVInfoEntry [serialNumber=");
		builder.append(getSerialNumber());
		builder.append(", cdev=");
		builder.append(cdev);
		builder.append(", rdev=");
		builder.append(rdev);
		builder.append(", fb4=");
		builder.append(fb4);
		builder.append(", pg=");
		builder.append(pg);
		builder.append(", Encryption=");
		builder.append(hddEncryption);
		builder.append(", clprNum=");
		builder.append(clprNum);
		builder.append(", slprNum=");
		builder.append(slprNum);
		builder.append(", driveType=");
		builder.append(driveType);
		builder.append(", driveTypeDetail=");
		builder.append(hddDriveDetail);
		builder.append(", driveKind=");
		builder.append(driveKind);
		builder.append(", DiskCapacity=");
		builder.append(hddDiskCapacity);
		builder.append(", hddRPM=");
		builder.append(hddRPM);
		builder.append(", hddCapa=");
		builder.append(hddCapa);
		builder.append(", hddKind=");
		builder.append(hddKind);
		builder.append(", hddLocation=");
		builder.append(hddLocation);
		builder.append(", hddSerial=");
		builder.append(hddSerial);
		builder.append(", hddStatus=");
		builder.append(hddStatus);
		builder.append(", hddVer=");
		builder.append(hddVer);
		builder.append(", openVol=");
		builder.append(openVol);
		builder.append(", capacityInBytes=");
		builder.append(capacityInBytes);
		builder.append(", chassisLoc=");
		builder.append(chassisLoc);
		builder.append(", hddDrivePhysicalSize=");
		builder.append(hddDrivePhysicalSize);
		builder.append("]");
		return builder.toString();
	}
}
