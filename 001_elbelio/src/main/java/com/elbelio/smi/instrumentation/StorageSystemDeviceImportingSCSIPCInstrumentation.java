/*
 * Serves a CIM association that links each managed device's storage system (GroupComponent) to its
 * importing SCSI protocol controller (PartComponent). Both endpoint paths are generated from the
 * same device object, so each device yields one storage-system and controller pair. Either side
 * resolves its device through a key: Name for the storage system, SystemName for the controller.
 * Each enumeration method adds its results and then calls done() on success. On failure it stores
 * the exception on the iterator, closes the iterator and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceImportingSCSIPCInstrumentation extends BaseAssocInstrumentation {

	protected StorageSystemDeviceImportingSCSIPCInstrumentation() {
		super("HITACHI_StorageSystemDeviceImportingSCSIPC",
				"HITACHI_StorageSystem",
				"GroupComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ImportingSCSIProtocolController",
				"PartComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		try {
			// A null or different association name adds nothing, but the iterator is still marked
			// done below.
			if (null != assocName
					&& "HITACHI_StorageSystemDeviceImportingSCSIPC"
							.equalsIgnoreCase(assocName.getObjectName())) {

				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference1Instrumentation().instanceExists(
								objectName)) {
					// Forward direction: the device maps to a single controller, generated from
					// the device object rather than found by a separate enumeration.
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName, "Name");
					if (isObjectPath)
						iter.add(getReference2Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject()));
					else
						iter.add(getReference2Instrumentation().generateInstance(
								objectName, propertyList,
								device.getRMIObject()));
				} else if (objectName
						.getObjectName()
						.equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {

					// Reverse direction: the controller's SystemName key finds the device, whose
					// storage system is the one result.
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"SystemName");

					if (isObjectPath)
						iter.add(getReference1Instrumentation()
								.generateObjectPath(objectName,
										device.getRMIObject()));
					else
						iter.add(getReference1Instrumentation().generateInstance(
								objectName, propertyList,
								device.getRMIObject()));
				}
			}

			// Finishes the iterator after zero or one result; the wrong-association case also
			// passes through here.
			if (null != iter) {
				// instruct close to do the closing work. checking if an
				// iterator
				// is out there that the iterator is finished
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// Any non-WBEM throwable is wrapped as CIM_ERR_FAILED, with the original kept as the
			// cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		// One association per device, so N device mappings give N results; no mappings gives an
		// empty, finished result.
		Collection<RMIObjectMapping> devices = RMIObjectMapping
				.getAllRMIObjectMappings();
		try {
			for (RMIObjectMapping device : devices) {
				CIMObjectPath opStorageSystem = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());
				CIMObjectPath opImportingSCSIProtocolController = getReference2Instrumentation()
						.generateObjectPath(op, device.getRMIObject());
				if (isObjectPath) {

					iter.add(generateObjectPath(op, opStorageSystem,
							opImportingSCSIProtocolController));
				} else {

					iter.add(generateInstance(op, propertyList,
							opStorageSystem,
							opImportingSCSIProtocolController));
				}
			}
			if (null != iter) {
				// instruct close to do the closing work. checking if an
				// iterator
				// is out there that the iterator is finished
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {

		try {
			String cpnStorageSystem = getReference1PropertyName();
			// Both endpoint paths are read from op's keys by role name; a missing key gives null
			// and ends in CIM_ERR_NOT_FOUND.
			CIMObjectPath opStorageSystem = ( (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath) op
					.getKey(cpnStorageSystem).getValue()
					: null);
			String cpnImportingSCSIPC = getReference2PropertyName();
			CIMObjectPath opImportingSCSIPC = ( (op
					.getKey(cpnImportingSCSIPC) != null) ? (CIMObjectPath) op
					.getKey(cpnImportingSCSIPC).getValue()
					: null);

			if (null != opImportingSCSIPC && null != opStorageSystem) {

				String ssName = ( (opStorageSystem.getKey("Name") != null && opStorageSystem
						.getKey("Name").getValue() != null) ? (String) opStorageSystem
						.getKey("Name").getValue()
						: null);

				if (null != ssName) {
					String ssNameImportingSCSIPC = ( (opImportingSCSIPC
							.getKey("SystemName") != null && opImportingSCSIPC
							.getKey("SystemName").getValue() != null) ? (String) opImportingSCSIPC
							.getKey("SystemName").getValue()
							: null);

					// The names must match ignoring case; a null controller SystemName never
					// matches.
					if (ssName.equalsIgnoreCase(ssNameImportingSCSIPC)) {

						CIMInstance instImportingSCSIPC = null;
						try {
							instImportingSCSIPC = getReference2Instrumentation()
									.getInstance(opImportingSCSIPC, null);
						} catch (WBEMException we) {
							// A not-found from the controller lookup falls through to the
							// not-found below, while any other error propagates.
							if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}

						if (null != instImportingSCSIPC) {

							RMIObjectMapping device = ProviderLibs
									.getManagedDeviceFromObjectPath(
											opStorageSystem, "Name");
							// The storage-system reference is rebuilt from its device object, not
							// returned as supplied.
							opStorageSystem = getReference1Instrumentation()
									.generateObjectPath(opStorageSystem,
											device.getRMIObject());
							return generateInstance(op, propertyList,
									opStorageSystem,
									instImportingSCSIPC.getObjectPath());
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
		// Reached whenever a key is missing, the names differ or the controller does not exist.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		try {
			if (null != assocName
					&& "HITACHI_StorageSystemDeviceImportingSCSIPC"
							.equalsIgnoreCase(assocName.getObjectName())) {

				// Computed once, because it both selects the branch and chooses the key used to
				// find the device.
				boolean isObjectNameRef1 = objectName.getObjectName()
						.equalsIgnoreCase(getReference1ClassName());

				// Either endpoint qualifies when its class matches, the role is null or equals
				// that side's own role name, and its instance exists.
				if ( (isObjectNameRef1
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName())) && getReference1Instrumentation()
						.instanceExists(objectName))
						|| (objectName.getObjectName().equalsIgnoreCase(
								getReference2ClassName())
								&& (null == role || role
										.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation()
								.instanceExists(objectName))) {

					// For example, a storage-system source is looked up by its Name key, and a
					// controller source by its SystemName key.
					String prop2Examine = isObjectNameRef1 ? "Name"
							: "SystemName";

					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									prop2Examine);

					// Both endpoints are regenerated from the device whichever side was given, so
					// either source yields the same association path or instance.
					CIMObjectPath opStorageSystem = getReference1Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());
					CIMObjectPath opImportingSCSIProtocolController = getReference2Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());

					if (isObjectPath) {

						iter.add(generateObjectPath(objectName,
								opStorageSystem, opImportingSCSIProtocolController));
					} else {

						iter.add(generateInstance(objectName, propertyList,
								opStorageSystem,
								opImportingSCSIProtocolController));
					}
				}
			}

			// Finishes the iterator after at most one result, including when nothing matched.
			if (null != iter) {
				// instruct close to do the closing work. checking if an
				// iterator
				// is out there that the iterator is finished
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
