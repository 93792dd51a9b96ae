/*
 * Builds I/O statistics for each VDEV by summing the statistics of the LDEVs on it. getAllStats
 * turns every chassis array group into a VDEV index object and makes one bulk call, while the
 * single-group overload wraps one index and expects at most one result. The array form of
 * getVDEVStats fetches the VDEV details, drops LDEVs with status 3, gets statistics for the
 * remaining LDEVs from LDEVStats and folds them into one object per VDEV. Each object is added to
 * the caller's callback, which is then marked done. The first LDEV seeds an object through the
 * private constructor, and each later LDEV is added through add2VDEVStats.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.common.Robj_interface_RJiVDEVInfoDetail;
import lanvivan.common.Robj_interface_RJiVDEVLDEVInfoDetail;
import lanvivan.serverux.data.SANRmiException;

public class VDEVStats {

	private static final Logger mLogger = Logger
			.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Only fb4 and pg are kept; the VDEV number used while collecting is not stored, so
	 * getArrayGroup gives the same value for different VDEVs of one group.
	 */
	private final  int fb4;
	private final int pg;
	
	/**
	 * Each counter starts at zero and is replaced by a new UnsignedInteger64 on every add rather
	 * than changed in place.
	 */
	private UnsignedInteger64 mReadIOs;
	private UnsignedInteger64 mReadHits;
	private UnsignedInteger64 mReadTrans;
	private UnsignedInteger64 mWriteIOs;
	private UnsignedInteger64 mWriteHits;
	private UnsignedInteger64 mWriteTrans;
	private UnsignedInteger64 mTotalIOs;
	/**
	 * Null until an LDEV stat supplies a time; after that the first time is kept.
	 */
	private Date mTargetTime;
	
	public static void getAllStats(RMIObjectCache rmiObj, CloseableAddableIterator<VDEVStats> callback) throws RemoteException, SANRmiException, WBEMException {
		// Getting parameter object set for all devices; it is not passed on below.
		Robj_interface_RJSetGettingParamDevice param = (Robj_interface_RJSetGettingParamDevice) rmiObj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingParam);
		
		param.setBAllDevice(true);
		ClosableAddableIteratorCB<ChassisArrayGroup> cagCB = new ClosableAddableIteratorCB<>();
		// Fills cagCB with the array groups, which are then read through its wrapped iterator.
		ChassisArrayGroup.getChassisArrayGroup(rmiObj, cagCB, false);
		CloseableAddableIterator<ChassisArrayGroup> cagIter = cagCB.getWrappedCloseableAddableIter();
		List<Robj_interface_RJiVDEVIndex> vdevs = new ArrayList<>();
		Robj_interface_RJiVDEVIndex vdev;
		while (cagIter.hasNext()) {
			ChassisArrayGroup cag = cagIter.next();
			// Each group gets a fresh index object carrying that group's fb4, pg and VDEV.
			vdev = (Robj_interface_RJiVDEVIndex)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJIVDEVINDEX);
			vdev.setIFB4(cag.getFb4());
			vdev.setIPG(cag.getPg());
			vdev.setIVDEV(cag.getVdev());
			vdevs.add(vdev);
		}
		
		// getVDEVInfoDetail is called once for all the groups, and the results go into the
		// caller's callback.
		getVDEVStats(rmiObj, callback, vdevs.toArray(new Robj_interface_RJiVDEVIndex[vdevs.size()]));
	}
	
	public static VDEVStats getVDEVStats(RMIObjectCache rmiObj, ChassisArrayGroup cag) throws RemoteException, SANRmiException, WBEMException {
		VDEVStats ret;
		Robj_interface_RJiVDEVIndex vdev = (Robj_interface_RJiVDEVIndex)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJIVDEVINDEX);
		vdev.setIFB4(cag.getFb4());
		vdev.setIPG(cag.getPg());
		vdev.setIVDEV(cag.getVdev());
		// A local callback lets this method pick out the single result itself.
		CloseableAddableIterator<VDEVStats> callback = new CloseableAddableIterator<>();
		getVDEVStats(rmiObj, callback, new Robj_interface_RJiVDEVIndex[]{vdev});
		if (callback.hasNext()) {
			ret = callback.next();
		} else {
			// When no LDEV stats came back, for example because every LDEV had status 3, a zeroed
			// object with a null target time is returned instead of null.
			ret = new VDEVStats(vdev.getIFB4(),vdev.getIPG());
		}

		// A second entry means more than one statistic object came back for this single index,
		// which is reported as an error that shows both objects.
		if (callback.hasNext()) {
			throw new WBEMException(String.format(
					"ChassssArrayGroup(%s) has more then 1 statistic object! Found %s and %s",
					cag.getChassisArrayID(), ret, callback.next()));
		}
		
		return ret;
	}
	
	public static void getVDEVStats(RMIObjectCache rmiObj,
			CloseableAddableIterator<VDEVStats> callback, Robj_interface_RJiVDEVIndex vdev) throws RemoteException,
			SANRmiException, WBEMException {
		getVDEVStats(rmiObj, callback, new Robj_interface_RJiVDEVIndex[]{vdev});
	}

	public static void getVDEVStats(RMIObjectCache rmiObj,
			CloseableAddableIterator<VDEVStats> callback, Robj_interface_RJiVDEVIndex[] vdevs)
			throws RemoteException, SANRmiException, WBEMException {

		// One remote call covers the whole array; the loop below then works on each returned
		// detail.
		Robj_interface_RJiVDEVInfoDetail[] details = rmiObj
				.getVDEVInfoDetail(vdevs);

		VDEVStats statObj;

		// Process each entry and fill out the stats list.
		try {
			for (Robj_interface_RJiVDEVInfoDetail vdevInfo : details) {
				// Details for which makeArrayGroup returns -1 are skipped without a callback entry
				// or a log message.
				if (-1 != ChassisArrayGroup.makeArrayGroup(vdevInfo.getIFB4(),
						vdevInfo.getIPG(), vdevInfo.getIVDEV())) {
					statObj = null;
					CloseableAddableIterator<LDEVStats> stats = new CloseableAddableIterator<>();
					List<Robj_interface_RJiVDEVLDEVInfoDetail> vdevLDEVInfo = new ArrayList<>();
					// Filter out the volumes with LDEV status 3 (not available).
					for (Robj_interface_RJiVDEVLDEVInfoDetail vdevLDEVInf : vdevInfo
							.getObjVDEVLDEVInfo()) {
						if (3 != vdevLDEVInf
								.getByLDEVStatus()) {
							vdevLDEVInfo.add(vdevLDEVInf);
						}
					}
					
					// LDEVStats fills stats, which is then read to the end below.
					LDEVStats.getLDEVStats(
							rmiObj,
							vdevLDEVInfo
									.toArray(new Robj_interface_RJiVDEVLDEVInfoDetail[vdevLDEVInfo
											.size()]), stats);
					
					while (stats.hasNext()) {
						LDEVStats stat = stats.next();
						// LDEVs with read IOs of 10 and 15 give a VDEV with 25: the first seeds
						// the object and the second goes through add2VDEVStats.
						if (null == statObj) {
							mLogger.log(Level.FINE,
									"Creating new VDEV stat for FB4: {0}, PG {1}, VDEV: {2} using LDEV: {3}",
									new Object[] { vdevInfo.getIFB4(),
											vdevInfo.getIPG(),
											vdevInfo.getIVDEV(), stat, });
							statObj = new VDEVStats(vdevInfo.getIFB4(),
									vdevInfo.getIPG(), stat);
						} else {
							mLogger.log(Level.FINE,
									"Adding to VDEV stat for FB4: {0}, PG {1}, VDEV: {2} using LDEV: {3}",
									new Object[] { vdevInfo.getIFB4(),
											vdevInfo.getIPG(),
											vdevInfo.getIVDEV(), stat });
							statObj.add2VDEVStats(stat);
						}
					}
					// A VDEV with no remaining LDEV stats adds nothing to the callback and only
					// logs at INFO.
					if (null != statObj) {
						callback.add(statObj);
					} else {
						mLogger.log(
								Level.INFO,
								"VDEV for FB4: {0}, PG {1}, VDEV: {2} has no volumes",
								new Object[] { vdevInfo.getIFB4(),
										vdevInfo.getIPG(), vdevInfo.getIVDEV() });
					}
				} // If block on valid FB4/PG/VDEV values.
			}
		} finally {
			// Runs whether the loop ends normally or throws, so the callback is marked done in
			// both cases, and the isDone check avoids a second done() call. A failure in
			// getVDEVInfoDetail happens before this try, so it does not reach this block.
			if (null != callback && !callback.isDone())	callback.done();
		}
	}


	/**
	 * Create a new stats object.
	 * 
	 * @param fb4
	 * @param pg
	 */
	private VDEVStats(int fb4, int pg) {
	super();
		this.fb4 = fb4;
		this.pg = pg;
		
		// Sharing one zero object among the counters works because add2VDEVStats assigns new
		// objects and does not change existing ones.
		mWriteTrans = mWriteHits = mWriteIOs = mReadTrans = mReadHits = mReadIOs = ProviderConstants.UINT64_ZED;
		
		mTotalIOs = ProviderConstants.UINT64_ZED;
		mTargetTime = null;
	}
	

	/**
	 * Build a new VDEV stat off of an existing LDEV stat.
	 * @param stat
	 */
	private VDEVStats(int fb4, int pg, LDEVStats stat) throws WBEMException {
		// Runs the zeroing constructor first, then takes every counter and the time from the first
		// LDEV.
		this(fb4,pg);
		mReadHits = stat.getReadHitStatistic();
		mReadIOs = stat.getReadIOStatistic();
		mReadTrans = stat.getReadTransRateStatistic();
		mWriteHits = stat.getWriteHitStatistic();
		mWriteIOs = stat.getWriteIOStatistic();
		mWriteTrans = stat.getWriteTransRateStatistic();
		mTotalIOs = stat.getGetTotalIOs();
		mTargetTime = stat.getTargetTime();

	}

	/**
	 * Add a new LDEV's statistics to this VDEV.
	 * @param stat
	 * @throws WBEMException
	 */
	private void add2VDEVStats(LDEVStats stat) throws WBEMException {
		// Each sum goes through BigInteger so that unsigned 64-bit values add without turning into
		// negative longs.
		BigInteger tempVal = mReadHits.bigIntegerValue();
		BigInteger tempStatVal = stat.getReadHitStatistic().bigIntegerValue();
		mReadHits = new UnsignedInteger64(tempVal.add(tempStatVal));

		tempVal = mReadIOs.bigIntegerValue();
		tempStatVal = stat.getReadIOStatistic().bigIntegerValue();
		mReadIOs = new UnsignedInteger64(tempVal.add(tempStatVal));

		tempVal = mReadTrans.bigIntegerValue();
		tempStatVal = stat.getReadTransRateStatistic().bigIntegerValue();
		mReadTrans = new UnsignedInteger64(tempVal.add(tempStatVal));

		tempVal = mWriteIOs.bigIntegerValue();
		tempStatVal = stat.getWriteIOStatistic().bigIntegerValue();
		mWriteIOs = new UnsignedInteger64(tempVal.add(tempStatVal));

		tempVal = mWriteHits.bigIntegerValue();
		tempStatVal = stat.getWriteHitStatistic().bigIntegerValue();
		mWriteHits = new UnsignedInteger64(tempVal.add(tempStatVal));

		tempVal = mWriteTrans.bigIntegerValue();
		tempStatVal = stat.getWriteTransRateStatistic().bigIntegerValue();
		mWriteTrans = new UnsignedInteger64(tempVal.add(tempStatVal));

		tempVal = mTotalIOs.bigIntegerValue();
		tempStatVal = stat.getGetTotalIOs().bigIntegerValue();
		mTotalIOs = new UnsignedInteger64(tempVal.add(tempStatVal));

		// Only the first non-null target time is kept; later LDEVs never replace it.
		if (null == mTargetTime) {
			mTargetTime = stat.getTargetTime();
		}

	}
	
	/**
	 * Convenience function, builds the array group without a VDEV value.
	 * @return the array group for these VDEV stats. 
	 */
	public int getArrayGroup() {
		// Passing -1 in place of the VDEV makes the result depend on fb4 and pg alone.
		return ChassisArrayGroup.makeArrayGroup(fb4, pg, -1);
	}


	/**
	 * @return the fb4
	 */
	public int getFb4() {
		return fb4;
	}


	/**
	 * @return the mTotalIOs
	 */
	public UnsignedInteger64 getGetTotalIOs() {
		return mTotalIOs;
	}


	/**
	 * @return the pg
	 */
	public int getPg() {
		return pg;
	}


	/**
	 * @return the mReadHits
	 */
	public UnsignedInteger64 getReadHitStatistic() {
		return mReadHits;
	}


	/**
	 * @return the mReadIOs
	 */
	public UnsignedInteger64 getReadIOStatistic() throws WBEMException,
			RemoteException, SANRmiException {
		return mReadIOs;
	}


	/**
	 * @return the mReadTrans
	 */
	public UnsignedInteger64 getReadTransRateStatistic() {
		return mReadTrans;
	}

	/**
	 * @return the mTargetTime
	 */
	public Date getTargetTime() {
		return mTargetTime;
	}


	/**
	 * @return the mWriteHits
	 */
	public UnsignedInteger64 getWriteHitStatistic() {
		return mWriteHits;
	}


	/**
	 * @return the mWriteIOs
	 */
	public UnsignedInteger64 getWriteIOStatistic() {
		return mWriteIOs;
	}

	/**
	 * @return the mWriteTrans
	 */
	public UnsignedInteger64 getWriteTransRateStatistic() {
		return mWriteTrans;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Prints the array group instead of the raw fb4 and pg.
		builder.append("VDEVStats [AG=");
		builder.append(getArrayGroup());
		builder.append(", mReadIOs=");
		builder.append(mReadIOs);
		builder.append(", mReadHits=");
		builder.append(mReadHits);
		builder.append(", mReadTrans=");
		builder.append(mReadTrans);
		builder.append(", mWriteIOs=");
		builder.append(mWriteIOs);
		builder.append(", mWriteHits=");
		builder.append(mWriteHits);
		builder.append(", mWriteTrans=");
		builder.append(mWriteTrans);
		builder.append(", mTargetTime=");
		builder.append(mTargetTime);
		builder.append(", mTotalIOs=");
		builder.append(mTotalIOs);
		builder.append("]");
		return builder.toString();
	}



}
