/*
 * Answers CIM enumeration and lookup requests for composite extents of QSV-type volumes. enumerate
 * resolves the managed storage devices and may narrow the request to one pool or one array group.
 * For each device it passes DeviceNumber.getDNs a StorageVolumeCallbackHandler built with this
 * instrumentation. generateObjectPath builds a four-key path from a DeviceNumber and the storage
 * system name found by its serial number, and generateInstance adds fixed extent properties to
 * those keys. getInstance checks the keys of a client path, finds the DeviceNumber by its DeviceID
 * and reuses generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageVolumeCallbackHandler;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class SnapshotVolumeCompositeExtentInstrumentation extends BaseInstrumentation {

	private final static String CPN_POOLID = "PoolID";
	
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		try {
			String expInstID = null;
			String expDevID = null;
			String expPoolID = null;

			List<RMIObjectMapping> devices = null;
			ChassisArrayGroup cag = null;
			if (expectedValues != null) {
				// Return the System name and instanceID of the volume if we had to
				// loop through existing storage systems.
				devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] { "SystemName", "InstanceID" });
				// An association request must resolve to exactly one managed device, because only
				// devices.get(0) is used for the array group lookup below. Zero or several matches
				// fail the whole call.
				if (1 != devices.size()) {
					throw new WBEMException(
							"Association call but wrong number of managed devices: " + devices.size() );
				}
				expDevID = (String)expectedValues.get("DeviceID");
				expPoolID = (String)expectedValues.get("PoolID");
				// If only the instanceID is given, it names a storage pool; stop
				// when its array group cannot be found.
				expInstID = (String)expectedValues.get("InstanceID");
				// InstanceID alone is read as a storage pool's InstanceID, and only the extents in
				// that pool's array group are returned. When the array group is not found, the
				// iterator is closed before returning, so the finally block skips done() and the
				// client gets an empty result.
				if (null != expInstID && null == expDevID && null == expPoolID) {
					// The helper returns two slots: chassis id first, then array group id.
					Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
					int chassisId = rets[0];
					int arrayGroupId = rets[1];
					cag = ChassisArrayGroup.find(devices.get(0).getRMIObject(), null, chassisId, arrayGroupId, isObjectPath);
					if (null == cag) {
						iter.close();
						return;
					}
				}
			} else {
				devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
			}

			// One wrapper around the client iterator is shared by the callbacks for all devices,
			// so results from every device end up in the same iterator.
			PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			
			for (RMIObjectMapping device : devices) { 
				// The callback gets expInstID only when an array group was found, so the pool
				// filter applies only in the InstanceID-only case. Otherwise only the volume type
				// and the pool id passed to getDNs limit the results.
				StorageVolumeCallbackHandler<DeviceNumber> callback = new StorageVolumeCallbackHandler<DeviceNumber>(
						deviceIter, isObjectPath, refInfo, op, propertyList,
						null, null == cag ? null : expInstID, null, cag, VolumeTypeEnum.QSVVOL, this);
				// With no PoolID, -1 is passed and no pool is selected. A PoolID of "12" selects
				// pool 12. A non-numeric value such as "a1" makes parseShort throw, which the
				// Throwable handler below reports as CIM_ERR_FAILED.
				short id = (expPoolID == null)?(short)-1:Short.parseShort(expPoolID);
				DeviceNumber.getDNs(device.getRMIObject(), callback, id, true, VolumeTypeEnum.QSVVOL);
			}
			
		} catch (WBEMException we) {
			//well, we have an exception of some type, so use error handler
			if (null != iter) {
				// Storing the exception and closing the iterator before rethrowing means the
				// finally block sees a closed iterator and does not call done(), so the client
				// gets the error rather than a normal end of results.
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			//well, we have an exception of some type, so use error handler
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			// Any non-WBEM failure, such as a number format or null pointer error, is wrapped as
			// CIM_ERR_FAILED with the cause kept, then handled the same way as a WBEMException.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter && !iter.isClosed()) {
				//all operations finished. inform client that this is the final iteration
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// This call and the cast on the next line sit outside the try, so their exceptions reach
		// the caller unwrapped. Only failures inside the try become CIM_ERR_FAILED.
		CIMObjectPath retOP = generateObjectPath(op, o);
		DeviceNumber dn = (DeviceNumber)o[0];
		
		CIMInstance ret = null;
		
		try {
			if (null != op && null != dn) {
				// Indexes 0 to 3 rely on the path having exactly the four key properties that
				// generateObjectPath builds.
				CIMProperty<?>[] keys = retOP.getKeys(); 
				// The same block count is used for both NumberOfBlocks and ConsumableBlocks, so
				// the whole extent is reported as consumable.
				UnsignedInteger64 blocks = dn.getNumOfBlocks();
				// For a device number whose string form is s, ElementName becomes
				// "CompositeLDEVExtent:" followed by s. Name, Caption and Description use s alone.
				String elName = "CompositeLDEVExtent:" + dn.getDNAsString();
				UnsignedInteger16[] extentStatusvalue = new UnsignedInteger16[] {ProviderConstants.UINT16_SIX};
				CIMProperty<?>[] retProps = new CIMProperty<?>[] {
					// Keys
					keys[0],
					keys[1],
					keys[2],
					keys[3],
					// Props
					new CIMProperty<UnsignedInteger64>(
							"NumberOfBlocks", CIMDataType.UINT64_T,
							blocks, false),
					new CIMProperty<UnsignedInteger64>(
							"ExtentStripeLength", CIMDataType.UINT64_T,
							ProviderConstants.UINT64_ONE, false),
					new CIMProperty<Boolean>(
							"IsConcatenated", CIMDataType.BOOLEAN_T,
							Boolean.TRUE, false),
					new CIMProperty<UnsignedInteger64>(
							"BlockSize", CIMDataType.UINT64_T,
							dn.getBlockSize(), false),
					new CIMProperty<UnsignedInteger64>(
							"ConsumableBlocks", CIMDataType.UINT64_T,
							blocks, false),
					new CIMProperty<Boolean>(
							"IsBasedOnUnderlyingRedundancy",
							CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
					new CIMProperty<UnsignedInteger16[]>(
							"ExtentStatus", CIMDataType.UINT16_ARRAY_T,
							extentStatusvalue, false),
					new CIMProperty<Boolean>(
							"NoSinglePointOfFailure",
							CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
					new CIMProperty<UnsignedInteger16>(
							"DataRedundancy", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_ONE, false),
					new CIMProperty<UnsignedInteger16>(
							"PackageRedundancy", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_ZED, false),
					new CIMProperty<Boolean>(
							"Primordial", CIMDataType.BOOLEAN_T,
							Boolean.valueOf(false), false),
					new CIMProperty<String>(
							"Name", CIMDataType.STRING_T, dn.getDNAsString(),
							false),
					new CIMProperty<UnsignedInteger16[]> (
							"OperationalStatus", CIMDataType.UINT16_ARRAY_T,
							new UnsignedInteger16[] {new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false),
					new CIMProperty<UnsignedInteger16>("HealthState",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty<UnsignedInteger16>("EnabledState",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty<UnsignedInteger16>("RequestedState",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
					new CIMProperty<UnsignedInteger16>("EnabledDefault",
							CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
					new CIMProperty<String>("Caption", CIMDataType.STRING_T,
							dn.getDNAsString(), false),
					new CIMProperty<String>("Description",
							CIMDataType.STRING_T, dn.getDNAsString(), false),
					new CIMProperty<String>("ElementName",
							CIMDataType.STRING_T, elName, false),
					new CIMProperty<String[]>("StatusDescriptions",
							CIMDataType.STRING_ARRAY_T, new String[] { "OK" }, false),
					new CIMProperty<String []>(
							"ExtentDiscriminator", CIMDataType.STRING_ARRAY_T,
							new String [] {
								"SNIA:Intermediate",
								"SNIA:Composite"
							}, false),
						};
					
				// The full property set is built first, and then trimmed to the client's requested
				// property list.
				ret = new CIMInstance(retOP, (CIMProperty<?>[])retProps);
				ret = ret.filterProperties(propertyList);
			}
			// If op or dn is null, no instance is built and null is returned.
			return ret;
			
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {

		// Exactly one DeviceNumber argument is accepted. validateVARArgs is given the class name
		// so its errors can name it.
		ProviderLibs.validateVARArgs(new Class[] {DeviceNumber.class}, o, "HITACHI_SnapshotVolumeCompositeExtent");
		DeviceNumber dn = (DeviceNumber)o[0];
		
		String deviceID = dn.getDNAsString();
		String systemName;
		CIMObjectPath ret = null;
		
		// When op is null or the device has no string form, no path is built and null is returned.
		if (null != op && null != deviceID) {
			try {
				// The system name comes from the device mapping looked up by the volume's serial
				// number. Any lookup failure, including a missing mapping, becomes CIM_ERR_FAILED.
				systemName = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getStorageSystemName();
			} catch (Throwable th) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						th.toString(), null, th);
			}
			
			CIMProperty<?>[] keys = new CIMProperty<?>[] {
					new CIMProperty<String>("CreationClassName",
							CIMDataType.STRING_T,
							"HITACHI_SnapshotVolumeCompositeExtent", true),
					// parent system
					new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
							"HITACHI_StorageSystem", true),
					new CIMProperty<String>("SystemName", CIMDataType.STRING_T,
							systemName, true),
					new CIMProperty<String>("DeviceID", CIMDataType.STRING_T,
							deviceID, true) };
			
			// The new path keeps the scheme, host, port, namespace and schema of the incoming path
			// and changes only the class name and keys.
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_SnapshotVolumeCompositeExtent", keys, op.getXmlSchemaName());
		}
		return ret;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		// The device is resolved from the SystemName key before the try block, so failures here
		// reach the caller without being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "SystemName");
		String ccName = null;
		String sccName = null;
		String deviceIDKeyVal = null;
		String sysNameKeyVal = null;

		try {
			// Each key is read only if present. An absent key leaves its value null, and the check
			// below then rejects the path.
			ccName = (null != op.getKey("CreationClassName")) ? (String) op
					.getKey("CreationClassName").getValue() : null;
			sccName = (null != op.getKey("SystemCreationClassName")) ? (String) op
					.getKey("SystemCreationClassName").getValue() : null;
			deviceIDKeyVal = (null != op.getKey("DeviceID")) ? (String) op
					.getKey("DeviceID").getValue() : null;
			sysNameKeyVal = (null != op.getKey("SystemName")) ? (String) op
					.getKey("SystemName").getValue() : null;

			/* Object path was not provided correctly */
			if (null == deviceIDKeyVal
					|| null == sysNameKeyVal
					|| (null == ccName || !ccName
							.equals("HITACHI_SnapshotVolumeCompositeExtent"))
					|| (null == sccName || !sccName
							.equals("HITACHI_StorageSystem"))) {
				// A path with a missing key or an unexpected class name is reported as
				// CIM_ERR_NOT_FOUND, not as a failure.
				throw new WBEMException(
						WBEMException.CIM_ERR_NOT_FOUND,
						op.toString());
			}
			// The volume is looked up by its DeviceID key value on the device resolved above. No
			// match is also reported as CIM_ERR_NOT_FOUND.
			DeviceNumber data = DeviceNumber.find(deviceIDKeyVal, true,  device.getRMIObject());
			if (data == null) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			// The original client path is passed on, and generateInstance rebuilds the canonical
			// path from the DeviceNumber found here.
			return generateInstance(op, propertyList, (Object)data);

		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged so that NOT_FOUND keeps its code. Only other
			// throwables are turned into CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}
}
