/*
 * Serves the CIM association that links a storage system's open Fibre Channel port (Antecedent) to
 * its SCSI protocol endpoint (Dependent), where both ends are built from the same FCPort object.
 * The lookup methods resolve the managed device from a path's SystemName key and find the port by
 * its WWN with FCPort.find. They accept the port only when the requested SystemName equals the
 * device's storage system name, a dot and the port's control ID. Iterator-based methods close the
 * caller's iterator with the exception on failure and mark it done otherwise, while getInstance
 * returns one instance or throws.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class FCPortForSCSIProtocolEndpointImplementationInstrumentation
		extends BaseAssocInstrumentation {
	/**
	 * In order, these give the association class, the FCPort end with role Antecedent and its
	 * instrumentation, and the SCSIProtocolEndpoint end with role Dependent and its
	 * instrumentation; the methods below use reference 1 to build FCPort paths and reference 2 to
	 * build endpoint paths.
	 */
	protected FCPortForSCSIProtocolEndpointImplementationInstrumentation() {
		super("HITACHI_FCPortForSCSIProtocolEndpointImplementation", "HITACHI_FCPort", "Antecedent",
			BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"),
			"HITACHI_SCSIProtocolEndpoint", "Dependent", BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
	}

	/**
	 * Adds the object at the other end of the association from objectName; an unmatched
	 * association name, object class or role pair adds nothing but still marks the iterator done.
	 */
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
		CIMObjectPath objectName, String resultClass, String role, String resultRole,
		String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
		boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			if (null != assocName &&
				"HITACHI_FCPortForSCSIProtocolEndpointImplementation"
					.equalsIgnoreCase(assocName.getObjectName())) {
				String assocClassName = null;
				String portWWNVal = null;
				String sysNameVal = null;
				// Antecedent is an FCPort, dependent is the SCSIProtocolEndpoint
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort") && // objectName is HITACHI_FCPort
					(null == role || role.equalsIgnoreCase("Antecedent")) && // role is null or Antecedent
					(null == resultRole || resultRole.equalsIgnoreCase("Dependent"))) // result role is null
																																						// or Dependent
				{
					// The same WWN sits in DeviceID on an FCPort path but in Name on an endpoint
					// path, while both carry SystemName.
					assocClassName = "HITACHI_SCSIProtocolEndpoint";
					portWWNVal =
						objectName.getKey("DeviceID") != null
							? (String) objectName.getKey("DeviceID").getValue() : null;
					sysNameVal =
						objectName.getKey("SystemName") != null
							? (String) objectName.getKey("SystemName").getValue() : null;
				} // objectName is SCSIProtocolEndpoint, role is null or Dependent, result role is
												// Antecedent.
				else
					if (objectName.getObjectName().equalsIgnoreCase("HITACHI_SCSIProtocolEndpoint") && // objectName
																																														// is SCSIProtocolEndpoint
						(null == role || role.equalsIgnoreCase("Dependent")) && // role is null or Dependent
						(null == resultRole || resultRole.equalsIgnoreCase("Antecedent"))) // result role is
																																							// null or Antecedent
					{
						assocClassName = "HITACHI_FCPort";
						portWWNVal =
							objectName.getKey("Name") != null
								? (String) objectName.getKey("Name").getValue() : null;
						sysNameVal =
							objectName.getKey("SystemName") != null
								? (String) objectName.getKey("SystemName").getValue() : null;
					}

				// If either key is missing or no branch matched, nothing is added and control
				// falls through to iter.done().
				if (null != assocClassName && null != portWWNVal && null != sysNameVal) {
					// Locate the storage system and port
					RMIObjectMapping device =
						ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					FCPort port =
						FCPort.find(portWWNVal, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
					// If the consumer has already closed the iterator, this returns without adding
					// a result or calling done.
					if (iter.isClosed())
						return;

					if (port != null) {
						// For example, storage system name "ST1" and control ID 3 give "ST1.3", so
						// a requested SystemName of "ST1.4" yields no result.
						String sysName = device.getStorageSystemName() + "." + port.getControlID();
						if (sysNameVal.equals(sysName)) {
							// assocClassName names the end to return: starting from an endpoint it
							// is HITACHI_FCPort, so reference 1 builds that end from the found
							// port.
							if (assocClassName.equalsIgnoreCase("HITACHI_FCPort")) {
								if (isObjectPath)
									iter.add(getReference1Instrumentation().generateObjectPath(objectName,
										port));
								else
									iter.add(getReference1Instrumentation().generateInstance(objectName,
										propertyList, port, null));
							} else {
								if (isObjectPath)
									iter.add(getReference2Instrumentation().generateObjectPath(objectName,
										port));
								else
									iter.add(getReference2Instrumentation().generateInstance(objectName,
										propertyList, port, null));
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			// CIM_ERR_NOT_FOUND is swallowed, leaving an empty but completed result; any other
			// WBEM error is stored on the iterator, which is then closed, and the error is
			// rethrown.
			if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
				if (null != iter) {
					iter.setException(we);
					iter.close();
				}
				throw we;
			}
		} catch (Throwable th) {
			// Any other throwable, such as a ClassCastException when a key value isn't a String,
			// is wrapped as CIM_ERR_FAILED.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		// Reached only on success or after a swallowed CIM_ERR_NOT_FOUND.
		if (null != iter)
			iter.done();
	}

	/**
	 * Lists every association by walking all device mappings and having FCPort.getFCPorts stream
	 * each device's open ports into a callback handler that builds the results. The boolean
	 * argument tells it whether a non-empty property list was given.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
		String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
		Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// One PassthruIterator wraps the caller's iterator and is shared by the handlers of all
		// devices.
		PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
		try {
			for (RMIObjectMapping device : devices) {
				FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler<FCPort>(deviceIter,
					isObjectPath, refInfo, op, propertyList, FCPort.PortTypeRequested.OPEN, this);
				FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath,
					null != propertyList && propertyList.length != 0, null, null);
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
		} finally {
			// On failure the catch blocks have already closed the iterator, so done is called only
			// when it is still open.
			if (null != iter) {
				if (!iter.isClosed())
					iter.done();
			}
		}
	}

	/**
	 * Both reference keys must be present, and their WWN and SystemName values must be equal,
	 * because both ends describe the same port.
	 */
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			CIMObjectPath opFCPort =
				op.getKey("Antecedent") != null ? (CIMObjectPath) op.getKey("Antecedent").getValue() : null;
			CIMObjectPath opSCSIPE =
				op.getKey("Dependent") != null ? (CIMObjectPath) op.getKey("Dependent").getValue() : null;
			if (null != opFCPort && null != opSCSIPE) {
				// The device comes from the FCPort reference's SystemName key.
				RMIObjectMapping device =
					ProviderLibs.getManagedDeviceFromObjectPath(opFCPort, "SystemName");
				String fcPortWWN =
					(null != opFCPort.getKey("DeviceID") && null != opFCPort.getKey("DeviceID").getValue())
						? (String) opFCPort.getKey("DeviceID").getValue() : null;
				String fcPortSysName =
					(null != opFCPort.getKey("SystemName") && null != opFCPort.getKey("SystemName").getValue())
						? (String) opFCPort.getKey("SystemName").getValue() : null;
				String scsiPEPortWWN =
					(null != opSCSIPE.getKey("Name") && null != opSCSIPE.getKey("Name").getValue())
						? (String) opSCSIPE.getKey("Name").getValue() : null;
				String scsiPEPortSysName =
					(null != opSCSIPE.getKey("SystemName") && null != opSCSIPE.getKey("SystemName").getValue())
						? (String) opSCSIPE.getKey("SystemName").getValue() : null;
				// For example, Antecedent DeviceID "W1" with Dependent Name "W1" and equal
				// SystemName values pass, but "W1" against "W2" ends in CIM_ERR_NOT_FOUND.
				if (null != fcPortWWN && fcPortWWN.equals(scsiPEPortWWN) &&
					null != fcPortSysName &&
					fcPortSysName.equals(scsiPEPortSysName)) {
					FCPort port = FCPort.find(fcPortWWN, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
					if (port != null) {
						// Check the storage system name
						String sysName = device.getStorageSystemName() + "." + port.getControlID();
						if (fcPortSysName.equals(sysName)) {
							// The returned instance carries references built from the found port,
							// not the ones supplied in op.
							opFCPort = getReference1Instrumentation().generateObjectPath(op, port);
							opSCSIPE = getReference2Instrumentation().generateObjectPath(op, port);
							return generateInstance(op, propertyList, opFCPort, opSCSIPE);
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when a key is missing, the ends disagree, no port is found or the system name
		// doesn't match.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Adds the association object that references objectName. Unlike assocEnumerate, it ignores
	 * any result role and does not swallow CIM_ERR_NOT_FOUND.
	 */
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
		CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
		String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName &&
				"HITACHI_FCPortForSCSIProtocolEndpointImplementation"
					.equalsIgnoreCase(assocName.getObjectName())) {
				// The port WWN and system name of the requested object
				String portWWNVal = null;
				// SystemName is read before the class check because both end classes use the same
				// key name for it.
				String sysNameVal =
					objectName.getKey("SystemName") != null
						? (String) objectName.getKey("SystemName").getValue() : null;

				// Role must be null or Antecedent for an FCPort, and null or Dependent for an
				// SCSIProtocolEndpoint.
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_FCPort") && // objectName is HITACHI_FCPort
					(null == role || role.equalsIgnoreCase("Antecedent"))) {
					// Requested object is an FCPort, and role is null or Antecedent
					portWWNVal =
						objectName.getKey("DeviceID") != null
							? (String) objectName.getKey("DeviceID").getValue() : null;
				} else if (objectName.getObjectName().equalsIgnoreCase(
					"HITACHI_SCSIProtocolEndpoint") && (null == role || role.equalsIgnoreCase("Dependent"))) {
					// Requested object is an SCSIProtocolEndpoint
					portWWNVal =
						objectName.getKey("Name") != null
							? (String) objectName.getKey("Name").getValue() : null;
				}

				// portWWNVal stays null for any other class or for a role that doesn't match the
				// class, so nothing is added.
				if (null != portWWNVal && null != sysNameVal) {
					// Locate the storage system and port
					RMIObjectMapping device =
						ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					FCPort port =
						FCPort.find(portWWNVal, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
					if (iter.isClosed())
						return;

					if (port != null) {
						// Check that the system name is correct
						final int ctrlID = port.getControlID();
						String sysName = device.getStorageSystemName() + "." + ctrlID;
						if (sysNameVal.equals(sysName)) {
							// Both ends are built from the one port, then combined into the
							// association path or instance.
							CIMObjectPath opFCPort =
								getReference1Instrumentation().generateObjectPath(objectName, port);
							CIMObjectPath opSCSIPE =
								getReference2Instrumentation().generateObjectPath(objectName, port);
							if (isObjectPath)
								iter.add(generateObjectPath(objectName, opFCPort, opSCSIPE));
							else
								iter.add(generateInstance(objectName, propertyList, opFCPort, opSCSIPE));
						}
					}
				}
			}
		} catch (WBEMException we) {
			// Every WBEM error, including CIM_ERR_NOT_FOUND, closes the iterator and is rethrown
			// here.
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

		// Reached only when no exception escaped, including after a mismatch that added nothing.
		if (null != iter)
			iter.done();
	}
}
