/*
 * Defines the association that links an imported storage extent (Antecedent) to an array group
 * (Dependent), handing the instrumentation objects of both referenced classes to the base
 * association class. It supplies zeroed extent properties for each association instance. For
 * either reference, it turns an object path's DeviceID and SystemName keys into search properties,
 * with DeviceID searched under the name InstanceID.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public final class ArrayGroupBasedOnImportedStorageExtentInstrumentation extends BaseAssocInstrumentation{
	/**
	 * Class names, role names and instrumentation objects are passed in reference order: first the
	 * Antecedent extent, then the Dependent array group, matching the Reference1 and Reference2
	 * methods below.
	 */
	protected ArrayGroupBasedOnImportedStorageExtentInstrumentation(){
		super(
			"HITACHI_ArrayGroupBasedOnImportedStorageExtent",
			"HITACHI_ImportedStorageExtent", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"),
			"HITACHI_ArrayGroup", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation")
			);
	}

	/**
	 * Each call builds a new array in which StartingAddress and EndingAddress are zero uint64
	 * values and OrderIndex is a zero uint16.
	 */
	@Override
	public CIMProperty<?>[] getAdditionalProperties(){
		//Default values for the extent properties of the association.
		CIMProperty<?>[] ret = new CIMProperty<?>[]{
				new CIMProperty(
					"StartingAddress",
					CIMDataType.UINT64_T, 
					ProviderConstants.UINT64_ZED,
					false
				),
				new CIMProperty(
					"EndingAddress",
					CIMDataType.UINT64_T,
					ProviderConstants.UINT64_ZED,
					false
				),
				new CIMProperty(
					"OrderIndex",
					CIMDataType.UINT16_T,
					ProviderConstants.UINT16_ZED,
					false
				)
		};

		return ret;
	}

	@Override
	public Hashtable<String,Object> getReference1SearchProperties(CIMObjectPath objectName){
		// Hashtable rejects null values, so a key that is absent or null in the path is left out,
		// and a path with neither key gives an empty table.
		Hashtable<String,Object> hTable = new Hashtable<String,Object>();

		//The DeviceID of the path is searched as InstanceID.
		CIMProperty<?> cpSearchKey = objectName.getKey("DeviceID"); 
		String deviceID = (null != objectName && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
		if (null != deviceID) hTable.put("InstanceID", deviceID);
		
		cpSearchKey = objectName.getKey("SystemName");
		String sysName = (null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
		if (null != sysName) hTable.put("SystemName", sysName);
		
		return hTable;
	}
	
	@Override
	public Hashtable<String,Object> getReference2SearchProperties(CIMObjectPath objectName){
		// Uses the same mapping as the Antecedent side: a path with DeviceID "X" and SystemName
		// "S" yields {InstanceID=X, SystemName=S}.
		Hashtable<String,Object> hTable = new Hashtable<String,Object>();

		//The DeviceID of the path is searched as InstanceID.
		CIMProperty<?> cpSearchKey = objectName.getKey("DeviceID");
		String deviceID = (null != objectName && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
		if (null != deviceID) hTable.put("InstanceID", deviceID);
		
		cpSearchKey = objectName.getKey("SystemName");
		String sysName = (null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
		if (null != sysName) hTable.put("SystemName", sysName);
		
		return hTable;
	}
	
}
