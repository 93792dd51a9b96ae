/*
 * Serves the CIM association that links a storage processor system (reference 1, GroupComponent)
 * to its FCoE Ethernet ports (reference 2, PartComponent), answering associator, reference and
 * full enumeration requests. Each entry point reads FCoE records per managed device through
 * FCoE.getFCoEs or FCoE.find and passes them to the two endpoint instrumentations, which build
 * object paths or instances. Every result is pushed into the caller's CustomCloseableIterator,
 * which is the only result channel. On success the iterator is finished with done(); on any
 * failure the error is stored on it, it is closed, and the error is rethrown as a WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceFCoEEthernetPortInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Wires the association class name and, for each end, its class name, its role and the
	 * instrumentation that is looked up by fully qualified class name.
	 */
	protected StorageProcessorSystemDeviceFCoEEthernetPortInstrumentation() {
		super("HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort",
			"HITACHI_StorageProcessorSystem", 
			"GroupComponent",
			getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
			"HITACHI_FCoEEthernetPort",
			"PartComponent",
			getInstrumentationInstance("com.elbelio.smi.instrumentation.FCoEEthernetPortInstrumentation")
		);
	}

	/**
	 * Returns the objects on the far end from objectName. Nothing is added unless assocName names
	 * this association, but the iterator is still marked done.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try {
			if (null != assocName && "HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort".equalsIgnoreCase(assocName.getObjectName())) {
                // From the storage processor side, role must be null or GroupComponent and
                // resultRole must be null or PartComponent; any other combination yields no
                // results.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    ((null == role) ||
                     (role.equalsIgnoreCase("GroupComponent"))) &&
                    ((null == resultRole) ||
                     (resultRole.equalsIgnoreCase("PartComponent")))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        // The managed device is resolved from the path's Name key.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMProperty<?> cpName = objectName.getKey("Name");
						if ((null != cpName) && (null != cpName.getValue())) {
							// The controller ID is the trailing segment that
							// ProviderLibs.getEndString takes from the Name value.
							String ctrID = ProviderLibs.getEndString((String)cpName.getValue());
							try {
								// A non-numeric controller ID raises NumberFormatException, which
								// the empty catch below swallows, so the request ends with no
								// results rather than an error.
								Short sCtrID = Short.valueOf(ctrID);
								CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
								FCoE.getFCoEs(device.getRMIObject(), callback, sCtrID, (short)-1);
								LinkedList<FCoE> fcoeList = callback.getReturnValue();
								callback = null;
								FCoE fcoe;
								// poll() drains the list from the head, so each FCoE record is
								// emitted once and the list is empty afterwards.
								while (null != (fcoe = fcoeList.poll())) {
									// Only ports whose controller ID equals the requested one are
									// emitted.
									if (sCtrID == fcoe.getCtrlIDAsShort()) {
										if (isObjectPath) {
											iter.add(getReference2Instrumentation().generateObjectPath(objectName, fcoe));
										} else {
											iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, fcoe));
										}
									}
								}
							} catch (NumberFormatException nfe) {}
						}                        
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                    ((null == role ||
                     role.equalsIgnoreCase("PartComponent")) &&
                    ((null == resultRole) ||
                     resultRole.equalsIgnoreCase("GroupComponent")))) {
                    // From the port side, the SystemName key gives both the device and the
                    // controller ID, and DeviceID gives the port number.
                    if(getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						
						CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
						String portVal = (String) cpDevID.getValue();
						
                        CIMProperty<?> cpSysName = objectName.getKey("SystemName");
						String ctrID = ProviderLibs.getEndString((String) cpSysName.getValue());
						
						// Unlike the first branch, a non-numeric ID here is not caught locally;
						// the NumberFormatException reaches the Throwable handler and is reported
						// as CIM_ERR_FAILED.
						FCoE fcoe = FCoE.find(Short.parseShort(ctrID), Short.parseShort(portVal), device.getRMIObject());
                        if (isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, fcoe));
                        } else {
							// Instances are built from the controller's CHAInfo, looked up by the
							// same controller ID, while paths are built from the FCoE record.
							CHAInfo chaInfo = CHAInfo.find(Integer.parseInt(ctrID), device.getRMIObject());
							iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, chaInfo));
                        }
                    }
				}
			}
			// Reached both when a branch produced results and when no branch matched, so the
			// consumer always sees a normal end.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The exception is stored and the iterator closed before rethrowing, so a consumer
			// reading the iterator sees the failure as well.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other throwable, including runtime exceptions, is wrapped as CIM_ERR_FAILED,
			// keeping its toString text as the message and the original as the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}		
	}
	
	/**
	 * Lists every association across all managed devices. For each device it fetches all FCoE
	 * ports, with no controller or port filter, and emits one association per port.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo)
	throws WBEMException	
	{
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try {
			for (RMIObjectMapping device : devices) {
				CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
				FCoE.getFCoEs(device.getRMIObject(), callback, null, null);
				LinkedList<FCoE> fcoeList = callback.getReturnValue();
				callback = null;
				FCoE fcoe;
				while (null != (fcoe = fcoeList.poll())) {
					// Both endpoint paths come from the same FCoE record, so each port is paired
					// with its own controller.
					CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(op, fcoe);
                    CIMObjectPath opFCoEPort = getReference2Instrumentation().generateObjectPath(op, fcoe);
                    if (isObjectPath) {
                        iter.add(generateObjectPath(op, opStorageProcessorSystem, opFCoEPort));
                    } else {
                        iter.add(generateInstance(op, propertyList, opStorageProcessorSystem, opFCoEPort));
                    }					
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}		
	}

	/**
	 * Returns the association objects themselves that reference objectName. Only role is checked
	 * here, because there is no result role for references.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
	throws WBEMException
	{
		try {
			if ((null != assocName) && "HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    ((null == role) ||
                     (role.equalsIgnoreCase("GroupComponent")))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMProperty<?> cpName = objectName.getKey("Name");
						if ((null != cpName) && (null != cpName.getValue())) {
							// Here the controller ID is cut at the provider's ID separator
							// character; a null result skips output.
							String ctrID = ProviderLibs.getEndString((String)cpName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
							if (null != ctrID) {
								try {
									// The GroupComponent reference copies objectName's scheme,
									// host, port, namespace and keys, but sets the class name
									// explicitly, so the reference carries the exact class name
									// whatever case the caller used.
									CIMObjectPath opStorageProcessorSystem =
										new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
											objectName.getNamespace(), "HITACHI_StorageProcessorSystem",
											objectName.getKeys(), objectName.getXmlSchemaName()
									);
									short sCtrID = Short.parseShort(ctrID);
									CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
									FCoE.getFCoEs(device.getRMIObject(), callback, sCtrID, null);
									LinkedList<FCoE> portList = callback.getReturnValue();
									callback = null;
									FCoE fcoe;
									while (null != (fcoe = portList.poll())) {
										if (sCtrID == fcoe.getCtrlIDAsShort()) {
											CIMObjectPath opFCoE = getReference2Instrumentation().generateObjectPath(objectName, fcoe);
											if (isObjectPath) {
												iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCoE));
											} else {
												iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCoE));
											}
										}
									}
								} catch (NumberFormatException nfe) {}
							}
						}
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
					((null == role) ||
					 role.equalsIgnoreCase("PartComponent"))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

						CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
						String portVal = (String) cpDevID.getValue();
						
						CIMProperty<?> cpSysName = objectName.getKey("SystemName");
						String ctrID = ProviderLibs.getEndString((String) cpSysName.getValue());
						FCoE fcoe = FCoE.find(Short.parseShort(ctrID), Short.parseShort(portVal), device.getRMIObject());
						// A port that find cannot locate yields no result instead of an error.
						if (null != fcoe) {
							CIMObjectPath opFCoE = getReference2Instrumentation().generateObjectPath(objectName, fcoe);
							// The storage processor reference is derived from the port record, so
							// it names the controller that owns the port.
							CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(objectName, fcoe);
                            if (isObjectPath) {
                                iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCoE));
                            } else {
                                iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCoE));
                            }							
						}
					}
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}				
	}
}
