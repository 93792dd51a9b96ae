/*
 * Publishes one HITACHI_SoftwareIdentity per managed storage device, describing its DKC main
 * microcode. The InstanceID key and VersionString both come from getVersionValue, which joins the
 * storage system name and the microcode version; the other properties are fixed constants.
 * enumerate and getInstance both go through generateInstance, which calls generateObjectPath, so
 * the identity rules live in one place. getInstance returns the instance only when the requested
 * InstanceID matches the generated one, ignoring case.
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
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfo;

public class SoftwareIdentityInstrumentation extends BaseInstrumentation
{
	//***** Class Variables  
	private static final UnsignedInteger16[] CPV_CLASSIFICATIONS = { ProviderConstants.UINT16_TEN };
	private static final String[] CPV_CLASSIFICATIONSDESC = { "Firmware" };
	private static final String CPV_GENERAL = "DKC Main Microcode";
	private static final UnsignedInteger16 CPV_HEALTHSTATE = ProviderConstants.UINT16_FIVE; //Health OK
	private static final UnsignedInteger16[] CPV_OPERATIONALSTATUS = { ProviderConstants.UINT16_TWO };
	private static final String[] CPV_STATUSDESC = { "OK" };
	private static final String[] CPV_TARGETOS = { "Dedicated" };
	
	// Format: StorageSystemName, ID separator, DKC main microcode version
	public static String getVersionValue(RMIObjectCache rmiObj)
	{
		StringBuilder ret = new StringBuilder();
		// Errors are logged and swallowed, so the string keeps whatever was appended before the
		// failure; if only the subsystem lookup throws, the result is the system name plus a
		// trailing separator.
		try
		{
			RMIObjectMapping device = rmiObj.getSMISMappingContainer();
			ret = ret.append(device.getStorageSystemName());
			ret = ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			Robj_interface_DISKgetSubsystemInfo sysInfo = rmiObj.getSMISMappingContainer().getSubsystemInfo();
			// With no subsystem info the result ends in the separator and carries no version.
			if(sysInfo != null)
			{
				ret = ret.append(sysInfo.getStrDKCMainVersion());
			}
		}
		catch (Exception e)
		{
			mLogger.log(Level.SEVERE, "Exception getting subsystem info", e);
		}
		// UNKNOWN appears only when nothing at all was appended, meaning the failure came before
		// the system name was added.
		if(ret.length() < 1)
			ret = ret.append("UNKNOWN");
		return ret.toString();
	}
	
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, 
	          String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		try
		{					  	
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"SystemName", "InstanceID"});	
			for (RMIObjectMapping device : devices)
			{		  				
				// A reference collector takes precedence over isObjectPath; the full instance is
				// built only when neither applies.
				if(null != refInfo)
				{
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				}
				else if(isObjectPath)
				{
					iter.add(generateObjectPath(op, device.getRMIObject()));
				}
				else
				{
					iter.add(generateInstance(op, propertyList, device.getRMIObject()));
				}
			}
		
			// done() is reached only after every device was emitted; on failure the iterator
			// instead receives the exception and is closed before the rethrow.
			if (null != iter)
				iter.done();				
		}
		catch (WBEMException we)
		{
			if (null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}
		catch (Throwable th)
		{
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED, so the iterator and the caller see
			// a single exception type.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}             
	} //enumerate(CustomCloseableIterator<?> iter,...)    

	/**
	 * keys[0] is the InstanceID built by generateObjectPath, so the instance carries its own key;
	 * VersionString comes from a second getVersionValue call.
	 */
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception
	{
		CIMObjectPath retOP = generateObjectPath(op, o);
	
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];
		String version = getVersionValue(rmiObj);
	        
        CIMProperty<?>[] keys = retOP.getKeys();
        CIMProperty<?>[] props = {keys[0],
        						new CIMProperty("VersionString", CIMDataType.STRING_T, version, false),
        						new CIMProperty("TargetOperatingSystems", CIMDataType.STRING_ARRAY_T, CPV_TARGETOS, false),
        						new CIMProperty("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
        						
        						new CIMProperty("Classifications", CIMDataType.UINT16_ARRAY_T, CPV_CLASSIFICATIONS, false),
        						new CIMProperty("ClassificationDescriptions", CIMDataType.STRING_ARRAY_T, CPV_CLASSIFICATIONSDESC, false),
        						new CIMProperty("Name", CIMDataType.STRING_T, CPV_GENERAL, false),
        						new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, CPV_OPERATIONALSTATUS, false),
        						new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, CPV_STATUSDESC, false),
        						new CIMProperty("HealthState", CIMDataType.UINT16_T, CPV_HEALTHSTATE, false),
        						new CIMProperty("Caption", CIMDataType.STRING_T, CPV_GENERAL, false),
        						new CIMProperty("Description", CIMDataType.STRING_T, CPV_GENERAL, false),
        						new CIMProperty("ElementName", CIMDataType.STRING_T, CPV_GENERAL, false)};
        
        return new CIMInstance(retOP, props).filterProperties(propList);               
	} //generateInstance(CIMObjectPath op, String[] propList, Object... o)                   
	
	// InstanceID is the version value: StorageSystemName, ID separator, DKC main microcode version
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
	{
		//Validate objects
		Class<?>[] classArray = {RMIObjectCache.class};
		// Checks o against the single expected type, RMIObjectCache, before the cast below.
		ProviderLibs.validateVARArgs(classArray, o, "HITACHI_SoftwareIdentity");
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];		
		String name1 = getVersionValue(rmiObj);
		
		CIMProperty<?>[] keys = {new CIMProperty("InstanceID", CIMDataType.STRING_T, name1, true)};	
		// Scheme, host, port, namespace and schema are copied from the request; only the class
		// name and key are set here.
		CIMObjectPath retOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_SoftwareIdentity", keys, op.getXmlSchemaName());            
	
		return retOP;                                        
	}
	
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException 
	{
		// The device lookup sits outside the try, so whatever it throws is not rewrapped here.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");	
		try
		{
			CIMInstance ret = generateInstance(op, propertyList, device.getRMIObject());	           
	        CIMProperty<?> cpInstID = op.getKey("InstanceID");
        	//The InstanceID passed in must match the InstanceID returned.
        	if (null != cpInstID)
        	{
				String cvInstanceID = (String) cpInstID.getValue();
				// The comparison ignores case, so a request for "abc<sep>X1" matches a generated
				// "ABC<sep>x1"; a missing or null requested InstanceID, or any mismatch, falls to
				// CIM_ERR_NOT_FOUND.
				if ((null != cvInstanceID) && (cvInstanceID.equalsIgnoreCase((String) ret.getObjectPath().getKeyValue("InstanceID"))))
					return ret;
        	}
			// The InstanceID passed in didn't match the one passed back
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
		}                                                                        
		catch (WBEMException we) { throw we; }                                              
		catch (Throwable th) { throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); }                                                 
	} //getInstance(CIMObjectPath op, String[] propertyList)                       	
} // end class
