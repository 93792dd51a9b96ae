/*
 * Serves the setting instances of thin (AOU) volumes. enumerate walks the AOU device numbers of
 * each managed device, narrowed to one DeviceID when one is expected, and hands each number with
 * this instance to LogicalDeviceInstrumentation.add. getInstance turns an InstanceID back into a
 * device and a device number, and answers only when the path rebuilt from that number equals the
 * one asked for. generateObjectPath is the one place the key is formed, so enumeration and lookup
 * produce identical keys.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.math.BigInteger;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * HITACHI_ThinProvisioningVolumeSetting: the setting of each thin (AOU) volume, InstanceID being
 * "ThinProvisioningVolumeSetting.system.deviceNumber". Association ends find settings by the
 * DeviceID of their volume.
 */
public class ThinProvisioningVolumeSettingInstrumentation extends BaseInstrumentation {

	private static final String CCN = "HITACHI_ThinProvisioningVolumeSetting";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// A DeviceID from an association end narrows the walk to one volume; without it every
			// AOU volume of each device is emitted.
			String deviceID = null == expectedValues ? null : (String) expectedValues.get("DeviceID");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				CommonClassAsList<DeviceNumber> dns = new CommonClassAsList<DeviceNumber>();
				DeviceNumber.getDNs(device.getRMIObject(), dns, (short) -1, false, VolumeTypeEnum.AOUVOL);
				for (DeviceNumber dn : dns.getReturnValue()) {
					// The expected DeviceID is compared with getDNAsString, so it must be in
					// exactly that string form to match.
					if (null == deviceID || deviceID.equals(dn.getDNAsString())) {
						LogicalDeviceInstrumentation.add(this, iter, op, propertyList, isObjectPath, refInfo, dn);
					}
				}
			}
			// done is signalled only after every device has been walked; any failure goes through
			// LogicalDeviceInstrumentation.fail, and its result is thrown.
			iter.done();
		} catch (Throwable th) {
			throw LogicalDeviceInstrumentation.fail(iter, th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			// The device is found from the InstanceID key itself, split on ID_SEPERATOR.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID",
					ProviderConstants.ID_SEPERATOR, 2);
			CIMProperty<?> key = op.getKey("InstanceID");
			if (null != device && null != key && key.getValue() instanceof String) {
				// The device number is the last segment of the InstanceID, looked up on that
				// device.
				DeviceNumber dn = DeviceNumber.find(ProviderLibs.getEndString((String) key.getValue()), device
						.getRMIObject());
				// Rebuilding the path and comparing it rejects IDs whose last segment names a real
				// AOU volume but whose class or system part differ; such an ID resolves a dn,
				// fails equalsModelPath and falls through to NOT_FOUND.
				if (null != dn && dn.isAOUVol() && op.equalsModelPath(generateObjectPath(op, dn))) {
					return generateInstance(op, propertyList, dn);
				}
			}
		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged; any other failure becomes CIM_ERR_FAILED with
			// its cause attached.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when the device, the key or the volume is missing, the volume is not AOU, or the
		// paths differ.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] { DeviceNumber.class }, o, CCN);
		DeviceNumber dn = (DeviceNumber) o[0];
		// The InstanceID is built from the class name, the storage system name found by the
		// volume's serial number, and the device number as a BigInteger.
		String keyValue = ProviderLibs.createInstanceID(CCN, RMIObjectMapping.getRMIObjectMapping(
				dn.getSerialNumber()).getStorageSystemName(), null, BigInteger.valueOf(dn.getDn()), null);
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	/**
	 * The fixed values of a thin volume's setting.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// The instance reuses the generated path, so its key and ElementName always carry the same
		// InstanceID.
		CIMObjectPath retOP = generateObjectPath(op, o);
		String keyValue = (String) retOP.getKey("InstanceID").getValue();
		// Apart from the key and ElementName, every property is a constant that does not depend on
		// the volume.
		CIMProperty<?>[] props = {
				retOP.getKey("InstanceID"),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, keyValue, false),
				new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T,
						ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16>("ThinProvisionedPoolType", CIMDataType.UINT16_T,
						ProviderConstants.UINT16_EIGHT, false),
				new CIMProperty<UnsignedInteger64>("ThinProvisionedInitialReserve", CIMDataType.UINT64_T,
						ProviderConstants.UINT64_ZED, false),
				new CIMProperty<UnsignedInteger16>("ChangeableType", CIMDataType.UINT16_T,
						ProviderConstants.UINT16_ZED, false) };
		// filterProperties trims the instance to the requested property list.
		return new CIMInstance(retOP, props).filterProperties(propertyList);
	}
}
