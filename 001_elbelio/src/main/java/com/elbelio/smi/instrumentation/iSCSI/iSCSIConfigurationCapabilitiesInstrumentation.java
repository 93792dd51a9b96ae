/*
 * Publishes one capabilities instance for each managed storage system, keyed by an InstanceID
 * equal to that system's storage system name. enumerate finds the devices from the object path,
 * or, when association values are passed, resolves a single device through the serial taken from
 * the InstanceID value. For each device it emits a reference, a path or a full instance.
 * generateInstance builds on the key from generateObjectPath and adds fixed capability values.
 * getInstance looks the device up again and answers only when its name equals the requested key.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class iSCSIConfigurationCapabilitiesInstrumentation extends BaseInstrumentation {


	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
	        String[] propertyList, String filterQueryLanguage,
	        String filterQuery, boolean continueOnError, boolean isObjectPath,
	        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
	        throws WBEMException {

		// TODO: need to make sure this supports filterQuery as well...

		String expSysName = (null != expectedValues) ? (String) expectedValues
		        .get("InstanceID") : null;

		// Holds either every device matched by the path, or exactly one device checked against the
		// association's InstanceID value.
		Collection<RMIObjectMapping> devices;
		if (null == expectedValues) // Not an Associator
			devices = ProviderLibs.getManagedDevicesFromObjectPath(op,
			        "InstanceID");
		else { // Associator
			// Only the "InstanceID" entry of expectedValues is read here; a map without it is
			// rejected before any lookup.
			if (null == expSysName) // no SystemName key supplied...
				throw new WBEMException(
				        "iSCSIConfigurationCapabilities called with association parameters, but SystemName was not provided");

			// get the serial from the SystemName supplied:
			String serialNum = ProviderLibs.getSerialFromString(expSysName);
			RMIObjectMapping mapObj = RMIObjectMapping
			        .getRMIObjectMapping(serialNum);

			// Verify the systemName matches the existing systemName
			// from RMIObjectMapping obj retrieved previously:
			String systemName = mapObj.getStorageSystemName();
			// The match ignores case, so an InstanceID differing from the stored name only in
			// letter case still passes.
			if (!expSysName.equalsIgnoreCase(systemName)) {
				throw new WBEMException(
				        "iSCSIConfigurationCapabilities called with association parameters, but SystemName was not valid. Expected: "
				                + expSysName + " " + " but got " + systemName);
			}

			// Hey! We're good. We can put the mapObj back in
			// so further processing continues along as it normally would:
			devices = new ArrayList<RMIObjectMapping>(1);
			// Wrapping the single device in a list lets the loop below handle both branches the
			// same way.
			devices.add(mapObj);
		}

		try {

			for (RMIObjectMapping device : devices) {

				String ssName = device.getStorageSystemName();

				// When refInfo is set, it takes priority over isObjectPath, and only paths are
				// produced.
				if (null != refInfo) { // Being used by an association
					refInfo.addReference(iter, this.generateObjectPath(op,ssName));

				} else if (isObjectPath)
					iter.add(this.generateObjectPath(op, ssName));

				else
					iter.add(this.generateInstance(op, propertyList, ssName));
			} // for (RMIObjectMapping device...
		} catch (WBEMException we) {
			// Recording the error on the iterator and closing it before rethrowing tells its
			// consumer why the results stopped.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED, keeping the original as the cause.
			WBEMException we = new WBEMException(
			        WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		// This is reached only when no exception was thrown, since both catch blocks rethrow.
		if (null != iter)
			iter.done();

	}

	/**
	 * Generate the return 'CIMInstance' object. o[0] should be the
	 * StorageSystemName.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
	        Object... o) throws Exception {

		CIMObjectPath retOP = this.generateObjectPath(op, o);
		// keys[0] is the single InstanceID key built by generateObjectPath, reused so the
		// instance's key matches its path.
		CIMProperty<?>[] keys = retOP.getKeys();

		// Create the properties...
		CIMProperty<?>[] props = {
		        keys[0],
		        new CIMProperty<Boolean>(
		                "iSCSIProtocolEndpointCreationSupported",
		                CIMDataType.BOOLEAN_T, false, false),
		        new CIMProperty<Boolean>("IdentifierSelectionSupported",
		                CIMDataType.BOOLEAN_T, false, false),
		        new CIMProperty<Boolean>("iSCSINodeCreationSupported",
		                CIMDataType.BOOLEAN_T, false, false),
		        new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
		                "HITACHI_iSCSIConfigurationCapabilities", false),
		        };

		// All three capability flags are always false; filterProperties then drops anything not
		// named in propList.
		return new CIMInstance(retOP, props).filterProperties(propList);

	}

	/**
	 * CIMInstance Name: iSCSIConfigurationCapabilities.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
	        throws Exception {

		// Checks that exactly one String vararg, the storage system name, was given before it is
		// cast below.
		ProviderLibs.validateVARArgs(new Class<?>[] { String.class }, o,
		        "HITACHI_iSCSIConfigurationCapabilities");

		String storageSystemName = (String) o[0];

		// Generate the iSCSIConfigurationCapabilities key properties:
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID",
		        CIMDataType.STRING_T, storageSystemName, true) };

		// Keeps the caller's scheme, host, port and namespace and replaces only the class name and
		// keys.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
		        op.getNamespace(), "HITACHI_iSCSIConfigurationCapabilities",
		        keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
	        throws WBEMException {

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
		        op, "InstanceID");
		try {

			// A missing InstanceID key yields null and is reported below as CIM_ERR_NOT_FOUND.
			String instID = (null != op.getKey("InstanceID")) ? (String) op
			        .getKey("InstanceID").getValue() : null;

			if (null == instID)
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				        op.toString());

			String storageSystemName = device.getStorageSystemName();

			// This comparison is case-sensitive, unlike the one in enumerate.
			if (instID.equals(storageSystemName))
				return this.generateInstance(op, propertyList,
				        storageSystemName);

		} catch (WBEMException we) {
			// Rethrown as is so that NOT_FOUND is not turned into FAILED by the handler below.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
			        th.toString(), null, th);
		}

		// Reached when the key does not equal the device's name, for example "ABC" against "abc".
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
