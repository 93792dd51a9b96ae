/*
 * Builds one capabilities object per managed storage system, keyed by an InstanceID equal to that
 * system's storage system name. enumerate chooses the devices, either from the object path or,
 * when association hints are present, from the single system named in them. Each system name then
 * goes to generateObjectPath, to generateInstance, or to refInfo as a reference, and results or
 * failures are handed to the caller's iterator. getInstance checks the requested InstanceID
 * against the device's system name before building the instance, and invokeMethod answers only
 * GetElementNameCapabilities.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesInstrumentation extends BaseInstrumentation
{
	/**
	 * Shared array reported as SupportedAsynchronousActions on every instance, while
	 * SupportedSynchronousActions is always reported empty.
	 */
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = { ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE,
			ProviderConstants.UINT16_FOUR, ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_SIX, ProviderConstants.UINT16_EIGHT,
			ProviderConstants.UINT16_NINE };

	/**
	 * Enumerates instances.
	 * 
	 * @param iter where we store the objects, either <code>CIMObjectPath</code>s or <code>CIMInstances</code>
	 * @param op containing properties used to enumerate instances (class, namespace, keys)
	 * @param propertyList used to filter the generated instances
	 * @param filterQueryLanguage NOT USED
	 * @param filterQuery NOT USED
	 * @param continueOnError NOT USED
	 * @param isObjectPath are we returning <code>CIMObjectPath</code>s, or <code>CIMInstances</code>
	 * @param expectedValues used for association hints
	 * @param refInfo used for association hints
	 * @throws WBEMException if anything goes wrong
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, final String[] propertyList,
			@SuppressWarnings("unused") final String filterQueryLanguage, @SuppressWarnings("unused") final String filterQuery,
			@SuppressWarnings("unused") final boolean continueOnError, final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException
	{
		try
		{
		final Collection<RMIObjectMapping> devices;
		// The hint value is read from the InstanceID entry even though the error messages below
		// call it SystemName; it stays null when no hints were given.
		final String expSysName = null != expectedValues ? (String) expectedValues.get("InstanceID") : null;
		if (null == expectedValues)
		{
			devices = ProviderLibs.getManagedDevicesFromObjectPath(op, "InstanceID");
		}
		else
		{
			// With association hints present, a missing InstanceID is an error rather than a
			// reason to fall back to enumerating every device.
			if (null == expSysName)
			{
				throw new WBEMException(
					"StorageConfigurationCapabilities called with association parameters, but SystemName was not provided");
			}
			// The serial number is taken out of the hinted name and looked up, and the mapped
			// system name must equal the hint ignoring case, or the call fails.
			final String serialNum = ProviderLibs.getSerialFromString(expSysName);
			final RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping(serialNum);
			final String systemName = mapObj.getStorageSystemName();
			if (!expSysName.equalsIgnoreCase(systemName))
				throw new WBEMException(
					"StorageConfigurationCapabilities called with association parameters, but SystemName was not valid. Expected: "
							+ expSysName + " " + "" + " but got " + systemName);

			// A one-element list lets the hinted device share the same loop as the enumerated
			// devices.
			devices = new ArrayList<RMIObjectMapping>(1);
			devices.add(mapObj);
		}
			for (final RMIObjectMapping device : devices)
			{
				final String ssName = device.getStorageSystemName();
				// An association reference request takes precedence over isObjectPath, so a
				// non-null refInfo gets paths whatever isObjectPath says.
				if (null != refInfo)
				{
					refInfo.addReference(iter, generateObjectPath(op, ssName));
				}
				else
				{
					/* We are returning OBJECTS or INSTANCES */
					if (isObjectPath)
					{
						iter.add(generateObjectPath(op, ssName));
					}
					else
					{
						iter.add(generateInstance(op, propertyList, ssName));
					}
				}
			}
		}
		catch (final WBEMException we)
		{
			// On failure the iterator is given the exception and closed before rethrowing, so its
			// consumer sees the error; done below is reached only on success.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (final Throwable th)
		{
			// Any other throwable is wrapped as CIM_ERR_FAILED with the original kept as the
			// cause.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done is signalled only after every device has been added.
		if (null != iter)
		{
			iter.done();
		}
	}

	/**
	 * Create a filtered <code>CIMInstance</code> to return.
	 * 
	 * @param op the OBJECTPATH that is for the <code>CIMInstance</code>.
	 * @param propList used to filter the returned object.
	 * @return the generated instances
	 * @throws Exception if there was a problem creating the instance
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList, final Object... o) throws Exception
	{
		// The path is built first so that its InstanceID key can be reused as the instance's first
		// property, keeping the key and the property identical.
		final CIMObjectPath retOP = generateObjectPath(op, o);

		/* Properties */
		final CIMProperty<?>[] keys = retOP.getKeys();
		// Apart from InstanceID, every property value here is fixed and identical for each storage
		// system.
		final CIMProperty[] props =
		{ //
		keys[0], //InstanceID
				new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[0], false), //
				new CIMProperty("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
				new CIMProperty("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
				{ ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_EIGHT }, false),
				new CIMProperty("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
				{ ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_SIX }, false),
				new CIMProperty("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
				{ ProviderConstants.UINT16_THREE }, false),
				new CIMProperty("SupportedCopyTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
				{ ProviderConstants.UINT16_FOUR }, false),
				new CIMProperty("InitialReplicationState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty("ElementName", CIMDataType.STRING_T, "StorageConfigurationCapabilities", false), //
				new CIMProperty("Caption", CIMDataType.STRING_T, "StorageConfigurationCapabilities", false),
				new CIMProperty("Description", CIMDataType.STRING_T, "StorageConfigurationCapabilities", false),
				new CIMProperty("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false), //
				new CIMProperty("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false) };

		final CIMInstance ret = new CIMInstance(retOP, (CIMProperty<?>[]) props);
		// The full instance is built and then trimmed to propList, so callers get only the
		// requested properties.
		return ret.filterProperties(propList);
	}

	/**
	 * Create an <code>CIMObjectPath</code>
	 * 
	 * @param op containing the hostname, port, namespace,
	 * @param o vararg, [0] String sub;
	 * @return the <code>CIMObjectPath</code>
	 * @throws Exception
	 */
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... o) throws Exception
	{
		// The varargs are checked against a single String type before o[0] is cast below.
		ProviderLibs.validateVARArgs(new Class<?>[]
		{ String.class }, o, "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool");

		final String storageSystemName = (String) o[0];
		final CIMProperty<?>[] keys =
		{ new CIMProperty("InstanceID", CIMDataType.STRING_T, storageSystemName, true) };
		// Scheme, host, port, namespace and schema name are copied from the incoming path; only
		// the class name and the InstanceID key are set here.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_StorageConfigurationCapabilities", (CIMProperty<?>[]) keys, op.getXmlSchemaName());
	}

	/**
	 * Get an instance of this <code>CIMObjectPath</code>.
	 * 
	 * @param op CIMObjectPath containing properties used to enumerate instances (class, namespace, keys).
	 * @param propertyList used to filter the generated instances.
	 * @throws WBEMException if anything goes wrong
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList) throws WBEMException
	{
		// The device is resolved from the InstanceID key of the requested path before that key is
		// compared with the device's name.
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try
		{
			// A path without an InstanceID key is reported as CIM_ERR_NOT_FOUND.
			final String instID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
			if (null == instID)
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

			final String storageSystemName = device.getStorageSystemName();
			// This comparison is case-sensitive, unlike the ignore-case check in enumerate, so a
			// differently cased InstanceID is not found here.
			if (!instID.equals(storageSystemName))
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			return generateInstance(op, propertyList, storageSystemName);
		}
		catch (final WBEMException we)
		{
			// WBEMExceptions keep their own status code; only other throwables are wrapped as
			// CIM_ERR_FAILED.
			throw we; // pass straight along
		}
		catch (final Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	public Object invokeMethod(final CIMObjectPath pOp, final String pMethodName, final CIMArgument<?>[] pInArgs,
			final CIMArgument<?>[] pOutArgs) throws WBEMException
	{
		// The method name is matched ignoring case; any other name falls through to
		// CIM_ERR_METHOD_NOT_FOUND at the end.
		if ("GetElementNameCapabilities".equalsIgnoreCase(pMethodName))
		{
			// The -1 default makes a missing ElementType argument fail validation: with no such
			// argument elType stays -1, which is neither 2 nor 7, so UINT32_FIVE is returned.
			int elType = -1;
			String goalClz = null;
			// Argument names are matched ignoring case, unknown arguments are ignored, and a
			// repeated name overwrites the earlier value.
			for (final CIMArgument<?> arg : pInArgs)
			{
				if (arg.getName().equalsIgnoreCase("ElementType"))
				{
					final UnsignedInteger16 val = (UnsignedInteger16) arg.getValue();
					elType = val.intValue();
				}
				else if (arg.getName().equalsIgnoreCase("Goal"))
				{
					final CIMObjectPath goal = (CIMObjectPath) arg.getValue();
					// A null Goal leaves goalClz null, which the check below accepts like the two
					// allowed pool classes.
					if (null != goal)
					{
						goalClz = goal.getObjectName();
					}
				}
			}
			// vaildate elemType is 2,7
			if (2 != elType && 7 != elType)
			{
				mLogger.log(Level.SEVERE, "Invalid element type supplied {0} must be '2' or '7'", Integer.valueOf(elType));
				// This early return leaves pOutArgs untouched.
				return ProviderConstants.UINT32_FIVE;
			}
			// vaildate goal is null || "HITACHI_ThinProvisioningPool" || "HITACHI_StoragePool"
			if (null != goalClz && !goalClz.equalsIgnoreCase("HITACHI_StoragePool")
					&& !goalClz.equalsIgnoreCase("HITACHI_ThinProvisioningPool"))
			{
				// An unsupported goal class is only logged as a warning; the call still returns
				// success with an empty mask, no features and a null maximum length.
				mLogger.log(Level.WARNING, "Goal supplied is {0} it must be null, {1} or {2}", new Object[]
				{ goalClz, "HITACHI_StoragePool", "HITACHI_ThinProvisioningPool" });
				// pOutArgs must hold at least three slots; indexes 0 to 2 are written in both
				// branches.
				pOutArgs[0] = new CIMArgument<String>("ElementNameMask", CIMDataType.STRING_T, "");
				pOutArgs[1] = new CIMArgument<UnsignedInteger16[]>("SupportedFeatures", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[0]);
				pOutArgs[2] = new CIMArgument<UnsignedInteger16>("MaxElementNameLen", CIMDataType.UINT16_T, null);
			}
			else
			{
				// valid values for element name (regex).
				pOutArgs[0] = new CIMArgument<String>("ElementNameMask", CIMDataType.STRING_T,
						"[0-9 a-z A-Z \\b ! # \\$ % & ' \\( \\) + \\- \\. = @ \\[ \\] \\^ _ ` \\{ \\} ~]*");
				// For valid goals a fixed feature list and a 32-character limit are reported
				// alongside the mask above.
				pOutArgs[1] = new CIMArgument<UnsignedInteger16[]>("SupportedFeatures", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[]
						{ ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FOUR });
				pOutArgs[2] = new CIMArgument<UnsignedInteger16>("MaxElementNameLen", CIMDataType.UINT16_T, new UnsignedInteger16(32));

			}
			// Both goal branches return the zero status, so callers must inspect the out-arguments
			// to tell a rejected goal from an accepted one.
			return ProviderConstants.UINT32_ZED;
		}
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
			"HITACHI_StorageConfigurationCapabilities doesn't know the method: " + pMethodName);
	}
}
