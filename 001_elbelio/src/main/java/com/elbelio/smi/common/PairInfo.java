package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJSetGettingParamLDEV;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiSIPairParm;
import lanvivan.common.Robj_interface_RJiSIgetPairInf;
import lanvivan.common.Robj_interface_RJiSIgetPairLdev;
import lanvivan.common.Robj_interface_RJiSIgetPairStatus;
import lanvivan.common.Robj_interface_RJiSigetPairFilter;

/**
 * Caches SI pair relations keyed by "serial.DN" strings. cache() and modifyCache() fill temporary
 * tables through worker tasks, then merge them into these static tables. Entries are never removed
 * here, so a volume that leaves a pair keeps its old entry until a later run overwrites it.
 */
public class PairInfo
{
	/**
	 * Turns one pair LDEV from getSIPairVolInf into cache entries. It writes into the shared
	 * temporary tables of the current run, not the static caches.
	 */
	private static class SIPairWorkerThread
	implements Task
	{
		private static final short KIND_SHADOWIMAGE = 0x01;
		Robj_interface_RJiSIgetPairLdev siPairLdev;
		private final Wait4ProcessTasks mTask;
		private final Hashtable<String, ArrayList<TargetVolumeInfo>> workerTargets;
		private final Hashtable<String, String> workerSourceLookup;
		private final Hashtable<String, PairVolumeInfo> workerPairVolInf;
		private final String mSerialNum;

		public SIPairWorkerThread(
			String serialNum,
			Wait4ProcessTasks task,
			Robj_interface_RJiSIgetPairLdev pInfo,
			Hashtable<String, ArrayList<TargetVolumeInfo>> pTargets,
			Hashtable<String, String> pSourceLookup,
			Hashtable<String, PairVolumeInfo> pPairVolumeInfo)
		{
			mSerialNum = serialNum;
			mTask = task;
			siPairLdev = pInfo;
			workerTargets = pTargets;
			workerSourceLookup = pSourceLookup;
			workerPairVolInf = pPairVolumeInfo;
		}

		/**
		 * taskProcessed() runs in finally, so the waiter's count drops even when reading the RMI
		 * object throws.
		 */
		@Override
		public void doTask()
		{
			try
			{
				String sourceDNString = String.valueOf(BaseDeviceNumber.makeUniqueDN(siPairLdev.getSLDKC(), siPairLdev
						.getSCU(), siPairLdev.getSLDEV()));
				short pairVolAttribute = siPairLdev.getVolAtrb();
				// Bit 0b100 marks a source and 0b010 a target; e.g. attribute 0b110 (6) sets both
				// flags.
				boolean sourceCandidate = (pairVolAttribute & SOURCE_VOLUME_ATTRIBUTE) == SOURCE_VOLUME_ATTRIBUTE;
				boolean targetCandidate = (pairVolAttribute & TARGET_VOLUME_ATTRIBUTE) == TARGET_VOLUME_ATTRIBUTE;
				Robj_interface_RJiSIgetPairInf[] pairInfs = siPairLdev.getPairInf();
				ArrayList<TargetVolumeInfo> targetList = new ArrayList<TargetVolumeInfo>(pairInfs.length);
				boolean isShadowImage = false;
				for (Robj_interface_RJiSIgetPairInf pairInf : pairInfs)
				{
					String targetDNString = String.valueOf(BaseDeviceNumber.makeUniqueDN(pairInf.getSLDKC(), pairInf
							.getSCU(), pairInf.getSLDEV()));
					short status = pairInf.getPairStatus();
					short kind = pairInf.getKind();
					// Only kind 0x01 pairs are recorded. Pairs of any other kind are skipped
					// entirely.
					if (kind == KIND_SHADOWIMAGE)
					{
						isShadowImage = true;
						targetList.add(new TargetVolumeInfo(mSerialNum, targetDNString, status, kind));
						String key = createHashKey(mSerialNum, targetDNString);
						synchronized (workerSourceLookup)
						{
							workerSourceLookup.put(key, sourceDNString);
						}
					}
				}
				// The source is recorded only if it has at least one kind 0x01 target. A volume
				// whose pairs are all of other kinds gets no PairVolumeInfo, so the getters treat
				// it as unknown.
				if (isShadowImage)
				{
					String key = createHashKey(mSerialNum, sourceDNString);
					synchronized (workerPairVolInf)
					{
						workerPairVolInf.put(key, new PairVolumeInfo(mSerialNum, sourceDNString, pairVolAttribute,
								sourceCandidate, targetCandidate));
					}
					if (null != targetList)
					{
						synchronized (workerTargets)
						{
							workerTargets.put(key, targetList);
						}
					}
				}
			}
			finally
			{
				mTask.taskProcessed();
			}
		}
	};

