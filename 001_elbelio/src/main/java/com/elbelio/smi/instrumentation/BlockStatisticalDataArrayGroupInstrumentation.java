/*
 * Exposes block statistics per array group as CIM instances keyed by an InstanceID built from the
 * system name, the FB4 value and the array group. enumerate either lists every VDEVStats of each
 * managed device or, when an association supplies an expected InstanceID, resolves that one
 * chassis and array group and emits only its stats. generateInstance turns a VDEVStats into
 * counters, derived sums and a timestamp, reusing generateObjectPath for the key. getInstance
 * parses the requested InstanceID back into chassis and array group to reach the same stats.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VDEVStats;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class BlockStatisticalDataArrayGroupInstrumentation extends
		BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		try {
			// Devices are selected from the InstanceID key of the path or from the expected
			// SystemName and InstanceID values.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, 
					new String[] {"SystemName", "InstanceID"});

			String expInstID = (null != expectedValues) ? (String)expectedValues.get("InstanceID") : null;
			ChassisArrayGroup cag = null;

			// Association mode: the expected InstanceID names one array group, so exactly one
			// device must be present to search in.
			if(null != expInstID) {
				if(devices.size() != 1)
					throw new WBEMException("Association data passed but incorrect number of devices: " + devices.size());
				RMIObjectCache rmiObj = devices.get(0).getRMIObject();
				// ret[0] and ret[1] are the chassis and array group parsed from the expected
				// InstanceID, passed to find in that order.
				Integer[] ret = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
				cag = ChassisArrayGroup.find(rmiObj, null, ret[0], ret[1], isObjectPath);
				if(null==cag)
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,"unable to locate required array group: " + expInstID);
			}

			for(RMIObjectMapping device : devices) {
				final RMIObjectCache rmiObj = device.getRMIObject();
				// Without a target group, all stats of the device are gathered into a local
				// iterator and each one becomes an instance.
				if(null == cag) {
					CloseableAddableIterator<VDEVStats> statIter = new CloseableAddableIterator<VDEVStats>();
					VDEVStats.getAllStats(rmiObj, statIter);
					while(statIter.hasNext()) {
						// Stats first and cache second, the order generateObjectPath validates.
						final CIMInstance newInst = generateInstance(op, propertyList, statIter.next(), device.getRMIObject());
						if(null == refInfo) {
							if(isObjectPath) 
								iter.add(newInst.getObjectPath());
							else 
								iter.add(newInst);
						}
						else {
							refInfo.addReference(iter, newInst.getObjectPath());
						}
					}
				}
				else {
					// A group that has no stats is skipped rather than reported as an error.
					VDEVStats stat = VDEVStats.getVDEVStats(rmiObj, cag);
					if(null == stat)
						continue;
					final CIMInstance newInst = generateInstance(op, propertyList, stat, device.getRMIObject());
					if(null == refInfo) {
						if(isObjectPath) 
							iter.add(newInst.getObjectPath());
						else 
							iter.add(newInst);
					}
					else {
						refInfo.addReference(iter, newInst.getObjectPath());
					}
				}
			}
		} catch (WBEMException we) {
			// The error is attached and the iterator closed before rethrowing, so the consumer
			// receives the failure instead of a normal end.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
		catch(Throwable th) {
			if(th instanceof WBEMException) {
				WBEMException we = (WBEMException)th;
				return;
			}
			// Reports the innermost cause, e.g. a RuntimeException wrapping an IOException is
			// surfaced with the IOException's text.
			Throwable t = th;
			while(null != t.getCause()) {
				t = t.getCause();
			}
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally {
			// done() only when no catch closed the iterator, signalling a normal end of results.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList,
			Object... args) throws WBEMException {
		// Validates args as (VDEVStats, RMIObjectCache) and builds the key before any property
		// work.
		final CIMObjectPath retOP = generateObjectPath(op, args);
		final VDEVStats stats = (VDEVStats)args[0];
		stats.getArrayGroup();
		try {
			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
			// Keys are copied first so the InstanceID also appears among the instance properties.
			ProviderLibs.addKeysToProperties(retOP.getKeys(), props);

			// uint16 ElementType;
			props.add(new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_NINE, false));

			// uint64 TotalIOs;
			// The total front-end IOs, combining read and write IOs.
			final UnsignedInteger64 totalIOs = stats.getGetTotalIOs();
			props.add(new CIMProperty<UnsignedInteger64>("TotalIOs", CIMDataType.UINT64_T, totalIOs, false));

			// uint64 KBytesTransferred;
			// Sum of the KBytes read and written.
			final UnsignedInteger64 volumeTotalIOs = new UnsignedInteger64(stats.getReadTransRateStatistic().bigIntegerValue().add(stats.getWriteTransRateStatistic().bigIntegerValue()));
			// The sum is formed in BigInteger, e.g. 300 read plus 200 written gives 500; a sum
			// beyond the unsigned 64-bit range makes the UnsignedInteger64 constructor throw,
			// reported below as CIM_ERR_FAILED.
			props.add(new CIMProperty<UnsignedInteger64>("KBytesTransferred", CIMDataType.UINT64_T, volumeTotalIOs, false));

			// uint64 ReadIOs;
			// The number of read IOs
			final UnsignedInteger64 readIO = stats.getReadIOStatistic();
			props.add(new CIMProperty<UnsignedInteger64>("ReadIOs", CIMDataType.UINT64_T, readIO, false));

			// uint64 ReadHitIOs;
			// The number of read cache hits
			final UnsignedInteger64 readCacheHit = stats.getReadHitStatistic();
			props.add(new CIMProperty<UnsignedInteger64>("ReadHitIOs", CIMDataType.UINT64_T, readCacheHit, false));

			// uint64 WriteIOs;
			// The number of write IOs
			final UnsignedInteger64 writeIO = stats.getWriteIOStatistic();
			props.add(new CIMProperty<UnsignedInteger64>("WriteIOs", CIMDataType.UINT64_T, writeIO, false));

			// uint64 WriteHitIOs;
			// The number of write cache hits
			final UnsignedInteger64 writeCacheHit = stats.getWriteHitStatistic();
			props.add(new CIMProperty<UnsignedInteger64>("WriteHitIOs", CIMDataType.UINT64_T, writeCacheHit, false));

			// uint64 KBytesRead;
			// The number of Kbytes read
			final BigInteger kbWrite = stats.getWriteTransRateStatistic().bigIntegerValue();
			// The same transfer values serve as KBytesRead and KBytesWritten, so these two add up
			// to KBytesTransferred.
			final BigInteger kbRead = stats.getReadTransRateStatistic().bigIntegerValue();
			props.add(new CIMProperty<UnsignedInteger64>("KBytesRead",CIMDataType.UINT64_T, new UnsignedInteger64(kbRead)));

			// uint64 KBytesWritten;
			// The number of Kbytes written
			props.add(new CIMProperty<UnsignedInteger64>("KBytesWritten", CIMDataType.UINT64_T, new UnsignedInteger64(kbWrite)));

			// uint64 TotalHitIOs;
			// The number of cache hits
			BigInteger totalHitIOs = stats.getWriteHitStatistic().bigIntegerValue();
			// Write hits plus read hits, e.g. 40 + 60 gives TotalHitIOs 100.
			totalHitIOs = totalHitIOs.add(stats.getReadHitStatistic().bigIntegerValue());
			props.add(new CIMProperty<UnsignedInteger64>("TotalHitIOs",CIMDataType.UINT64_T, new UnsignedInteger64(totalHitIOs)));

			// datetime StatisticTime;
			final Calendar cal = Calendar.getInstance();			
			// A missing target time falls back to the epoch, Date(0), instead of failing; the
			// Calendar uses the default time zone.
			final Date date = (null == stats.getTargetTime()) ? new Date(0) : stats.getTargetTime();
			cal.setTime(date);
			props.add(new CIMProperty<CIMDateTimeAbsolute>("StatisticTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(cal), false));

			// datetime SampleInterval;
			// 00:05:00
			props.add(new CIMProperty<CIMDateTimeInterval>("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false));

			// String ElementName;	    
			props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataArrayGroup", false));

			// String Caption;
			props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataArrayGroup", false));

			// String Description;
			props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataArrayGroup", false));

			final CIMInstance inst = new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()]));
			return inst.filterProperties(propertyList);
		}
		catch(Throwable th) {
			// Any failure while building properties is rethrown as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
	throws WBEMException {
		ProviderLibs.validateVARArgs(new Class[] {VDEVStats.class, RMIObjectCache.class},args, "HITACHI_BlockStatisticalDataArrayGroup");
		VDEVStats statObj = (VDEVStats)args[0];
		RMIObjectCache rmiObj = (RMIObjectCache)args[1];

		CIMObjectPath ret = null;
		// A null op or null stats yields a null path.
		if(null != op && null != statObj) {
			String systemName;
			try {
				systemName = rmiObj.getSMISMappingContainer().getStorageSystemName();
			} catch(Throwable th) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			}    		
			// InstanceID: <system name>.<FB4>.<array group>
			final String name = systemName  + "." + statObj.getFb4() + "." + statObj.getArrayGroup();
			// E.g. system name SYS, FB4 value 1 and array group 3 give SYS.1.3, the form
			// getInstance parses back.
			CIMProperty<?>[] keys = {
					new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, name, true)
			};

			ret = new CIMObjectPath(op.getScheme(),op.getHost(),op.getPort(),op.getNamespace(),"HITACHI_BlockStatisticalDataArrayGroup",
					(CIMProperty<?>[])keys,op.getXmlSchemaName());
		}
		return ret;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
	throws WBEMException {
		try {
			// A path without an InstanceID key is reported as NOT_FOUND, not as a failure.
			final String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;

			if(null == instID)
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

			// Chassis and array group come from the InstanceID text, and the device is resolved
			// from the same InstanceID key.
			Integer[] fbag = ProviderLibs.getStoragePoolChassisAndArrayGroup(instID);
			final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
			if(null == device)
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			final RMIObjectCache rmiObj = device.getRMIObject();
			final ChassisArrayGroup cag = ChassisArrayGroup.find(rmiObj, null, fbag[0], fbag[1], false);
			if(cag != null) {
				VDEVStats stat = VDEVStats.getVDEVStats(rmiObj, cag);
				if(null != stat) {
					final CIMInstance ci = generateInstance(op, propertyList, stat,rmiObj);
					return ci;
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}	    
		// Reached when the array group or its stats cannot be found.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
	}

}
