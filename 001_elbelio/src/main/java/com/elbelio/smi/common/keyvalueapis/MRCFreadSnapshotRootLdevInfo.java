/*
 * Sends a list of volume Ids to the MRCFreadSnapshotRootLdevInfo key/value API and reads the
 * per-volume results. Callers first add volumes with addDN(s) or addLDEV(s); each one appends an
 * object with a three-int Id to the RootLdevs list of the shared request. getData keeps the
 * volumes that report RootLdevInfo, optionally filtered by pool. getUsableNonRootLDEVs keeps the
 * volumes without RootLdevInfo that are found in the cache with no space consumed. Each reading
 * method invokes the API again through processKeyValueApi, which skips the call when no volume was
 * added. Entries with a non-zero ErrorCode or unreadable fields are logged and skipped.
 */
package com.elbelio.smi.common.keyvalueapis;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;

public class MRCFreadSnapshotRootLdevInfo extends KeyValueAPIBaseObject {

	/**
	 * compareTo orders by rootDN alone, while equals and hashCode use all six fields.
	 */
	public static class RootLDEVInfo implements Comparable<RootLDEVInfo> {
		long rootDN;
		int pairNum;
		int suspendErrorPairNum;
		boolean cascade;
		int tiPoolID;
		long tiPoolUsedCapacity;

		public RootLDEVInfo(long bdn) {
			// Sets every number other than the device number to -1 and cascade to false.
			this(bdn, -1, -1, false, -1, -1);
		}

		public RootLDEVInfo(long bdn, int pairnum, int suspendErrPrNum, boolean cascade, int tiPoolID,
				long tiPoolUsedCapacity) {
			this.rootDN = bdn;
			this.pairNum = pairnum;
			this.suspendErrorPairNum = suspendErrPrNum;
			this.cascade = cascade;
			this.tiPoolID = tiPoolID;
			this.tiPoolUsedCapacity = tiPoolUsedCapacity;
		}


		@Override
		public int compareTo(RootLDEVInfo o) {
			// Compares with explicit tests rather than long subtraction, so large device numbers
			// cannot overflow the int result.
			return (this.rootDN < o.rootDN) ? -1 : (this.rootDN == o.rootDN) ? 0 : 1;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RootLDEVInfo other = (RootLDEVInfo) obj;
			if (rootDN != other.rootDN)
				return false;
			if (tiPoolID != other.tiPoolID)
				return false;
			if (tiPoolUsedCapacity != other.tiPoolUsedCapacity)
				return false;
			if (cascade != other.cascade)
				return false;
			if (pairNum != other.pairNum)
				return false;
			if (suspendErrorPairNum != other.suspendErrorPairNum)
				return false;
			return true;
		}


		public int getPairNum() {
			return pairNum;
		}


		public long getRootDN() {
			return rootDN;
		}


		public int getSuspendErrorPairNum() {
			return suspendErrorPairNum;
		}


		public int getTiPoolID() {
			return tiPoolID;
		}


		public long getTiPoolUsedCapacity() {
			return tiPoolUsedCapacity;
		}


		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
			result = prime * result + ((cascade) ? 1231 : 1237);
			result = prime * result + pairNum;
			// Folds the long into an int by XORing its high and low 32 bits, the same way
			// Long.hashCode does.
			result = prime * result + (int) (rootDN ^ (rootDN >>> 32));
			result = prime * result + suspendErrorPairNum;
			result = prime * result + tiPoolID;
			result = prime * result + (int) (tiPoolUsedCapacity ^ (tiPoolUsedCapacity >>> 32));
			return result;
		}


