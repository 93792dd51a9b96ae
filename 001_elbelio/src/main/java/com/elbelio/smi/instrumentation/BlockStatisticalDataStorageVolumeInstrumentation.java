/*
 * Serves the block statistics of each volume as CIM instances keyed by the storage system name,
 * the separator and the device number. enumerate either looks up a single expected device number
 * on each managed device or collects all of a device's LDEVStats, and passes each one to add. add
 * emits a reference, an object path or a full instance. generateInstance and generateObjectPath
 * both expect the LDEVStats first and its device's RMIObjectCache second, and generateInstance
 * takes its key from generateObjectPath. getInstance reverses the key: it checks the system part
 * against the device, then looks up the device-number part.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LDEVStats;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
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

/**
 * Instrumentation for HITACHI_BlockStatisticalDataStorageVolume: the LDEVStats of a volume,
 * InstanceID "<system name>.<device number>". An association gives the volume as DeviceID (with
 * SystemName) or the statistics' InstanceID.
 */
public class BlockStatisticalDataStorageVolumeInstrumentation extends BaseInstrumentation {

	/**
	 * Class name used in every object path; with the schema-name prefix cut off it also serves as
	 * ElementName, Caption and Description.
	 */
	private static final String CCN = "HITACHI_BlockStatisticalDataStorageVolume";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
					"SystemName", "InstanceID");
			// An expected DeviceID takes precedence; otherwise the end of an expected InstanceID
			// is used, which for a key built by generateObjectPath is the device number.
			String expDN = null;
			if (null != expectedValues) {
				expDN = (String) expectedValues.get("DeviceID");
				if (null == expDN && null != expectedValues.get("InstanceID")) {
					expDN = ProviderLibs.getEndString((String) expectedValues.get("InstanceID"));
				}
			}
			for (RMIObjectMapping device : devices) {
				RMIObjectCache rmiObj = device.getRMIObject();
				// With a device number expected, only that volume is looked up on each device, and
				// the continue skips the full listing; a device where find returns null
				// contributes nothing.
				if (null != expDN) {
					DeviceNumber dn = DeviceNumber.find(expDN, rmiObj);
					if (null != dn) {
						add(iter, op, propertyList, isObjectPath, refInfo, new LDEVStats(dn), rmiObj);
					}
					continue;
				}
				// Otherwise every statistics record of the device is gathered into a local
				// iterator first, then copied to the caller's iterator one by one.
				CloseableAddableIterator<LDEVStats> stats = new CloseableAddableIterator<LDEVStats>();
				LDEVStats.getAllStats(rmiObj, stats);
				while (stats.hasNext()) {
					add(iter, op, propertyList, isObjectPath, refInfo, stats.next(), rmiObj);
				}
			}
		} catch (Throwable th) {
			// Every failure leaves as a WBEMException, with other throwables wrapped as
			// CIM_ERR_FAILED; the iterator is given the error and closed, so its consumer sees the
			// failure as well as the caller.
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when every device was processed without error; the failure path closes the
		// iterator instead of marking it done.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Output form by precedence: a reference when refInfo is present, else a path when only paths
	 * were asked for, else the full instance.
	 */
	private void add(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, boolean isObjectPath,
			ReferenceInfo refInfo, LDEVStats stats, RMIObjectCache rmiObj) throws Exception {
		if (null != refInfo) {
			refInfo.addReference(iter, generateObjectPath(op, stats, rmiObj));
		} else if (isObjectPath) {
			iter.add(generateObjectPath(op, stats, rmiObj));
		} else {
			iter.add(generateInstance(op, propertyList, stats, rmiObj));
		}
	}

	/**
	 * @param o
	 *            the LDEVStats and the RMIObjectCache of its device
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		LDEVStats stats = (LDEVStats) o[0];
		// Both rates become BigInteger so they can be summed for KBytesTransferred; e.g. 300 KB
		// read and 200 KB written give 500.
		BigInteger kbRead = stats.getReadTransRateStatistic().bigIntegerValue();
		BigInteger kbWritten = stats.getWriteTransRateStatistic().bigIntegerValue();
		Calendar cal = Calendar.getInstance();
		// A missing target time falls back to the epoch, so StatisticTime is always present.
		cal.setTime(null == stats.getTargetTime() ? new Date(0) : stats.getTargetTime());
		String name = CCN.substring(ProviderConstants.SCHEMANAME.length());
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// The key values are copied into the property list so the instance carries InstanceID as a
		// property too.
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		// ElementType 8 marks a volume, matching the type-8 manifest of
		// HITACHI_BlockStatisticsManifest.
		props.add(new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_EIGHT, false));
		props.add(new CIMProperty<UnsignedInteger64>("TotalIOs", CIMDataType.UINT64_T, stats.getGetTotalIOs(), false));
		props.add(new CIMProperty<UnsignedInteger64>("KBytesTransferred", CIMDataType.UINT64_T, new UnsignedInteger64(kbRead.add(kbWritten)), false));
		props.add(new CIMProperty<UnsignedInteger64>("ReadIOs", CIMDataType.UINT64_T, stats.getReadIOStatistic(), false));
		props.add(new CIMProperty<UnsignedInteger64>("ReadHitIOs", CIMDataType.UINT64_T, stats.getReadHitStatistic(), false));
		props.add(new CIMProperty<UnsignedInteger64>("KBytesRead", CIMDataType.UINT64_T, new UnsignedInteger64(kbRead), false));
		props.add(new CIMProperty<UnsignedInteger64>("WriteIOs", CIMDataType.UINT64_T, stats.getWriteIOStatistic(), false));
		props.add(new CIMProperty<UnsignedInteger64>("WriteHitIOs", CIMDataType.UINT64_T, stats.getWriteHitStatistic(), false));
		props.add(new CIMProperty<UnsignedInteger64>("KBytesWritten", CIMDataType.UINT64_T, new UnsignedInteger64(kbWritten), false));
		props.add(new CIMProperty<CIMDateTimeAbsolute>("StatisticTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(cal), false));
		// The sample interval is a fixed literal, the same for every volume whatever the
		// statistics hold.
		props.add(new CIMProperty<CIMDateTimeInterval>("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false));
		// Only the properties named in propertyList are kept.
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Checks that the arguments are an LDEVStats followed by an RMIObjectCache before the
		// casts below rely on that order.
		ProviderLibs.validateVARArgs(new Class<?>[] { LDEVStats.class, RMIObjectCache.class }, o, CCN);
		BaseDeviceNumber dn = ((LDEVStats) o[0]).getDN();
		// E.g. system "S1" and device number string "D" give "S1", the separator, then "D".
		String instID = ((RMIObjectCache) o[1]).getSMISMappingContainer().getStorageSystemName()
				+ ProviderConstants.ID_SEPERATOR + dn.getDNAsString();
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// The managed device is resolved from the InstanceID of the requested path.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			String instID = (String) op.getKeyValue("InstanceID");
			// The system part of the key (everything before the last separator) must equal this
			// device's name; otherwise the path belongs to another system and falls through to not
			// found.
			if (null != device && null != instID
					&& device.getStorageSystemName().equals(ProviderLibs.getAllButEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR))) {
				DeviceNumber dn = DeviceNumber.find(ProviderLibs.getEndString(instID), device.getRMIObject());
				if (null != dn) {
					return generateInstance(op, propertyList, new LDEVStats(dn), device.getRMIObject());
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached for a missing device or key, a mismatched system name, or a device number that
		// find does not know.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
