/*
 * Provides one capabilities instance for each managed storage system, built from the system's
 * cache object alone. enumerate walks the managed devices and emits a reference, path or instance
 * for each. generateObjectPath derives the single InstanceID key from the storage system name.
 * getInstance accepts a path only when its InstanceID can be rebuilt exactly from the system
 * resolved out of it. All redundancy values are constants, so every system reports the same range.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_StorageCapabilitiesOfPrimordialPool: one instance per storage system,
 * InstanceID "<system name>.PrimordialPool", spanning the RAID levels a pool can be created with
 * (the settings of StorageSettingWithDiskLayoutOfPrimordialPool).
 */
public class StorageCapabilitiesOfPrimordialPoolInstrumentation extends BaseInstrumentation {

	/**
	 * Class name of every path and the source of the display name.
	 */
	private static final String CCN = "HITACHI_StorageCapabilitiesOfPrimordialPool";

	/**
	 * Fixed second part of InstanceID, e.g. system "SYS" gives "SYS.PrimordialPool".
	 */
	private static final String SUFFIX = "PrimordialPool";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// InstanceID and SystemName are the expected-value keys handed to getManagedDevices
			// for choosing systems.
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
					"InstanceID", "SystemName")) {
				// Each device yields exactly one reference, path or instance, depending on the
				// request mode.
				if (null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else {
					iter.add(generateInstance(op, propertyList, device.getRMIObject()));
				}
			}
		} catch (Throwable th) {
			// Failures become a WBEMException (CIM_ERR_FAILED unless already one), are set on the
			// iterator, which is then closed, and are rethrown.
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() is reached only when every device was emitted without error.
		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		// Display name is the class name with as many leading characters removed as the schema
		// name has.
		String name = CCN.substring(ProviderConstants.SCHEMANAME.length());
		CIMProperty<?>[] props = { retOP.getKeys()[0],
				new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
				new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false) };
		// The instance is trimmed to propList before it is returned.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Rejects argument lists that do not hold an RMIObjectCache before the cast below.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, CCN);
		String instID = ((RMIObjectCache) o[0]).getSMISMappingContainer().getStorageSystemName()
				+ ProviderConstants.ID_SEPERATOR + SUFFIX;
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Resolved outside the try, so a WBEMException from this lookup reaches the caller
		// directly.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			Object instID = op.getKeyValue("InstanceID");
			// A missing system, or an InstanceID not exactly "<system name>.PrimordialPool", falls
			// through to CIM_ERR_NOT_FOUND.
			if (null != device && (device.getStorageSystemName() + ProviderConstants.ID_SEPERATOR + SUFFIX).equals(instID)) {
				return generateInstance(op, propertyList, device.getRMIObject());
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
