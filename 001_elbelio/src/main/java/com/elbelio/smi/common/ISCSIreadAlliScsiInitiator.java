package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.ISCSIreadAlliSCSIInitiatorsComparator;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

/**
 * The Class ISCSIreadAlliScsiInitiator.
 */
public class ISCSIreadAlliScsiInitiator extends AbstractBaseCommonObject implements
		Comparable<ISCSIreadAlliScsiInitiator> {

	private static final long serialVersionUID = 1L;

	private static final Class<ISCSIreadAlliScsiInitiator[]> clz = ISCSIreadAlliScsiInitiator[].class;

	/**
	 * Cache.
	 * 
	 * @param rmiMapping the rmi mapping
	 * @throws WBEMException
	 *             the WBEM exception
	 */
	public static void cache(final RMIObjectMapping rmiMapping) throws WBEMException {
		final RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// The unlocked check avoids taking the class-wide lock once the cache is filled. The lock
		// is shared by every storage array.
		if (cache.isCached(clz)) {
			cacheLogger.log(Level.SEVERE, "{0} is already in the cache", clz);
			return;
		}
		synchronized (ISCSIreadAlliScsiInitiator.class) {
			// This is checked again under the lock because another thread may have cached the
			// items between the first check and here.
			if (cache.isCached(clz)) {
				cacheLogger.log(Level.SEVERE, "{0} is already in the cache", clz);
				return;
			}
			ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator> callback = new ClosableAddableIteratorCB<>();
			// A port ID of -1 fetches every initiator. getUnCached always signals done() in its
			// finally block, even when it fails.
			getUnCached(rmiObj, callback, -1);
			// Move the items in the iterator to a list
			final List<ISCSIreadAlliScsiInitiator> iSCSIPorts = new ArrayList<>();
			CloseableAddableIterator<ISCSIreadAlliScsiInitiator> iter = callback.getWrappedCloseableAddableIter();
			while (iter.hasNext()) {
				iSCSIPorts.add(iter.next());
			}
			CacheLib.addItemsToCache(iSCSIPorts, clz, rmiMapping.getSerialNumber());
		}
	}

	/**
	 * Find.
	 * 
	 * @param rmiObj the rmi obj
	 * @param portID the ISCSIreadAlliSCSIInitiator id
	 * @return the ISCSIreadAlliSCSIInitiator
	 * @throws WBEMException
	 *             the WBEM exception
	 */
	public static ISCSIreadAlliScsiInitiator find(RMIObjectCache rmiObj, int portID) throws WBEMException {
		// Negative IDs are rejected here, so the -1 "all" value never reaches getAll through find.
		if (0 > portID) {
			throw new WBEMException("Find method called with invalid search parameter: " + portID);
		}
		FindMethodCallbackHandler<ISCSIreadAlliScsiInitiator> finder = new FindMethodCallbackHandler<>();
		getAll(rmiObj, finder, portID);
		ISCSIreadAlliScsiInitiator ret = finder.getReturnValue();
		return ret;
	}

	/**
	 * Get all iSCSI initiators. If the rmiObj parameter is null, the result
	 * is a combined list of initiators from all storage arrays. Use this
	 * method only when a function must obtain all ISCSIreadAlliScsiInitiator
	 * objects regardless of which storage array has them. It applies its own
	 * matching logic to each object in the cache.
	 * 
	 * @param rmiObj the rmi obj
	 * @param callback the callback
	 * @param portID the ISCSIreadAlliSCSIInitiator id
	 * @throws WBEMException
	 *             the WBEM exception
	 */
	public static void getAll(final RMIObjectCache rmiObj, final IteratorCallback<ISCSIreadAlliScsiInitiator> callback,
			final int portID) throws WBEMException {
		// A null rmiObj fans out over every managed array. done() is then signalled once per
		// array, not once overall.
		if (null == rmiObj) {
			getISCSIReadAlliSCSIInitiators(callback, portID);
			return;
		}
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			final ISCSIreadAlliScsiInitiator[] ports = cache.getCachedObject(clz);
			if (null != ports) {
				ISCSIreadAlliSCSIInitiatorsComparator<ISCSIreadAlliScsiInitiator> comparator = new ISCSIreadAlliSCSIInitiatorsComparator<>(
						portID);
				for (ISCSIreadAlliScsiInitiator port : ports) {
					if (comparator.isMatch(port)) {
						callback.returnItem(port);
						// A specific port ID stops at the first match. Only -1 returns every
						// match.
						if (-1 != portID) {
							break;
						}
					}
				}
			}
			callback.done();
		} else {
			// Not cached: log a warning and read directly from the array.
			LogRecord record = new LogRecord(Level.WARNING,
					"iSCSIReadAlliSCSIInitiator not cached on {0}, performance issue");
			record.setParameters(new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
			// The attached exception records the caller's stack trace in the log. This path does
			// not fill the cache.
			record.setThrown(new Exception(record.getMessage()));
			cacheLogger.log(record);
			getUnCached(rmiObj, callback, portID);
		}
	}

	private static void getISCSIReadAlliSCSIInitiators(final IteratorCallback<ISCSIreadAlliScsiInitiator> callback,
			final int portID) throws WBEMException {
		final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for (RMIObjectMapping mapObj : mappings) {
			if (null != mapObj) {
				getAll(mapObj.getRMIObject(), callback, portID);
			} else {
				providerLogger.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}

	private static void getUnCached(final RMIObjectCache rmiObj,
			final IteratorCallback<ISCSIreadAlliScsiInitiator> callback, final int portID2Match) throws WBEMException {
		String serialNumber = rmiObj.getSMISMappingContainer().getSerialNumber();
		try {
			cacheLogger.log(Level.INFO, "Entered getUncached ISCSIreadAlliScsiInitiators for {0}", serialNumber);
			SanResponse responseData = rmiObj.keyValueAPI_InvokeKeyValueAPI("iSCSIreadAlliScsiInitiators", true);
			SanList ports = responseData.getList("iScsiPorts");
			cacheLogger.log(Level.INFO, "Found {0} initiators", ports.size());
			ISCSIreadAlliSCSIInitiatorsComparator<ISCSIreadAlliScsiInitiator> comparator = new ISCSIreadAlliSCSIInitiatorsComparator<>(
					portID2Match);
			Iterator<SanObject> iter = ports.iterator();
			while (iter.hasNext()) {
				SanObject port = iter.next();
				int portID = port.getInt("Id");
				// Ports with other IDs are skipped before an element is built from their data.
				if ((-1 != portID2Match) && (portID != portID2Match)) {
					continue;
				}
				ISCSIreadAlliScsiInitiator element = new ISCSIreadAlliScsiInitiator(serialNumber, portID,
						port.getObj("iScsiInitiator"));
				if (comparator.isMatch(element)) {
					callback.returnItem(element);
				}
				// With a specific ID, the loop stops after the first port bearing that ID, whether
				// or not the comparator matched it.
				if (-1 != portID2Match) {
					break;
				}
			}

		} catch (WBEMException we) {
			// A WBEMException passes through unchanged. Any other throwable is wrapped as
			// CIM_ERR_FAILED with its root cause attached.
			throw we;
		} catch (Throwable t) {
			Throwable temp = t;
			while (null != temp.getCause()) {
				temp = temp.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString() + " getting iSCSI ports", null, temp);
		} finally {
			if (null != callback) {
				// This runs on success and on failure, so the consumer is always told the stream
				// has ended.
				callback.done();
			}
			cacheLogger.log(Level.INFO, "leaving getUncached network conditions for {0}", serialNumber);
		}
	}

	/**
	 * Update method is invoked to compare the cache with the current data
	 * from the storage array and determine which items were added, which were
	 * removed and finally which were modified, filling the supplied lists. It
	 * also updates the cached items with the new data.
	 * 
	 * @param serialNumber the serial number
	 * @param added the added list
	 * @param modified the modified list
	 * @param removed the removed list
	 * @throws WBEMException
	 *             the WBEM exception
	 */
	public static void update(String serialNumber, List<ISCSIreadAlliScsiInitiator> added,
			List<ISCSIreadAlliScsiInitiator> modified, List<ISCSIreadAlliScsiInitiator> removed) throws WBEMException {
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
		if (null == device) {
			cacheLogger.log(Level.SEVERE,
					"Update called for device {0} but no device with that serial number is being managed",
					serialNumber);
			return;
		}
		final RMIObjectCache rmiObj = device.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			ISCSIreadAlliScsiInitiator[] cachedArray = cache.getCachedObject(clz);
			List<ISCSIreadAlliScsiInitiator> cached;
			if (null != cachedArray) {
				// The array is copied into a list so that matched entries can be removed. The
				// objects themselves stay shared with the cache.
				cached = new ArrayList<>(Arrays.asList(cachedArray));
				cachedArray = null;
			} else {
				cached = new ArrayList<>();
			}
			cacheLogger.log(Level.FINE, "Cache has {0} ISCSIreadAlliScsiInitiator", cached.size());
			ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator> callback = new ClosableAddableIteratorCB<>();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						getUnCached(rmiObj, callback, -1);
					} catch (WBEMException we) {
						callback.exceptionOccurred(we);
					} catch (Throwable e) {
						Throwable t = e;
						while (null != t.getCause()) {
							t = t.getCause();
						}
						callback.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED,
								"Exception getting uncached elements during update", null, t));
					}
				}
			};
			// The array is read on a separate daemon thread while this thread consumes the results
			// as they arrive. The daemon flag keeps the thread from holding the JVM open.
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.setName("ISCSIreadAlliScsiInitiator updater");
			t.start();
			// binarySearch needs the list sorted by compareTo, which orders by port ID only.
			Collections.sort(cached);
			CloseableAddableIterator<ISCSIreadAlliScsiInitiator> iter = callback.getWrappedCloseableAddableIter();
			while (iter.hasNext()) {
				ISCSIreadAlliScsiInitiator nonCachedPort = iter.next();
				int index = Collections.binarySearch(cached, nonCachedPort);
				if (0 <= index) {
					// Matched entries are removed, so whatever is left after the loop is reported
					// as removed.
					ISCSIreadAlliScsiInitiator cachedPort = cached.remove(index);
					if (!nonCachedPort.equals(cachedPort)) {
						StringBuilder msg = new StringBuilder("ISCSIreadAlliScsiInitiator ");
						msg.append(cachedPort.getPortID());
						msg.append(" changed");
						if (cacheLogger.isLoggable(Level.FINER)) {
							msg.append(System.lineSeparator());
							msg.append("Cached:");
							msg.append(System.lineSeparator());
							msg.append(cachedPort);
							msg.append("Modified:");
							msg.append(System.lineSeparator());
							msg.append(nonCachedPort);
						}
						cacheLogger.log(Level.FINE, msg.toString());
						// The modified list receives a snapshot of the old values. copy() then
						// updates the cached object in place with the new data.
						modified.add(new ISCSIreadAlliScsiInitiator(cachedPort));
						cachedPort.copy(nonCachedPort);
					}
				} else {
					cacheLogger.log(Level.FINE, "ISCSITargetPort {0} added", nonCachedPort.getPortID());
					// Added ports are only reported here; they are not put into the cache.
					added.add(nonCachedPort);
				}
			}
			/*
			 * If the cache is not empty, then it contains ports that no longer
			 * exist.
			 */
			removed.addAll(cached);
			if (cacheLogger.isLoggable(Level.FINER) && !removed.isEmpty()) {
				cacheLogger.log(Level.FINER, "Removed ISCSIreadAlliScsiInitiator{0}{1}", new Object[] {
						System.lineSeparator(), removed });
			}
		} else {
			// Not cached: log and populate the cache now.
			cacheLogger.log(Level.SEVERE, "ISCSIreadAlliScsiInitiator is not cached for {0}, will cache now",
					serialNumber);
			// In this branch the added, modified and removed lists stay empty.
			cache(device);

		}
	}

	private int portID;

	private String name;

	private String userID;

	private String secret;

	/**
	 * This copies every field, including the secret. It is used to snapshot a cached entry before
	 * it is overwritten.
	 */
	private ISCSIreadAlliScsiInitiator(final ISCSIreadAlliScsiInitiator copy) {
		super(copy.getSerialNumber());
		copy(copy);
	}

	private ISCSIreadAlliScsiInitiator(final String serialNumber, final int portID, final SanObject obj)
			throws WBEMException {
		super(serialNumber);
		this.portID = portID;
		try {
			// A missing Name is fatal for the element.
			name = obj.getString("Name");
		} catch (SanDataException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Unable to obtain 'Name' from initiator with port ID " + portID, null, e);
		}
		try {
			// Missing user data is only logged. userID and secret stay null, though userID may
			// already be set if only Secret fails.
			SanObject user = obj.getObj("iScsiUser");
			this.userID = user.getString("UserId");
			this.secret = user.getString("Secret");
		} catch (SanDataException e) {
			cacheLogger.log(Level.WARNING, "NON-FATAL: Unable to get user data from initiator with port ID " + portID,
					e);
		}
	}

	/**
	 * Compares by port ID.
	 * 
	 * @param o
	 *            the other initiator
	 * @return the int
	 */
	@Override
	public int compareTo(ISCSIreadAlliScsiInitiator o) {
		// Ordering uses the port ID alone, while equals compares every field. update relies on
		// this: binarySearch finds an entry by ID and equals detects changed data. Comparing
		// explicitly rather than subtracting avoids int overflow.
		int otherID = o.getPortID();
		return (this.portID == otherID) ? 0 : ((this.portID < otherID) ? -1 : 1);
	}

	private void copy(final ISCSIreadAlliScsiInitiator port2Copy) {
		this.portID = port2Copy.getPortID();
		this.name = port2Copy.getName();
		this.userID = port2Copy.getUserID();
		this.secret = port2Copy.getSecret();
	}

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
		ISCSIreadAlliScsiInitiator other = (ISCSIreadAlliScsiInitiator) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (portID != other.portID) {
			return false;
		}
		if (secret == null) {
			if (other.secret != null) {
				return false;
			}
		} else if (!secret.equals(other.secret)) {
			return false;
		}
		if (userID == null) {
			if (other.userID != null) {
				return false;
			}
		} else if (!userID.equals(other.userID)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Gets the port id.
	 * 
	 * @return the port id
	 */
	public final int getPortID() {
		return portID;
	}

	/**
	 * Gets the secret.
	 * 
	 * @return the secret
	 */
	public final String getSecret() {
		return secret;
	}

	/**
	 * Gets the user id.
	 * 
	 * @return the user id
	 */
	public final String getUserID() {
		return userID;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The fields hashed here are the same ones equals compares, so equal objects hash alike.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + portID;
		result = prime * result + ((secret == null) ? 0 : secret.hashCode());
		result = prime * result + ((userID == null) ? 0 : userID.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ISCSIreadAlliScsiInitiators [portID=");
		builder.append(portID);
		builder.append(", name=");
		builder.append(name);
		builder.append(", userID=");
		builder.append(userID);
		builder.append(", secret=");
		// The secret is masked so it never ends up in logs.
		builder.append((secret == null) ? null : "****");
		builder.append("]");
		return builder.toString();
	}

}
