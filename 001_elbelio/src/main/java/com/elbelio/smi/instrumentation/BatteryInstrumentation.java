/*
 * Publishes the storage system's battery as a CIM instance, one per managed device. enumerate
 * finds the devices from the request path, or from the SystemName in expected values when serving
 * an association. For each device it emits a reference, an object path or a full instance.
 * generateInstance starts from generateObjectPath so instance keys match the path, then adds the
 * battery status read from the device's DKC status info. getInstance rebuilds the path for the
 * addressed device and answers only when it matches the request's model path.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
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

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;

public class BatteryInstrumentation extends BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
			Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// Devices named by the SystemName key of the request path; the clear and add below need
		// this collection to be modifiable.
		final Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevicesFromObjectPath(op, "SystemName");
		if(null != expectedValues) {
			String instID = (String)expectedValues.get("SystemName");
			// An association's SystemName overrides the path: its serial is extracted and that one
			// device replaces every device found from the path.
			if(null != instID) {
				final String serial = ProviderLibs.getSerialFromString(instID); 
				devices.clear();
				devices.add(RMIObjectMapping.getRMIObjectMapping(serial));
			}
			// With expected values present exactly one device must remain, e.g. no SystemName
			// value and two devices resolved from the path ends here with an exception.
			if(1 != devices.size())
				throw new WBEMException("HITACHI_SCSIProtocolController.enumerate called for association but found insf. managed devices. "
										+ "Found devices: " + devices.size() + ", expectedValues: " + expectedValues);
		}
		try {
			for(RMIObjectMapping device : devices) {
				// A non-null refInfo means the call serves an association, so only the reference
				// is recorded, whatever isObjectPath says.
				if(null != refInfo) {
					CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject());
					refInfo.addReference(iter, retOP);
				}
				else {
 					if(isObjectPath) {
 						CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject());
 						iter.add(retOP);
 					}
 					else {
 						iter.add(generateInstance(op, propertyList, device.getRMIObject()));
 					}
 				}
			}
		} catch(Throwable th) {
			// Any failure, WBEMException included, is rewrapped as CIM_ERR_FAILED, set on the
			// iterator so its consumer sees it, and rethrown.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally {
			// done() runs only when the catch did not already close the iterator, marking a normal
			// end of results.
			if(null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
			Object... args) throws Exception {
		// Built first so it also validates args; the key properties of the instance are copied
		// from this path.
		CIMObjectPath opInstance = generateObjectPath(op, args);
		
		RMIObjectCache rmiObj = (RMIObjectCache)args[0];

		//    uint16 OperationalStatus[];
		String cvBatteryName = "DKC Battery";
		UnsignedInteger16 cvStatus = null;
		String[] cvDescription = new String[1];

		DKStatusInfo dkStatusInfo = DKStatusInfo.getDKStatusInfo(rmiObj);
		Robj_interface_DISKgetDKCStatusInfo info = dkStatusInfo.getDKCStatusInfo();

		// Maps the device battery code to a CIM status plus matching description, e.g. code 3
		// yields OperationalStatus 5 with getOpStatusDescription(5); any other code is logged and
		// leaves cvStatus and cvDescription[0] null.
		int status = info.getNDKCHWBattery();
		switch(status){
		case 1:
			cvStatus = ProviderConstants.UINT16_TWO;
			cvDescription[0] = ProviderConstants.getOpStatusDescription(2);
			break;
		case 2:
			cvStatus = new UnsignedInteger16(6);
			cvDescription[0] = ProviderConstants.getOpStatusDescription(6);
			break;
		case 3:
			cvStatus = new UnsignedInteger16(5);
			cvDescription[0] = ProviderConstants.getOpStatusDescription(5);
			break;				
		case 4:
			cvStatus = new UnsignedInteger16(4);
			cvDescription[0] = ProviderConstants.getOpStatusDescription(4);
			break;						
		case 5:
			cvStatus = new UnsignedInteger16(11);
			cvDescription[0] = ProviderConstants.getOpStatusDescription(11);
			break;
		default:
			mLogger.severe("Unexpected value battery status: " + status);
			break;
		}

		// Besides the four keys, only OperationalStatus and StatusDescriptions vary with the
		// device; every other property is a constant.
		CIMProperty<?>[] props = {
				opInstance.getKey("SystemName"),
				opInstance.getKey("SystemCreationClassName"),
				opInstance.getKey("CreationClassName"),
				opInstance.getKey("DeviceID"),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, cvBatteryName, false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
				new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE,  false),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2),  false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,  new UnsignedInteger16[] {cvStatus}, false),
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, cvDescription, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5),  false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, cvBatteryName, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, cvBatteryName, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, cvBatteryName, false)
		};

		return new CIMInstance(opInstance, (CIMProperty<?>[])props).filterProperties(propList);
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
	throws Exception {
		// Checks args against a single RMIObjectCache; the keys need only its storage system name,
		// and DeviceID is fixed, so each system yields one battery path.
		ProviderLibs.validateVARArgs(new Class[] {RMIObjectCache.class},args, "HITACHI_Battery");

		RMIObjectCache rmiObj = (RMIObjectCache)args[0];
		CIMProperty<?>[] keys = {
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, "DKC Battery", true),
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_Battery", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true)
		};

		// Scheme, host, port, namespace and schema name are taken from the request path so the
		// result addresses the same server.
		return new CIMObjectPath(op.getScheme(),op.getHost(),op.getPort(),op.getNamespace(),"HITACHI_Battery",(CIMProperty<?>[])keys,op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
	throws WBEMException  {
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName",".",1);
		if(null == device) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,"Could not find managed device information: " + op);
		}
		try {
			// equalsModelPath compares class name and keys, so a request with another DeviceID or
			// class name falls through to NOT_FOUND below.
			if(op.equalsModelPath(generateObjectPath(op, device.getRMIObject())))
				return generateInstance(op, propertyList,device.getRMIObject());
		} catch(WBEMException we) {
			throw we;
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
	}

}
