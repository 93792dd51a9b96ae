/*
 * Models the iSCSI target ports of each managed storage device and keeps a per-device cache of
 * them in step with the device. Port data comes from one key-value API call,
 * LUNMreadAllPortiScsiInfo, whose port list is parsed into ISCSITargetPort objects; each holds
 * ISCSITarget entries, and remote names and login-name history are attached to those entries by
 * target ID. Lookups go through getISCSIPorts, which serves matching ports from the cache when it
 * holds this type and otherwise reads the device, passing each match to an IteratorCallback and
 * then calling done. update compares a fresh device read with the cached array by port ID and
 * fills the caller's added, modified and removed lists. Target IDs given out for new targets stay
 * reserved in a per-port set until a copy of the targets brings in a target with that ID.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.ISCSITargetPortComparator;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Natural ordering uses the port ID alone, while equals also compares location name and targets,
 * so two ports can compare as 0 yet be unequal; update depends on this to find the cached port
 * whose content changed.
 */
public class ISCSITargetPort extends AbstractBaseCommonObject
		implements java.lang.Comparable<ISCSITargetPort> {
	/**
	 * The array class is the key this type is stored under in isCached, getCachedObject,
	 * addItemsToCache and removeDataFromCache.
	 */
	private static final Class<ISCSITargetPort[]> clz = ISCSITargetPort[].class;
	private static final String LOGINI_SCSI_NAMES_HISTORY = "LoginiScsiNamesHistory";
	private static final long serialVersionUID = -5602851645744567579L;
	/**
	 * Filled by getiSCSIName: the three %s take model, serial and port name in that order, and %d
	 * takes the host group number.
	 */
	private static String iSCSINameFormat = "iqn.1994-04.jp.co.hitachi:rsd.%s.t.%s.%s.%d";

	/**
	 * Reads every port of the mapping's device straight from the device and adds them to the cache
	 * under the device's serial number. The outer isCached check avoids taking the class lock once
	 * the type is cached; the inner check stops a thread that waited on the lock from reading the
	 * device a second time.
	 */
	public static void cache(RMIObjectMapping rmiMapping)
			throws WBEMException {

		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		if (!cache.isCached(ISCSITargetPort.clz)) {
			synchronized (com.elbelio.smi.common.ISCSITargetPort.class) {
				if (!cache.isCached(ISCSITargetPort.clz)) {
					// get the list of iSCSI Ports
					ClosableAddableIteratorCB<ISCSITargetPort> callback = new ClosableAddableIteratorCB<ISCSITargetPort>();
					// Port ID -1 is passed here and in update, where the result is used as the
					// device's full port list.
					ISCSITargetPort.getUnCachedISCSIPorts(rmiObj, callback, -1);
					List<ISCSITargetPort> iSCSIPorts = new ArrayList<ISCSITargetPort>();
					// getUnCachedISCSIPorts has already called done in its finally block by the
					// time this iterator is drained.
					CloseableAddableIterator<ISCSITargetPort> iter = callback
							.getWrappedCloseableAddableIter();
					while (iter.hasNext()) {
						ISCSITargetPort iSCSIPort = iter.next();
						iSCSIPorts.add(iSCSIPort);
					}
					// Cache iSCSI Ports
					CacheLib.addItemsToCache(iSCSIPorts, ISCSITargetPort.clz,
							rmiMapping.getSerialNumber());
				} else {
					// Reached when another thread filled the cache while this one waited for the
					// lock.
					cacheLogger
							.log(Level.SEVERE,
									"{0} is already in the cache",
									ISCSITargetPort.clz);
				}
			}
		} else {
			cacheLogger.log(Level.SEVERE, "{0} is already in the cache",
					ISCSITargetPort.clz);
		}
	}

	/**
	 * With a null rmiObj, getISCSIPorts searches every managed device, so the same port ID can be
	 * matched on more than one device.
	 */
	public static ISCSITargetPort find(RMIObjectCache rmiObj, int portID)
			throws WBEMException {
		FindMethodCallbackHandler<ISCSITargetPort> callback = new FindMethodCallbackHandler<ISCSITargetPort>();
		ISCSITargetPort.getISCSIPorts(rmiObj, callback, portID);
		return callback.getReturnValue();
	}

	/**
	 * Example: serial "123", port name "CL1-A" and host group 5 give a name ending in
	 * ".123.CL1-A.5".
	 */
	static final String getiSCSIName(String model, String serial,
			String portName, int hostGrp) {

		return String.format(ISCSITargetPort.iSCSINameFormat, model, serial,
				portName, hostGrp);
	}

	/**
	 * Visits every registered mapping in turn; null entries are logged and skipped. Each
	 * per-device call ends with callback.done, so one callback can see done once per device.
	 */
	private static void getISCSIPorts(
			IteratorCallback<ISCSITargetPort> callback, int portID)
			throws WBEMException {
		Collection<RMIObjectMapping> mappings = RMIObjectMapping
				.getAllRMIObjectMappings();
		RMIObjectCache rmiObj = null;
		for (RMIObjectMapping mapObj : mappings) {
			if (null != mapObj) {
				rmiObj = mapObj.getRMIObject();
				ISCSITargetPort.getISCSIPorts(rmiObj, callback, portID);
			} else {
				cacheLogger
						.severe("One of the objects returned from getAllMappings is null");
			}
		}
	}

	/**
	 * Entry point for port lookups: cached ports are filtered by port ID, otherwise the device is
	 * read directly, and a null rmiObj spreads the search over all devices.
	 */
	public static void getISCSIPorts(RMIObjectCache rmiObj,
			IteratorCallback<ISCSITargetPort> callback, int portID)
			throws WBEMException {
		if (null != rmiObj) {
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

			if (cache.isCached(ISCSITargetPort.clz)) {
				ISCSITargetPort[] ports = cache
						.getCachedObject(ISCSITargetPort.clz);
				if (null != ports) {
					// The comparator decides which ports match portID; the same filter is applied
					// on the uncached path so both paths return the same selection.
					ISCSITargetPortComparator<ISCSITargetPort> comparator = new ISCSITargetPortComparator<ISCSITargetPort>(
							portID);
					for (ISCSITargetPort port : ports) {
						if (comparator.isMatch(port)) {
							callback.returnItem(port);
						}
					}
				}
				// Called even when the cached array is null, so the consumer always learns the
				// search is finished.
				callback.done();
			} else {
				LogRecord record = new LogRecord(Level.WARNING,
						"iSCSITargetPort not cached on {0}, performance issue");
				record.setParameters(new Object[] { rmiObj
						.getSMISMappingContainer().getSerialNumber() });
				// A new Exception is attached so the log record carries the stack of the caller
				// that reached the slow uncached path.
				record.setThrown(new Exception(record.getMessage()));
				cacheLogger.log(record);

				ISCSITargetPort.getUnCachedISCSIPorts(rmiObj, callback, portID);
			}
		} else {
			// No device given: fall back to the overload that walks every managed device.
			ISCSITargetPort.getISCSIPorts(callback, portID);
		}
	}

	/**
	 * Reads all ports from the device in one API call, skips ports that ResourceRestriction marks
	 * unusable, and passes matching ones to the callback. Failures other than WBEMException are
	 * converted into a CIM_ERR_FAILED WBEMException.
	 */
	private static void getUnCachedISCSIPorts(RMIObjectCache rmiObj,
			IteratorCallback<ISCSITargetPort> callback, int portID)
			throws WBEMException {
		String serialNumber = rmiObj.getSMISMappingContainer()
				.getSerialNumber();
		try {
			cacheLogger.log(Level.INFO,
					"Entered getUncachediSCSIPorts for {0}", serialNumber);
			SanResponse responseData = rmiObj.keyValueAPI_InvokeKeyValueAPI(
					"LUNMreadAllPortiScsiInfo", true);
			// Each SanObject in this list becomes one ISCSITargetPort through the parsing
			// constructor.
			SanList ports = responseData.getList("iScsiPorts");

			cacheLogger.log(Level.INFO, "Found {0} ports", Integer
					.valueOf(ports.size()));

			ISCSITargetPortComparator<ISCSITargetPort> comparator = new ISCSITargetPortComparator<ISCSITargetPort>(
					portID);
			Iterator<SanObject> iter = ports.iterator();
			while (iter.hasNext()) {
				ISCSITargetPort iSCSIPort = new ISCSITargetPort(serialNumber,
						iter.next());
				// The usability check runs before the port-ID match, so an unusable port is
				// skipped even when it is the one asked for.
				if (ResourceRestriction.isPortUsable(serialNumber,
						(short) iSCSIPort.getPortId())) {
					if (comparator.isMatch(iSCSIPort)) {
						callback.returnItem(iSCSIPort);
					}
				} else {
					cacheLogger.log(Level.FINE,
							"Skipping unmanaged target port {0}",
							iSCSIPort.getPortId());
				}
			}
		} catch (WBEMException we) {
			// Rethrown as is so the Throwable branch below does not wrap it a second time.
			throw we;
		} catch (Throwable e) {
			// Walks to the deepest cause; the new exception's message uses the top-level
			// throwable, while its cause is that root.
			Throwable temp = e;
			while (null != temp.getCause()) {
				temp = temp.getCause();
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString()
					+ " getting iSCSI ports", null, temp);
		} finally {
			// done runs in finally so the consumer is told the stream ended even when parsing
			// fails partway.
			if (null != callback) {
				callback.done();
			}
			cacheLogger
					.log(Level.INFO,
							"leaving getUncachediSCSIPorts for {0}",
							serialNumber);
		}
	}

	/**
	 * Compares a fresh device read with the cached ports and records the differences in the three
	 * caller-supplied lists, then brings the cache in line. Ports are matched by port ID through
	 * compareTo; equals then decides whether a matched port changed.
	 */
	public static void update(String serialNumber,
			List<ISCSITargetPort> added, List<ISCSITargetPort> modified,
			List<ISCSITargetPort> removed) throws WBEMException {
		RMIObjectMapping device = RMIObjectMapping
				.getRMIObjectMapping(serialNumber);
		if (null != device) {
			RMIObjectCache rmiObj = device.getRMIObject();
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if (cache.isCached(ISCSITargetPort.clz)) {
				ISCSITargetPort[] cachedArray = cache
						.getCachedObject(ISCSITargetPort.clz);
				List<ISCSITargetPort> cached = null;
				if (null != cachedArray) {
					// Copied into an ArrayList because the list from Arrays.asList has a fixed
					// size and matched entries are removed from it below.
					cached = new ArrayList<ISCSITargetPort>(Arrays
							.asList(cachedArray));
					cachedArray = null;
				} else {
					// With an empty list, every binarySearch below returns a negative index, so no
					// remove is attempted and every fresh port counts as added.
					cached = Collections.emptyList();
				}
				cacheLogger.log(Level.FINE,
						"Cache has {0} ISCSITargetPorts", Integer
								.valueOf(cached.size()));

				ClosableAddableIteratorCB<ISCSITargetPort> callback = new ClosableAddableIteratorCB<ISCSITargetPort>();

				ISCSITargetPort.getUnCachedISCSIPorts(rmiObj, callback, -1);
				// sort the cached list to get a true binary search
				Collections.sort(cached);

				// binarySearch needs cached sorted by the same compareTo it searches with; without
				// that sort, lookups can miss and report existing ports as added.
				CloseableAddableIterator<ISCSITargetPort> iter = callback
						.getWrappedCloseableAddableIter();
				while (iter.hasNext()) {
					ISCSITargetPort nonCachedPort = iter.next();
					// Example: cached port IDs [1, 3, 5]; fresh port 3 gives index 1 and is
					// removed from cached; fresh port 4 gives a negative index and goes to added.
					int index = Collections.binarySearch(cached, nonCachedPort);
					if (index >= 0) {
						// Taking matched ports out of cached leaves only ports the device no
						// longer reports, which become the removed set.
						ISCSITargetPort cachedPort = cached.remove(index);
						if (!nonCachedPort.equals(cachedPort)) {
							StringBuilder msg = new StringBuilder(
									"ISCSITargetPort ");
							msg.append(cachedPort.getPortId());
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
							cacheLogger.log(Level.FINE, msg
									.toString());
							// The snapshot of the old state is taken first because copy then
							// overwrites cachedPort with the fresh values.
							modified.add(new ISCSITargetPort(cachedPort));
							cachedPort.copy(nonCachedPort);
						}
					} else {
						cacheLogger.log(Level.FINE, "ISCSITargetPort {0} added",
								nonCachedPort.getPortId());
						added.add(nonCachedPort);
					}
				}
				// Remaining items in the cached lists need to be removed
				removed.addAll(cached);
				// removed now also contains every cached port left unmatched by the fresh read;
				// these are taken out of the cache under the device's serial number.
				if (!removed.isEmpty()) {
					cacheLogger.log(Level.FINER,
							"Removing ISCSITargetPorts{0}{1}",
							new Object[] { System.lineSeparator(), removed });
					CacheLib.removeDataFromCache(Collections
							.<String, List<ISCSITargetPort>> emptyMap(), removed
							.toArray(new ISCSITargetPort[removed.size()]),
							ISCSITargetPort.clz, serialNumber);
				}
				// New ports are added to the cache only after removals have been applied.
				if (!added.isEmpty()) {
					cacheLogger.log(Level.FINER,
							"Addind ISCSITargetPorts{0}{1}",
							new Object[] { System.lineSeparator(), added });
					CacheLib.addItemsToCache(added, ISCSITargetPort.clz,
							serialNumber);
				}
			} else {
				// When this type is not cached for the device, no comparison is made and the three
				// lists are left as passed in.
				cacheLogger.log(Level.SEVERE,
						"ISCSIPort is not cached for {0}, will cache now",
						serialNumber);
			}
		} else {
			// The serial number matches no managed device; nothing is read or changed.
			cacheLogger
					.log(
							Level.SEVERE,
							"Update called for device {0} but no device with that serial number is being managed",
							serialNumber);
		}
	}

	/**
	 * Non-static inner class, so every instance belongs to an enclosing ISCSITargetPort, and
	 * getPortID reports that port's ID. Holds a name and the sorted IDs of the targets it refers
	 * to, and is the base of targets, remote names and login history.
	 */
	public abstract class ISCSIName extends AbstractBaseCommonObject {
		private static final long serialVersionUID = -4734688340821998491L;
		private final String name;
		private List<Short> targetIDs;

		/**
		 * Uses the enclosing port's serial number, the name "UNKNOWN" and an empty immutable list
		 * of target IDs.
		 */
		private ISCSIName() {
			super(ISCSITargetPort.this.getSerialNumber());
			this.name = "UNKNOWN";
			targetIDs = Collections.emptyList();
		}

		/**
		 * The copy gets its own list of target IDs, so later changes to one list do not reach the
		 * other.
		 */
		private ISCSIName(ISCSIName target) {
			super(target.getSerialNumber());
			this.name = target.name;
			targetIDs = new ArrayList<Short>(target.targetIDs);
		}

		/**
		 * Target IDs are read only when getTargetIDs is true: remote names and login history pass
		 * true, while ISCSITarget passes false and stores its own ID in its id field.
		 */
		private ISCSIName(String deviceSerialNumber, SanObject target,
				boolean getTargetIDs) throws SanDataException {
			super(deviceSerialNumber);
			this.name = target.getString("Name");
			if (getTargetIDs) {
				populateTargetIDs(target.getList("iScsiTargets"));
			} else {
				targetIDs = java.util.Collections.emptyList();
			}
		}

		/**
		 * Equality covers the base object and the name only; target IDs are left out, and hashCode
		 * leaves them out as well, so the two agree.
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
			ISCSIName other = (ISCSIName) obj;
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
			return true;
		}

		public String getName() {
			return name;
		}

		public int getPortID() {
			return ISCSITargetPort.this.getPortId();
		}

		public List<Short> getTargetIDs() {
			return targetIDs;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + (name == null ? 0 : name.hashCode());
			return result;
		}

		/**
		 * Each entry's "Id" is narrowed to short and the list sorted ascending; for example
		 * entries with Ids 7, 2 and 5 give [2, 5, 7].
		 */
		private void populateTargetIDs(SanList targets)
				throws SanDataException {
			targetIDs = new ArrayList<Short>(targets.size());
			for (SanObject target : targets) {
				targetIDs
						.add(Short.valueOf((short) target.getInt("Id")));
			}
			Collections.sort(targetIDs);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
			builder.append("targetIDs=");
			builder.append(targetIDs);
			return builder.toString();
		}
	}

	/**
	 * One target on the enclosing port, with its ID, alias, host mode and host mode option bits,
	 * plus the remote names and login-name history assigned to its ID.
	 */
	public class ISCSITarget extends ISCSIName {
		private static final long serialVersionUID = -3260086888660457751L;
		private final short id;
		private final String alias;
		private final int hostModeID;
		private final BitSet hostModeOption;
		private final List<RemoteiSCSIName> remoteNames;
		private final List<LoginiSCSINameHistory> loginNames;

		/**
		 * Deep copy: the BitSet is cloned and each remote name and login entry is copied into new
		 * lists, so the copy shares none of these objects with the source.
		 */
		private ISCSITarget(ISCSITarget target) {
			super(target);
			this.id = target.id;
			this.alias = target.alias;
			this.hostModeID = target.hostModeID;
			this.hostModeOption = (BitSet) target.hostModeOption.clone();
			this.remoteNames = new ArrayList<RemoteiSCSIName>();
			this.loginNames = new ArrayList<LoginiSCSINameHistory>();
			for (RemoteiSCSIName rName : target.getRemoteNames()) {
				remoteNames.add(new RemoteiSCSIName(rName));
			}
			for (LoginiSCSINameHistory lName : target.getLoginNames()) {
				loginNames.add(new LoginiSCSINameHistory(lName));
			}
		}

		/**
		 * Minimal construction with default values.
		 *
		 * @param targetID the target id
		 */
		public ISCSITarget(short targetID) {
			// Default construction used by createNewTargetName for a target that does not yet
			// exist on the device: host mode -1, alias "UNKNOWN", no option bits and empty
			// immutable name lists.
			super();
			this.id = targetID;
			this.remoteNames = java.util.Collections.emptyList();
			this.loginNames = java.util.Collections.emptyList();
			this.hostModeOption = new BitSet();
			this.hostModeID = -1;
			this.alias = "UNKNOWN";
		}

		/**
		 * Builds a target from the device data; its remote names and login history are looked up
		 * by target ID in maps prepared by populateISCSITargets, and an ID with no entry gets an
		 * empty immutable list.
		 */
		private ISCSITarget(String serialNumber, SanObject target,
				Map<Short, List<RemoteiSCSIName>> rNames,
				Map<Short, List<LoginiSCSINameHistory>> lNames)
				throws SanDataException {
			super(serialNumber, target, false);
			this.id = (short) target.getInt("Id");
			this.alias = target.getString("Alias");
			this.hostModeID = target.getInt("HostModeId");
			this.hostModeOption = target.getBitSet("HostModeOption");
			List<RemoteiSCSIName> temp = rNames.get(id);
			// The list from the map is kept as is, not copied.
			this.remoteNames = (null == temp) ? java.util.Collections
					.<RemoteiSCSIName> emptyList() : temp;
			List<LoginiSCSINameHistory> temp2 = lNames.get(id);
			this.loginNames = (null == temp2) ? java.util.Collections
					.<LoginiSCSINameHistory> emptyList() : temp2;
		}

		/**
		 * Compares every field, including both name lists, which compare element by element
		 * through the name classes' equals.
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
			ISCSITarget other = (ISCSITarget) obj;
			if (alias == null) {
				if (other.alias != null) {
					return false;
				}
			} else if (!alias.equals(other.alias)) {
				return false;
			}
			if (hostModeID != other.hostModeID) {
				return false;
			}
			if (hostModeOption == null) {
				if (other.hostModeOption != null) {
					return false;
				}
			} else if (!hostModeOption.equals(other.hostModeOption)) {
				return false;
			}
			if (id != other.id) {
				return false;
			}
			if (loginNames == null) {
				if (other.loginNames != null) {
					return false;
				}
			} else if (!loginNames.equals(other.loginNames)) {
				return false;
			}
			if (remoteNames == null) {
				if (other.remoteNames != null) {
					return false;
				}
			} else if (!remoteNames.equals(other.remoteNames)) {
				return false;
			}
			return true;
		}

		public String getAlias() {
			return alias;
		}

		/**
		 * hostModeID is narrowed to a byte before the conversion, so only its low eight bits reach
		 * setClientType; for example 200 becomes -56 and -1 stays -1.
		 */
		public UnsignedInteger16 getHostMode() {
			Integer val = Integer.valueOf(hostModeID);
			return new UnsignedInteger16(
					PortandHostGroupInfo.setClientType(val
							.byteValue()));
		}

		public int getHostModeID() {
			return hostModeID;
		}

		public BitSet getHostModeOption() {
			return hostModeOption;
		}

		public short getId() {
			return id;
		}

		public List<LoginiSCSINameHistory> getLoginNames() {
			return loginNames;
		}

		public List<RemoteiSCSIName> getRemoteNames() {
			return remoteNames;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + (alias == null ? 0 : alias.hashCode());
			result = prime * result + hostModeID;
			result = prime * result + (hostModeOption == null ? 0 : hostModeOption
					.hashCode());
			result = prime * result + id;
			result = prime * result + (loginNames == null ? 0 : loginNames.hashCode());
			result = prime * result
					+ (remoteNames == null ? 0 : remoteNames.hashCode());
			return result;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("\tISCSITarget [id=");
			builder.append(id);
			builder.append(", alias=");
			builder.append(alias);
			builder.append(", hostModeID=");
			builder.append(hostModeID);
			builder.append(", hostModeOption=");
			builder.append(hostModeOption);
			builder.append(System.lineSeparator());
			builder.append("\t\tremoteNames:");
			builder.append(System.lineSeparator());
			for (ISCSIName rName : remoteNames) {
				builder.append(rName);
				builder.append(System.lineSeparator());
			}
			builder.append("\t\tloginNames:");
			builder.append(System.lineSeparator());
			for (LoginiSCSINameHistory lName : loginNames) {
				builder.append(lName);
				builder.append(System.lineSeparator());
			}
			builder.append("]");
			builder.append(System.lineSeparator());
			return builder.toString();
		}
	}

	/**
	 * Orders targets by ascending ID; for example IDs 3 and 10 compare as -1.
	 */
	public static class ISCSITargetComparator implements Comparator<ISCSITarget> {
		@Override
		public int compare(ISCSITarget o1, ISCSITarget o2) {
			short o1ID = o1.getId();
			short o2ID = o2.getId();
			return o1ID < o2ID ? -1 : o1ID > o2ID ? 1 : 0;
		}
	}

	/**
	 * A login-name history entry: a name plus the target IDs it is listed for, with equality
	 * inherited from ISCSIName.
	 */
	public class LoginiSCSINameHistory extends ISCSIName {
		private static final long serialVersionUID = -3360490095440464799L;

		private LoginiSCSINameHistory(LoginiSCSINameHistory target) {
			super(target);
		}

		private LoginiSCSINameHistory(String serialNumber, SanObject nameHistory)
				throws SanDataException {
			super(serialNumber, nameHistory, true);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("\t\t\tLoginiSCSINameHistory [");
			builder.append(super.toString());
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * A remote iSCSI name with its target IDs and a nickname; the nickname takes part in equals,
	 * hashCode and toString.
	 */
	public class RemoteiSCSIName extends ISCSIName {
		private static final long serialVersionUID = -6234295130196222791L;
		private final String nickName;

		private RemoteiSCSIName(RemoteiSCSIName target) {
			super(target);
			this.nickName = target.nickName;
		}

		private RemoteiSCSIName(String serialNumber, SanObject remoteName)
				throws SanDataException {
			super(serialNumber, remoteName, true);
			this.nickName = remoteName.getString("NickName");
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
			RemoteiSCSIName other = (RemoteiSCSIName) obj;
			if (nickName == null) {
				if (other.nickName != null) {
					return false;
				}
			} else if (!nickName.equals(other.nickName)) {
				return false;
			}
			return true;
		}

		public String getNickName() {
			return nickName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ (nickName == null ? 0 : nickName.hashCode());
			return result;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("\t\t\tRemoteiSCSIName [nickName=");
			builder.append(nickName);
			builder.append(", ");
			builder.append(super.toString());
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Port ID and location name as reported by the device; copy can overwrite both.
	 */
	private int portID;
	private String locationName;
	/**
	 * Guarded by this port's lock in getTarget, getTargets and copyTargets.
	 */
	private final List<ISCSITarget> targets;

	/**
	 * Target IDs reserved by getAvailableTargetID for targets not yet on the device; copyTargets
	 * releases an ID once a target with that ID arrives.
	 */
	private final Set<Short> domainIDsUsedByExposePaths = new HashSet<Short>();

	/**
	 * Used by update to keep the state a cached port had before copy overwrites it.
	 */
	private ISCSITargetPort(ISCSITargetPort cachedPort) {
		this(cachedPort.getSerialNumber());
		this.portID = cachedPort.getPortId();
		this.locationName = cachedPort.getLocationName();
		copyTargets(cachedPort.targets);
	}

	private ISCSITargetPort(String serialNumber) {
		super(serialNumber);
		this.targets = new ArrayList<ISCSITarget>();
	}

	/**
	 * Parses the port's Id, LocationName and its targets from one entry of the device's port list.
	 */
	private ISCSITargetPort(String serialNumber, SanObject port)
			throws SanDataException {
		this(serialNumber);
		this.portID = port.getInt("Id");
		this.locationName = port.getString("LocationName");
		populateISCSITargets(port);
	}

	/**
	 * Example: port IDs 2 and 7 compare as -1, and equal IDs as 0 whatever else differs.
	 */
	@Override
	public int compareTo(ISCSITargetPort o) {
		int otherID = o.getPortId();
		return portID == otherID ? 0 : portID < otherID ? -1 : 1;
	}

	/**
	 * Overwrites this port in place with the fresh values; the targets are replaced under this
	 * port's lock in copyTargets.
	 */
	private void copy(ISCSITargetPort nonCachedPort) {
		this.portID = nonCachedPort.portID;
		this.locationName = nonCachedPort.locationName;
		copyTargets(nonCachedPort.targets);
	}

	/**
	 * Replaces all targets with copies of the given ones. An incoming target whose ID is reserved
	 * in domainIDsUsedByExposePaths has its reservation released, since the ID now belongs to a
	 * real target and getTarget will find it.
	 */
	private synchronized void copyTargets(List<ISCSITarget> target2Copy) {
		// Copy over the existing list of targets
		targets.clear();
		for (ISCSITarget target : target2Copy) {
			// The set is checked and the reservation removed while the port's lock is held.
			if (domainIDsUsedByExposePaths.contains(target.getId())) {
				synchronized (this) {
					if (domainIDsUsedByExposePaths.contains((target.getId()))) {
						domainIDsUsedByExposePaths.remove(target.getId());
					}
				}
			}
			targets.add(new ISCSITarget(target));
		}

	}

	/**
	 * Builds the iSCSI name for a new target on this port. A domainID of -1 picks and reserves the
	 * lowest free ID; any other value is used as given without a reservation. The device for this
	 * port's serial number must be managed, since the lookup result is used without a null check.
	 * Example: domainID 4 and port "CL1-A" give a name ending in ".CL1-A.4".
	 */
	public String createNewTargetName(String portStrName, short domainID,
			ISCSITarget[] outArg) throws WBEMException {
		RMIObjectMapping device = RMIObjectMapping
				.getRMIObjectMapping(getSerialNumber());
		String model = device.getRMIObject().getSMIModelInfo().getiSCSIUnique();
		short targetID = (-1 != domainID) ? domainID : getAvailableTargetID();
		// outArg is optional; when given, its first slot receives a default target with the chosen
		// ID.
		if (null != outArg && outArg.length > 0) {
			outArg[0] = new ISCSITarget(targetID);
		}
		return getiSCSIName(model, this.getSerialNumber(), portStrName,
				targetID);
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
		ISCSITargetPort other = (ISCSITargetPort) obj;
		if (portID != other.portID) {
			return false;
		}
		if (locationName == null) {
			if (other.locationName != null) {
				return false;
			}
		} else if (!locationName.equals(other.locationName)) {
			return false;
		}
		if (targets == null) {
			if (other.targets != null) {
				return false;
			}
		} else if (!targets.equals(other.targets)) {
			return false;
		}
		return true;
	}

	/**
	 * Scans IDs 0 to 254 for the first one with no current target and no reservation, reserves it
	 * and returns it, or returns -1 when all 255 are taken. Example: targets 0 and 1 exist and 2
	 * is reserved, so this returns 3 and reserves it, and the next call returns 4.
	 */
	public synchronized short getAvailableTargetID() throws WBEMException {
		short retVal = -1;
		for (short x = 0; x < 255 && -1 == retVal; x++) {
			if (null == getTarget(x) && !domainIDsUsedByExposePaths.contains(x)) {
				synchronized (this) {
					if (!domainIDsUsedByExposePaths.contains(x)) {
						retVal = x;
						domainIDsUsedByExposePaths.add(x);
					}
				}
			}
		}
		return retVal;
	}

	public String getLocationName() {
		return locationName;
	}

	/**
	 * Maps each target ID to the login-history entries that list it; an entry listing several IDs
	 * is added as the same object to each of their lists. A null list gives an empty map.
	 */
	private Map<Short, List<LoginiSCSINameHistory>> getLoginHistoryNames(
			SanList loginNameHistory) throws SanDataException {
		Map<Short, List<LoginiSCSINameHistory>> ret = new HashMap<Short, List<LoginiSCSINameHistory>>();
		int size = (null == loginNameHistory) ? 0 : loginNameHistory.size();
		cacheLogger.log(Level.INFO,
				"Found {0} Login iSCSI names history on target {1}", new Object[] {
						Integer.valueOf(size), Integer.valueOf(getPortId()) });
		for (int x = 0; x < size && null != loginNameHistory; x++) {
			LoginiSCSINameHistory lName = new LoginiSCSINameHistory(getSerialNumber(),
					loginNameHistory.getObj(x));
			for (short targetID : lName.getTargetIDs()) {
				List<LoginiSCSINameHistory> lNames = ret.get(targetID);
				if (null == lNames) {
					lNames = new ArrayList<LoginiSCSINameHistory>();
					ret.put(targetID, lNames);
				}
				lNames.add(lName);
			}
		}
		return ret;
	}

	/**
	 * @return the id
	 */
	public int getPortId() {
		return portID;
	}

	/**
	 * Same grouping as getLoginHistoryNames, for remote names: target ID to the remote names that
	 * list it.
	 */
	private Map<Short, List<RemoteiSCSIName>> getRemoteNames(
			SanList remoteNamesList) throws SanDataException {
		Map<Short, List<RemoteiSCSIName>> ret = new HashMap<Short, List<RemoteiSCSIName>>();
		int size = (null == remoteNamesList) ? 0 : remoteNamesList.size();
		cacheLogger.log(Level.INFO,
				"Found {0} Login iSCSI remote names on target {1}", new Object[] {
						Integer.valueOf(size), Integer.valueOf(getPortId()) });
		for (int x = 0; x < size && null != remoteNamesList; x++) {
			RemoteiSCSIName rName = new RemoteiSCSIName(getSerialNumber(),
					remoteNamesList.getObj(x));
			for (short targetID : rName.getTargetIDs()) {
				List<RemoteiSCSIName> remoteNames = ret.get(targetID);
				if (null == remoteNames) {
					remoteNames = new ArrayList<RemoteiSCSIName>();
					ret.put(targetID, remoteNames);
				}
				remoteNames.add(rName);
			}
		}
		return ret;
	}

	/**
	 * Linear scan that returns the first target with the given ID, or null if there is none.
	 */
	public synchronized ISCSITarget getTarget(short id) {
		ISCSITarget ret = null;
		for (ISCSITarget target : targets) {
			if (id == target.getId()) {
				ret = target;
				break;
			}
		}
		return ret;
	}

	/**
	 * The returned list is a new list, so callers can change it without touching this port's
	 * targets; the target objects themselves are shared.
	 */
	public synchronized List<ISCSITarget> getTargets() {
		return new ArrayList<ISCSITarget>(targets);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + portID;
		result = prime * result + (locationName == null ? 0 : locationName.hashCode());
		result = prime * result + (targets == null ? 0 : targets.hashCode());
		return result;
	}

	/**
	 * The remote-name and login-history maps are built before the loop so each target constructor
	 * can take its lists by ID. Every target is then checked with ResourceRestriction against the
	 * enclosing port's ID, since ISCSIName.getPortID returns that.
	 */
	private void populateISCSITargets(SanObject port) throws SanDataException {
		SanList iSCSITargets = port.getList("iScsiTargets");
		int size = (null == iSCSITargets) ? 0 : iSCSITargets.size();
		cacheLogger.log(Level.INFO, "Found {0} ports on target {1}",
				new Object[] { size, getPortId() });
		Map<Short, List<RemoteiSCSIName>> rNames = getRemoteNames(port
				.getList("RemoteiScsiNames"));
		Map<Short, List<LoginiSCSINameHistory>> lNames = getLoginHistoryNames(port
				.getList(LOGINI_SCSI_NAMES_HISTORY));
		for (int x = 0; x < size && null != iSCSITargets; x++) {
			ISCSITarget target = new ISCSITarget(getSerialNumber(), iSCSITargets
					.getObj(x), rNames, lNames);
			try {
				if (ResourceRestriction.isPortUsable(target.getSerialNumber(),
						(short) target.getPortID())) {
					targets.add(target);
				} else {
					cacheLogger.log(Level.FINE,
							"Skipping target port {0}, unmanaged", target
									.getId());
				}
			} catch (WBEMException we) {
				// Wrapped because this method declares only SanDataException; the original
				// WBEMException is kept as the cause.
				throw new SanDataException("Exception getting ResourceRestriction data", we);
			}
		}
	}

	/**
	 * Multi-line dump used in update's log messages, with each target printing its own names
	 * beneath it.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ISCSITargetPort [id=");
		builder.append(portID);
		builder.append(", locationName=");
		builder.append(locationName);
		builder.append(", targets:");
		builder.append(System.lineSeparator());
		for (ISCSITarget target : targets) {
			builder.append(target);
			builder.append(System.lineSeparator());
		}
		builder.append("]");
		return builder.toString();
	}
}
