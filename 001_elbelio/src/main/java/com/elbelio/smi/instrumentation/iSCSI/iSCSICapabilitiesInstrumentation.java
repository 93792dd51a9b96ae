/*
 * Serves one capabilities instance per managed storage system, describing the iSCSI features it
 * supports and keyed only by an InstanceID equal to the storage system name. enumerate picks the
 * devices, either every one reachable from the object path or the single one named in
 * expectedValues, and emits a reference, path or instance for each. generateObjectPath builds the
 * key from the storage system name, and generateInstance adds fixed capability values. getInstance
 * resolves the device from InstanceID and returns the instance only when the key equals that
 * device's storage system name.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class iSCSICapabilitiesInstrumentation extends BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter ,
			CIMObjectPath op,
			String[] propertyList, 
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo
            ) throws WBEMException {

        // When association parameters are supplied, InstanceID carries the storage system name
        // that must be matched.
        String expSysName = (null != expectedValues) ? (String)expectedValues.get("InstanceID") : null;

        Collection<RMIObjectMapping> devices;  


		// Device selection happens before the try, so its exceptions leave iter untouched. No
		// expectedValues means plain enumeration, while expectedValues without an InstanceID is
		// rejected.
		if (null == expectedValues) {
		    devices = ProviderLibs.getManagedDevicesFromObjectPath(op, "InstanceID");
		}
        else if (null == expSysName){
            throw new WBEMException("iSCSICapabilities called with association parameters, but SystemName was not provided");
        }
        else {

            // The serial number is extracted from the given name, and its mapping's storage system
            // name must match that name ignoring case, otherwise the call fails. On a match only
            // that one device is enumerated.
            String serialNum = ProviderLibs.getSerialFromString(expSysName);
            RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping(serialNum);
            String systemName = mapObj.getStorageSystemName();
            
            if (!expSysName.equalsIgnoreCase(systemName)) {
                throw new WBEMException("iSCSICapabilities called with association parameters, but SystemName was not valid. Expected: " + 
                                systemName + " " + " but got " + expSysName);
            }
            
            devices = new ArrayList<RMIObjectMapping>(1);
            devices.add(mapObj);
        }
        
        try {
            for (RMIObjectMapping device : devices) {
    
                String ssName = device.getStorageSystemName();
                
                if (null != refInfo) {
                    refInfo.addReference(iter, generateObjectPath(op, ssName));
                }
                else if (isObjectPath) {
                    iter.add(generateObjectPath(op, ssName));
                }
                else {
                    iter.add(generateInstance(op, propertyList, ssName));
                }
            }
            
        }
        catch (WBEMException we) {
            // Errors set the exception on the iterator and close it before rethrowing, with
            // non-WBEM errors wrapped as CIM_ERR_FAILED.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        
        // Reached only on success, since both catch blocks rethrow.
        if (null != iter) {
            iter.done();
        }
	}

    
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
	    CIMObjectPath retOP = generateObjectPath(op, o);

		CIMProperty<?>[] keys = retOP.getKeys();
		
        // keys[0] is the single InstanceID key from generateObjectPath; the other values are the
        // same constants for every storage system.
        CIMProperty<?>[] props = {
            keys[0],
            new CIMProperty<UnsignedInteger8>("MinimumSpecificationVersionSupported", CIMDataType.UINT8_T, new UnsignedInteger8((short)0), false),
            new CIMProperty<UnsignedInteger8>("MaximumSpecificationVersionSupported", CIMDataType.UINT8_T, new UnsignedInteger8((short)255), false),
            new CIMProperty<UnsignedInteger16[]>("AuthenticationMethodsSupported", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_FOUR}, false),
            new CIMProperty<UnsignedInteger16[]>("SupportedFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_ZED}, false),
      
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "HITACHI_iSCSICapabilities", false)
        
            };   

        return new CIMInstance(retOP, props).filterProperties(propList);
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {

		// Expects o to hold the storage system name as a String, which becomes the InstanceID key.
		ProviderLibs.validateVARArgs(new Class<?>[] {String.class}, o, "HITACHI_iSCSICapabilities");
        
        String storageSystemName = (String)o[0];

        CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, storageSystemName, true)};

		CIMObjectPath retOP = new CIMObjectPath(op.getScheme(), 
                                        		op.getHost(), 
                                        		op.getPort(),
                                        		op.getNamespace(),
                                        		"HITACHI_iSCSICapabilities",
                                                keys, 
                                        		op.getXmlSchemaName());
        return retOP;
	}
	
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
	        
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

        try {
			String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
			
			if (null != instID) {
				
				String storageSystemName = device.getStorageSystemName();
				
				// This match is case-sensitive, unlike the check in enumerate; a mismatch or a
				// missing key ends in CIM_ERR_NOT_FOUND.
				if (instID.equals(storageSystemName)) {
				    return generateInstance(op, propertyList, storageSystemName);
				}
		 	}	        

	    }
	    catch (WBEMException we) {
	       	throw we;
	    }
	    catch (Throwable th) {
	        throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    }
	    
	    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

 
}
