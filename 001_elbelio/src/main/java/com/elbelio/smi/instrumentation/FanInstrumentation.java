/*
 * Exposes two fixed fans per storage device, one named for DKC and one for DKU, as CIM paths and
 * instances built from the device's DK status info. enumerate fetches status info per managed
 * device and emits a reference, an object path or a full instance for each fan whose status info
 * is present. generateObjectPath keys a fan by its name and the device's storage system name, and
 * generateInstance maps the fan status code to an OperationalStatus. getInstance accepts a
 * DeviceID only for a present fan whose rebuilt path matches the request.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DKStatusInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class FanInstrumentation extends BaseInstrumentation
{
	/**
	 * Each name serves as DeviceID, Name, Caption, Description and ElementName, and selects
	 * between DKC and DKU status info.
	 */
	private static final String CV_NAME_DKC = "DKC Fan";
	private static final String CV_NAME_DKU = "DKU Fan";
	
	protected FanInstrumentation()
	{
		super();
	}
	
	/**
	 * refInfo takes priority over isObjectPath, and full instances are built only when neither
	 * applies. A device yields zero, one or two fans depending on which status infos are non-null.
	 * Every failure, including a WBEMException, is wrapped as CIM_ERR_FAILED, stored on the
	 * iterator, and the iterator is closed.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, 
												  String filterQueryLanguage, String filterQuery, boolean continueOnError,
												  boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
		
		try
		{
			for(RMIObjectMapping device:devices)
			{
				// A single status fetch per device serves both fans.
				DKStatusInfo dkInfo = DKStatusInfo.getDKStatusInfo(device.getRMIObject());
				// All the info is here so let's build a Fan instance object for DKC and DKU (if not null)
				if(null != refInfo)
				{
					if(null != dkInfo.getDKCStatusInfo())
					{
						CIMObjectPath retOP = generateObjectPath(op, CV_NAME_DKC,dkInfo);
						refInfo.addReference(iter, retOP);
					}
					if(null != dkInfo.getDKUStatusInfo())
					{
						CIMObjectPath retOP = generateObjectPath(op, CV_NAME_DKU,dkInfo);
						refInfo.addReference(iter, retOP);
					}
				}
				else if(isObjectPath)
				{
					if(null != dkInfo.getDKCStatusInfo())
					{
						CIMObjectPath retOP = generateObjectPath(op, CV_NAME_DKC,dkInfo);
						iter.add(retOP);
					}
					if(null != dkInfo.getDKUStatusInfo())
					{
						CIMObjectPath retOP = generateObjectPath(op, CV_NAME_DKU,dkInfo);
						iter.add(retOP);
					}
				}
				else
				{
					if(null != dkInfo.getDKCStatusInfo())
					{
						iter.add(generateInstance(op, propertyList,CV_NAME_DKC,dkInfo));
					}
					if(null != dkInfo.getDKUStatusInfo())
					{
						iter.add(generateInstance(op, propertyList,CV_NAME_DKU,dkInfo));
					}
				}
			}
		}
		catch(Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			if(null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}
	
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object...o) throws Exception
	{
		// The fan name selects the DKC or DKU status info; if the matching status info
		// is not present, no instance is returned.
		CIMObjectPath	opInstance			= generateObjectPath(op, o);
		// o[0] must be the fan name and o[1] the status info; generateObjectPath above has already
		// validated both types.
		String 			fanName 			= (String)o[0];
		DKStatusInfo 	dkInfo				= (DKStatusInfo)o[1];
		UnsignedInteger16 cvStatus			= null;
		String 			cvDescription[]	= new String[1];
		
		// The starting value never reaches the switch, because each branch either reassigns it,
		// returns null or throws.
		int status = 1;
		
		if(CV_NAME_DKC.equals(fanName))
		{
			if(null != dkInfo.getDKCStatusInfo())
			{
				status = dkInfo.getDKCStatusInfo().getNDKCHWFan();
			}
			else
			{
				return null;
			}
		}
		else if(CV_NAME_DKU.equals(fanName))
		{
			if(null != dkInfo.getDKUStatusInfo())
			{
				status = dkInfo.getDKUStatusInfo().getNDKCHWFan();
			}
			else
			{
				return null;
			}
		}
		else
		{
			// Names other than the two constants are rejected here. getInstance filters them out
			// earlier through isValidDeviceID.
			throw new IllegalArgumentException("Invalid name passed in");
		}
		
		// Map the device fan state to a CIM OperationalStatus value
		switch(status)
		{
		// Status 1 maps to UINT16_TWO with the description for 2, 2 to SIX, 3 to FIVE, 4 to FOUR
		// and 5 to 11. Any other code is only logged, leaving cvStatus and the description element
		// null.
		case 1:
			cvStatus = ProviderConstants.UINT16_TWO;
			cvDescription[0] = ProviderConstants.getOpStatusDescription(2);
			break;
		case 2:
			cvStatus = ProviderConstants.UINT16_SIX;
			cvDescription[0] = ProviderConstants.getOpStatusDescription(6);
			break;
		case 3:
			cvStatus = ProviderConstants.UINT16_FIVE;
			cvDescription[0] = ProviderConstants.getOpStatusDescription(5);
			break;
		case 4:
			cvStatus = ProviderConstants.UINT16_FOUR;
			cvDescription[0] = ProviderConstants.getOpStatusDescription(4);
			break;
		case 5:
			cvStatus = new UnsignedInteger16(11);
			cvDescription[0] = ProviderConstants.getOpStatusDescription(11);
			break;
		default:
			mLogger.severe("Unexpected value fan status: "+status);
			break;
		}
		
		// Key properties are read back from the generated path so the instance and its path always
		// agree.
		CIMProperty<?>[] props =
		{
			opInstance.getKey("SystemName"),
			opInstance.getKey("SystemCreationClassName"),
			opInstance.getKey("CreationClassName"),
			opInstance.getKey("DeviceID"),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, fanName, false),
			new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
			new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
			new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
			new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { cvStatus }, false),
			new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, cvDescription, false), 
			new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, fanName, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, fanName, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fanName, false),
		};
		return new CIMInstance(opInstance, props).filterProperties(propList);
	}
	
	/**
	 * SystemName comes from resolving the status info's serial number to the device's storage
	 * system name. DeviceID is simply the fan name passed in.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object...o) throws Exception
	{
		ProviderLibs.validateVARArgs(new Class[]{String.class,DKStatusInfo.class},o,"HITACHI_Fan");
		String fanName = (String)o[0];
		DKStatusInfo dkInfo = (DKStatusInfo)o[1];
		CIMProperty<?>[] keys =
		{
			new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, fanName, true),
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_Fan", true),
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, RMIObjectMapping.getRMIObjectMapping(dkInfo.getSerialNumber()).getStorageSystemName(), true),
			new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_Fan", (CIMProperty<?>[])keys, op.getXmlSchemaName());
	}
	
	/**
	 * DeviceID must name a fan whose status info exists, and the path rebuilt from it must equal
	 * op under equalsModelPath. A wrong SystemName or class name therefore gives
	 * CIM_ERR_NOT_FOUND, and so does a null generated instance.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		RMIObjectMapping 	device			= ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		CIMProperty<?> 		cpDeviceID		= null;
		
		try
		{
			if(null != (cpDeviceID = op.getKey("DeviceID")))
			{
				String cvDeviceID = (String)cpDeviceID.getValue();
				DKStatusInfo dkInfo = DKStatusInfo.getDKStatusInfo(device.getRMIObject());
				if(isValidDeviceID(cvDeviceID,dkInfo))
				{
					if(op.equalsModelPath(generateObjectPath(op, cvDeviceID, dkInfo)))
					{
						CIMInstance ci = generateInstance(op, propertyList, cvDeviceID, dkInfo);
						if(null != ci)
						{
							return ci;
						}
					}
				}
			}
		}
		catch(WBEMException we)
		{
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	/**
	 * Returns true only for the DKC name with DKC info present, or the DKU name with DKU info
	 * present. For example, "DKU Fan" on a device without DKU info gives false.
	 */
	private boolean isValidDeviceID(String value, DKStatusInfo dkInfo)
	{
		if(CV_NAME_DKC.equals(value))
		{
			if(null != dkInfo.getDKCStatusInfo())
			{
				return true;
			}
		}
		else if(CV_NAME_DKU.equals(value))
		{
			if(null != dkInfo.getDKUStatusInfo())
			{
				return true;
			}
		}
		return false;
	}
}
