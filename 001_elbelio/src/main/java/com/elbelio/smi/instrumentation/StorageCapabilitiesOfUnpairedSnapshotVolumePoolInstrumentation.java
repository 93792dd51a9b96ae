/*
 * Publishes one fixed storage-capabilities instance per managed storage system for the unpaired
 * snapshot volume pool. enumerate gets the managed devices from ProviderLibs and passes each
 * device's RMIObjectCache to generateObjectPath or generateInstance. generateInstance builds the
 * path first and reuses its InstanceID key in a property set whose other values are constants.
 * getInstance checks that a requested InstanceID has the form generateObjectPath produces before
 * rebuilding the instance. invokeMethod answers capability queries with fixed empty or zero
 * results.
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

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool.
 */
public class StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation
		extends BaseInstrumentation {
	/**
	 * Shared value 100 reported for all three DeltaReservation properties.
	 */
	private static final UnsignedInteger16 UINT16_100 = new UnsignedInteger16(100);
	/**
	 * Suffix appended to the storage system name to form the InstanceID; getInstance compares the
	 * ID's end part against it, so the two uses must stay in step.
	 */
	private static String UNPAIREDSNAPSHOTVOLUMEPOOL = "UnpairedSnapshotVolumePool";
	
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException {
		try {
			// Each matched device yields one capabilities object, built in the loop below.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID",
					expectedValues, new String[] { "InstanceID", "SystemName" });
			
			for (RMIObjectMapping device : devices) {
				// Reference requests take precedence over isObjectPath; only when neither applies
				// is a full instance built.
				if (null != refInfo) {
					refInfo.addReference(iter, this.generateObjectPath(op, device.getRMIObject()));
					continue;
				}
				if (isObjectPath) {
					iter.add(this.generateObjectPath(op, device.getRMIObject()));
					continue;
				}
				iter.add(this.generateInstance(op, propertyList, device.getRMIObject()));
			}
		}
		catch (WBEMException we) {
			// On failure the iterator gets the exception and is closed before rethrowing, so
			// consumers see the error; done() below runs only when the loop finished normally.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the original kept as the
			// cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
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
	
	@Override
	public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList,
			final Object... o) throws Exception {
		// The path is built first so its InstanceID key can become the first property; o must
		// therefore pass generateObjectPath's argument check.
		CIMObjectPath retOP = this.generateObjectPath(op, o);
		CIMProperty<?>[] keys = retOP.getKeys();
		
		String classname = "HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool";
		// Strips the schema prefix for the display strings, leaving
		// StorageCapabilitiesOfUnpairedSnapshotVolumePool for ElementName, Caption and
		// Description.
		int schemaNameLength = "HITACHI_".length();
		if (schemaNameLength < classname.length()) {
			classname = classname.substring(schemaNameLength);
		}
		
		// All values except the key are constants; the stripe depth, stripe length and parity
		// layout defaults are present but carry null values.
		CIMProperty<?>[] props = {
			keys[0],
			new CIMProperty("ElementType", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_FIVE, false),
			new CIMProperty("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf(false),
				false),
			new CIMProperty("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T,
				Boolean.valueOf(false), false),
			new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ONE, false),
			new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ONE, false),
			new CIMProperty("DataRedundancyDefault", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ONE, false),
			new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ZED, false),
			new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ZED, false),
			new CIMProperty("PackageRedundancyDefault", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ZED, false),
			new CIMProperty("DeltaReservationMax", CIMDataType.UINT16_T, UINT16_100,
				false),
			new CIMProperty("DeltaReservationMin", CIMDataType.UINT16_T, UINT16_100,
				false),
			new CIMProperty("DeltaReservationDefault", CIMDataType.UINT16_T, UINT16_100,
				false),
			new CIMProperty("ExtentStripeLengthDefault", CIMDataType.UINT16_T, null, false),
			new CIMProperty("UserDataStripeDepthDefault", CIMDataType.UINT64_T, null, false),
			new CIMProperty("ParityLayoutDefault", CIMDataType.UINT16_T, null, false),
			new CIMProperty("ElementName", CIMDataType.STRING_T, classname, false),
			new CIMProperty("Caption", CIMDataType.STRING_T, classname, false),
			new CIMProperty("Description", CIMDataType.STRING_T, classname, false),
			new CIMProperty("SupportedDataOrganizations", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
			new CIMProperty("SupportedExtentTypes", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] {
					ProviderConstants.UINT16_TWO,
					ProviderConstants.UINT16_THREE,
					ProviderConstants.UINT16_FOUR
				}, false)
		};
		// filterProperties trims the result to the requested property list.
		return (new CIMInstance(retOP, props)).filterProperties(propList);
	}
	
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... o)
			throws Exception {
		// Checks the varargs against the expected RMIObjectCache type before the cast below.
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, o,
			"HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool");
		
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];
		// InstanceID is the storage system name, a dot, then the fixed suffix; for example, system
		// name SYS1 gives SYS1.UnpairedSnapshotVolumePool.
		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty("InstanceID", CIMDataType.STRING_T,
				rmiObj.getSMISMappingContainer().getStorageSystemName() + "."
					+ UNPAIREDSNAPSHOTVOLUMEPOOL, true),
		};
		
		// Scheme, host, port, namespace and XML schema name come from the request path; only the
		// class name and key are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
			"HITACHI_StorageCapabilitiesOfUnpairedSnapshotVolumePool", keys, op.getXmlSchemaName());
	}
	
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList)
			throws WBEMException {
		// Looked up outside the try, so exceptions from this lookup propagate without being
		// wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		
		try {
			String instID = null != op.getKey("InstanceID")
				? (String) op.getKey("InstanceID").getValue()
				: null;
			
			// A path without an InstanceID key cannot name an instance.
			if (null == instID) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			
			// Splits the ID into the text before the end part and the end part itself; both must
			// match what generateObjectPath builds for this device, otherwise the instance does
			// not exist.
			String systemName = ProviderLibs.getAllButEndString(instID,
				ProviderConstants.ID_SEPERATOR_AS_CHAR);
			String idEndString = ProviderLibs.getEndString(instID);
			
			if (null == systemName || null == idEndString
					|| !systemName.equals(device.getStorageSystemName())
					|| !idEndString.equals(UNPAIREDSNAPSHOTVOLUMEPOOL)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			
			return this.generateInstance(op, propertyList, device.getRMIObject());
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable th) {
			// Unexpected failures become CIM_ERR_FAILED, while WBEMExceptions from above pass
			// through unchanged.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
	
	@SuppressWarnings("boxing")
	public Object invokeMethod(final CIMObjectPath op, final String methodName,
			final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs) throws WBEMException {
		// Method names match case-insensitively. Each branch fills fixed slots of outArgs, up to
		// index 2, so the caller must supply an array long enough. It returns a fixed status code
		// without reading inArgs.
		if (methodName.equalsIgnoreCase("CreateSetting")) {
			// NewSetting is returned with a null value; no setting is created.
			outArgs[0] = new CIMArgument("NewSetting",
				new CIMDataType("CIM_StorageSetting"), null);
			return ProviderConstants.UINT32_ONE;
		}
		else if (methodName.equalsIgnoreCase("GetSupportedParityLayouts")) {
			outArgs[0] = new CIMArgument("ParityLayout",
				CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0]);
			return ProviderConstants.UINT32_TWO;
		}
		else if (methodName.equalsIgnoreCase("GetSupportedStripeDepths")) {
			outArgs[0] = new CIMArgument("StripeDepths", CIMDataType.UINT64_ARRAY_T,
				new UnsignedInteger64[0]);
			return ProviderConstants.UINT32_ZED;
		}
		else if (methodName.equalsIgnoreCase("GetSupportedStripeDepthRange")) {
			// The stripe depth range is reported as all zeros.
			outArgs[0] = new CIMArgument("MinimumStripeDepth", CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED);
			outArgs[1] = new CIMArgument("MaximumStripeDepth", CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED);
			outArgs[2] = new CIMArgument("StripeDepthDivisor", CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED);
			return ProviderConstants.UINT32_TWO;
		}
		else if (methodName.equalsIgnoreCase("GetSupportedStripeLengths")) {
			outArgs[0] = new CIMArgument("StripeLengths", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[0]);
			return ProviderConstants.UINT32_TWO;
		}
		else if (methodName.equalsIgnoreCase("GetSupportedStripeLengthRange")) {
			outArgs[0] = new CIMArgument("MinimumStripeLength", CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED);
			outArgs[1] = new CIMArgument("MaximumStripeLength", CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED);
			outArgs[2] = new CIMArgument("StripeLengthDivisor", CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED);
			return ProviderConstants.UINT32_THREE;
		}
		
		// Any other method name is rejected as not found.
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, op.getObjectName()
			+ " does not support the method: " + methodName);
	}
}
