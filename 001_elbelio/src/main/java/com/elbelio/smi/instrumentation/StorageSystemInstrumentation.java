/*
 * Builds CIM instances and object paths for the storage system class from cached RMI device
 * mappings. enumerate selects the managed devices, turns each into an instance through
 * generateInstance, and hands the result to a reference collector, or adds a path or a full
 * instance to the iterator. generateInstance gets its two keys from generateObjectPath, and
 * getInstance resolves a device from the Name key before calling generateInstance. On failure the
 * iterator is given the exception and closed, and other throwables are rethrown as WBEMException
 * code 1.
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

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageSystemInstrumentation extends BaseInstrumentation {

    /**
     * Label for the second OtherIdentifyingInfo entry; IdentifyingDescriptions is read index by
     * index against OtherIdentifyingInfo.
     */
    private static final String CV_VENDORDISPLAYARRAYTYPESERIAL = "Vendor+Model+Serial";
    

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, 
							String filterQueryLanguage, String filterQuery, boolean continueOnError,
							boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {

			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"Name",expectedValues, new String[]{"SystemName","Name"});

			CIMInstance ci;
			for(RMIObjectMapping device : devices) {
				ci = this.generateInstance(op, propertyList, device.getRMIObject());
				// A non-null refInfo takes precedence over isObjectPath: only the path goes to
				// refInfo, which adds to iter itself, so an association enumeration can wrap each
				// path into a reference.
				if(null != refInfo) {
					refInfo.addReference(iter, ci.getObjectPath());
				}
				else if(isObjectPath) {
					iter.add(ci.getObjectPath());
				}
				else {
					iter.add(ci);
				}
			}

		} catch (WBEMException we) {
			// Recording the error and closing the iterator before rethrowing lets its consumer see
			// the failure.
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			// Any non-WBEM failure is wrapped with code 1, the generic failure code of
			// WBEMException.
			WBEMException we = new WBEMException(1, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when the loop finished without throwing, so a failed enumeration is closed,
		// never marked done.
		if(null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... args) throws WBEMException {
		// Built first because generateObjectPath validates args before args[0] is cast on the next
		// line.
		CIMObjectPath retOP = this.generateObjectPath(op, args);
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		try {
			RMIObjectMapping device = rmiObj.getSMISMappingContainer();
			String model = device.getModel();
			String serialNumber = device.getSerialNumber();
			// Both entries hold the same string: the fixed prefix, then model and serial joined by
			// '+'. For example, model M and serial 123 give the prefix followed by "+M+123",
			// twice.
			String[] otherID = new String[] {
					"HITACHI+"+model+"+"+serialNumber,
					"HITACHI+"+model+"+"+serialNumber
			};
			String[] otherIDDesc = new String[] {
					"T10 Target Name Type 1",
					CV_VENDORDISPLAYARRAYTYPESERIAL
			};
			// For a storage system named S1 this yields "StorageSystem:S1", which is used for
			// Caption, Description and ElementName.
			StringBuilder poolID = new StringBuilder("StorageSystem:");
			poolID = poolID.append(device.getStorageSystemName());

			String value = poolID.toString();
			// keys[0] is CreationClassName and keys[1] is Name, in the order generateObjectPath
			// builds them. Reordering them there would swap them here.
			CIMProperty<?>[] keys = retOP.getKeys();
			CIMProperty<?>[] props = new CIMProperty<?>[] {
					keys[0],
					keys[1],
					new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "Other",false),
					new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, otherID,false),
					new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, otherIDDesc,false),
					new CIMProperty<UnsignedInteger16[]>("Dedicated", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_THREE,new UnsignedInteger16(15),new UnsignedInteger16(21)},false),
					new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE,false),
					new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE,false),
					new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO,false),
					new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, ProviderLibs.getStorageOpStatus(rmiObj),false),
					new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,  new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},false),
					new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE,false),
					new CIMProperty<String>("Caption", CIMDataType.STRING_T,  value,false),
					new CIMProperty<String>("Description", CIMDataType.STRING_T,  value,false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T,  value,false) };
			// The full set of properties is built, then cut down to propertyList.
			return new CIMInstance(retOP, props).filterProperties(propertyList);
		} catch (Throwable th) {
			// Cast errors and lookup failures on the mapping all become code 1.
			throw new WBEMException(1, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {
		ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, args, "HITACHI_StorageSystem");
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		String name = null;
		try {
			name = rmiObj.getSMISMappingContainer().getStorageSystemName();
		} catch (Exception e) {
			;
		}
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,  "HITACHI_StorageSystem",true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T,  name,true) };

		// Scheme, host, port, namespace and XML schema are carried over from op; only the class
		// name and keys are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageSystem", keys, op.getXmlSchemaName());
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Called outside the try, so a WBEMException from the lookup reaches the caller unchanged.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op,"Name");
		try {
			CIMProperty<?> cpCCN = op.getKey("CreationClassName");
			String ccName =  null !=cpCCN ? (String) cpCCN.getValue() : null;
			// The class name is compared ignoring case, but Name below must match the device's
			// storage system name exactly.
			if("HITACHI_StorageSystem".equalsIgnoreCase(ccName)) {
				String name = device.getStorageSystemName();
				CIMProperty<?> cpName = op.getKey("Name");
				String nameVal = null != cpName ? (String) cpName.getValue() : null;
				if(null != nameVal && nameVal.equals(name)) {				
					return this.generateInstance(op, propertyList, device.getRMIObject());
				}
			}
		} catch (WBEMException we) {
			throw we;
		}
		catch (Throwable th) {
			throw new WBEMException(1, th.toString(), null, th);
		}
		// Reached when the class name or Name does not match; code 6 is the WBEM "not found" code.
		throw new WBEMException(6, op.toString());
    }
}