	/**
	 * The three caches share one key format built by createHashKey. Lookups must go through the
	 * same method or they will miss.
	 */
	private static Hashtable<String, ArrayList<TargetVolumeInfo>> mTargets = new Hashtable<String, ArrayList<TargetVolumeInfo>>();
	private static Hashtable<String, String> mSourceLookup = new Hashtable<String, String>();
	private static Hashtable<String, PairVolumeInfo> mPairVolumeInfo = new Hashtable<String, PairVolumeInfo>();
	private static final byte SOURCE_VOLUME_ATTRIBUTE = 0b100;
	private static final byte TARGET_VOLUME_ATTRIBUTE = 0b010;

	public static void cache(RMIObjectMapping mapping) throws Exception
	{
		RMIObjectCache objCache = mapping.getRMIObject();

		// request ldev info
		Robj_interface_RJiLDEVIndex[] ldevIdxArray = objCache.getLDEVIndex();

		processLDEVIndexes(ldevIdxArray, objCache);
	}

	private static final String createHashKey(BaseDeviceNumber dn)
	{
		return createHashKey(dn.getSerialNumber(), dn.getDNAsString());
	}

	/**
	 * Joins serial and device number with a dot; e.g. "10001" and "256" give "10001.256".
	 */
	private static final String createHashKey(String serial, String deviceNimber)
	{
		String key = String.format("%s%s%s", serial, ".", deviceNimber);
		return key;
	}

	/**
	 * @param pDeviceNumber The DeviceNumber to query
	 * @return the pairVolAttribute for the device number (pvol, svol, etc) or -1 if we can't find info for this device
	 */
	public static short getPairVolAttribute(DeviceNumber pDeviceNumber)
	{
		// -1 covers both a null argument and a device with no cached pair info.
		short ret = -1;
		if (null != pDeviceNumber)
		{
			String key = createHashKey(pDeviceNumber);
			PairVolumeInfo pvi = getPairVolumeInfo().get(key);
			if (null != pvi)
			{
				ret = pvi.getPairVolAttribute();
			}
		}
		return ret;
	}

	/**
	 * These getters lock on the class, which processLDevs holds for a whole getSIPairVolInf call.
	 * Readers therefore block while a batch query runs.
	 */
	private static synchronized Hashtable<String, PairVolumeInfo> getPairVolumeInfo()
	{
		return mPairVolumeInfo;
	}

	/**
	 * Gets the source device number given a target device number.
	 * 
	 * @param pTargetDeviceNumber the target device number
	 * @return null if there is no source, otherwise returns the source deviceNumber for the given target device number
	 */
	public static String getSourceDeviceNumber(DeviceNumber pTargetDeviceNumber)
	{
		String ret = null;
		if (null != pTargetDeviceNumber)
		{
			String key = createHashKey(pTargetDeviceNumber);
			ret = getSourceLookup().get(key);
		}
		return ret;
	}

	private static synchronized Hashtable<String, String> getSourceLookup()
	{
		return mSourceLookup;
	}

