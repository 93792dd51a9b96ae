/*
 * Serves CIM requests for command devices. enumerate walks each managed storage system, collects
 * its device numbers through DeviceNumber.getDNs and keeps only those marked as command devices.
 * For each one it emits a reference, a path or a full instance. generateObjectPath builds the four
 * keys from a DeviceNumber and looks the system name up again from the device's serial number.
 * generateInstance adds constant status properties and a name taken from the LDEV ID string.
 * getInstance resolves the system from the path's SystemName and the device number from its keys,
 * and answers only when both describe a command device of that system.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_SCSIArbitraryLogicalUnit: the command devices, keyed like volumes
 * (DeviceID the decimal device number, SystemName the storage system name). An association gives
 * the DeviceID, and a SystemName (of the system or of one of its controllers) that names the device.
 */
public class SCSIArbitraryLogicalUnitInstrumentation extends BaseInstrumentation {

	/**
	 * Class name used as CreationClassName and as the class of every path built here.
	 */
	private static final String CCN = "HITACHI_SCSIArbitraryLogicalUnit";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// The requested DeviceID, if any, is handed to getDNs, while SystemName selection is
			// left to getManagedDevices; with no expected values this stays null.
			String expDN = null == expectedValues ? null : (String) expectedValues.get("DeviceID");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				// Collector that getDNs fills; its return value is read back in the loop below.
				CommonClassAsList<DeviceNumber> dns = new CommonClassAsList<DeviceNumber>();
				DeviceNumber.getDNs(device.getRMIObject(), dns, false, false, expDN);
				for (DeviceNumber dn : dns.getReturnValue()) {
					// Device numbers that are not command devices are skipped, since this class
					// covers command devices only.
					if (!dn.isCommandDevice()) {
						continue;
					}
					// Three output modes: an association request (refInfo set) records a
					// reference, a names-only request gets paths, and any other request gets full
					// instances.
					if (null != refInfo) {
						refInfo.addReference(iter, generateObjectPath(op, dn));
					} else if (isObjectPath) {
						iter.add(generateObjectPath(op, dn));
					} else {
						iter.add(generateInstance(op, propertyList, dn));
					}
				}
			}
		} catch (Throwable th) {
			// Any failure is reported as a WBEMException, with non-WBEM errors wrapped as
			// CIM_ERR_FAILED around the cause; the iterator gets the error and is closed before
			// the exception is rethrown.
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() is reached only when the loop finished without error, marking the enumeration
		// complete.
		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// generateObjectPath validates that o[0] is a DeviceNumber, so the cast on the next line
		// cannot fail.
		CIMObjectPath retOP = generateObjectPath(op, o);
		String name = ((DeviceNumber) o[0]).getLDEVIDString();
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// Keys are copied into the property list so the instance also carries them as ordinary
		// properties.
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, "Command device", false));
		// Status values are constants, not read from the array.
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Rejects argument lists that do not hold a DeviceNumber before the cast below.
		ProviderLibs.validateVARArgs(new Class<?>[] { DeviceNumber.class }, o, CCN);
		DeviceNumber dn = (DeviceNumber) o[0];
		// The SystemName key is looked up from the device number's serial number rather than taken
		// from op; only scheme, host, port, namespace and schema name of op are reused.
		CIMProperty<?>[] keys = { new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, CCN, true),
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, dn.getDNAsString(), true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, RMIObjectMapping.getRMIObjectMapping(
						dn.getSerialNumber()).getStorageSystemName(), true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			// The system is resolved from the SystemName key and the device number from the path's
			// keys.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
			DeviceNumber dn = ProviderLibs.getDeviceNumberFromOP(op);
			// Only an existing command device whose SystemName key equals the storage system name
			// exactly is answered; every other case falls through to CIM_ERR_NOT_FOUND.
			if (null != dn && dn.isCommandDevice() && device.getStorageSystemName().equals(op.getKeyValue("SystemName"))) {
				return generateInstance(op, propertyList, dn);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
