/*
 * Exposes one DKCChassis object for each DKC ID that ChassisInfo reports for a managed device,
 * keyed by CreationClassName and a Tag that joins model, serial number and DKC ID. enumerate
 * narrows devices by an expected Tag, or otherwise by SystemName and Tag, and for each matching ID
 * emits a reference, a path or an instance. generateObjectPath builds the two keys, and
 * generateInstance adds fixed descriptive properties on top of them. getInstance decodes a Tag
 * back into its parts and checks both parts against the device before building the instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * For each dkc chassis, generate a separate dkc chassis <br>
 * Tag - model,serialno,dkc chassis unique id <br>
 * Name - Tag (same as tag) <br>
 * ChassisTypes - 17 <br>
 * Caption - Tag (same as tag) <br>
 * 
 */
public class DKCChassisInstrumentation extends BaseInstrumentation
{
	/**
	 * Joins the parts with the ID separator, model first: model "M", serial "123" and dkID "1"
	 * give "M<sep>123<sep>1"; a null part is appended as the text "null".
	 */
	protected static String createTag(String dkID, String model, String serial) throws WBEMException
	{
		StringBuffer ret = new StringBuffer();
		ret.append(model);

		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret.append(serial);
		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret.append(dkID);
		return ret.toString();
	}