	/**
	 * Never returns null: unknown or null sources give a new empty list. A found list is the one
	 * stored in the cache.
	 */
	public static ArrayList<TargetVolumeInfo> getTargetInfo(DeviceNumber pSourceDeviceNumber)
	{
		ArrayList<TargetVolumeInfo> ret = null;
		if (null != pSourceDeviceNumber)
		{
			String key = createHashKey(pSourceDeviceNumber);
			ret = getTargets().get(key);
		}
		if (null == ret)
		{
			ret = new ArrayList<TargetVolumeInfo>();
		}
		return ret;
	}

	/**
	 * Get the target info for the target of a pair
	 * 
	 * @param pSourceDeviceNumber the source of the pair
	 * @param pTargetDeviceNumber the target of the pair
	 * @return the TargetInfo for the one target matching pTargetDeviceNumber
	 * @throws WBEMException
	 */
	public static TargetVolumeInfo getTargetInfo(DeviceNumber pSourceDeviceNumber, DeviceNumber pTargetDeviceNumber)
			throws WBEMException
	{
		TargetVolumeInfo ret = null;
		if (null != pSourceDeviceNumber && null != pTargetDeviceNumber)
		{
			// The key takes its serial from the target's mapping, so source and target are assumed
			// to be on the same array.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pTargetDeviceNumber.getSerialNumber());
			RMIObjectCache rmiObject = device.getRMIObject();

			String key = PairInfo.createHashKey(device.getSerialNumber(), pSourceDeviceNumber.getDNAsString());
			ArrayList<TargetVolumeInfo> targetInfoList = PairInfo.getTargets().get(key);
			if (null == targetInfoList)
			{
				return ret;
			}
			for (TargetVolumeInfo targetInfo : targetInfoList)
			{
				// get the devicenumber and verify that the device exists
				DeviceNumber targetDN = DeviceNumber.find(targetInfo.getDNString(), rmiObject);
				// Targets whose DN no longer resolves are logged and skipped rather than matched.
				if (null != targetDN)
				{
					if (pTargetDeviceNumber.equals(targetDN))
					{
						ret = targetInfo;
						break;
					}
				}
				else
				{
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
					logger.log(Level.WARNING, "DN {0} is listed as part of a snap pair but the volume could not be found", targetInfo.getDNString());
				}
			}
		}

		return ret;
	}

	private static synchronized Hashtable<String, ArrayList<TargetVolumeInfo>> getTargets()
	{
		return mTargets;
	}

	/**
	 * Check to verify the given device is a source or target candidate LRs device type.
	 * 
	 * @param pDeviceNumber
	 * @return true if the device is a source or target candidate, otherwise returns false or pDeviceNumber is null
	 */
	public static boolean isLocalReplica(DeviceNumber pDeviceNumber)
	{
		boolean ret = false;
		if (null != pDeviceNumber)
		{
			String key = createHashKey(pDeviceNumber);
			PairVolumeInfo pvi = getPairVolumeInfo().get(key);
			if (null != pvi)
			{
				boolean isTarget = pvi.isTargetCandidate();
				boolean isSource = pvi.isSourceCandidate();
				ret = isTarget || isSource;
			}
		}
		return ret;
	}

	/**
	 * @param pDeviceNumber The DeviceNumber to query
	 * @return True if the pDeviceNumber is a source candidate, false if it is not or null if there is no info for it
	 */
	public static Boolean isSourceCandidate(DeviceNumber pDeviceNumber)
	{
		Boolean ret = null;
		if (null != pDeviceNumber)
		{
			String key = createHashKey(pDeviceNumber);
			PairVolumeInfo pvi = getPairVolumeInfo().get(key);
			if (null != pvi)
			{
				ret = pvi.isSourceCandidate();
			}
		}
		return ret;
	}

