/*
 * Serves a CIM association that links a composite LDEV extent (the first reference, given the
 * "Antecedent" property) to a thin provisioning volume composite extent (the second reference,
 * given the "Dependent" property). enumerate asks DeviceNumber.getDNs, for each managed device, to
 * stream AOUVOL device numbers into a Callback. The Callback turns each one into an association
 * path or instance through addCompositeDN. assocEnumerate returns the far endpoint for a given
 * endpoint, refEnumerate returns the association objects, and getInstance checks that a given pair
 * of keys really belongs together. When any of these entry points fails, it stores a WBEMException
 * on the iterator and closes it; it calls done only when no error occurred.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation
        extends BaseAssocInstrumentation {
    /**
     * Matched case-insensitively against assocName in assocEnumerate and refEnumerate. Any other
     * association name yields an empty but completed result.
     */
    private static final String CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT =
	    "HITACHI_ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtent";
	
    private static final String CCN_ANTECEDENT = "HITACHI_CompositeLDEVExtent";
    private static final String CCN_DEPENDENT = "HITACHI_ThinProvisioningVolumeCompositeExtent";
    
    /**
     * Receives device numbers one at a time from DeviceNumber.getDNs and writes the matching
     * associations into the wrapped iterator, using the settings captured at construction.
     */
    private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
	protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList) {
	    super(iter, isObjectPath, refInfo, op, propertyList);
	}

	/**
	 * Returns false only when the iterator is already closed. A failure while adding an item still
	 * returns true for that item, but because the iterator is then closed, the next call returns
	 * false.
	 */
	public boolean returnItem(E item) {
	    boolean ret  = true;
	    if (!mIter.isClosed()) {
		try {
		    // A null item adds nothing and still counts as handled.
		    if(null != item) {
			addCompositeDN(mIter, mOP, item, mIsObjectPath, mPropertyList);
		    }
		} catch (Exception e) {
		    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		    mIter.setException(we);
		    mIter.close();
		} catch (Throwable th) {
		    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		    mIter.setException(we);
		    mIter.close();
		}	
	    } else {
		ret = false;
	    }
	    return ret; 
	}
    }
	
    /**
     * The two endpoint instrumentations are looked up by fully qualified class name. The
     * constructor passes the antecedent class, property and instrumentation before the dependent
     * ones, and the reference1 and reference2 accessors used below follow that order.
     */
    protected ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation() {
	super(CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT,
	      CCN_ANTECEDENT,
	      "Antecedent",
	      BaseInstrumentation.getInstrumentationInstance(
		      "com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"),
	      CCN_DEPENDENT,
	      "Dependent",		
	      BaseInstrumentation.getInstrumentationInstance(
		      "com.elbelio.smi.instrumentation.ThinProvisioningVolumeCompositeExtentInstrumentation"));
    }
    
    /**
     * Adds the association between the composite extent and the LDEV extent of device 'dn' to 'iter'
     * @param iter Receives a CIMObjectPath or CIMInstance depending on the value of isObjectPath
     * @param op is the object path used to build the references
     * @param dn Composite device to build the association for
     * @param isObjectPath true to add object paths, false to add instances
     * @param propertyList properties to include in generated instances
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void addCompositeDN(CustomCloseableIterator<?> iter, CIMObjectPath op, DeviceNumber dn, boolean isObjectPath, String[] propertyList) throws Exception {
	// A null path or device number adds nothing and raises no error.
	if(null != op && null != dn) {
	    CIMObjectPath opCompLDev = null;
	    // Both endpoint paths are built from the same device number, so each association pairs the
	    // two extent views of one device.
	    opCompLDev = getReference2Instrumentation().generateObjectPath(op, dn);
	    CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op, dn);
	    // isObjectPath chooses between a bare association path and a full instance filtered by
	    // propertyList.
	    if(isObjectPath) {
		iter.add(generateObjectPath(op, opLDev, opCompLDev));
	    } else {
		iter.add(generateInstance(op, propertyList, opLDev, opCompLDev));
	    }
	}
    }
	
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
	try {
	    // First case: the caller holds a composite LDEV extent, and role and resultRole are null
	    // or match. The result is the dependent endpoint, not the association.
	    if (null != assocName && CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName()) &&
		    objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
		    (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
		    (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
		//If the passed in OP is for antecedent, We should only add components that are AoU volumes. 
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
		// Without a DeviceID key, or with a null value, nothing is added, but done is still called
		// below, so the result is empty rather than an error.
		CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");                    	
		if(null != deviceIDProp) {
		    String deviceID = (String)deviceIDProp.getValue();
		    if(null != deviceID) {
			DeviceNumber dnLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
			// A dependent is returned only if the head device found for this DeviceID exists and
			// is an AOU volume.
			if(null != dnLDEV && dnLDEV.isAOUVol()) {
			    if (isObjectPath) {
	        	        iter.add(getReference2Instrumentation().generateObjectPath(objectName, dnLDEV));
	                    } else {
	            	        iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, dnLDEV));
	                    }
			}
		    }
		}
	    } else if(null != assocName && CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName()) &&
		    objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
		    (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
		CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");                    	
		if(null != deviceIDProp) {
		    String deviceID = (String) deviceIDProp.getValue();
		    if(null != deviceID) {
			DeviceNumber dn = DeviceNumber.find(deviceID, true, device.getRMIObject());
			if(null != dn) {
			    Long[] compDNs = dn.getCompositeComponents();
			    if(null != compDNs && compDNs.length > 0) {
				for (Long compDN : compDNs) {
				    DeviceNumber dnLDEV = DeviceNumber.find(compDN.toString(), false, device.getRMIObject());
				    if(null != dnLDEV) {
					if (isObjectPath) {
        		        	    iter.add(getReference1Instrumentation().generateObjectPath(objectName, dnLDEV));
					} else {
					    iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, dnLDEV));
					}
				    }
				}
			    } else {
				if (isObjectPath) {				    
	                            iter.add(getReference1Instrumentation().generateObjectPath(objectName, dn));
				} else {
                	            iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, dn));
				}
			    }
			}
		    }
		}	
	    }
	} catch (WBEMException we) {
	    // The error is recorded on the iterator and the iterator closed before rethrowing, so a
	    // consumer reading the iterator also sees the failure.
	    if(null != iter) {
			iter.setException(we);
			iter.close();
		}
		throw we;
	} catch (Throwable th) {
	    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		if(null != iter) {
		    iter.setException(we);
		    iter.close();
		}
		throw we;
	}
	// Reached only without an exception, including when neither case matched.
	if(null != iter) {
	    iter.done();
	}
    }

    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
	// Only devices whose SystemName agrees with expectedValues are visited.
	List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
	PassthruIterator<?> deviceIter = new PassthruIterator(iter);
	try {
	    for(RMIObjectMapping device : devices) {
		//This call will find composite devices that are configured from AoUVOL components
		@SuppressWarnings("rawtypes")
	        Callback callback = new Callback(deviceIter, isObjectPath, refInfo, op, propertyList);		
		// The callback's false return, after the iterator closes, is its only way of signalling
		// that no more items are wanted.
		DeviceNumber.getDNs(device.getRMIObject(), callback, (short)-1, true, VolumeTypeEnum.AOUVOL);
	    }
	} catch (WBEMException we) {
    	    if(null != iter) {
		iter.setException(we);
		iter.close();
	    }
	    throw we;
	} catch (Throwable th) {
    	    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    	    if(null != iter) {
		iter.setException(we);
		iter.close();
	    }
    	    throw we;
	} finally {
    	    // The error paths above have already closed iter, so done runs only on success or if
    	    // nothing closed the iterator.
    	    if(null != iter && !iter.isClosed()) {
		iter.done();
	    }
	}
    }

    @Override
    public CIMProperty<?>[] getAdditionalProperties() {
        // Three non-key numeric properties, each set to a zero constant of its CIM type, added to
        // every generated association instance.
        return new CIMProperty<?>[]{
                new CIMProperty("StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                new CIMProperty("EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                new CIMProperty("OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false)
        };
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
	try {
	    // A missing Antecedent or Dependent key leaves its path null and leads straight to
	    // CIM_ERR_NOT_FOUND.
	    CIMObjectPath lDevOP = (null != op.getKey(this.getReference1PropertyName())) ? (CIMObjectPath)op.getKey(this.getReference1PropertyName()).getValue(): null;
	    CIMObjectPath opTPVolCompExt = ((null != op.getKey(this.getReference2PropertyName())) ? (CIMObjectPath)op.getKey(this.getReference2PropertyName()).getValue(): null);
	    if(null != opTPVolCompExt && null != lDevOP) {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opTPVolCompExt, "SystemName");
		String tpVolCompExtDeviceID = (String) opTPVolCompExt.getKeyValue("DeviceID");	
		String lDevDeviceID = (String) lDevOP.getKeyValue("DeviceID");
		
		String tpVolCompExtCCName = (String) opTPVolCompExt.getKeyValue("CreationClassName");
		String tpVolCompExtSCCName = (String) opTPVolCompExt.getKeyValue("SystemCreationClassName");
		String tpVolCompExtSysNameKeyVal = (String) opTPVolCompExt.getKeyValue("SystemName");
		
		String lDevCCName = (String) lDevOP.getKeyValue("CreationClassName");
		String lDevSCCName = (String) lDevOP.getKeyValue("SystemCreationClassName");
		String lDevSysNameKeyVal = (String) lDevOP.getKeyValue("SystemName");
		
		// Both paths must name the expected classes exactly (case-sensitive here, unlike the
		// enumeration methods), both systems must be "HITACHI_StorageSystem", and the SystemName
		// values must be equal.
		if ((null != tpVolCompExtCCName && tpVolCompExtCCName.equals(this.getReference2ClassName())) &&
			(null != tpVolCompExtSCCName && tpVolCompExtSCCName.equals("HITACHI_StorageSystem")) &&
			(null != tpVolCompExtSysNameKeyVal  && tpVolCompExtSysNameKeyVal.equals(lDevSysNameKeyVal)) &&
			(null != lDevCCName && lDevCCName.equals(this.getReference1ClassName()) &&
				 (null != lDevSCCName && lDevSCCName.equals("HITACHI_StorageSystem")))) {
	
		    DeviceNumber dn = DeviceNumber.find(tpVolCompExtDeviceID, true, device.getRMIObject());
		    if(null != dn) {
			CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(op, dn);
			// Matching DeviceIDs pair the device with itself. This is checked before components,
			// so it applies even to a device that has components.
			if(tpVolCompExtDeviceID.equals(lDevDeviceID)) {
			    CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op, dn);
			    return generateInstance(op, propertyList, opLDev, opCompLDev);
			} else {
			    // Otherwise the antecedent must be one of the device's components, compared as
			    // decimal strings. For example, dependent "100" with components [12, 13] and
			    // antecedent "13" matches the second component, but "013" matches nothing.
			    Long[] compDNs = dn.getCompositeComponents();
			    if(null != compDNs && compDNs.length > 0) {
				for (Long compDN : compDNs) {
				    if(null != compDN && compDN.toString().equals(lDevDeviceID)) {
					DeviceNumber dnLDEV = DeviceNumber.find(compDN.toString(), false, device.getRMIObject());
					if(null != dnLDEV) {
					    CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(op, dn);
					    // The antecedent path comes from the component's device number and the
					    // dependent path from the composite device number.
					    return generateInstance(op, propertyList, getReference1Instrumentation().generateObjectPath(op, dnLDEV), opCompLDev);
					}
				    }				    
				}
			    }
			}			
		    }			
		}
	    }
	} catch (WBEMException we) {
	    // WBEMExceptions pass through unchanged; any other Throwable becomes CIM_ERR_FAILED with
	    // the cause attached.
	    throw we;
	} catch (Throwable t) {
	    throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
	}
        // Reached whenever a key, class, system or component check fails, or a lookup returns
        // null.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
	// Builds a one-entry table that keys the dependent search by the DeviceID key of the given
	// path.
	Hashtable<String, Object> hTable  = new Hashtable<String, Object>();
	String name = (null != objectName) && (null != objectName.getKey("DeviceID")) ? (String) objectName.getKey("DeviceID").getValue() : null;
	hTable.put("DeviceID", name);
	return hTable;
    }

 
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
	try {
	    // Unlike assocEnumerate, only role is checked here, because the association objects
	    // themselves are returned.
	    if (null != assocName && CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENTBASEDONCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName())) {
		String deviceID = null;
		CIMProperty<?> deviceIDProp = null;
		if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))){
		    // The antecedent must exist according to its own instrumentation before any
		    // association is built.
		    if(getReference1Instrumentation().instanceExists(objectName)) {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
			deviceIDProp = objectName.getKey("DeviceID");                    	
			if(null != deviceIDProp) {
			    deviceID = (String) deviceIDProp.getValue();
			    // The antecedent path uses the device found directly by DeviceID, while the
			    // dependent path uses the head device below.
			    DeviceNumber data = DeviceNumber.find(deviceID, device.getRMIObject());
			    CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath(objectName, data);
			    //In call generateObjectPath/generateInstance very important that DeviceNumber is set to composite LDEV
			    DeviceNumber dnCompLDEV = DeviceNumber.findHeadLUSE(deviceID, device.getRMIObject());
			    // Only head devices that are AOU volumes produce an association; otherwise nothing
			    // is added.
			    if(null != dnCompLDEV && dnCompLDEV.isAOUVol()) {
				CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath(objectName, dnCompLDEV);
				if (isObjectPath) {
				    iter.add(generateObjectPath(objectName, opLDev, opCompLDev));
				} else {
                                    iter.add(generateInstance(objectName, propertyList, opLDev, opCompLDev));
				}
			    }
			}
		    }
		} else if  (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
		    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
		    deviceIDProp = objectName.getKey("DeviceID");                    	
		    if(null != deviceIDProp) {
			deviceID = (String) deviceIDProp.getValue();
	        	if(null != deviceID) {
	        	    BaseDeviceNumber dn = DeviceNumber.find(deviceID, true, device.getRMIObject());
	        	    addCompositeDN(iter, objectName, (DeviceNumber)dn, isObjectPath, propertyList);
	        	}
		    }
		}
	    } 
    	} catch (WBEMException we) {
	    if(null != iter) {
		iter.setException(we);
		iter.close();
	    }
	    throw we;
	}catch (Throwable th) {
	    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    // Only refEnumerate logs unexpected failures at SEVERE level before wrapping them as
	    // CIM_ERR_FAILED.
	    mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
	    if(null != iter) {
		iter.setException(we);
		iter.close();
	    }
	    throw we;
	}
	// As in assocEnumerate, done marks a successful, possibly empty, result.
	if(null != iter) {
	    iter.done();
	}
    }
}
