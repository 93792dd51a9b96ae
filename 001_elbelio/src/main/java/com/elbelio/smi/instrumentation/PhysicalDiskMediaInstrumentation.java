/*
 * Publishes disk drive entries (PDEVInfoEntry) read from managed storage devices as CIM instances
 * and object paths of the HITACHI_PhysicalDiskMedia class. enumerate resolves the managed devices
 * for the request, optionally narrows the search to one device and a CDevNum/RDevNum pair taken
 * from expectedValues, then streams each entry into the iterator as a reference, an object path or
 * a full instance. generateObjectPath builds the two keys, CreationClassName and a Tag made of
 * storage system name, "." and device ID. generateInstance reuses those keys and adds the
 * remaining properties. getInstance runs the other way: it parses a Tag back into a system name
 * and two ID numbers, checks the name against the managed device and looks up the entry.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class PhysicalDiskMediaInstrumentation extends BaseInstrumentation {

	@Override
	@SuppressWarnings("unchecked")
	public void enumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath op, 
			String[] propertyList, 
			String filterQueryLanguage, 
			String filterQuery, 
			boolean continueOnError, 
			boolean isObjectPath, 
			Hashtable<String, Object> expectedValues, 
			ReferenceInfo refInfo)
				throws WBEMException {
		
		try	{
			// Devices are resolved from the request path's "Tag" key together with expectedValues,
			// and every device returned is searched below.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues);
			
			// -1 is the value passed to getPDEVInfoEntry when expectedValues lacks the matching
			// key.
			int expCDevNum = -1;
			int expRDevNum = -1;
			if (null != expectedValues)	{
				// A filtered request must resolve to exactly one device, so zero or several both
				// fail; with 2 devices the message reads "Found 2 managed devices, expected 1".
				// The exception is caught below and put on the iterator rather than thrown to the
				// caller.
				if (1 != devices.size())	{
					throw new WBEMException(
							"Found " 
							+ devices.size() 
							+ " managed devices, expected 1: " 
							+ op); 
				}
				// Both expected values must be Integer; any other type raises ClassCastException,
				// which the Throwable handler turns into CIM_ERR_FAILED.
				Integer iCDevNum = (Integer) expectedValues.get("CDevNum");
				if (null != iCDevNum)	{
					expCDevNum = iCDevNum;
				}
				Integer iRDevNum = (Integer) expectedValues.get("RDevNum");
				if (null != iRDevNum)	{
					expRDevNum = iRDevNum;
				}
			}
		
			//build list of instances
			for (RMIObjectMapping device : devices)	{
			
				//get PDEV list from device for specified object path
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				// Entries are gathered into the callback's list first and emitted afterwards, one
				// device at a time.
				PDEVInfoEntry.getPDEVInfoEntry(
						device.getRMIObject(), 
						callback, 
						expCDevNum, 
						expRDevNum);
				
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback = null; //so we can garbage collect in case there are many pdevs
		
				PDEVInfoEntry pdev= null;
				// poll removes each entry as it is emitted, so the list shrinks while results are
				// produced.
				while(null != (pdev=pdevs.poll()))	{
					// A reference request takes precedence over isObjectPath; the path is handed
					// to refInfo along with the iterator instead of being added directly.
					if (null != refInfo)	{
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						refInfo.addReference(iter, retOP);
					} else if (isObjectPath)	{
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						iter.add(retOP);							
					} else {
						iter.add(generateInstance(op, propertyList, pdev));;
					}
				}
			}
		} catch (WBEMException we)	{
			// On failure the exception is set and the iterator closed, so the finally block sees
			// it closed and skips done().
			iter.setException(we);
			iter.close();
		} catch (Throwable th)	{
			WBEMException we = 
					new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + th, null, th);
			iter.setException(we);
			iter.close();
		} finally {
			// done() runs only while the iterator is still open, that is, only when enumeration
			// finished without error.
			if ((iter != null) && (!iter.isClosed())) {
				iter.done();
			}
		}		
	}	
	
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {

		// generateObjectPath also checks that o holds a PDEVInfoEntry, so the cast below runs only
		// after that check has passed.
		CIMObjectPath retOP = generateObjectPath(op, o);
		
		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		
		String deviceID = entry.getDeviceID();
		String model = entry.getHddKind();
		CIMProperty<?>[] keys = retOP.getKeys();
		
		// keys[0] and keys[1] depend on generateObjectPath putting CreationClassName first and Tag
		// second. Model fills both Model and VendorEquipmentType, and deviceID fills Name,
		// Caption, Description and ElementName; the status properties are fixed values and are not
		// read from the entry.
		CIMProperty<?>[] retProps = new CIMProperty[] {
				keys[0],
				keys[1],
				new CIMProperty(
					"Capacity", 
					CIMDataType.UINT64_T, 
					new UnsignedInteger64(entry.getHddDiskCapacityInBytes()),
					false),
				new CIMProperty(
					"MediaType", 
					CIMDataType.UINT16_T, 
					new UnsignedInteger16(29),  
					false),
				new CIMProperty(
					"MediaDescription", 
					CIMDataType.STRING_T, 
					"Hard Disk",
					false),
				new CIMProperty(
					"MaxMounts", 
					CIMDataType.UINT64_T, 
					ProviderConstants.UINT64_ZED,  
					false),
				new CIMProperty(
					"MountCount", 
					CIMDataType.UINT64_T, 
					ProviderConstants.UINT64_ZED,  
					false),
				new CIMProperty(
					"TotalMountTime", 
					CIMDataType.UINT64_T, 
					ProviderConstants.UINT64_ZED,  
					false),
				new CIMProperty(
						"Manufacturer", 
						CIMDataType.STRING_T,
						"HITACHI",
						false),
				new CIMProperty(
						"Model", 
						CIMDataType.STRING_T,
						model,
						false),
				new CIMProperty(
						"PoweredOn", 
						CIMDataType.BOOLEAN_T,
						Boolean.TRUE,
						false),
				new CIMProperty(
					"VendorEquipmentType",
					CIMDataType.STRING_T,
					model,
					false),
				new CIMProperty(
						"Name", 
						CIMDataType.STRING_T,
						deviceID,
						false),
				new CIMProperty(
						"OperationalStatus", 
						CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] {ProviderConstants.UINT16_TWO },
						false),
				new CIMProperty(
						"StatusDescriptions", 
						CIMDataType.STRING_ARRAY_T,
						new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
						false),
				new CIMProperty(
						"HealthState", 
						CIMDataType.UINT16_T,
						ProviderConstants.UINT16_FIVE,
						false), // OK
				new CIMProperty(
				    "RemovalConditions", 
				    CIMDataType.UINT16_T,
				    ProviderConstants.UINT16_TWO,
				    false), // NOT APPLICABLE
				new CIMProperty(
				    "Caption", 
				    CIMDataType.STRING_T,
				    deviceID,
				    false),
				new CIMProperty(
				    "Description", 
				    CIMDataType.STRING_T,
				    deviceID,
				    false),
				new CIMProperty(
				    "ElementName", 
				    CIMDataType.STRING_T,
				    deviceID,
				    false),
		};
		// The finished instance is trimmed to the requested property list before it is returned.
		CIMInstance ret = new CIMInstance(retOP, retProps).filterProperties(propList);		
		return ret;		
	}
	
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		
		ProviderLibs.validateVARArgs(new Class[] {PDEVInfoEntry.class}, o, "HITACHI_PhysicalDiskMedia");
		
		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
				
		// The storage system is looked up by the entry's serial number, so the Tag names the
		// system the entry belongs to; a system "SYS1" and device ID "D1" give "SYS1.D1".
		String tag = 
				RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName() 
				+ "." 
				+ entry.getDeviceID();
		
		CIMProperty<?>[] keys = new CIMProperty<?>[2]; 
		keys[0] = new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_PhysicalDiskMedia", true);	
		keys[1] = new CIMProperty("Tag", CIMDataType.STRING_T, tag, true);
		// Scheme, host, port, namespace and schema come from the request path; only the class name
		// and keys are replaced.
		CIMObjectPath ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_PhysicalDiskMedia", keys, op.getXmlSchemaName());
		
		return ret;
	}

	
	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			String[] propertyList) 
					throws WBEMException {
		
		try	{
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		
			//verify that the creation class is correct
			CIMProperty<?> cpCCN = op.getKey("CreationClassName");
			String cvCCN = (cpCCN != null) ? (String) cpCCN.getValue() : null;
			// The class name is compared case-sensitively, and a missing key counts as a mismatch.
			if ("HITACHI_PhysicalDiskMedia".equals(cvCCN))	{ 
			
				//parse the tag to verify the system name
				CIMProperty<?> cpTag = op.getKey("Tag");
				String cpvTag = (cpTag != null) ? (String) cpTag.getValue() : null;
							
				if (null != cpvTag)	{
					
					String[] sysName = new String[1];
					// sysName is a one-element out-parameter that parseTag fills with the system
					// name; the returned pair holds the two ID numbers, and null means the Tag
					// could not be parsed.
					int[] deviceIDValues = PDEVInfoEntry.parseTag(cpvTag, sysName);
					if (null != deviceIDValues)	{
						String ssName = device.getStorageSystemName();
						// A Tag naming a different system than the device resolved from the path
						// falls through to NOT_FOUND.
						if ((null != ssName) && (ssName.equals(sysName[0])))	{
							PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
							return generateInstance(op, propertyList, infoEntry);
						}
					}
				}
			}
			// Reached whenever any check above fails.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);
		}
		catch(WBEMException we) {
			throw we;
		}
		catch(Throwable th) {
			// WBEMExceptions pass through unchanged; anything else becomes CIM_ERR_FAILED with the
			// original as cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
}
