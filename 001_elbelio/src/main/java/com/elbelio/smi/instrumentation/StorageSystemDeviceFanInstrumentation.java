/*
 * Serves an association between storage systems (GroupComponent) and fans (PartComponent), using
 * the storage system and fan instrumentations given to the base constructor. getInstance checks
 * that the two references in a requested path belong to the same storage system and that the fan
 * still exists before building the association. The two search-property methods turn a key of one
 * end into the SystemName property used to find the other end, treating the storage system's Name
 * and the fan's SystemName as the same value.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageSystemDeviceFanInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * constructor
	 */
	protected StorageSystemDeviceFanInstrumentation()
	{
		super("HITACHI_StorageSystemDeviceFan",
			  "HITACHI_StorageSystem",
			  "GroupComponent",
			  getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
			  "HITACHI_Fan",
			  "PartComponent",
			  getInstrumentationInstance("com.elbelio.smi.instrumentation.FanInstrumentation"));
	}
	
	/**
	 * @param op
	 * @param propertyList
	 * @return CIMInstance
	 * @throws WBEMException
	 */
	@Override
	public CIMInstance getInstance(
		CIMObjectPath op,
		String[] propertyList)
		throws WBEMException
	{
		// Yields an instance only when both references are present, the storage system's Name
		// equals the fan's SystemName ignoring case, and the fan lookup succeeds; anything else
		// ends in CIM_ERR_NOT_FOUND, and non-WBEM failures become CIM_ERR_FAILED.
		try
		{
			String cpnStorageSystem = getReference1PropertyName();
			
			CIMObjectPath opStorageSystem =
				(null != op.getKey(cpnStorageSystem))
				? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue()
				: null;
					
			String cpnFan = getReference2PropertyName();
				
			CIMObjectPath opFan =
				(null != op.getKey(cpnFan))
				? (CIMObjectPath)op.getKey(cpnFan).getValue()
				: null;
				
			if((null != opFan) && (null != opStorageSystem))
			{
				//check the SystemName
				String ssName =
					((null != opStorageSystem.getKey("Name"))
					 && (null != opStorageSystem.getKey("Name").getValue()))
					 ? (String)opStorageSystem.getKey("Name").getValue()
					 : null;
			
				if(null != ssName)
				{
					String ssNameFan =
						((null != opFan.getKey("SystemName"))
						 && (null != opFan.getKey("SystemName").getValue()))
						 ? (String)opFan.getKey("SystemName").getValue()
						 : null;
					
					if(ssName.equalsIgnoreCase(ssNameFan))
					{
						CIMInstance instFan = null;
						try
						{
							instFan = getReference2Instrumentation().getInstance(opFan, null);
						}
						catch(WBEMException we)
						{
							// Only a not-found from the fan lookup is absorbed, becoming the
							// not-found thrown at the end.
							if(we.getID() != WBEMException.CIM_ERR_NOT_FOUND)
								throw we;
						}
						
						if(null != instFan)
						{
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
						
							// The storage system reference is rebuilt from the managed device
							// found by its Name key, and the fan reference is the path of the
							// instance just read.
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
						
							return generateInstance(op, propertyList, opStorageSystem, instFan.getObjectPath());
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
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
									th.toString(),
									null,
									th);
		}
		
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
								op.toString());
	}

	/**
	 * @param opRef2
	 * @return Hashtable<String,Object>
	 */
	@Override
	public Hashtable<String,Object> getReference1SearchProperties(CIMObjectPath opRef2)
	{
		// Returns an empty map when the fan path has no SystemName key or its value is null; the
		// null check also matters because Hashtable rejects null values.
		Hashtable<String,Object> ret = new Hashtable<String,Object>();
		
		CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
		
		if(null != cpSysName)
		{
			String sysName = (String)cpSysName.getValue();
			
			if(null != sysName)
				ret.put("SystemName", sysName);
		}
		
		return ret;
	}

	/**
	 * @param opRef1
	 * @return Hashtable<String,Object>
	 */
	@Override
	public Hashtable<String,Object> getReference2SearchProperties(CIMObjectPath opRef1)
	{
		// Maps a storage system's Name onto SystemName, e.g. Name=SS1 gives {SystemName=SS1}; a
		// missing key or null value leaves the map empty.
		Hashtable<String,Object> ret = new Hashtable<String,Object>();
		
		CIMProperty<?> cpName = opRef1.getKey("Name");
		
		if(null != cpName)
		{
			String name = (String)cpName.getValue();
			
			if(null != name)
				ret.put("SystemName", name);
		}
		
		return ret;
	}
}
