/*
 * Publishes one HITACHI_StatisticsCollection per managed storage device, keyed by the storage
 * system name as InstanceID. enumerate and getInstance both build instances through
 * generateInstance. generateInstance calls generateObjectPath for the key, then adds a fixed
 * five-minute sample interval and the latest port statistic time for the device's serial number.
 * getInstance returns an instance only when the requested InstanceID exactly equals the device's
 * storage system name.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PortStats;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StatisticsCollectionInstrumentation extends BaseInstrumentation
{	
	//***** Super Class Methods *****
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, 
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
                                                                         throws WBEMException
	{
		try
		{        
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);	            
			for (RMIObjectMapping device : devices)
			{		 
			    // The full instance is built for every device even when only paths or references
			    // are wanted, so a failure in the statistics lookup also stops path-only
			    // enumeration.
			    CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());
			    if(null != refInfo)
			    {
			    	refInfo.addReference(iter, ci.getObjectPath());
			    }
			    else if(isObjectPath)
			    {
			    	iter.add(ci.getObjectPath());
			    }
			    else
			    {
			    	iter.add(ci);
			    }
			}
		} 
		catch (WBEMException we)
		{
			if (null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) { iter.setException(we); iter.close(); }
			throw we;
		}
		// Placed after the try so it runs only when no exception escaped, since both catch blocks
		// rethrow.
		if (null != iter)
			iter.done();        	     
	} //enumerate(CustomCloseableIterator<?> iter,...)            

	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws WBEMException
	{
		// Any failure, including a WBEMException from generateObjectPath, is rewrapped here as
		// CIM_ERR_FAILED with the original as cause.
		try
		{
			CIMObjectPath retOP = generateObjectPath(op, o);            
			RMIObjectCache rmiObj = (RMIObjectCache) o[0];     
	        
	        CIMProperty<?>[] keys = retOP.getKeys();
	        // SampleInterval uses the CIM interval layout ddddddddhhmmss.mmmmmm:000, so 00000000
	        // days, 00 hours, 05 minutes and 00 seconds gives five minutes; TimeLastSampled is
	        // looked up by the device serial number.
	        CIMProperty<?>[] props = {keys[0],
	        						new CIMProperty("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false),
	        						new CIMProperty("TimeLastSampled", CIMDataType.DATETIME_T, PortStats.getMaxPortStatisticTime(rmiObj.getSMISMappingContainer().getSerialNumber()), false),
	        						new CIMProperty("Caption", CIMDataType.STRING_T, "HITACHI_StatisticsCollection", false),
	        						new CIMProperty("Description", CIMDataType.STRING_T, "HITACHI_StatisticsCollection", false),
	        						new CIMProperty("ElementName", CIMDataType.STRING_T, "HITACHI_StatisticsCollection", false)};
	        
			return new CIMInstance(retOP, props).filterProperties(propertyList);                
		} 
		catch (Throwable th) { throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); }
	} //generateInstance(CIMObjectPath op, String[] propertyList, Object... o)   
	    
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException
	{
		//Validate objects
		Class<?>[] classArray = {RMIObjectCache.class};
		ProviderLibs.validateVARArgs(classArray, o, "HITACHI_StatisticsCollection");                
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];
		String name = null; 
		// A failure while reading the name becomes CIM_ERR_FAILED, so no path is built from an
		// unread name.
		try { name = rmiObj.getSMISMappingContainer().getStorageSystemName(); }
		catch (Exception e) { throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e); }
		CIMProperty<?>[] keys = {new CIMProperty("InstanceID", CIMDataType.STRING_T, name, true)};            
		CIMObjectPath retOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_StatisticsCollection", keys, op.getXmlSchemaName());                                                    
		return retOP;                       
	} //generateObjectPath(CIMObjectPath op, Object... o)

	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		// The device lookup sits outside the try, so its exceptions propagate without rewrapping.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");			
		try
		{
			String name = device.getStorageSystemName();           	
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			String instIDVal = (null != cpInstID) ? (String)cpInstID.getValue() : null;
			// This is an exact, case-sensitive match against the device's storage system name; a
			// missing key or any difference gives CIM_ERR_NOT_FOUND.
			if ((null != instIDVal) && (instIDVal.equals(name)))
			{
				return generateInstance(op, propertyList, device.getRMIObject());
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, (op != null) ? op.toString() : null);
		}
		catch (WBEMException we) { throw we; }
		catch (Throwable th) { throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); }
	}
} //class
