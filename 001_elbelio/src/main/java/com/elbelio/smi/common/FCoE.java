/*
 * Builds FCoE port records from a device's port-info array and keeps them in a per-device cache
 * where each port is stored under three keys: its port, its controller id, and both together.
 * getUnCachedFCoEs submits one WorkerThread per port-info entry to a TaskProcessor, each worker
 * filters and builds an FCoE in processInfoDetail and passes it to the callback, and the task
 * whose taskDone count falls below one calls done(). getFCoEs answers from the cache when FCoE[]
 * is cached, choosing the narrowest key, and otherwise falls back to the uncached path with a
 * warning. cache, addFCoEToCache, modifyFCoEInCache and removeFCoEFromCache fill, refresh and
 * evict cache entries, and find expects at most one match.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiFcoePortInfo;

public class FCoE extends AbstractBaseCommonObject {
	/**
	 * This class represents a single FCoE port
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One unit of parallel work: turns a single port-info entry into at most one FCoE, sharing the
	 * callback and the TaskProcessor with every other worker of the same fetch.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<FCoE> mCallBack;
		private final Robj_interface_RJiFcoePortInfo mInfo;
		private final Short expSPort;
		private final Short ctrlID;
		private final TaskProcessor mTheTask;
		private final String mSerialNum;

		public WorkerThread(final String serialNum, final IteratorCallback<FCoE> callback, final Robj_interface_RJiFcoePortInfo pInfo, final TaskProcessor theTask,
				final Short ctrlID, final Short expSPort) {
			mSerialNum = serialNum;
			mCallBack = callback;
			mInfo = pInfo;
			mTheTask = theTask;
			this.expSPort = expSPort;
			this.ctrlID = ctrlID;
		}

		@Override
		public void doTask() {
			try {
				// Skips the work once another worker, or a callback answer of false, has set the
				// stop flag, but the finally block still counts this task as done.
				if (!mTheTask.shouldStop()) {
					final boolean ret = processInfoDetail(mSerialNum, mCallBack, mInfo, ctrlID, expSPort);
					if (!ret)
						mTheTask.setStop(true);
				}
			} catch (final Throwable e) {
				final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing FCoEs for " + mSerialNum, null, e);
				mCallBack.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// taskDone runs even after an exception, so the countdown always moves; the task
				// that brings the counter below one calls done() and wakes callers waiting on the
				// callback.
				final int counter = mTheTask.taskDone();
				if (counter < 1)
					mCallBack.done();
			}
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("WorkerThread [mCallBack=");
			builder.append(mCallBack);
			builder.append(", mInfo=");
			builder.append(mInfo);
			builder.append(", expSPort=");
			builder.append(expSPort);
			builder.append(", ctrlID=");
			builder.append(ctrlID);
			builder.append(", mTheTask=");
			builder.append(mTheTask);
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Cache type key used for every lookup, store and removal of FCoE entries.
	 */
	private static Class<FCoE[]> clz = FCoE[].class;

	private int mIFcfIndex;
	private int mIVlanId;
	private int mIVpIndex;
	private String mMACAddress;
	/**
	 * The MAC address with its colons removed, for example "aa:bb" becomes "aabb".
	 */
	private String mStripedMACAddress;
	private String mENodeMacAddress;
	private String mPortDisplayName;
	private short mPort;
	/**
	 * Controller id parsed from the port display name by FCPort.getCtrlID.
	 */
	private short ctrlIDAsShort;

	/**
	 * Fetches every port with this port id on any controller, indexes each under all three keys
	 * and adds them to the device cache, returning them as an array; any failure that is not a
	 * WBEMException is wrapped as CIM_ERR_FAILED.
	 */
	public static FCoE[] addFCoEToCache(final short pPortID, final String serialNum) throws WBEMException {
		FCoE[] ret = new FCoE[0];
		try {
			CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
			getUnCachedFCoEs(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, null, pPortID);
            List<FCoE> pathList = callback.getReturnValue();
			HashMap<String,List<FCoE>> pathMap = new HashMap<String,List<FCoE>>();
			callback = null;
			for( FCoE path : pathList ) {
				addToMap(pathMap,path);
			}
			CacheLib.addDataToCache(pathMap, pathList, clz, serialNum);
			ret = pathList.toArray(new FCoE[pathList.size()]);
		} catch( WBEMException we ) {
			throw we;
		} catch( Throwable t ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add LUPath to cache" + t, null, t);
		}
		return ret;
	}
	/**
	 * Adds one port to three lists of the map; for port 3 on controller 1 it goes under
	 * getFCoEPortString(3), getFCoECtrlIDString(1) and getFCoECtrlIDandPort(1, 3).
	 */
	private static void addToMap(HashMap<String,List<FCoE>> pathMap, FCoE port ){
		String key = CacheLib.getFCoEPortString(port.getPort());
		CacheLib.addToMap(pathMap, key, port);
		key = CacheLib.getFCoECtrlIDString(port.getCtrlIDAsShort());
		CacheLib.addToMap(pathMap, key, port);
		key = CacheLib.getFCoECtrlIDandPort(port.getCtrlIDAsShort(), port.getPort());
		CacheLib.addToMap(pathMap, key, port);
	}

	/**
	 * Loads every FCoE of the device into the cache once; the unlocked isCached test skips the
	 * lock when already loaded, and the repeat test under the class lock stops two threads from
	 * both loading it.
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		final Class<FCoE[]> clz = FCoE[].class;
		if (!cache.isCached(clz)) {
			synchronized (FCoE.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
					getUnCachedFCoEs(mapping.getRMIObject(), callback, null, null);
					final List<FCoE> ports = callback.getReturnValue();
					callback = null;
					final HashMap<String, List<FCoE>> portMap = new HashMap<String, List<FCoE>>();
					for (final FCoE port : ports) {
						addToMap(portMap, port);
					}
					CacheLib.addDataToCache(portMap, ports, clz, mapping.getSerialNumber());
				} else {
					cacheLogger.warning("FCoE is already in the cache");
				}
			}
		} else {
			cacheLogger.warning("FCoE is already in the cache");
		}
	}

	/**
	 * Returns the single matching port or null when none matches; more than one match becomes an
	 * exception from FindMethodCallbackHandler, and a null cache object is refused rather than
	 * searching all devices.
	 */
	public static FCoE find(final Short ctrlID, final Short portID, final RMIObjectCache rmiObject) throws WBEMException {
        if( null == rmiObject ) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
        }
		FCoE ret = null;

		try {
			final FindMethodCallbackHandler<FCoE> callback = new FindMethodCallbackHandler<FCoE>();
			getFCoEs(rmiObject, callback, ctrlID, portID);
			ret = callback.getReturnValue();
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}

    /**
     * Runs the lookup on every registered device mapping, feeding all results into the same
     * callback; null mappings are logged and skipped.
     */
    private static void getFCoEs(final IteratorCallback<FCoE> callback, final Short pCtrlID, final Short pPort) throws WBEMException {
        final Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
        for( final RMIObjectMapping map : maps ) {
            if( null != map ) {
                getFCoEs(map.getRMIObject(), callback, pCtrlID, pPort);
            }
            else {
            	providerLogger.severe("One of the mappings is null.");
            }
        }
    }

    /**
     * A null rmiObj widens the search to all devices; otherwise the cache or the device is
     * queried.
     */
    public static void getFCoEs(final RMIObjectCache rmiObj, final IteratorCallback<FCoE> callback, final Short pCtrlID, final Short pPort) throws WBEMException {
        if( null == rmiObj ) {
            getFCoEs(callback, pCtrlID, pPort);
        }
        else {
            try {
                final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
                if (cache.isCached(clz)) {
                    // A null filter becomes -1, which the branches below treat as "any"; with ctrl
                    // 1 and port null only the controller-id key is used.
                    final short matchCtrlID = pCtrlID == null ? (short) -1 : Short.valueOf(pCtrlID.shortValue());
                    final short matchPort = pPort == null ? (short) -1 : Short.valueOf(pPort.shortValue());
                    FCoE[] fcoes;
                    if (matchCtrlID != -1 && matchPort != -1) {
                        final String key = CacheLib.getFCoECtrlIDandPort(matchCtrlID, matchPort);
                        fcoes = cache.getCachedObject(key, clz);
                    } else if (matchCtrlID != -1) {
                        final String key = CacheLib.getFCoECtrlIDString(matchCtrlID);
                        fcoes = cache.getCachedObject(key, clz);
                    } else if (matchPort != -1) {
                        final String key = CacheLib.getFCoEPortString(matchPort);
                        fcoes = cache.getCachedObject(key, clz);
                    } else {
                        fcoes = cache.getCachedObject(clz);
                    }
                    if (fcoes != null) {
                    	callback.returnItems(fcoes);
                    } else {
                    	// done() is still called so that a caller waiting on the callback is not
                    	// left blocked.
                    	providerLogger.warning("No FCoEs in cache.");
                    	callback.done();
                    }
    			} else {
                    final LogRecord record = new LogRecord(Level.WARNING, "FCoE not cached on {0}, performance issue");
                    record.setParameters(new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
                    // The attached exception records the stack of the calling code in the warning
                    // log entry.
                    record.setThrown(new Exception(record.getMessage()));
                    cacheLogger.log(record);
                    getUnCachedFCoEs(rmiObj, callback, pCtrlID, pPort);
    			}
            }
            catch( WBEMException we ) {
                throw we;
            }
            catch( Throwable th ) {
            	throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting FCoEs: " + th, null, th);
            }
        }
    }

	private static void getUnCachedFCoEs(final RMIObjectCache rmiObj, final IteratorCallback<FCoE> callback, final Short ctrlID,
			final Short expSPort) throws WBEMException {
		try {
			final Robj_interface_RJiFcoePortInfo[] infoDetails = rmiObj.getFcoePortInfo();
			// With no entries no worker would ever call done(), so it is called here directly.
			if (infoDetails.length > 0) {
				// The processor is created with the number of entries, which is the count that
				// taskDone works down to zero.
				final TaskProcessor task = new TaskProcessor("FCoE", infoDetails.length);
				for (final Robj_interface_RJiFcoePortInfo infoDetail : infoDetails) {
					final WorkerThread worker = new WorkerThread(rmiObj.getSMISMappingContainer().getSerialNumber(), callback, infoDetail, task, ctrlID, expSPort);
					task.addTask(worker);
				}
			} else {
				callback.done();
			}
		} catch (final Exception e) {
			// Every exception, WBEMException included, is rewrapped as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Caught: " + e, null, e);
		}
	}

	/**
	 * Re-reads the port from the device and, when it differs from the cached copy, overwrites the
	 * cached object in place so every index list holding it sees the new values; returns a
	 * one-element array whose entry stays null if nothing was updated or an error was logged.
	 */
	public static FCoE[] modifyFCoEInCache(final short pPortID, final String serialNum) {
		final FCoE[] ret = new FCoE[1];
		try {
			CommonClassAsList<FCoE> results = new CommonClassAsList<FCoE>();
			final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
			getUnCachedFCoEs(device.getRMIObject(), results, null, pPortID);
			final LinkedList<FCoE> newPorts = results.getReturnValue();
			results = null;
			if (newPorts.size() != 1) {
				cacheLogger.severe("back end returned more then 1 port with an id of" + pPortID);
			}
			FCoE newPort;
			// Stops after the first cached port it updates; find throws if several cached ports
			// share this id, and that exception is only logged below.
			while (null != (newPort = newPorts.poll())) {
				final FCoE cached = find(null, pPortID, device.getRMIObject());
				if (cached != null && !cached.equals(newPort)) {
					// The fresh port is copied through the copy constructor first, and then its
					// values are copied into the cached object.
					cached.copyFCoE(new FCoE(newPort));
					ret[0] = cached;
					break;
				}
			}
		} catch (final javax.wbem.WBEMException we) {
			cacheLogger.log(Level.SEVERE, "Exception trying to get new FCoE", we);
		}
		return ret;
	}

	/**
	 * Returns true for entries that fail the filter so the workers keep going; for a match it
	 * returns the callback's answer. With expSPort null and ctrlID 2, any port whose display name
	 * gives controller id 2 is built and returned.
	 */
	private static boolean processInfoDetail(final String serialNum, final IteratorCallback<FCoE> callback, final Robj_interface_RJiFcoePortInfo info,
			final Short ctrlID, final Short expSPort) {
		boolean ret = true;
		final short matchPort = expSPort == null ? (short) -1 : expSPort.shortValue();
		final short port = info.getSPort();
		final short matchCtrID = FCPort.getCtrlID(info.getStrPortDisplayName(), serialNum);
		if ((matchPort == -1 || matchPort == port) && (ctrlID == null || matchCtrID == ctrlID.shortValue())) {
			final FCoE fcoe = new FCoE(serialNum, port);
			fcoe.mMACAddress = info.getStrFpma();
			fcoe.mStripedMACAddress = info.getStrFpma().replaceAll(":", "");
			fcoe.mIFcfIndex = info.getIFcfIndex();
			fcoe.mIVlanId = info.getIVlanId();
			fcoe.mIVpIndex = info.getIVpIndex();
			fcoe.mENodeMacAddress = info.getStrENodeMacAddress();
			fcoe.mPortDisplayName = info.getStrPortDisplayName();
			fcoe.ctrlIDAsShort = FCPort.getCtrlID(fcoe.mPortDisplayName, serialNum);
			ret = callback.returnItem(fcoe);
		}
		return ret;
	}

	/**
	 * Looks up entries under CacheLib.getFCoEPortString(pPortID) and removes them under all three
	 * index keys. Returns the removed entries, or null if nothing was cached under that key.
	 */
	public static FCoE[] removeFCoEFromCache(final short pPortID, final String serialNum) throws WBEMException {
		FCoE[] paths = null;
		try {
			final String key = CacheLib.getFCoEPortString(pPortID);
			final HitachiCacheInterface cache = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject().smisGetHitachiCacheIF();
			paths = cache.getCachedObject(key, clz);
			if (paths != null) {
				final HashMap<String, List<FCoE>> pathMap = new HashMap<String, List<FCoE>>();
				// The index map is rebuilt from the cached entries so that the removal reaches
				// every key each entry was stored under.
				setupMap(pathMap, Arrays.asList(paths), serialNum);
			}
		} catch (Throwable t) {
			// Every failure, WBEMException included, is rewrapped as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to remove LUPath from cache" + t, null, t);
		}
		return paths;
	}

	/**
	 * Builds the three-key map for the given ports and removes both the map entries and the ports
	 * themselves from the device cache.
	 */
	private static void setupMap(final HashMap<String, List<FCoE>> pathMap, final List<FCoE> theList, String serialNum) throws WBEMException {
		for (FCoE path : theList) {
			addToMap(pathMap, path);
		}
		CacheLib.removeDataFromCache(pathMap, theList.toArray(new FCoE[theList.size()]), clz, serialNum);
	}

	public FCoE(final FCoE other) {
		super(other.getSerialNumber());
		copyFCoE(other);
	}

	/**
	 * Sets only the serial number and port; processInfoDetail fills in the other fields.
	 */
	private FCoE(final String serialNum, final short pPort) {
		super(serialNum);
		this.mPort = pPort;
	}

	/**
	 * Overwrites every field except the serial number, which is set only by the constructor, and
	 * returns this so calls can be chained.
	 */
	private FCoE copyFCoE(final FCoE orig) {
		this.mPort = orig.getPort();
		this.mMACAddress = orig.getMACAddress();
		this.mStripedMACAddress = orig.getStripedMACAddress();
		this.mIFcfIndex = orig.getIFcfIndex();
		this.mIVlanId = orig.getIVlanId();
		this.mIVpIndex = orig.getIVpIndex();
		this.mENodeMacAddress = orig.getENodeMacAddress();
		this.mPortDisplayName = orig.getPortDisplayName();
		this.ctrlIDAsShort = orig.getCtrlIDAsShort();
		return this;
	}

	/**
	 * Compares the superclass state and then each field; the stripped MAC is left out because
	 * processInfoDetail derives it from mMACAddress.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		final FCoE other = (FCoE) obj;
		if (this.mENodeMacAddress == null) {
			if (other.mENodeMacAddress != null)
				return false;
		} else if (!this.mENodeMacAddress.equals(other.mENodeMacAddress))
			return false;
		if (this.mIFcfIndex != other.mIFcfIndex)
			return false;
		if (this.mIVlanId != other.mIVlanId)
			return false;
		if (this.mIVpIndex != other.mIVpIndex)
			return false;
		if (this.mMACAddress == null) {
			if (other.mMACAddress != null)
				return false;
		} else if (!this.mMACAddress.equals(other.mMACAddress))
			return false;
		if (this.mPort != other.mPort)
			return false;
		if (this.mPortDisplayName == null) {
			if (other.mPortDisplayName != null)
				return false;
		} else if (!this.mPortDisplayName.equals(other.mPortDisplayName))
			return false;
		if (this.ctrlIDAsShort != other.getCtrlIDAsShort())
			return false;
		return true;
	}

	public short getCtrlIDAsShort() {
		return this.ctrlIDAsShort;
	}

	public String getENodeMacAddress() {
		return this.mENodeMacAddress;
	}

	public int getIFcfIndex() {
		return this.mIFcfIndex;
	}

	public int getIVlanId() {
		return this.mIVlanId;
	}

	public int getIVpIndex() {
		return this.mIVpIndex;
	}

	public String getMACAddress() {
		return this.mMACAddress;
	}

	public short getPort() {
		return this.mPort;
	}

	public String getPortDisplayName() {
		return this.mPortDisplayName;
	}

	public String getStripedMACAddress() {
		return this.mStripedMACAddress;
	}

	/**
	 * Uses the fields equals compares, except the controller id, so objects that are equal still
	 * get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (this.mENodeMacAddress == null ? 0 : this.mENodeMacAddress.hashCode());
		result = prime * result + this.mIFcfIndex;
		result = prime * result + this.mIVlanId;
		result = prime * result + this.mIVpIndex;
		result = prime * result + (this.mMACAddress == null ? 0 : this.mMACAddress.hashCode());
		result = prime * result + this.mPort;
		result = prime * result + (this.mPortDisplayName == null ? 0 : this.mPortDisplayName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FCoE [mSerial=");
		builder.append(getSerialNumber());
		builder.append(", mPort=");
		builder.append(this.mPort);
		builder.append(", mIVlanId=");
		builder.append(this.mIVlanId);
		builder.append(", mIVpIndex=");
		builder.append(this.mIVpIndex);
		builder.append(", mMACAddress=");
		builder.append(this.mMACAddress);
		builder.append(", mENodeMacAddress=");
		builder.append(this.mENodeMacAddress);
		builder.append(", mPortDisplayName=");
		builder.append(this.mPortDisplayName);
		builder.append(", mIFcfIndex=");
		builder.append(this.mIFcfIndex);
		return builder.toString();
	}

}
