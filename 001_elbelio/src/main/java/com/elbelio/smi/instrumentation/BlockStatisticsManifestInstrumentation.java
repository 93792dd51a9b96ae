/*
 * Publishes, per managed storage system, one statistics manifest for each element type in
 * ELEMENT_TYPES, keyed by system name, separator and type. enumerate builds every candidate path,
 * drops those that differ from an expected InstanceID, then emits a reference, a path or an
 * instance. generateInstance writes every counter flag in ALL_COUNTERS, setting it true only when
 * the type's counter list contains it. Unlike the other classes here, the arguments are the
 * RMIObjectMapping and an Integer type. getInstance rebuilds each candidate InstanceID and returns
 * the one that matches.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_BlockStatisticsManifest: per storage system, one manifest for each
 * element type that has block statistics (front-end ports 6, volumes 8, array groups 9), naming the
 * counters those statistics carry. InstanceID "<system name>.<element type>".
 */
public class BlockStatisticsManifestInstrumentation extends BaseInstrumentation {

	private static final String CCN = "HITACHI_BlockStatisticsManifest";

	/**
	 * Only type 6 has a list of its own; 8 and 9 both use VOLUME_COUNTERS.
	 */
	private static final int[] ELEMENT_TYPES = { 6, 8, 9 };

	private static final List<String> PORT_COUNTERS = Arrays.asList("IncludeStatisticTime", "IncludeTotalIOs",
			"IncludeKBytesTransferred", "IncludeIOTimeCounter");

	private static final List<String> VOLUME_COUNTERS = Arrays.asList("IncludeStatisticTime", "IncludeTotalIOs",
			"IncludeKBytesTransferred", "IncludeReadIOs", "IncludeReadHitIOs", "IncludeKBytesRead",
			"IncludeWriteIOs", "IncludeWriteHitIOs", "IncludeKBytesWritten");

	/**
	 * Every manifest carries all of these flags in this order; those absent from its type's list
	 * are reported as false rather than omitted.
	 */
	private static final String[] ALL_COUNTERS = { "IncludeStatisticTime", "IncludeTotalIOs",
			"IncludeKBytesTransferred", "IncludeIOTimeCounter", "IncludeReadIOs", "IncludeReadHitIOs",
			"IncludeReadIOTimeCounter", "IncludeReadHitIOTimeCounter", "IncludeKBytesRead", "IncludeWriteIOs",
			"IncludeWriteHitIOs", "IncludeWriteIOTimeCounter", "IncludeWriteHitIOTimeCounter", "IncludeKBytesWritten",
			"IncludeIdleTimeCounter", "IncludeMaintOp", "IncludeMaintTimeCounter" };

	/**
	 * Expected values: SystemName (the collection's InstanceID) or InstanceID.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// An expected InstanceID narrows the output to one manifest; without it, all three
			// types are emitted per device.
			Object expInstID = null == expectedValues ? null : expectedValues.get("InstanceID");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
					"SystemName", "InstanceID")) {
				for (int type : ELEMENT_TYPES) {
					// The path is built before filtering because the comparison needs its key.
					CIMObjectPath path = generateObjectPath(op, device, type);
					// E.g. an expected InstanceID of system "S1", the separator and "8" lets only
					// the type-8 manifest of S1 through.
					if (null != expInstID && !expInstID.equals(path.getKeyValue("InstanceID"))) {
						continue;
					}
					if (null != refInfo) {
						refInfo.addReference(iter, path);
					} else if (isObjectPath) {
						iter.add(path);
					} else {
						iter.add(generateInstance(op, propertyList, device, type));
					}
				}
			}
		} catch (Throwable th) {
			// Same error path as the other classes: wrap non-WBEM throwables, hand the error to
			// the iterator, close it and rethrow.
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * @param o
	 *            the device (RMIObjectMapping) and the element type (Integer)
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		int type = (Integer) o[1];
		// Type 6 takes the port list; any other type, 9 included, takes the volume list.
		List<String> counters = 6 == type ? PORT_COUNTERS : VOLUME_COUNTERS;
		// The type number is appended to the short class name, so each manifest of a system gets a
		// distinct ElementName.
		String name = CCN.substring(ProviderConstants.SCHEMANAME.length()) + ProviderConstants.ID_SEPERATOR + type;
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		props.add(new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(type), false));
		for (String counter : ALL_COUNTERS) {
			// E.g. type 6 sets IncludeIOTimeCounter true and IncludeReadIOs false; type 8 does the
			// reverse.
			props.add(new CIMProperty<Boolean>(counter, CIMDataType.BOOLEAN_T, Boolean.valueOf(counters.contains(counter)), false));
		}
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectMapping.class, Integer.class }, o, CCN);
		// The Integer type is concatenated through its string form, giving the same key format
		// that getInstance rebuilds.
		String instID = ((RMIObjectMapping) o[0]).getStorageSystemName() + ProviderConstants.ID_SEPERATOR + o[1];
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			Object instID = op.getKeyValue("InstanceID");
			// Each element type is tried in turn; a null device or an unlisted type matches none,
			// so the method falls through to not found.
			for (int type : ELEMENT_TYPES) {
				if (null != device && (device.getStorageSystemName() + ProviderConstants.ID_SEPERATOR + type).equals(instID)) {
					return generateInstance(op, propertyList, device, type);
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when no system-and-type combination equals the requested InstanceID.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
