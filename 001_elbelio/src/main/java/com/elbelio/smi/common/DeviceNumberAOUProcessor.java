/*
 * Keeps, per device serial number, a sorted list of per-LDEV AOU volume info and looks entries up
 * by device number. cache obtains the processor for a serial, which is created lazily in a
 * concurrent map. It then decides whether a refresh is due: on the first call, when more than 30
 * seconds have passed, or when forced. update fetches the relations for all LDEV indexes over RMI,
 * wraps and sorts them, and replaces the list reference rather than modifying the list. find
 * binary-searches that list with a probe carrying only the device number.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx2;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx4;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx_IN;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx_OUT;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

public class DeviceNumberAOUProcessor {

	/**
	 * One relation's values for a device number. Ordering and lookup use only containingDN.
	 */
	public static class DeviceNumberAOUInfo extends AbstractBaseCommonObject
			implements Comparable<DeviceNumberAOUInfo> {

		private static final long serialVersionUID = 1L;
		private long aouVolUsed;
		private final long containingDN;
		private short poolID;
		private short tieringControlFlag;
		private short dataSaving;

		/**
		 * Used directly only for search probes, which pass a null serial and set nothing but the
		 * device number.
		 */
		private DeviceNumberAOUInfo(String serialNumber, long dn) {
			super(serialNumber);
			containingDN = dn;
		}

		public DeviceNumberAOUInfo(String serialNumber,
				Robj_interface_POOLgetAOUVolRelationSx2 volRelation) {

			this(serialNumber, BaseDeviceNumber.makeUniqueDN(
					volRelation.getSLDKC(), volRelation.getSCU(),
					volRelation.getSLDEV()));

			// The stored usage is the reported value multiplied by 1024.
			aouVolUsed = volRelation.getLAouVolUsed() * 1024;
			tieringControlFlag = volRelation.getSPbTSMControlFlag();
			poolID = volRelation.getSPoolId();
			// The relation object must also implement the Sx4 interface, or this cast throws
			// ClassCastException.
			dataSaving = ((Robj_interface_POOLgetAOUVolRelationSx4) volRelation).getSDataSaving();
		}

		/**
		 * Orders by containingDN alone, which is what the binary search in find depends on. equals
		 * and hashCode also compare usage, pool ID and tiering flag.
		 */
		@Override
		public int compareTo(DeviceNumberAOUInfo o) {
			return containingDN == o.containingDN ? 0
					: containingDN < o.containingDN ? -1 : 1;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			DeviceNumberAOUInfo other = (DeviceNumberAOUInfo) obj;
			if (aouVolUsed != other.aouVolUsed)
				return false;
			if (containingDN != other.containingDN)
				return false;
			if (poolID != other.poolID)
				return false;
			if (tieringControlFlag != other.tieringControlFlag)
				return false;
			return true;
		}

		public long getAouVolUsed() {
			return aouVolUsed;
		}

		public long getContainingDN() {
			return containingDN;
		}
		
		public int getDataSaving() {
			return dataSaving;
		}

		public short getPoolID() {
			return poolID;
		}

		public short getTieringControlFlag() {
			return tieringControlFlag;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ (int) (aouVolUsed ^ (aouVolUsed >>> 32));
			result = prime * result
					+ (int) (containingDN ^ (containingDN >>> 32));
			result = prime * result + poolID;
			result = prime * result + tieringControlFlag;
			return result;
		}

		public boolean isCompressed() {
			return 1 == this.dataSaving || 2 == this.dataSaving;
		}

		public boolean isTierRelocationFrozen() {
			return (getTieringControlFlag() & 0x80) != 0;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("DeviceNumberAOUInfo [poolID=");
			builder.append(poolID);
			builder.append(", containingDN=");
			builder.append(containingDN);
			builder.append(", aouVolUsed=");
			builder.append(aouVolUsed);
			builder.append(", tieringControlFlag=");
			builder.append(tieringControlFlag);
			builder.append("]");
			return builder.toString();
		}
	}

	private static Map<String, DeviceNumberAOUProcessor> singleton = new ConcurrentHashMap<String, DeviceNumberAOUProcessor>();

	public static void cache(RMIObjectMapping rmiMapping)
			throws WBEMException, RemoteException, GetRmiException,
			SANRmiException {
		cache(rmiMapping, false);
	}

	public static void cache(RMIObjectMapping rmiMapping, boolean force)
			throws WBEMException, RemoteException, GetRmiException,
			SANRmiException {

		DeviceNumberAOUProcessor processor = getDeviceNumberAOUProcessor(rmiMapping
				.getSerialNumber());

		boolean shouldUpdate = force;
		if (!shouldUpdate) {
			synchronized (processor) {
				// -1 marks a processor that has never been refreshed. The timestamp is set inside
				// the lock, before update runs outside it, so other callers within the next 30
				// seconds skip the refresh even if that update fails. Example: 31 seconds elapsed
				// converts to 31 > 30 and refreshes; 30.9 seconds truncates to 30 and does not.
				if (-1L == processor.lastUpdated) {
					processor.lastUpdated = System.currentTimeMillis();
					shouldUpdate = true;
				} else {
					long current = System.currentTimeMillis();
					if (TimeUnit.SECONDS.convert(current - processor.lastUpdated,
							TimeUnit.MILLISECONDS) > 30) {
						processor.lastUpdated = current;
						shouldUpdate = true;
					}
				}
			}
		}

		// A forced refresh leaves lastUpdated unchanged.
		if (shouldUpdate) {
			processor.update(rmiMapping);
		}
	}

	public static DeviceNumberAOUInfo findAOUInfo(DeviceNumber dnNumber) {

		DeviceNumberAOUProcessor aouProcessor = getDeviceNumberAOUProcessor(dnNumber
				.getSerialNumber());
		return aouProcessor.find(dnNumber.getDn());
	}

	static DeviceNumberAOUProcessor getDeviceNumberAOUProcessor(
			final String serialNumber) {

		// Lookup without locking, then a second check under the map's lock, so only one processor
		// is ever created per serial.
		DeviceNumberAOUProcessor t = singleton.get(serialNumber);
		if (null == t) {
			synchronized (singleton) {
				t = singleton.get(serialNumber);

				if (null == t) {
					t = new DeviceNumberAOUProcessor(serialNumber);
					singleton.put(serialNumber, t);
				}
			}

		}

		return t;
	}

	private long lastUpdated = -1L;

	private List<DeviceNumberAOUInfo> aouInfo = new ArrayList<DeviceNumberAOUInfo>();

	private DeviceNumberAOUProcessor(final String deviceSerialNumber) {
	}

	public DeviceNumberAOUInfo find(final BaseDeviceNumber bdn) {
		return this.find(bdn.getDn());
	}

	public DeviceNumberAOUInfo find(final long dnNumber) {

		DeviceNumberAOUInfo ret;

		// The reference is read once, so the whole search runs on one list even if update swaps in
		// a new one meanwhile.
		List<DeviceNumberAOUInfo> list = aouInfo;

		int index = Collections.binarySearch(list,
				new DeviceNumberAOUInfo(null, dnNumber));
		// A negative index from binarySearch means no entry for that device number, reported as
		// null.
		if (index >= 0) {
			ret = list.get(index);
		} else {
			ret = null;
		}
		return ret;
	}

	public DeviceNumberAOUInfo find(final String dnNumber)
			throws NumberFormatException {

		// A non-numeric string throws NumberFormatException before any lookup.
		return find(Long.parseLong(dnNumber));
	}

	private void update(RMIObjectMapping rmiMapping)
			throws SANRmiException, RemoteException, WBEMException {

		Logger cacheLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

		RMIObjectCache rmiObj = rmiMapping.getRMIObject();

		// Get the AOUVol information for all LDEVs.
		Robj_interface_POOLgetAOUVolRelationSx_IN inArg = (Robj_interface_POOLgetAOUVolRelationSx_IN) rmiObj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLGETAOUVOLRELATIONSX_IN);
		Robj_interface_RJiLDEVIndex[] indexes = rmiObj.getLDEVIndex();
		inArg.setLdevInfo(indexes);
		Robj_interface_POOLgetAOUVolRelationSx_OUT outArg = (Robj_interface_POOLgetAOUVolRelationSx_OUT) rmiObj
				.getCmnData(inArg);
		Robj_interface_POOLgetAOUVolRelationSx2[] volRelations = outArg
				.getDataObjectSx();

		cacheLogger.log(Level.INFO, "Processing {0} AOUVolInfo elements on {1}",
				new Object[] { volRelations.length, rmiMapping.getSerialNumber() });

		List<DeviceNumberAOUInfo> infoList = new ArrayList<DeviceNumberAOUInfo>();
		for (Robj_interface_POOLgetAOUVolRelationSx2 volRelation : volRelations) {
			DeviceNumberAOUInfo info = new DeviceNumberAOUInfo(
					rmiMapping.getSerialNumber(), volRelation);
			infoList.add(info);
		}
		// Sorting by compareTo is required for the binary search in find to be correct.
		Collections.sort(infoList);
		cacheLogger.log(Level.INFO, "Processing of AOUVolInfo done for {0}",
				rmiMapping.getSerialNumber());

		// Replace the sorted list used by find().
		this.aouInfo = infoList;
	}
}
