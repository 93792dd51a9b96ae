/*
 * Serves a CIM association that links each managed device's storage system (GroupComponent) to its
 * imported storage extents (PartComponent). A storage-system source hands the caller's iterator to
 * the extent instrumentation's enumerate, filtered by an expected SystemName. An extent source
 * resolves its one storage system through the device mapping. Full and reference enumeration pass
 * a ReferenceInfo carrying the storage-system path and both role names. On any failure the
 * exception is stored on the iterator, the iterator is closed, and the exception is rethrown as a
 * WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceImportedStorageExtentInstrumentation extends
		BaseAssocInstrumentation {

	/**
	 * Pairs reference 1 (storage-system class, role GroupComponent) and reference 2
	 * (imported-extent class, role PartComponent), each with its own instrumentation; the
	 * getReference accessors below read these pairs.
	 */
	protected StorageSystemDeviceImportedStorageExtentInstrumentation() {
		super("HITACHI_StorageSystemDeviceImportedStorageExtent",
				"HITACHI_StorageSystem",
				"GroupComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ImportedStorageExtent",
				"PartComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		// Cleared only when the iterator is handed to the extent instrumentation's enumerate, so
		// the finally block then leaves done() to that call.
		boolean closeIter = true;
		try {

			// Continues only when assocName is non-null and names this association, ignoring case;
			// otherwise nothing is added and the finally block marks the iterator done.
			if (!(null == assocName || !"HITACHI_StorageSystemDeviceImportedStorageExtent"
					.equalsIgnoreCase(assocName.getObjectName()))) {
				// Forward direction: the source is a storage system, and a null role or resultRole
				// matches any role.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase("GroupComponent"))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase("PartComponent"))) {
					if (getReference1Instrumentation().instanceExists(
							objectName)) {

						// The storage system's Name key selects the device; createExpectedVals
						// then limits the extent enumeration to that device's storage-system name.
						RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath(objectName,
										"Name");
						closeIter = false;
						getReference2Instrumentation().enumerate(iter,
								objectName, propertyList,
								filterQueryLanguage, filterQuery,
								continueOnError, isObjectPath,
								createExpectedVals(device), null);
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase("PartComponent"))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase("GroupComponent"))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {
					// Reverse direction: an extent belongs to exactly one storage system, found
					// through its SystemName key, so exactly one path or instance is added,
					// depending on isObjectPath.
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

		} catch (WBEMException we) {
			// The exception is stored on the iterator before it is closed so its consumer sees the
			// error, and it is still rethrown to the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			// Runtime errors and other throwables become CIM_ERR_FAILED, keeping the original as
			// the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// Runs on both success and failure, and skips done() when the iterator is already done
			// or was delegated.
			if (closeIter && null != iter && !iter.isDone()) {
				iter.done();
			}
		}
	}

	/**
	 * Builds a one-entry filter map; for example, a device whose storage-system name is "SS1"
	 * yields {SystemName=SS1}. Hashtable rejects null values, so a null name throws
	 * NullPointerException, which every caller wraps as CIM_ERR_FAILED.
	 */
	private Hashtable<String, Object> createExpectedVals(
			RMIObjectMapping device) throws WBEMException {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		// Produces every association instance by walking all device mappings, one delegated extent
		// enumeration per device.
		Collection<RMIObjectMapping> devices = RMIObjectMapping
				.getAllRMIObjectMappings();
		// Each per-device call receives this wrapper rather than iter, and only the finally block
		// below calls done() on iter, after every device is processed.
		PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
		try {
			for (RMIObjectMapping device : devices) {
				CIMObjectPath ssOP = getReference1Instrumentation()
						.generateObjectPath(op, device.getRMIObject());
				// A keyless extent-class path is the enumeration target, and the per-device
				// restriction comes from the expected values.
				CIMObjectPath spOP = new CIMObjectPath(op.getScheme(),
						op.getHost(), op.getPort(), op.getNamespace(),
						"HITACHI_ImportedStorageExtent", null);
				// The caller's propertyList and isObjectPath travel in the ReferenceInfo, while
				// the inner enumerate itself is asked for paths only, with an empty property list.
				ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null,
						"GroupComponent", "PartComponent", propertyList,
						isObjectPath, this);

				getReference2Instrumentation().enumerate(deviceIter, spOP,
						new String[] {}, null, null, continueOnError, true,
						createExpectedVals(device), newRefInfo);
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
		} finally {
			if (null != iter && !iter.isDone()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {

		try {
			// Both endpoint paths are read from op's keys by role name; a missing key gives null
			// and ends in CIM_ERR_NOT_FOUND.
			String cpnStorageSystem = getReference1PropertyName();
			CIMObjectPath opStorageSystem = ((op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath) op
					.getKey(cpnStorageSystem).getValue()
					: null);
			String cpnImportedStorageExtent = getReference2PropertyName();
			CIMObjectPath opImportedStorageExtent = ((op
					.getKey(cpnImportedStorageExtent) != null) ? (CIMObjectPath) op
					.getKey(cpnImportedStorageExtent).getValue()
					: null);

			if (null != opImportedStorageExtent && null != opStorageSystem) {

				String ssName = ((opStorageSystem.getKey("Name") != null && opStorageSystem
						.getKey("Name").getValue() != null) ? (String) opStorageSystem
						.getKey("Name").getValue()
						: null);

				if (null != ssName) {
					String ssNameImportedStorageExtent = ((opImportedStorageExtent
							.getKey("SystemName") != null && opImportedStorageExtent
							.getKey("SystemName").getValue() != null) ? (String) opImportedStorageExtent
							.getKey("SystemName").getValue()
							: null);

					// Name and SystemName must match ignoring case, so "SS1" and "ss1" match; a
					// null SystemName never matches, because equalsIgnoreCase(null) is false.
					if (ssName.equalsIgnoreCase(ssNameImportedStorageExtent)) {

						CIMInstance instImportedStorageExtent = null;
						try {
							instImportedStorageExtent = getReference2Instrumentation()
									.getInstance(opImportedStorageExtent, null);
						} catch (WBEMException we) {
							// A not-found from the extent lookup falls through to the generic
							// not-found below, while any other error propagates.
							if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}

						if (null != instImportedStorageExtent) {

							RMIObjectMapping device = ProviderLibs
									.getManagedDeviceFromObjectPath(
											opStorageSystem, "Name");
							// The returned storage-system reference is rebuilt from the device
							// object through the storage-system instrumentation, not used as the
							// caller sent it.
							opStorageSystem = getReference1Instrumentation()
									.generateObjectPath(opStorageSystem,
											device.getRMIObject());
							return generateInstance(op, propertyList,
									opStorageSystem, instImportedStorageExtent
											.getObjectPath());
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
		// Reached whenever a key is missing, the names differ or the extent does not exist.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			if (!(null == assocName || !"HITACHI_StorageSystemDeviceImportedStorageExtent"
					.equalsIgnoreCase(assocName.getObjectName()))) {
				// A copy of objectName with all its keys, used as the storage-system side of each
				// reference result.
				CIMObjectPath opRef = new CIMObjectPath(
						objectName.getScheme(), objectName.getHost(),
						objectName.getPort(), objectName.getNamespace(),
						objectName.getObjectName(), objectName.getKeys(),
						objectName.getXmlSchemaName());

				if (objectName.getObjectName().equalsIgnoreCase(
						"HITACHI_StorageSystem")
						&& (null == role || role
								.equalsIgnoreCase("GroupComponent"))
						&& getReference1Instrumentation().instanceExists(
								objectName)) {

					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName, "Name");
					// A keyless extent-class path is the target; the device's SystemName filter
					// narrows it to this storage system.
					CIMObjectPath spOP = new CIMObjectPath(
							objectName.getScheme(), objectName.getHost(),
							objectName.getPort(), objectName.getNamespace(),
							"HITACHI_ImportedStorageExtent", null);
					ReferenceInfo newRefInfo = new ReferenceInfo(opRef, null,
							"GroupComponent", "PartComponent", propertyList,
							isObjectPath, this);

					// The caller's iterator is passed straight through, and this branch makes no
					// done() call of its own.
					getReference2Instrumentation().enumerate(iter, spOP,
							new String[] {}, null, null, continueOnError,
							true, createExpectedVals(device), newRefInfo);

				} else if (objectName.getObjectName().equalsIgnoreCase(
						"HITACHI_ImportedStorageExtent")
						&& (null == role || role
								.equalsIgnoreCase("PartComponent"))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {
					RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"SystemName");
					CIMObjectPath ssOP = getReference1Instrumentation()
							.generateObjectPath(objectName,
									device.getRMIObject());
					// The reference result pairs the resolved storage-system path with the copied
					// extent path, and the iterator is finished right after this single result.
					if (isObjectPath)
						iter.add(generateObjectPath(objectName, ssOP, opRef));
					else
						iter.add(generateInstance(objectName, propertyList,
								ssOP, opRef));

					if (null != iter) {
						iter.done();
					}
				} else if (null != iter) {
					iter.done();
				}
			} else if (null != iter) {
				iter.done();
			}
		}

		catch (WBEMException we) {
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