		public boolean isCascade() {
			return cascade;
		}


		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("RootLDEVInfo [rootDN=");
			builder.append(rootDN);
			builder.append(", pairNum=");
			builder.append(pairNum);
			builder.append(", tiPoolID=");
			builder.append(tiPoolID);
			builder.append(", tiPoolUsedCapacity=");
			builder.append(tiPoolUsedCapacity);
			builder.append("]");
			return builder.toString();
		}

	}


	public static final String ROOT_LDEVS = "RootLdevs";

	public static final String LDEV = "Ldev";

	/**
	 * The same name is used when the base class builds the request and again when
	 * processKeyValueApi invokes it.
	 */
	private static String KeyValueFuncName = "MRCFreadSnapshotRootLdevInfo";


	public MRCFreadSnapshotRootLdevInfo(RMIObjectCache rmi, String clientIP) throws WBEMException {
		// Passing true adds account info at construction; processKeyValueApi adds it again before
		// each call.
		super(rmi, clientIP, KeyValueFuncName, true);
	}


	public void addDN(BaseDeviceNumber dn) throws WBEMException {
		addToRequest(dn.getLdkc(), dn.getCu(), dn.getLdev());
	}


	public void addDNs(List<? extends BaseDeviceNumber> dns) throws WBEMException {
		for (final BaseDeviceNumber dn : dns) {
			this.addDN(dn);
		}
	}


	public void addLDEV(Robj_interface_RJiLDEVIndex ldevIndex) throws WBEMException {
		addToRequest(ldevIndex.getSLDKC(), ldevIndex.getSCU(), ldevIndex.getSLDEV());
	}


	public void addLDEVs(Robj_interface_RJiLDEVIndex[] ldevIndexArray) throws WBEMException {
		for (final Robj_interface_RJiLDEVIndex ldevIdx : ldevIndexArray) {
			this.addLDEV(ldevIdx);
		}
	}


	/**
	 * Creates the RootLdevs list on the first add and appends to it afterwards. Duplicate volumes
	 * are not merged, so each call adds one more entry.
	 */
	private void addToRequest(int dkc, int cu, int ldev) throws WBEMException {

		try {
			final SanData request = getRequest();
			SanList rootLDevs = request.getList(ROOT_LDEVS);
			if (null == rootLDevs) {
				logger.finer("Creating '" + ROOT_LDEVS + "' list");
				rootLDevs = request.newList(ROOT_LDEVS);
			} else {
				logger.finer("Got '" + ROOT_LDEVS + "' list");
			}

			final SanObject ldevObj = rootLDevs.addObj();

			logger.log(Level.FINER, "Adding Volume {0}:{1}:{2} to request", new Object[]{dkc, cu, ldev});
			// The order dkc, cu, ldev matches the order in which getData and getUsableNonRootLDEVs
			// read the returned Id.
			ldevObj.putIntArray("Id", new int[]{dkc, cu, ldev});
		} catch (final SanDataException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "An error occured adding key value data", null, e);
		}
	}


	public List<RootLDEVInfo> getData() {
		// -1 turns off the pool filter in getData(int).
		return this.getData(-1);
	}


	public List<RootLDEVInfo> getData(int poolID) {

		final List<RootLDEVInfo> ret = new ArrayList<RootLDEVInfo>();
		long bdn;

		final SanList results = this.processKeyValueApi();
		if (null != results && !results.isEmpty()) {
			for (final Object dn : results) {
				try {
					final SanObject rootLDEVs = (SanObject) dn;
					final int[] dkcfb4 = rootLDEVs.getIntArray("Id");

					// Each Id part is narrowed to short before makeUniqueDN, so a value outside
					// the short range wraps.
					bdn = BaseDeviceNumber.makeUniqueDN((short) dkcfb4[0], (short) dkcfb4[1], (short) dkcfb4[2]);

					final SanObject errorInf = rootLDEVs.getObj("ErrorInfo");
					final int errorVal = errorInf.getInt("ErrorCode");
					if (0 != errorVal) {
						logger.log(Level.SEVERE, "DN {0} has error code {1}, message ID {2}, skipping to next one",
								new Object[]{bdn, errorVal, Arrays.toString(errorInf.getIntArray("MessageId"))});
					} else {

						/*
						 * this will be null if the LDEV is not a pair (i.e. it
						 * can be used)
						 */
						final SanObject rootLDevInfo = rootLDEVs.getObj("RootLdevInfo");
						// Volumes without RootLdevInfo are dropped here, which is the opposite of
						// what getUsableNonRootLDEVs keeps.
						if (null == rootLDevInfo) {
							logger.log(Level.FINE, "Volume {0} is P-VOL is not a pair, skipping", bdn);
						} else {
							final int pairnum = rootLDevInfo.getInt("PairNum");
							final int suspendErrPrNum = rootLDevInfo.getInt("SuspendErrorPairNum");
							final boolean cascade = rootLDevInfo.getBoolean("Cascade");

							final SanObject poolObj = rootLDevInfo.getObj("Pool");
							final int tiPoolID = poolObj.getInt("Id");
							final long tiPoolUsed = poolObj.getLong("UsedCapacity");

							// For example, poolID 3 keeps only entries whose Pool Id is 3, while
							// -1 keeps every paired entry.
							if (-1 == poolID || poolID == tiPoolID) {
								ret.add(new RootLDEVInfo(bdn, pairnum, suspendErrPrNum, cascade, tiPoolID,
										tiPoolUsed));
							}
						}
					}
				} catch (final SanDataException e) {
					// A missing field, for example a pair with no Pool object, skips only this
					// entry.
					logger.log(Level.SEVERE, "Error getting DKC:CU:LDEV, skipping to next one", e);
				}
			}
		}
		// The list is empty when no volume was added or when the call failed.
		return ret;
	}


	/*
	 * only return the non-root LDEVs so we can use them
	 */
	public List<DeviceNumber> getUsableNonRootLDEVs() throws WBEMException {

		final List<DeviceNumber> ret = new ArrayList<DeviceNumber>();
		long bdn;

		DeviceNumber dn;
		final SanList results = this.processKeyValueApi();
		if (null != results) {
			for (final Object oAdn : results) {
				try {
					final SanObject rootLDEVs = (SanObject) oAdn;
					final int[] dkcfb4 = rootLDEVs.getIntArray("Id");

					bdn = BaseDeviceNumber.makeUniqueDN((short) dkcfb4[0], (short) dkcfb4[1], (short) dkcfb4[2]);

					final SanObject errorInf = rootLDEVs.getObj("ErrorInfo");
					final int errorVal = errorInf.getInt("ErrorCode");
					if (0 != errorVal) {
						logger.log(Level.SEVERE, "DN {0} has error code {1}, message ID {2}, skipping to next one",
								new Object[]{bdn, errorVal, Arrays.toString(errorInf.getIntArray("MessageId"))});
					} else {

						/*
						 * this will be null if the LDEV is not a pair (i.e. it can
						 * be used)
						 */
						final SanObject rootLDevInfo = rootLDEVs.getObj("RootLdevInfo");
						if (null != rootLDevInfo) {
							logger.log(Level.FINE, "Volume {0} is P-VOL of another pair, skipping", bdn);
						} else {
							// Looks the volume up in the cache by the decimal string of its device
							// number.
							dn = DeviceNumber.find(Long.toString(bdn), getRmiObject());
							// A volume counts as usable only if it is cached and its consumed
							// space is exactly 0.
							if (null == dn || 0L != dn.getSpaceConsumed()) {
								logger.log(Level.WARNING, "Volume {0} was returned from Key Value call but {1}",
										new Object[]{bdn, (null == dn) ? "it is not in the cache" : "space is being used"});
							} else {
								logger.log(Level.FINER, "Volume {0} is available", dn.getDn());
								ret.add(dn);
							}
						}

					}
				} catch (final SanDataException e) {
					logger.log(Level.SEVERE, "Error getting DKC:CU:LDEV, skipping to next one", e);
				}
			}
		}

		return ret;
	}


	/**
	 * Returns null when the request holds no volumes or the call fails. The request is sent again
	 * on every call, so using both reading methods sends it twice.
	 */
	private SanList processKeyValueApi() {

		SanList ret = null;
		SanResponse resp;

		try {
			final SanList rootLDevs = this.getRequest().getList(ROOT_LDEVS);
			if (null == rootLDevs || rootLDevs.size() == 0) {
				logger.log(Level.FINE, "No LDEVs, skipping " + this.getClass().getSimpleName());
				return ret;
			}

			this.getRmiObject().addAccountInfo(this.getGeneralParameter());
			resp = this.getRmiObject().keyValueAPI_Invoke(KeyValueFuncName, this.getSanRemote(),
					this.getGeneralParameter(), this.getRequest(), true);
			// The response returns its per-volume results under the same RootLdevs key as the
			// request.
			ret = resp.getList(ROOT_LDEVS);

		} catch (RemoteException | SanRmiException | SanDataException | WBEMException e) {
			logger.log(Level.SEVERE, "Error invoking " + KeyValueFuncName, e);
		}

		return ret;
	}

}