	/**
	 * @param pDeviceNumber The DeviceNumber to query
	 * @return True if the pDeviceNumber is a target candidate, false if it is not or null if there is no info for it
	 */
	public static Boolean isTargetCandidate(DeviceNumber pDeviceNumber)
	{
		Boolean ret = null;
		if (null != pDeviceNumber)
		{
			String key = createHashKey(pDeviceNumber);
			PairVolumeInfo pvi = getPairVolumeInfo().get(key);
			if (null != pvi)
			{
				ret = pvi.isTargetCandidate();
			}
		}
		return ret;
	}

	public static void modifyCache(Robj_interface_RJiLDEVIndex[] ldevIdxArray, String serialNumber) throws Exception
	{
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
		RMIObjectCache rmiObj = device.getRMIObject();
		processLDEVIndexes(ldevIdxArray, rmiObj);
	}

	/**
	 * Queries pair info in batches of at most 2048 LDEV indexes. Results reach the static caches
	 * only when the run ends with index at 0; otherwise the temporary tables are dropped.
	 */
	private static void processLDEVIndexes(Robj_interface_RJiLDEVIndex[] ldevIdxArray, RMIObjectCache rmiObj)
			throws Exception
	{
		if (null == ldevIdxArray)
		{
			throw new NullPointerException(String.format("ldevIdxArray can not be null"));
		}
		if (null == rmiObj)
		{
			throw new NullPointerException(String.format("rmiObj can not be null"));
		}
		// An empty array leaves the caches untouched.
		if (ldevIdxArray.length < 1)
		{
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger.info("No LDEVs to process, skipping Pairinfo");
			return;
		}
		// Allocate the work() area for threads to use as temporary work-areas.
		Hashtable<String, ArrayList<TargetVolumeInfo>> targets = new Hashtable<String, ArrayList<TargetVolumeInfo>>();
		Hashtable<String, String> sourceLookup = new Hashtable<String, String>();
		Hashtable<String, PairVolumeInfo> pairVolumeInfo = new Hashtable<String, PairVolumeInfo>();
		// create setgettingparam and specify get all info
		Robj_interface_RJSetGettingParamLDEV paramLDEV = (Robj_interface_RJSetGettingParamLDEV) rmiObj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingLDEV);
		paramLDEV.setBAll(true);
		Robj_interface_RJiLDEVInfoDetail2[] infoDetails = rmiObj.getLDEVInfoDetail2(ldevIdxArray, paramLDEV);
		Wait4ProcessTasks task = new Wait4ProcessTasks(infoDetails.length);

