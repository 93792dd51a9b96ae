/*
 * Serves the association that links a storage processor system to the open-type FC ports whose
 * control ID matches it. The constructor names the association, its two reference classes and
 * roles, and fetches the instrumentation for each side; the traversal methods use those
 * instrumentations to check and build endpoint paths and instances. assocEnumerate returns the
 * objects on the far side, while refEnumerate and enumerate return association objects made from a
 * pair of endpoint paths. Failures raised inside their try blocks are set on iter, iter is closed,
 * and the exception is thrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceFCPortInstrumentation extends BaseAssocInstrumentation
{

	/**
	 * Reference 1 is the processor system in the GroupComponent role, reference 2 the FC port in
	 * the PartComponent role; both instrumentations are looked up by class name.
	 */
	protected StorageProcessorSystemDeviceFCPortInstrumentation()
	{
		super("HITACHI_StorageProcessorSystemDeviceFCPort", "HITACHI_StorageProcessorSystem",
			"GroupComponent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
			"HITACHI_FCPort", "PartComponent",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"));
	}

	/**
	 * Walks from one endpoint to the other: a processor system yields its matching ports, an FC
	 * port yields its processor system. A null role or resultRole accepts either side; an unknown
	 * association name or a role mismatch adds nothing and just completes iter.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
		CIMObjectPath assocName,
		CIMObjectPath objectName,
		String resultClass,
		String role,
		String resultRole,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath)
		throws WBEMException
	{
		try
		{
			//Validate the assoc name
			if (null != assocName && "HITACHI_StorageProcessorSystemDeviceFCPort".equalsIgnoreCase(assocName.getObjectName()))
			{
				//The object path is for the first group component reference
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase("GroupComponent")) && (null == resultRole || resultRole.equalsIgnoreCase("PartComponent")))
				{
					//Validate that the instance exists
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						// The device is resolved from the system's Name key, and the control ID is
						// the end part of the same key after ID_SEPERATOR_AS_CHAR.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMProperty<?> cpName = objectName.getKey("Name");
						if (null != cpName && null != cpName.getValue())
						{
							String ctrID = ProviderLibs.getEndString((String) cpName.getValue(),
								ProviderConstants.ID_SEPERATOR_AS_CHAR);
							if (null != ctrID)
							{
								try
								{
									// Parse or fetch failures inside this block are rethrown and
									// reported as an error.
									short sCtrID = Short.parseShort(ctrID);
									ClosableAddableIteratorCB<com.elbelio.smi.common.FCPort> callback = new ClosableAddableIteratorCB<com.elbelio.smi.common.FCPort>();
									// Fetches all FC ports of the device; the flags say whether
									// only paths are wanted and whether a property list was given.
									com.elbelio.smi.common.FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, propertyList != null && propertyList.length != 0, null, null);
									CloseableAddableIterator<com.elbelio.smi.common.FCPort> portList = callback.getWrappedCloseableAddableIter();
									while (portList.hasNext())
									{
										com.elbelio.smi.common.FCPort port = portList.next();
										// Only OPEN-type ports whose control ID equals the
										// system's are related, e.g. a Name ending in 2 keeps only
										// ports with control ID 2.
										if (port.isRequestedType(FCPort.PortTypeRequested.OPEN) && sCtrID == port.getControlID())
										{
											if (isObjectPath)
											{
												// Endpoint objects are built by the FC port
												// instrumentation against the caller's path.
												iter.add(getReference2Instrumentation().generateObjectPath(objectName, port));
											} else
											{
												iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, port));
											}
										}
									}
								} catch (Throwable th)
								{
									throw th;
								}
							}

						}
					}

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase("PartComponent")) && (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")))
				{
					//Validate that the instance exists
					if (getReference2Instrumentation().instanceExists(objectName))
					{
						// From the port side the device comes from SystemName, and its end part is
						// read as the control ID of the owning processor system.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						CIMProperty<?> cpSysName = objectName.getKey("SystemName");
						if (null != cpSysName && null != cpSysName.getValue())
						{
							String ctrID = ProviderLibs.getEndString((String) cpSysName.getValue(),
								ProviderConstants.ID_SEPERATOR_AS_CHAR);
							// A control ID that is not an int is not caught here and ends as
							// CIM_ERR_FAILED.
							CHAInfo chaInfo = CHAInfo.find(Integer.parseInt(ctrID), device.getRMIObject());
							if (isObjectPath)
							{
								iter.add(getReference1Instrumentation().generateObjectPath(objectName, chaInfo));
							} else
							{
								try
								{
									iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, chaInfo));
								} catch (Throwable th)
								{
									throw th;
								}
							}
						}
					}
				}
			}
			// Reached on success in every branch, including when nothing matched, so the caller
			// gets an empty but completed result.
			if (null != iter)
			{
				iter.done();
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			// Any other Throwable, such as a NumberFormatException from parsing the control ID, is
			// wrapped as CIM_ERR_FAILED with the original as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void enumerate(CustomCloseableIterator<?> iter,
		CIMObjectPath op,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		Hashtable<String, Object> expectedValues,
		ReferenceInfo refInfo)
		throws WBEMException
	{
		// expectedValues and refInfo are not consulted; every known device is scanned.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		CIMObjectPath opStorageProcessorSystem;
		CIMObjectPath opFCPort;
		try
		{
			for (RMIObjectMapping device : devices)
			{
				ClosableAddableIteratorCB<com.elbelio.smi.common.FCPort> callback = new ClosableAddableIteratorCB<com.elbelio.smi.common.FCPort>();
				com.elbelio.smi.common.FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, propertyList != null && propertyList.length != 0, null, null);
				CloseableAddableIterator<com.elbelio.smi.common.FCPort> portList = callback.getWrappedCloseableAddableIter();
				while (portList.hasNext())
				{
					com.elbelio.smi.common.FCPort port = portList.next();
					// Each OPEN-type port gives one association; both endpoint paths are derived
					// from the port itself, so the processor system instrumentation is handed an
					// FCPort here.
					if (port.isRequestedType(FCPort.PortTypeRequested.OPEN))
					{
						opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(op, port);
						opFCPort = getReference2Instrumentation().generateObjectPath(op, port);
						if (isObjectPath)
						{
							// The association object is built from the two endpoint paths by this
							// class's own generateObjectPath or generateInstance.
							iter.add(generateObjectPath(op, opStorageProcessorSystem, opFCPort));
						} else
						{
							iter.add(generateInstance(op, propertyList, opStorageProcessorSystem, opFCPort));
						}

					}
				}
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() runs only after the loop over all devices finished without error.
		if (null != iter)
		{
			iter.done();
		}
	}

	/**
	 * Returns association objects rather than endpoints: from the system side one per matching
	 * open port, from the port side at most one, linking the port back to its system.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
		CIMObjectPath assocName,
		CIMObjectPath objectName,
		String role,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath)
		throws WBEMException
	{
		try
		{
			//Validate the assoc name
			if (null != assocName && "HITACHI_StorageProcessorSystemDeviceFCPort".equalsIgnoreCase(assocName.getObjectName()))
			{
				//The object path is for the first group component reference
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase("GroupComponent")))
				{
					//Validate that the instance exists
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMProperty<?> cpName = objectName.getKey("Name");
						if (null != cpName && null != cpName.getValue())
						{
							String ctrID = ProviderLibs.getEndString((String) cpName.getValue(),
								ProviderConstants.ID_SEPERATOR_AS_CHAR);
							if (null != ctrID)
							{
								try
								{
									// The system reference reuses the caller's keys with the class
									// name set, so the system is not looked up again.
									CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
										"HITACHI_StorageProcessorSystem", objectName.getKeys(), objectName.getXmlSchemaName());
									// Failures in this block are rethrown and reported as an error.
									short sCtrID = Short.parseShort(ctrID);
									ClosableAddableIteratorCB<com.elbelio.smi.common.FCPort> callback = new ClosableAddableIteratorCB<com.elbelio.smi.common.FCPort>();
									com.elbelio.smi.common.FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, propertyList != null && propertyList.length != 0, null, null);
									CloseableAddableIterator<com.elbelio.smi.common.FCPort> portList = callback.getWrappedCloseableAddableIter();
									while (portList.hasNext())
									{
										com.elbelio.smi.common.FCPort port = portList.next();
										if (port.isRequestedType(FCPort.PortTypeRequested.OPEN) && sCtrID == port.getControlID())
										{
											CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath(objectName, port);
											if (isObjectPath)
											{
												iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCPort));
											} else
											{
												iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCPort));
											}
										}
									}
								} catch (Throwable th)
								{
									throw th;
								}
							}

						}
					}

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase("PartComponent")))
				{
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					// This side has no instanceExists check; FCPort.find decides, and a port that
					// is not found gives an empty result. A path without a DeviceID key fails on
					// getValue and ends as CIM_ERR_FAILED.
					String deviceIDKeyVal = (String) objectName.getKey("DeviceID").getValue();
					FCPort port = FCPort.find(deviceIDKeyVal, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
					if (null != port)
					{
						CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath(objectName, port);
						// Both references are derived from the port that was found.
						CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(objectName, port);

						if (isObjectPath)
						{
							iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCPort));
						} else
						{
							iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCPort));
						}
					}
				}
			}
			// Completes iter even when the path matched neither side.
			if (null != iter)
			{
				iter.done();
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

}
