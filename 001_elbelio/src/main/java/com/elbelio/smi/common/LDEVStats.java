/*
 * Collects per-LDEV I/O statistics from a storage system over RMI and exposes them as unsigned
 * 64-bit counters. The bulk path runs from getAllStats into getLDEVStats. It fetches all statistic
 * records in one call and hands each record to a WorkerThread on a shared TaskProcessor. Each
 * worker builds one LDEVStats and adds it to the caller's iterator, and the worker whose countdown
 * drops below one closes that iterator. The single-device constructor builds one LDEV index from a
 * BaseDeviceNumber and queries it directly. Both paths end in setValues, which sums the records,
 * and a static flag shared by all instances turns off the extended read/write time lookup after
 * its first failure.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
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

import lanvivan.common.Robj_interface_LDEVStatisticInfo;
import lanvivan.common.Robj_interface_LDEVStatisticInfoEx;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Each instance holds the summed counters for one device, identified by bdn; the fields are
 * written only by setValues during construction and have no setters.
 */
public class LDEVStats {

    /**
     * Task processor worker thread for LDEVStats get all stats from RMI
     */
    private static class WorkerThread implements Task {

        /**
         * Shared by every worker of one batch: results are added to it, a failure is recorded on
         * it, and it is closed by the last worker.
         */
        private final CloseableAddableIterator<LDEVStats> callback;
        private final Robj_interface_LDEVStatisticInfo stat;
        private final TaskProcessor theTask;
        private final String serialNum;

        public WorkerThread(CloseableAddableIterator<LDEVStats> callback,
                            String serialNum,
                            Robj_interface_LDEVStatisticInfo stat,
                            TaskProcessor task)
        {
            this.callback = callback;
            this.stat = stat;
            this.theTask = task;
            this.serialNum = serialNum;
        }

