/*
 * Publishes one view-capabilities instance per managed storage system, listing the supported view
 * names. The InstanceID key is the bare storage system name: generateObjectPath reads it from the
 * cached device and getInstance compares it with the requested key. enumerate builds the full
 * instance for each device and takes paths or references from that instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ViewCapabilitiesInstrumentation extends BaseInstrumentation {
	
	private static final String VIEW_CAPABILITIES = "ViewCapabilities";
	/**
	 * Each of the three view names is listed both bare and with the SNIA: prefix, six entries in
	 * all.
	 */
	private static final String[] SUPPORTED_VIEWS = { 
		"VolumeView", 
		"DiskDriveView", 
		"MaskingMappingView",
		"SNIA:" + "VolumeView",
		"SNIA:" + "DiskDriveView",
		"SNIA:" + "MaskingMappingView"
		};
	
	/**
	 * Each device is turned into a full instance first, even when only paths or references are
	 * wanted. done() sits after the try instead of in a finally; on failure the iterator is closed
	 * and the method exits by throwing, so done() is reached only on success.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		CIMInstance ci;
		
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"SystemName", "InstanceID"});
			for (RMIObjectMapping device : devices) {
				ci = generateInstance(op, propertyList, device.getRMIObject());
				if (null != refInfo) {
					refInfo.addReference(iter, ci.getObjectPath());
				}
				else if (isObjectPath) {
					iter.add(ci.getObjectPath());
				}
				else {
					iter.add(ci);
				}
			}
		}
		catch(WBEMException we) {
	        if (null != iter) {
	    		iter.setException(we);
	            iter.close();
	        }
	        throw we;
		}
		catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	        if (null != iter) {
	    		iter.setException(we);
	            iter.close();
	        }
	        throw we;			
		}
		if (null != iter) {
			iter.done();
		}
		return;
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList,
			Object... args) throws WBEMException {
		// Any failure, including a WBEMException from generateObjectPath, is rewrapped as
		// CIM_ERR_FAILED by the catch below.
		try {
			CIMObjectPath retOP = generateObjectPath(op, args); 
			
			CIMProperty<?>[] keys = retOP.getKeys();
			
			CIMProperty<?>[] props = new CIMProperty<?>[] {
					keys[0],
					new CIMProperty<String[]>("SupportedViews", CIMDataType.STRING_ARRAY_T, SUPPORTED_VIEWS, false),
					new CIMProperty<String>("Caption", CIMDataType.STRING_T, VIEW_CAPABILITIES, false),
					new CIMProperty<String>("Description", CIMDataType.STRING_T, VIEW_CAPABILITIES, false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, VIEW_CAPABILITIES, false)		
			};
			
			CIMInstance ci = new CIMInstance(retOP, props);
					
			return ci.filterProperties(propertyList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws WBEMException {
		
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, args, VIEW_CAPABILITIES);
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		
		String name = null;
		// If the name cannot be read, the path is still built, with a null InstanceID value
		// instead of an error.
		try {
			name = rmiObj.getSMISMappingContainer().getStorageSystemName();
		} catch (Exception e) {
			// name stays null when the storage system name is unavailable
		}
		
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, name, true) };
		// The class name is the vendor prefix joined to ViewCapabilities, giving
		// HITACHI_ViewCapabilities.
		return new CIMObjectPath(op.getScheme(),
				op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_" + VIEW_CAPABILITIES,
				keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");		
		try {
			String instID = device.getStorageSystemName();
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			String nameVal = null != cpInstID ? (String)cpInstID.getValue() : null;
			
			// A missing key, a null value or a different name throws CIM_ERR_NOT_FOUND, which the
			// WBEMException handler below rethrows unchanged.
			if ((null == nameVal) || (!nameVal.equals(instID))) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			return generateInstance(op, propertyList, device.getRMIObject());
		}

		catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
	}
}
