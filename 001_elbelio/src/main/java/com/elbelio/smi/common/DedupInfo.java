/*
 * Queries one thin pool's capacity-saving figures through the key/value API and derives
 * compression and dedup percentages from them. The constructor sends a VVOLreadUsedCapacityOfPools
 * request whose Pools list holds only this pool's ID. It copies the first returned pool's long
 * fields into final fields. Any RMI or data error becomes a CIM_ERR_FAILED WBEMException, so no
 * instance exists without its figures. Both percent methods divide a saving capacity by
 * VvolUsedTotalCapacity.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class DedupInfo {

	private static final String VVO_LREAD_USED_CAPACITY_OF_POOLS = "VVOLreadUsedCapacityOfPools";
	private static final String POOLS = "Pools";
	private final ThinPool thePool;
	private final long vvolUsedTotalCapacity;
	private final long fmcExPreSavingCapacity;
	private final long fmcExPostSavingCapacity;
	private final long dkcPreSavingCapacity;
	private final long dedupSavingCapacity;
	private final long dkcCompSavingCapacity;
	private final long vvolUsedTotalCapacityAfterDKCSaving;

	public DedupInfo(RMIObjectCache rmiObj, ThinPool tp)
			throws WBEMException {

		try {

			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			
			logger.fine("getting SanRemote object");
			SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();

			logger.fine("getting general parameter object");
			SanData generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(
					sanRemote, "127.0.0.1");
			
			// Account info is attached to the parameter object before that object is used to
			// create and invoke the request.
			rmiObj.addAccountInfo(generalParam);

			logger.fine("getting new request object");
			SanRequest sanRequest = sanRemote.newRequest(generalParam,
					VVO_LREAD_USED_CAPACITY_OF_POOLS);

			logger.fine("adding list");
			SanList list = sanRequest.newList(POOLS);

			logger.log(Level.FINE, "Adding id {0}", tp.getPoolID());
			SanObject id = list.addObj();
			id.putInt("Id", tp.getPoolID());
			SanResponse responseData = rmiObj.keyValueAPI_Invoke(
					VVO_LREAD_USED_CAPACITY_OF_POOLS, sanRemote,
					generalParam, sanRequest, true);

			SanList pools = responseData.getList(POOLS);
			// Only the first entry is read, matching the single pool ID sent.
			SanObject pool = pools.getObj(0);

			this.thePool = tp;

			this.dedupSavingCapacity = pool.getLong("DedupSavingCapacity");
			this.dkcCompSavingCapacity = pool.getLong("DkcCompSavingCapacity");
			this.dkcPreSavingCapacity = pool.getLong("DkcPreSavingCapacity");
			this.fmcExPostSavingCapacity = pool
					.getLong("FmcExPostSavingCapacity");
			this.fmcExPreSavingCapacity = pool.getLong("FmcExPreSavingCapacity");
			this.vvolUsedTotalCapacity = pool.getLong("VvolUsedTotalCapacity");
			this.vvolUsedTotalCapacityAfterDKCSaving = pool
					.getLong("VvolUsedTotalCapacityAfterDkcSaving");

		} catch (RemoteException | NotBoundException
				| SanDataException | SanRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Error calling key/value API", null, e);
		}
	}

	public int getCompressionPercent() {

		int ret;

		// A zero or negative total yields 0 and avoids dividing by zero.
		if (vvolUsedTotalCapacity <= 0) {
			ret = 0;
		} else {

			long fmcSavingCapacity = fmcExPreSavingCapacity
					- fmcExPostSavingCapacity;

			long fmcSavingCapacityEx;
			long poolUsedCapacity = thePool.getPoolUsedPages()
					* thePool.getPageSize() * 2;

			// When the pool uses no more than the post-DKC figure, all FMC saving counts.
			// Otherwise it is scaled by that ratio, truncated to thousandths first. Example:
			// saving 500, post-DKC 300, pool used 600 gives ratio 300*1000/600 = 500, then
			// 500*500/1000 = 250.
			if (poolUsedCapacity <= vvolUsedTotalCapacityAfterDKCSaving) {
				fmcSavingCapacityEx = fmcSavingCapacity;
			} else {
				fmcSavingCapacityEx = (fmcSavingCapacity
						* (vvolUsedTotalCapacityAfterDKCSaving * 1000 / poolUsedCapacity)) / 1000;
			}

			long compSavingCapacity = dkcCompSavingCapacity
					+ (fmcSavingCapacityEx);

			double compression = (compSavingCapacity * 100.0)
					/ vvolUsedTotalCapacity;

			// A nonzero result below 1 reports 1 instead of truncating to 0. A result strictly
			// between 100 and 101 reports 101 instead of 100. Any other value is truncated, for
			// example 57.9 becomes 57.
			if (compression < 1.0 && compression > 0) {
				ret = 1;
			} else if (compression < 101.0 && compression > 100.0) {
				ret = 101;
			} else {
				ret = (int) compression;
			}
		}

		return ret;
	}

	public int getDedupPercent() {

		int ret;

		if (vvolUsedTotalCapacity <= 0) {
			ret = 0;
		} else {

			// Same rounding as compression. Example: saving 25 of a total 1000 gives 2.5, reported
			// as 2; saving 3 of 1000 gives 0.3, reported as 1.
			double deDup = (dedupSavingCapacity * 100.0)
					/ vvolUsedTotalCapacity;

			if (deDup < 1.0 && deDup > 0) {
				ret = 1;
			} else if (deDup < 101.0 && deDup > 100.0) {
				ret = 101;
			} else {
				ret = (int) deDup;
			}

		}

		return ret;
	}

	public long getDedupSavingCapacity() {
		return dedupSavingCapacity;
	}

	public long getDkcCompSavingCapacity() {
		return dkcCompSavingCapacity;
	}

	public long getDkcPreSavingCapacity() {
		return dkcPreSavingCapacity;
	}

	public long getFmcExPostSavingCapacity() {
		return fmcExPostSavingCapacity;
	}

	public long getFmcExPreSavingCapacity() {
		return fmcExPreSavingCapacity;
	}

	public ThinPool getThePool() {
		return this.thePool;
	}

	public long getVvolUsedTotalCapacity() {
		return vvolUsedTotalCapacity;
	}

	public long getVvolUsedTotalCapacityAfterDKCSaving() {
		return vvolUsedTotalCapacityAfterDKCSaving;
	}
}
