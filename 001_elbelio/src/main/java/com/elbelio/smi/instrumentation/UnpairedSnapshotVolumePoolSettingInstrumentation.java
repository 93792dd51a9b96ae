/*
 * Publishes one pool-setting instance per managed storage system under
 * HITACHI_UnpairedSnapshotVolumePoolSetting, with a fixed property set and an InstanceID built
 * from the system name. enumerate and getInstance both produce output through generateObjectPath
 * and generateInstance. getInstance finds an instance only when the incoming key equals the ID
 * that createInstanceID rebuilds from the device, so that format must stay stable. The class name
 * literal is written out separately in generateObjectPath, once for argument validation and once
 * as the path's class name.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class UnpairedSnapshotVolumePoolSettingInstrumentation extends
		BaseInstrumentation {

	/**
	 * The prefix-stripped class name is prepended directly to the storage system name with no
	 * separator, so SYS1 gives UnpairedSnapshotVolumePoolSettingSYS1; the pool class puts the
	 * system name first and uses a separator.
	 */
	private String createInstanceID(RMIObjectMapping device) throws Exception {
		StringBuilder ret = new StringBuilder(
				"HITACHI_UnpairedSnapshotVolumePoolSetting"
						.substring("HITACHI_".length()));
		ret.append(device.getStorageSystemName());
		return ret.toString();
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		// Here the device lookup is inside the try, so a lookup failure also closes the iterator
		// with the exception recorded on it.
		try {
			List<RMIObjectMapping> devices = ProviderLibs
					.getManagedDevices(
							op,
							"InstanceID",
							".",
							2,
							expectedValues,
							"InstanceID",
							".",
							1);
			for (RMIObjectMapping device : devices) {
				// The output kind is picked per device in priority order: a reference when refInfo
				// is given, then an object path when isObjectPath is set, then a full instance.
				if (null != refInfo) {
					refInfo.addReference(iter,
							generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else {
					iter.add(generateInstance(op, propertyList,
							device.getRMIObject()));

				}
			}
		}

		catch (WBEMException we) {
			if (null != iter) {
				// The exception is recorded before closing so the iterator's consumer sees the
				// cause; the closed iterator then makes the finally block skip done().
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other throwable becomes CIM_ERR_FAILED with the original as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// Only an iterator still open, that is one that completed without error, is marked
			// done.
			if ((null != iter) && (!iter.isClosed())) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
			Object... args) throws Exception {
		// Building the path first checks the arguments, so invalid args fail before any property
		// is created.
		CIMObjectPath retOP = generateObjectPath(op, args);

		CIMProperty<?>[] keys = retOP.getKeys();
		// keys[0] is the single InstanceID key, copied into the instance so it also appears among
		// its properties; every other value is fixed and identical for each storage system.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				keys[0],
				new CIMProperty<UnsignedInteger16>("DataOrganization",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,
						false),
				/* TODO: need to check CUImage */
				new CIMProperty<String>("CUImage", CIMDataType.STRING_T, null,
						false),

				/*
				 * TODO: Need to investigate if we will need: SubsystemID (smis
				 * mandatory): being the same as BasicStorpoolSetting,
				 * EmulatedDevice(similar reason), AllocationHint (?), and
				 * PhysicalVolume(?)
				 */
				new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T,
						null, false),
				new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T,
						null, false),
				new CIMProperty<Boolean>("NoSinglePointOfFailure",
						CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE,
						false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE,
						false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyGoal",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE,
						false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED,
						false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED,
						false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED,
						false),
				new CIMProperty<UnsignedInteger8>("DeltaReservationMax",
						CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger8>("DeltaReservationMin",
						CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger8>("DeltaReservationGoal",
						CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger16>("ChangeableType",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED,
						false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLength",
						CIMDataType.UINT16_T, null, false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax",
						CIMDataType.UINT16_T, null, false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin",
						CIMDataType.UINT16_T, null, false),
				new CIMProperty<UnsignedInteger16>("ParityLayout",
						CIMDataType.UINT16_T, null, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
						"UNKNOWN", false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T,
						"UNKNOWN", false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T,
						"UNKNOWN", false),
				new CIMProperty<UnsignedInteger16>("ExtentType",
						CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,
						false) };

		CIMInstance ci = new CIMInstance(retOP, props);
		// The whole set is built and then trimmed to the requested property names.
		return ci.filterProperties(propList);
	}

	/*
	 * To generate a valid ObjectPath
	 * 
	 * @see
	 * com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath
	 * (javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {
		// Confirms args hold an RMIObjectCache before the unchecked cast below.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class },
				args, "HITACHI_UnpairedSnapshotVolumePoolSetting");

		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		String instID = createInstanceID(rmiObj.getSMISMappingContainer());

		CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>(
				"InstanceID", CIMDataType.STRING_T, instID,
				true), };
		// Connection parts and namespace come from the request path; only the class name and key
		// are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_UnpairedSnapshotVolumePoolSetting",
				keys, op.getXmlSchemaName());
	}

	/*
	 * Throws CIM_ERR_NOT_FOUND when the instance does not belong to this class.
	 * 
	 * @see
	 * com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax
	 * .cim.CIMObjectPath, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		// The lookup runs before the try, so its exceptions reach the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "InstanceID");
		String instID = null;
		try {
			CIMProperty<?> key = op.getKey("InstanceID");
			// A missing key leaves instID null, which skips the match and ends in
			// CIM_ERR_NOT_FOUND.
			instID = (null != key) ? (String) key.getValue() : instID;
			if ((null != instID)
					&& (instID.equals(createInstanceID(device)))) {
				return generateInstance(op, propertyList, device.getRMIObject());
			}
		} catch (WBEMException we) {
				// WBEM errors, such as those from generateInstance, keep their original ID here,
				// whereas the pool class remaps any ID other than NOT_FOUND and FAILED.
				throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				op.toString());
	}
}