        /**
         * @see com.elbelio.smi.paralleltasker.Task#doTask()
         */
        @Override
        public void doTask() {
            try
            {
                // Once any worker has failed and set the stop flag, later workers build nothing
                // but still fall through to the countdown in finally.
                if(!theTask.shouldStop())
                {
                    final LDEVStats ret = new LDEVStats(this.serialNum, this.stat);
                    this.callback.add(ret);
                }
            }
            catch(Throwable e)
            {
                final WBEMException we;
                if(e instanceof WBEMException)
                {
                    we = (WBEMException)e;
                }
                else
                {
                    // Non-WBEM failures are unwrapped to their deepest cause, so a RemoteException
                    // wrapping an IOException is reported with the IOException as its cause.
                    Throwable t = e;
                    while(null != t.getCause())
                    {
                        t = t.getCause();
                    }
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                           "Exception while processing items",
                                           null,
                                           t);
                }
                this.callback.setException(we);
                // Setting stop makes queued workers skip their work and makes getLDEVStats stop
                // queuing further records.
                this.theTask.setStop(true);
            }
            finally
            {
                // Runs on success, skip and failure alike, so each worker is counted exactly once
                // and the iterator is closed even when every record failed.
                final int counter = this.theTask.taskDone();
                if(counter < 1)
                {
                    this.callback.done();
                }
            }
        }
    }

    // Cleared once the extended statistic interface turns out to be unavailable
    private static boolean checkEXProperty = true;

    /**
     * Gathers the device numbers of the system, converts them to an LDEV index array and delegates
     * to getLDEVStats, which reports through the callback.
     */
    public static void getAllStats(RMIObjectCache rmiObj, CloseableAddableIterator<LDEVStats> callback)
                    throws RemoteException,SANRmiException,WBEMException{
            final CommonClassAsList<DeviceNumber> dnCB = new CommonClassAsList<DeviceNumber>();
            DeviceNumber.getDNs(rmiObj, dnCB, false, true, null);
            final List<DeviceNumber> dns = dnCB.getReturnValue();
            final Robj_interface_RJiLDEVIndex[] indexes = ProviderLibs.deviceNumbersToLDEVIndexArray(rmiObj, dns);
            LDEVStats.getLDEVStats(rmiObj, indexes, callback);
    }


    /**
     * Delivers one LDEVStats per returned statistic record to the callback, built in parallel; the
     * call returns once the tasks are queued, and completion is signalled by done() on the
     * callback.
     */
    public static void getLDEVStats(RMIObjectCache rmiObj, Robj_interface_RJiLDEVIndex[] ldevs2GetStats4,
                                      CloseableAddableIterator<LDEVStats> callback)
                    throws RemoteException,SANRmiException,WBEMException{
            // With no indexes, no RMI call is made and the callback is closed at once so a
            // consumer waiting on it does not hang.
            if(ldevs2GetStats4.length > 0)
            {
                    final Robj_interface_LDEVStatisticInfo[] statArray = rmiObj.getLDEVStatisticInfo(ldevs2GetStats4);
                    if(statArray.length > 0)
                    {
                        final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
                        // The task count equals the number of records, so the countdown in
                        // WorkerThread reaches zero only after each queued worker has finished.
                        final TaskProcessor task = new TaskProcessor("LDEVStats: " + serialNum, statArray.length);
                        for(Robj_interface_LDEVStatisticInfo stat : statArray)
                        {
                            if(task.shouldStop())
                            {
                                // A worker has already failed; the callback is closed here and the
                                // remaining records are not queued.
                                callback.done();
                                break;
                            }
                            final WorkerThread worker = new WorkerThread(callback, serialNum, stat, task);
                            task.addTask(worker);
                        }
                    }
                    else
                    {
                        callback.done();
                    }
            }
            else
            {
                callback.done();
            }
    }
    /**
     * All counters stay null until setValues runs; afterwards each holds a sum, which is zero when
     * no records were given.
     */
    private UnsignedInteger64 mReadIOs;
    private UnsignedInteger64 mReadHits;

    private UnsignedInteger64 mReadTrans=null;
    private UnsignedInteger64 mWriteIOs;
    private UnsignedInteger64 mWriteHits;
    private UnsignedInteger64 mWriteTrans;
    private Date mTargetTime;
    private UnsignedInteger64 mTotalIOs;
    private BaseDeviceNumber bdn;
    private UnsignedInteger64 mReadIOTime;
    private UnsignedInteger64 mWriteIOTime;

    /**
     * Resets the counters to null so that setValues, which keeps the first non-null target time,
     * starts from an empty state.
     */
    private LDEVStats()
    {
            this.mReadHits = null;
            this.mReadIOs = null;
            this.mWriteTrans = null;
            this.mWriteHits = null;
            this.mWriteIOs = null;

            this.mTotalIOs = null;
            this.mTargetTime = null;
    }

    /** Constructor */
    public LDEVStats(BaseDeviceNumber dn) throws WBEMException ,RemoteException, SANRmiException {
            // Performs a blocking RMI lookup for this one device, and errors propagate to the
            // caller rather than to a callback.
            this();
            this.bdn = dn;
            getStatsInfo(dn);
    }

    
    /** Builds the statistics from a single statistic info of the given storage system */
    private LDEVStats(String serialNum, Robj_interface_LDEVStatisticInfo stat)
                    throws RemoteException, GetRmiException, WBEMException
    {
            this();
            // The serial number comes from the caller, while LDKC, CU and LDEV come from the
            // record itself.
            this.bdn = new BaseDeviceNumber(serialNum, stat.getSLDKC(), stat.getSLDEV(), stat.getSCU(), 625);
            setValues(new Robj_interface_LDEVStatisticInfo[]{stat});
    }

    /** Get the BaseDeviceNumber that this object represents. */
    public BaseDeviceNumber getDN() {
	    return bdn;
    }

    public UnsignedInteger64 getGetTotalIOs() {
            return this.mTotalIOs;
    }

    public UnsignedInteger64 getReadHitStatistic() {
            return this.mReadHits;
    }

    public UnsignedInteger64 getReadIOStatistic() throws WBEMException {
            return this.mReadIOs;
    }

    public UnsignedInteger64 getReadIOTime() {
            return this.mReadIOTime;
    }

    public UnsignedInteger64 getReadTransRateStatistic() {
            return this.mReadTrans;
    }

    /**
     *
     * @param dn
     * @throws WBEMException
     */
    private void getStatsInfo(BaseDeviceNumber dn)
            throws WBEMException ,RemoteException, SANRmiException {

	    // The RMI cache is found through the mapping registered for the device's serial number.
	    RMIObjectCache rmiobj=RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject();

            final ArrayList<Robj_interface_RJiLDEVIndex> ldevs = new ArrayList<Robj_interface_RJiLDEVIndex>();
            Robj_interface_RJiLDEVIndex ldev = null;
            // An empty index object is created through the cache's factory and filled from the
            // device number, giving a one-element query.
            ldev = (Robj_interface_RJiLDEVIndex) rmiobj.
            smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
            ldev.setSLDKC(dn.getLdkc());
            ldev.setSCU(dn.getCu());
            ldev.setSLDEV(dn.getLdev());
            ldevs.add(ldev);
            final Robj_interface_RJiLDEVIndex[] ldevArray = ldevs.toArray(new Robj_interface_RJiLDEVIndex[ldevs.size()]);
            // The RMI call may return several records for the index; setValues adds them all into
            // this object.
            setValues(rmiobj.getLDEVStatisticInfo(ldevArray));
    }


    public Date getTargetTime() {
            return mTargetTime;
    }

    public UnsignedInteger64 getWriteHitStatistic() {
            return this.mWriteHits;
    }

    public UnsignedInteger64 getWriteIOStatistic() {
            return this.mWriteIOs;
    }

    public UnsignedInteger64 getWriteIOTime() {
        return this.mWriteIOTime;
    }

    public UnsignedInteger64 getWriteTransRateStatistic() {
            return this.mWriteTrans;
    }

    /**
     *
     * @param infos
     */
    private void setValues(Robj_interface_LDEVStatisticInfo[] infos)
    {
        // Sums are kept as BigInteger so adding many 64-bit values cannot overflow before
        // conversion to UnsignedInteger64.
        BigInteger readIOs = BigInteger.ZERO;
        BigInteger readHits = BigInteger.ZERO;
        BigInteger readTrans = BigInteger.ZERO;
        BigInteger writeIOs = BigInteger.ZERO;
        BigInteger writeHits = BigInteger.ZERO;
        BigInteger writeTrans = BigInteger.ZERO;
        BigInteger writeIOTime = BigInteger.ZERO;
        BigInteger readIOTime = BigInteger.ZERO;

        // Example: two records with read IOs 10 and 5 and write IOs 3 and 2 give mReadIOs 15,
        // mWriteIOs 5 and mTotalIOs 20.
        for(Robj_interface_LDEVStatisticInfo info : infos)
        {
            readIOs = readIOs.add(BigInteger.valueOf(info.getReadIOStatistic()));
            readHits = readHits.add(BigInteger.valueOf(info.getReadHitStatistic()));
            readTrans = readTrans.add(BigInteger.valueOf(info.getReadTransRateStatistic()));
            writeIOs = writeIOs.add(BigInteger.valueOf(info.getWriteIOStatistic()));
            writeHits = writeHits.add(BigInteger.valueOf(info.getWriteHitStatistic()));
            writeTrans = writeTrans.add(BigInteger.valueOf(info.getWriteTransRateStatistic()));

            // Only the first record's target time is kept; later records do not overwrite it.
            if(null == this.mTargetTime)
            {
                this.mTargetTime = info.getTargetTime();
            }

                if(checkEXProperty)
                {
                	try
                	{
                            // The cast throws if the record does not implement the extended
                            // interface; the catch below handles that case.
                            Robj_interface_LDEVStatisticInfoEx exInfo = (Robj_interface_LDEVStatisticInfoEx)info;
                            readIOTime = readIOTime.add(BigInteger.valueOf(
                                            exInfo.getReadIOTimeStatistic()));
                            writeIOTime = writeIOTime.add(BigInteger.valueOf(
                                            exInfo.getWriteIOTimeStatistic()));
                	}
                	catch(Throwable e)
                	{
                            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                            logger.log(Level.SEVERE,
                                        "Error getting data from LDEVStatisticInfoEx cast, Read/Write IO Time is unavailable", e);
                            // The flag is static, so after one failure every later LDEVStats skips
                            // the extended lookup and reports zero read and write IO times.
                            checkEXProperty = false;
                	}
                }
            }

        this.mReadIOs = new UnsignedInteger64(readIOs);
        this.mReadHits = new UnsignedInteger64(readHits);
        this.mReadTrans = new UnsignedInteger64(readTrans);
        this.mWriteIOs = new UnsignedInteger64(writeIOs);
        this.mWriteHits = new UnsignedInteger64(writeHits);
        this.mWriteTrans = new UnsignedInteger64(writeTrans);

        // The total counts read and write IOs only; hits and transfer rates are not part of it.
        BigInteger total = readIOs.add(writeIOs);
        this.mTotalIOs = new UnsignedInteger64(total);

        // These stay zero when the extended interface was unavailable, rather than null.
        this.mReadIOTime = new UnsignedInteger64(readIOTime);
        this.mWriteIOTime = new UnsignedInteger64(writeIOTime);
    }

	/**
	 * Lists the basic counters and the target time; the device number and the IO times are not
	 * included.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("LDEVStats [mReadIOs=");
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