		int arraySize = (infoDetails.length > (2 * 1024)) ? (2 * 1024) : infoDetails.length;
		int[] ldevIndexArray = new int[arraySize];
		int index = 0;
		for (int i = 0; i < infoDetails.length; i++)
		{
			int intVal = 0;
			// Only LDKC 0 entries get an encoded CU/LDEV index. Other entries are sent as 0.
			if (infoDetails[i].getSLDKC() == 0)
			{
				intVal = ProviderLibs.encodeCULDEVNumber(infoDetails[i].getSCU(), infoDetails[i].getSLDEV());
			}
			ldevIndexArray[index++] = intVal;
			if (index == (2 * 1024))
			{
				// processLDevs returns how many indexes in the batch got no pair LDEV back, not
				// how many succeeded.
				int retVal = processLDevs(rmiObj, ldevIndexArray, task, targets, sourceLookup, pairVolumeInfo);
				// stop when too many of the batch's indexes were left unprocessed
				if (retVal > 961)
				{
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
					logger.severe("An insufficent number of pairs were processed, exiting pairInfo processing");
					index = -1;
					task.setStop(true);
					break;
				}
				// retVal will be the number we failed processing
				i -= retVal;
				// Rewinding i by retVal makes the loop's i++ resend the last retVal entries; e.g.
				// a full batch ending at i=2047 with 100 unreturned restarts at i=1948. The next
				// array holds what remains after i, capped at 2048.
				int newSize = ((infoDetails.length - (i + 1)) > (2 * 1024)) ? (2 * 1024)
						: (infoDetails.length - (i + 1));
				ldevIndexArray = new int[newSize];
				index = 0;
			}
		} // end for
		if (index > 0)
		{
			int processed = processLDevs(rmiObj, ldevIndexArray, task, targets, sourceLookup, pairVolumeInfo);
			// Only a final batch in which every index returned a pair LDEV counts as complete.
			if (processed == 0)
			{
				index = 0; // set to 0 so we hit the next if
			}
		}
		if (index == 0)
		{
			task.processingDone();
			setPairInfoHashes(targets, sourceLookup, pairVolumeInfo);
		}
		else
		{
			// Stops the waiter and skips the merge, so the static caches keep their previous
			// contents.
			task.setStop(true);
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger
					.severe("Failed to process all SI Pairs. non-fatal but cache may not reflect back end properly");
		}
	}

	/**
	 * Queries the SI pair info for the given LDEV indexes and queues a worker for each returned pair LDEV. Synchronized
	 * so that only one query runs at a time.
	 * 
	 * @param pObjCache
	 * @param ldevIndexes
	 * @param pTask
	 * @param pTargets
	 * @param pSourceLookup
	 * @param pPairVolumeInfo
	 * @return the number of indexes for which no pair LDEV was returned
	 */
	private static synchronized int processLDevs(RMIObjectCache pObjCache, int[] ldevIndexes, Wait4ProcessTasks pTask,
			Hashtable<String, ArrayList<TargetVolumeInfo>> pTargets, Hashtable<String, String> pSourceLookup,
			Hashtable<String, PairVolumeInfo> pPairVolumeInfo) throws Exception
	{
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		// Each returned pair LDEV decrements count. A null or empty reply counts the whole batch
		// as unreturned.
		int count = ldevIndexes.length;
		String serial = pObjCache.getSMISMappingContainer().getSerialNumber();

		Robj_interface_RJiSigetPairFilter pairFilter = (Robj_interface_RJiSigetPairFilter) pObjCache
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJISIGETPAIRFILTER);
		pairFilter.setLDEVIndex(ldevIndexes);

		Robj_interface_RJiSIPairParm pairPrm = (Robj_interface_RJiSIPairParm) pObjCache
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJISIPAIRPARM);
		pairPrm.setSTgtPp((short) 10);
		pairPrm.setSiFlt(pairFilter);
		logger.log(Level.INFO, "Calling getSIPairVolInf with {0} elements for {1}", new Object[] { ldevIndexes.length, serial });
		Robj_interface_RJiSIgetPairStatus siPairStatus = pObjCache.getSIPairVolInf(pairPrm);
		Robj_interface_RJiSIgetPairLdev[] siPairLdevs = siPairStatus.getPairLdev();
		logger.log(Level.INFO, "getSIPairVolInf returned: {0} elements for {1}", new Object[] { (null==siPairLdevs)?(-1):(siPairLdevs.length), serial });
		if (null != siPairLdevs && siPairLdevs.length > 0)
		{
			for (Robj_interface_RJiSIgetPairLdev siPairLdev : siPairLdevs)
			{
				count--;
				Task worker = new SIPairWorkerThread(serial, pTask, siPairLdev, pTargets, pSourceLookup, pPairVolumeInfo);
				ProcessTask.addTask(worker);
			}
		}
		logger.info("PairInfo::Process return " + count);
		return count;
	}

	/**
	 * putAll merges into the caches and overwrites keys seen again. Keys absent from this run are
	 * kept.
	 */
	private static synchronized void setPairInfoHashes(Hashtable<String, ArrayList<TargetVolumeInfo>> pTargets,
			Hashtable<String, String> pSourceLookup, Hashtable<String, PairVolumeInfo> pPairVolumeInfo)
	{
		mTargets.putAll(pTargets);
		mSourceLookup.putAll(pSourceLookup);
		PairInfo.mPairVolumeInfo.putAll(pPairVolumeInfo);
	}
}
