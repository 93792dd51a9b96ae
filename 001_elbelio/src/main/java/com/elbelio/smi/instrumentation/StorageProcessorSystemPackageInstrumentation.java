package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Links each HITACHI_StorageProcessorCard (Antecedent, reference 1) to the
 * HITACHI_StorageProcessorSystem (Dependent, reference 2) built from the same CHAInfo. The pairing
 * is therefore one card to one system per controller ID.
 */
public class StorageProcessorSystemPackageInstrumentation extends BaseAssocInstrumentation {

	protected StorageProcessorSystemPackageInstrumentation() {
		super("HITACHI_StorageProcessorSystemPackage", "HITACHI_StorageProcessorCard", "Antecedent", //$NON-NLS-1$
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorCardInstrumentation"), "HITACHI_StorageProcessorSystem", //$NON-NLS-1$
				"Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role,
			String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {

		try {
			String antClass = null;

			// Ensure non-null assocName and it is this association
			if ((null != assocName) && ("HITACHI_StorageProcessorSystemPackage".equalsIgnoreCase(assocName.getObjectName()))) {

				// Filter out this association if role or resultRole is specified and doesn't
				// match our roles
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) { // This is reference #1
					// A null role or resultRole does not filter. Otherwise both must name this
					// end's roles, ignoring case, or antClass stays null and the iterator is ended
					// empty.
					if (((null == role) || role.equalsIgnoreCase("Antecedent")) && ((null == resultRole) || resultRole.equalsIgnoreCase("Dependent"))) {
						antClass = getReference1ClassName();
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) { // This is reference #2
					if (((null == role) || role.equalsIgnoreCase("Dependent")) && ((null == resultRole) || resultRole.equalsIgnoreCase("Antecedent"))) {
						antClass = getReference2ClassName();
					}
				}

				// The values were acceptable
				if (null != antClass) {

					String keyVal = null;
					RMIObjectMapping device;

					// The antClass is for reference #1, then the instance is #2
					if (antClass.equals(getReference1ClassName())) {
						// The card is identified by Tag and the system by Name; both are parsed
						// the same way below.
						keyVal = null != objectName.getKey("Tag") ? (String) objectName.getKey("Tag").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

						// Ensure that the object path represents the correct Storage Processor Card
						device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag"); //$NON-NLS-1$
					} else {
						keyVal = null != objectName.getKey("Name") ? (String) objectName.getKey("Name").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

						// Ensure that the object path represents the correct Storage Processor System
						device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name"); //$NON-NLS-1$
					}

					if (null != keyVal) {
						int ctrID = -1;
						// Attempt to get the CtrID from the keyval
						try {
							// Parse the display name ctrID from name
							ctrID = Integer.parseInt(ProviderLibs.getEndString(keyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR));
							// Parse and lookup failures are swallowed by the catch below, so a
							// malformed key or an unknown controller yields an empty result, not
							// an error.
							CHAInfo chaInfo = CHAInfo.find(ctrID, device.getRMIObject());

							if (null != chaInfo) {
								if (antClass.equals(getReference1ClassName())) {
									// Compute and add the object path
									if (isObjectPath) {
										// The result is always the opposite end from objectName,
										// built from the CHAInfo rather than copied from the
										// request.
										iter.add(getReference2Instrumentation().generateObjectPath(objectName, chaInfo));
									} else {
										iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, chaInfo));
									}
								} else {
									// Compute and add the object path
									if (isObjectPath) {
										iter.add(getReference1Instrumentation().generateObjectPath(objectName, chaInfo));
									} else {
										iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, chaInfo));
									}
								}
							}

						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Throwable th) {
			// Errors outside the inner try, such as a null objectName, are recorded on the
			// iterator as CIM_ERR_FAILED and rethrown.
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
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		// Get all device Maps
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {

			// For each statement/device iterator
			for (RMIObjectMapping device : devices) {
				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;

				CHAInfo chaInfo = chaInfoList.poll();
				while (null != chaInfo) {

					// If the caller closes the iterator, stop the enumeration
					if (iter.isClosed()) {
						chaInfoList.clear();
						return;
					}

					// Generate the Path to the Storage Card
					CIMObjectPath opStorageProcessorCard = getReference1Instrumentation().generateObjectPath(op, chaInfo);

					// Generate the Path to the Storage System
					CIMObjectPath opStorageProcessorSystem = getReference2Instrumentation().generateObjectPath(op, chaInfo);

					if (isObjectPath) {
						iter.add(generateObjectPath(op, opStorageProcessorCard, opStorageProcessorSystem));
					} else {
						iter.add(generateInstance(op, propertyList, opStorageProcessorCard, opStorageProcessorSystem));
					}

					chaInfo = chaInfoList.poll();
				}
			}
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.close();
				iter.setException(we);
			}
			throw we;
		}

		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			// No keys are nullable
			CIMObjectPath opStorageProcessorCard = null != op.getKey("Antecedent") ? (CIMObjectPath) op.getKey("Antecedent").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
			// The device is taken from the card's Tag; the system path is used only for the Name
			// comparison.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageProcessorCard, "Tag"); //$NON-NLS-1$
			String cpvStorageProcessorCard = (null != opStorageProcessorCard) && (null != opStorageProcessorCard.getKey("Tag")) //$NON-NLS-1$
					&& (null != opStorageProcessorCard.getKey("Tag").getValue()) ? (String) opStorageProcessorCard.getKey("Tag").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

			CIMObjectPath opStorageProcessorSystem = null != op.getKey("Dependent") ? (CIMObjectPath) op.getKey("Dependent").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
			String cpvStorageProcessorSystem = (null != opStorageProcessorSystem) && (null != opStorageProcessorSystem.getKey("Name")) //$NON-NLS-1$
					&& (null != opStorageProcessorSystem.getKey("Name").getValue()) ? (String) opStorageProcessorSystem.getKey("Name").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

			// Check that
			// 1. All the Keys exist
			// 2. The values match.
			// 3. The objectNameKeys are valid reference class names
			if ((null != opStorageProcessorCard) && (opStorageProcessorCard.getObjectName().equalsIgnoreCase(getReference1ClassName())) && (null != opStorageProcessorSystem)
					&& (opStorageProcessorSystem.getObjectName().equalsIgnoreCase(getReference2ClassName())) && (null != cpvStorageProcessorCard)
					&& (cpvStorageProcessorCard.equals(cpvStorageProcessorSystem))) {

				int ctrID = -1;

				// Parse the display name ctrID from name
				try {
					ctrID = Integer.parseInt(ProviderLibs.getEndString(cpvStorageProcessorCard, ProviderConstants.ID_SEPERATOR_AS_CHAR));
				} catch (Exception e) {
				}
				if (-1 != ctrID) {
					try {
						// Lookup the chainfo
						CHAInfo chaInfo = CHAInfo.find(ctrID, device.getRMIObject());
						if (null != chaInfo) {
							// Generate the Path to the Storage Card
							opStorageProcessorCard = getReference1Instrumentation().generateObjectPath(op, chaInfo);

							// Generate the Path to the Storage System
							opStorageProcessorSystem = getReference2Instrumentation().generateObjectPath(op, chaInfo);
							return generateInstance(op, propertyList, opStorageProcessorCard, opStorageProcessorSystem);
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Mismatched keys, an unparsable Tag and failed lookups all end here as CIM_ERR_NOT_FOUND.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {
			// Ensure non-null assocName and it is this association
			if ((null != assocName) && ("HITACHI_StorageProcessorSystemPackage".equalsIgnoreCase(assocName.getObjectName()))) {

				String keyVal = null;
				RMIObjectMapping device = null;
				boolean matched = false;

				// Filter out this association if role is specified and doesn't
				// match our roles
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || role.equalsIgnoreCase("Antecedent"))) {

					// The object is reference #1, get the Control ID from Tag
					matched = true;
					keyVal = null != objectName.getKey("Tag") ? (String) objectName.getKey("Tag").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

					// Ensure that the object path represents the correct Storage Processor Card
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag"); //$NON-NLS-1$
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || role.equalsIgnoreCase("Dependent"))) {

					// The object is reference #2, parse the ctrID from key name
					matched = true;
					keyVal = null != objectName.getKey("Name") ? (String) objectName.getKey("Name").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

					// Ensure that the object path represents the correct Storage Processor System
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name"); //$NON-NLS-1$
				}

				// As in assocEnumerate, a class or role that does not match yields an empty result.
				// A matched object without a device is caught below and reported as
				// CIM_ERR_FAILED.
				if (matched && (null == device)) {
					throw new WBEMException("Unable to get Connection to backend for object: " + objectName); //$NON-NLS-1$
				}

				// The values were acceptable. get chaInfo
				if (null != keyVal) {
					int ctrID = -1;
					// Attempt to get the CtrID from the keyval
					try {
						// Parse the display name ctrID from name
						ctrID = Integer.parseInt(ProviderLibs.getEndString(keyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR));
						CHAInfo chaInfo = CHAInfo.find(ctrID, device.getRMIObject());

						if (null != chaInfo) {
							// Generate the Path to the Storage Card
							CIMObjectPath opStorageProcessorCard = getReference1Instrumentation().generateObjectPath(objectName, chaInfo);

							// Generate the Path to the Storage System
							CIMObjectPath opStorageProcessorSystem = getReference2Instrumentation().generateObjectPath(objectName, chaInfo);

							// Compute and add the object path
							if (isObjectPath) {
								iter.add(generateObjectPath(objectName, opStorageProcessorCard, opStorageProcessorSystem));
							} else {
								iter.add(generateInstance(objectName, propertyList, opStorageProcessorCard, opStorageProcessorSystem));
							}
						}

					} catch (Exception e) {
					}
				}
			}
		} catch (Throwable th) {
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
	}
}
