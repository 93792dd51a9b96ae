/*
 * Resolves the association that links a HITACHI_SnapshotVolumeSetting (Antecedent) to a
 * HITACHI_VolumeView (Dependent), and leaves the generic association handling to
 * BaseAssocInstrumentation. getInstance accepts a requested association path only when two things
 * hold: the setting's InstanceID encodes the same system name and device number as the view's
 * SVSystemName and SVDeviceID keys, and the setting instance still exists. The two search-property
 * methods turn each end's keys into a SystemName and DeviceID table, so both ends are described by
 * the same pair of values.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class SnapshotVolumeSettingVolumeViewInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Registers reference 1 as the Antecedent of class HITACHI_SnapshotVolumeSetting and reference
	 * 2 as the Dependent of class HITACHI_VolumeView, each with its instrumentation looked up by
	 * class name; the reference-1 and reference-2 getters used in getInstance follow this order.
	 */
	protected SnapshotVolumeSettingVolumeViewInstrumentation()
	{
		super(INSTRUMENTED_INSTNAME, 
			  "HITACHI_SnapshotVolumeSetting", "Antecedent", getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeSettingInstrumentation"), 
			  "HITACHI_VolumeView", "Dependent", getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
	}

	private static final String INSTRUMENTED_INSTNAME = "HITACHI_SnapshotVolumeSettingVolumeView";
	
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException 
	{
		// WBEMExceptions, including the not-found one thrown below, pass through unchanged; any
		// other failure becomes CIM_ERR_FAILED with the original as cause.
		try
		{
			// Check to see that both references are filled in 
			String cpnStorageVolumeSetting = this.getReference1PropertyName();
			// A missing key leaves the path null, which falls through to CIM_ERR_NOT_FOUND instead
			// of throwing.
			CIMObjectPath opStorageVolumeSetting = op.getKey(cpnStorageVolumeSetting) != null ? (CIMObjectPath) op.getKey(cpnStorageVolumeSetting).getValue() : null;    

			String cpnVolumeView = this.getReference2PropertyName();
			CIMObjectPath opVolumeView = op.getKey(cpnVolumeView) != null ? (CIMObjectPath) op.getKey(cpnVolumeView).getValue() : null;

			if (null != opVolumeView && null != opStorageVolumeSetting)
			{

				// Verify the CIMObjectPaths are valid
				String instanceIDStorageVolumeSetting = (opStorageVolumeSetting.getKey("InstanceID") != null && opStorageVolumeSetting.getKey("InstanceID").getValue() != null) 
				? (String) opStorageVolumeSetting.getKey("InstanceID").getValue() : null;    

				if (null != instanceIDStorageVolumeSetting)
				{
					// Drops everything up to and including the first separator; when there is no
					// separator, indexOf gives -1 and substring(0) keeps the whole ID.
					instanceIDStorageVolumeSetting = instanceIDStorageVolumeSetting.substring(instanceIDStorageVolumeSetting.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1);
					String systemNameStorageVolumeSetting = ProviderLibs.getAllButEndString(instanceIDStorageVolumeSetting, ProviderConstants.ID_SEPERATOR_AS_CHAR);


					String systemNameVolumeView = (opVolumeView.getKey("SVSystemName") != null && opVolumeView.getKey("SVSystemName").getValue() != null)
					? (String) opVolumeView.getKey("SVSystemName").getValue() : null;    

					// Calling equals on the non-null setting side means a missing SVSystemName
					// simply fails the match.
					if (null != systemNameStorageVolumeSetting && (systemNameStorageVolumeSetting.equals(systemNameVolumeView)))
					{
						String deviceNumberStorageVolumeSetting = ProviderLibs.getEndString(instanceIDStorageVolumeSetting);

						String deviceIDVolumeView = (opVolumeView.getKey("SVDeviceID") != null && opVolumeView.getKey("SVDeviceID").getValue() != null)
						? (String) opVolumeView.getKey("SVDeviceID").getValue() : null;    

						// Like the system-name check, this comparison is case-sensitive, so the
						// device numbers must match exactly.
						if (null != deviceNumberStorageVolumeSetting && (deviceNumberStorageVolumeSetting.equals(deviceIDVolumeView)))
						{
							// Matching keys are not enough: the setting must still exist in its
							// own instrumentation, otherwise the request ends in
							// CIM_ERR_NOT_FOUND.
							if (getReference1Instrumentation().instanceExists(opStorageVolumeSetting))
								return generateInstance(op, propertyList, opStorageVolumeSetting, opVolumeView);
						}
					}
				}
			}
			// No matching association instance for the passed in OP
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());    
		}							 
		catch (WBEMException we) { throw we; }                                              
		catch (Throwable th) { throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); }                                                 
	} //getInstance(CIMObjectPath op, String[] propertyList)                       
	
	/**
	 * Reads the VolumeView keys SVSystemName and SVDeviceID from the given path and stores them
	 * under SystemName and DeviceID.
	 */
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		String[] keys2Get = {"SVSystemName", "SVDeviceID"};
		String[] vals2Set = {"SystemName", "DeviceID"};
		
		for (int x=0; x<keys2Get.length; x++)
		{	
			CIMProperty<?> cpSearchKey = objectName.getKey(keys2Get[x]);
			String val = (null != objectName) && (null != cpSearchKey) ? (String) cpSearchKey.getValue() : null;
			
			// Hashtable rejects null values, so a missing or null key is skipped and the table may
			// hold two, one or no entries.
			if (null != val) hTable.put(vals2Set[x], val);			
		}
		
		return hTable; 
	}

	/**
	 * Splits a SnapshotVolumeSetting InstanceID into the same SystemName and DeviceID pair the
	 * VolumeView side uses; the InstanceID key must be present.
	 */
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
		String deviceID = (String) cpSearchKey.getValue();
		
		// SystemName is the InstanceID with the part up to the first separator and the trailing device number removed.
		hTable.put("SystemName", ProviderLibs.getAllButEndString(deviceID.substring(deviceID.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1), ProviderConstants.ID_SEPERATOR_AS_CHAR));
		
		// DeviceID is the trailing part of the InstanceID, the same device number that getInstance
		// compares against SVDeviceID.
		deviceID = ProviderLibs.getEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		
		hTable.put("DeviceID", deviceID);
			
		return hTable;	
	}

}