	/**
	 * Returns null for a null tag, otherwise a two-element array from getAllButEndString and
	 * getEndString; enumerate uses element 1 as the DKC ID, and getInstance compares element 0
	 * with the storage system name.
	 */
	protected static String[] decodeTag(String tagValue)
	{
		String[] ret = null;
		if (null != tagValue)
		{
			ret = new String[2];
			ret[0] = ProviderLibs.getAllButEndString(tagValue, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret[1] = ProviderLibs.getEndString(tagValue, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		}
		return ret;
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		List<RMIObjectMapping> devices = new ArrayList<RMIObjectMapping>(0);
		try
		{
			String expDKCID = null;
			// The expected Tag is read only when an expectedValues map is given.
			String expTag = (null != expectedValues) ? (String) (expectedValues.get("Tag")) : null;
			if (null != expTag)
			{
				String[] tagValues = decodeTag(expTag);
				if (null != tagValues)
				{
					expDKCID = tagValues[1];
					// With a Tag, exactly one managed device must match; zero or several are
					// logged and give an empty finished result, not an error.
					devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues, "Tag");
					if (1 != devices.size())
					{
						mLogger.log(Level.SEVERE, "Found {0} managed devices from values {1}, expected 1", new Object[] { Integer.valueOf(devices.size()),
								expectedValues });
						iter.done();
						return;
					}
				}
				// expDKCID stays null here only when the decoded end segment is null.
				if (null == expDKCID)
				{
					// can't go on because we don't have enough information to
					// get the managed devices
					mLogger.log(Level.SEVERE, "Can not determine managed device from values {0}", expectedValues);
					iter.done();
					return;
				}
			} else
			{
				// no tag given: match on system name and tag
				devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues, new String[] { "SystemName", "Tag" });
			}
			// loop through each
			for (RMIObjectMapping device : devices)
			{

				// get the chassis info
				ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());
				// check each dkc id
				String[] chassisIDs = info.getDKCIDs();
				// Without a Tag, expDKCID is null, so every DKC ID of every selected device is
				// emitted.
				for (String chassisID : chassisIDs)
				{
					if ((null == expDKCID) || (expDKCID.equals(chassisID)))
					{
						// collect as a reference when reference info is given
						if (null != refInfo)
						{
							// When refInfo is given it takes priority over isObjectPath: the path
							// is handed to refInfo rather than added to the iterator directly.
							refInfo.addReference(iter, generateObjectPath(op, chassisID, device.getRMIObject()));
						} else if (isObjectPath)
						{
							iter.add(generateObjectPath(op, chassisID, device.getRMIObject()));
						} else
						{
							iter.add(generateInstance(op, propertyList, chassisID, device.getRMIObject()));
						}
					}
				}
			}

			if (null != iter)
			{
				// Finished only after every device has been processed; early returns above finish
				// the iterator themselves.
				iter.done();
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			// Any non-WBEM failure, for example from ChassisInfo, closes the iterator and surfaces
			// as CIM_ERR_FAILED.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception
	{
		// Building the path first runs the vararg validation before o[0] and o[1] are cast below.
		CIMObjectPath retOP = generateObjectPath(op, o);

		// additional validation by the generate op path
		// this is the DKC chassis unique ID
		String dkcID = (String) o[0];
		RMIObjectCache rmiObj = (RMIObjectCache) o[1];
		String model = rmiObj.getSMISMappingContainer().getModel();
		String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		String tag = createTag(dkcID, model, serialNum);

		try
		{
			CIMProperty<?>[] keys = retOP.getKeys();
			// keys[0] and keys[1] are CreationClassName and Tag, in the order generateObjectPath
			// builds them; Tag also fills Description, ElementName, Name and Caption, and status
			// and health are fixed values.
			CIMProperty<?>[] retProps = { keys[0], keys[1],
					new CIMProperty("ChassisTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { new UnsignedInteger16(17) }, false),
					new CIMProperty("Description", CIMDataType.STRING_T, tag, false),
					new CIMProperty("ElementName", CIMDataType.STRING_T, tag, false),
					new CIMProperty("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
					new CIMProperty("Model", CIMDataType.STRING_T, model, false),
					new CIMProperty("SerialNumber", CIMDataType.STRING_T, serialNum, false),
					new CIMProperty("Name", CIMDataType.STRING_T, tag, false),
					new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { new UnsignedInteger16(2) }, false),
					new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants
							.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),
					new CIMProperty("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
					new CIMProperty("Caption", CIMDataType.STRING_T, tag, false), };
			CIMInstance retInst = new CIMInstance(retOP, retProps);
			// Only the properties named in propList are kept.
			return retInst.filterProperties(propList);
		} catch (Throwable th)
		{
			throw (new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th));
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
	{
		// o must hold the DKC ID string and then the device's RMIObjectCache.
		ProviderLibs.validateVARArgs(new Class<?>[] { 
				String.class,
				RMIObjectCache.class }, o,
				"HITACHI_DKCChassis");

		// this is the DKC chassis unique ID
		String dkcID = (String) o[0];
		RMIObjectCache rmiObj = (RMIObjectCache) o[1];
		String model = rmiObj.getSMISMappingContainer().getModel();
		String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		String tag = createTag(dkcID, model, serialNum);

		CIMProperty<?>[] keys = {
				new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_DKCChassis", true),
				new CIMProperty("Tag", CIMDataType.STRING_T, tag, true) };
		// Scheme, host, port, namespace and XML schema name come from op, so the path is placed
		// under the caller's namespace.
		return (new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DKCChassis", keys, op.getXmlSchemaName()));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{

		// get the managed device for the key
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		// The device was looked up before this try, so a WBEMException from that lookup propagates
		// unwrapped.
		try
		{
			// get the keys
			String ccName = (null != op.getKey("CreationClassName")) ? (String) op.getKey("CreationClassName").getValue() : null;
			// build and make sure there is a match - parse the rest
			String tagKeyValue = (null != op.getKey("Tag")) ? (String) op.getKey("Tag").getValue() : null;
			// CreationClassName must equal DKCChassis exactly (case-sensitive) and a Tag must be
			// present; otherwise the result is not found.
			if ((null != ccName) && ccName.equals("HITACHI_DKCChassis") && (null != tagKeyValue))
			{
				String[] vals = decodeTag(tagKeyValue);
				String ssKeyValue = vals[0];
				String dkcLocation = vals[1];

				// validate
				ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());
				// Both the DKC location and the storage-system name must match the device; if
				// either check fails, control falls through to the final not-found error.
				if (info.isValidDKCLocation(dkcLocation))
				{
					String ssName = device.getStorageSystemName();
					if ((null != ssKeyValue) && ssKeyValue.equals(ssName))
					{
						return (generateInstance(op, propertyList, dkcLocation, device.getRMIObject()));

					}

				}

			} else
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
		} catch (WBEMException we)
		{
			throw we;
		} catch (Throwable th)
		{
			throw (new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th));
		}
		// Reached when a decoded location or name does not match the device.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
