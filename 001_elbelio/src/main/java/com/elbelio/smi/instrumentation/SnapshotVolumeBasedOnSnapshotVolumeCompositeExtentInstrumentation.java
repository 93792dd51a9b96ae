/*
 * Serves a CIM association that links a snapshot volume composite extent (Antecedent) to the
 * storage volume (Dependent) that shares its DeviceID. Traversal requests read DeviceID from the
 * given path and find the managed device from its SystemName key. They then look up a DeviceNumber
 * and have the endpoint instrumentations, or this class's own generateObjectPath and
 * generateInstance, build results into the caller's iterator. Full enumeration walks every managed
 * device mapping and asks for QSVVOL device numbers, which a Callback turns into association
 * entries. On failure, each enumerating method records the exception on the iterator and closes it
 * before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Association between Snapshot Volume and Snapshot Volume Composite Extent.
 */
public	final class SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation
												extends BaseAssocInstrumentation {

	/**
	 * Wires reference 1 to the composite extent class under the Antecedent role and reference 2 to
	 * the storage volume class under the Dependent role. Each endpoint instrumentation is fetched
	 * by class name, and every getReference1 and getReference2 call below returns these settings.
	 */
	protected SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation() {
		super("HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent", 
			 "HITACHI_SnapshotVolumeCompositeExtent", "Antecedent", 
			 BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeCompositeExtentInstrumentation"),
			 "HITACHI_StorageVolume", "Dependent", 
			 BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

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
								boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			// A null or different association name adds nothing, but the finally block still marks
			// the iterator done.
			if (null != assocName && "HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent".equalsIgnoreCase(assocName.getObjectName())) {
				// Starting from an extent, the role must be null or Antecedent and the resultRole
				// null or Dependent; the results are storage volumes, not association entries.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
						( null == role || role.equalsIgnoreCase(getReference1PropertyName()) ) && 
						( null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()) ) ) {
					// When shouldTestInst is false, the extent's existence is not checked.
					if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "SystemName");										
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if (null != deviceIDProp) {
							String deviceID = (String) deviceIDProp.getValue();
							// The extent's own DeviceID is looked up, because both endpoints of
							// one association carry the same device number.
							DeviceNumber dn = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
							if (null == dn) {
								// No device number was found, so nothing is added.
							} else if (isObjectPath) {
								// In this direction, no volume type or SLUSE count condition
								// applies before the storage volume is added.
								iter.add(getReference2Instrumentation().generateObjectPath(objectName, dn));
							} else {
								iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, dn));
							}
						}										
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
							( null == role || role.equalsIgnoreCase(getReference2PropertyName()) ) && 
							( null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()) ) &&											
							(!shouldTestInst || getReference2Instrumentation().instanceExists(objectName)) ) {
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if (null != deviceIDProp) {
							String deviceID = (String) deviceIDProp.getValue();
							RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(
									objectName, "SystemName");										
							DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
							// Only a QSV volume with a non-zero SLUSE element count yields an
							// extent; a QSV volume whose count is 0 adds nothing.
							if (null != deviceNum && deviceNum.isQSVvol() && deviceNum.getSLUSEElmCount()!=0) {
								if (isObjectPath) {
									iter.add(getReference1Instrumentation().generateObjectPath(objectName, deviceNum));
								} else {
									if (null != deviceNum) {
										iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, deviceNum));
									}
								}
							}
						}
				}
			}
		} catch (WBEMException we) {
			// The exception is recorded on the iterator and the iterator closed, so a consumer
			// reading it sees the failure as well as the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other throwable is wrapped as CIM_ERR_FAILED, keeping the original as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);						
			if (null != iter) {
				iter.setException(we);
				iter.close();									
			}
			throw we;
		} finally {
			// Runs on every exit, including after close on an error and when nothing matched.
			if (null != iter) {
				iter.done();
			}
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, 
							CIMObjectPath op, 
							String[] propertyList, 
							String filterQueryLanguage, 
							String filterQuery, 
							boolean continueOnError, 
							boolean isObjectPath, 
							Hashtable<String, Object> expectedValues, 
							ReferenceInfo refInfo) throws WBEMException {
		// The mappings are fetched before the try, so a failure here is thrown without being
		// recorded on iter.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			// A single wrapper around iter is shared by the callbacks of every device.
			PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			for (RMIObjectMapping device : devices ) {
				Callback<DeviceNumber> callback = new Callback<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, propertyList);											
				// Requests device numbers of type QSVVOL from this device; each one arrives
				// through callback.returnItem.
				DeviceNumber.getDNs(device.getRMIObject(), callback, (short) -1, true, VolumeTypeEnum.QSVVOL);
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
		finally {
			// Unlike assocEnumerate, done is only called when the iterator is not already done.
			if (null != iter && !iter.isDone()) {
				iter.done();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// The instance's key properties come from the generated path, so instance and path always
		// agree on both references.
		CIMObjectPath assocOP = generateObjectPath(op, o);
		CIMProperty<?>[] props = getProperties(assocOP.getKeys());
		CIMInstance ci = new CIMInstance(assocOP, props);
		// filterProperties trims the result to propertyList.
		return ci.filterProperties(propertyList);
	}

	@Override
	@SuppressWarnings( { "unchecked" })
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Checks the variable arguments against a single DeviceNumber before o[0] is cast.
		ProviderLibs.validateVARArgs(new Class[]{DeviceNumber.class}, o, "HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent");
		DeviceNumber dn = (DeviceNumber) o[0];

		// Both endpoint paths are built from the same op and device number, which makes them refer
		// to the same volume.
		CIMObjectPath opSnapVolCompExt = getReference1Instrumentation().generateObjectPath(op, dn);
		CIMObjectPath opSV = getReference2Instrumentation().generateObjectPath(op, dn);
		// Each reference is typed with its endpoint class and flagged as a key (the final true).
		CIMProperty<?>[] keys = {new CIMProperty(getReference1PropertyName(), new CIMDataType(getReference1ClassName()), opSnapVolCompExt, true),
								new CIMProperty(getReference2PropertyName(), new CIMDataType(getReference2ClassName()), opSV, true)};
		// Scheme, host, port, namespace and schema are copied from op; only the class name and
		// keys change.
		return new CIMObjectPath(op.getScheme(),
									 op.getHost(),
									 op.getPort(),
									 op.getNamespace(),
									 "HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent",
									 keys,
									 op.getXmlSchemaName());
									 
	}

	@Override
	@SuppressWarnings("unchecked")
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			// A missing reference key leaves the path null, and the request ends in
			// CIM_ERR_NOT_FOUND.
			CIMObjectPath opSnapVolCompExt =
				(op.getKey(getReference1PropertyName()) != null) ?	(CIMObjectPath) op.getKey(getReference1PropertyName()).getValue() : null;
			CIMObjectPath opStorVol = 
				(op.getKey(getReference2PropertyName()) != null) ? (CIMObjectPath) op.getKey(getReference2PropertyName()).getValue() : null;
			if (null != opSnapVolCompExt && null != opStorVol) {
				// Fetching each endpoint through its instrumentation can throw for an endpoint
				// that does not exist; that error propagates unchanged if it is a WBEMException.
				CIMInstance instSnapVolCompExt = getReference1Instrumentation().getInstance(opSnapVolCompExt, null);
				CIMProperty<?> cpSnapDevID = instSnapVolCompExt.getProperty("DeviceID");
				if (null != cpSnapDevID) {					
					CIMInstance	instStorVol = getReference2Instrumentation().getInstance(opStorVol, null);
					CIMProperty<?> cpVolDevID = instStorVol.getProperty("DeviceID");
					// Both endpoints must carry equal DeviceID values; an extent and a volume with
					// different DeviceIDs are not associated, and the request falls through to
					// NOT_FOUND.
					if (null != cpVolDevID && cpVolDevID.getValue().equals(cpSnapDevID.getValue())) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								opStorVol, "SystemName");
						// Here the two-argument find is used, unlike the three-argument lookups in
						// the enumerating methods.
						DeviceNumber dn = DeviceNumber.find((String)cpVolDevID.getValue(), device.getRMIObject());
						if (null != dn) {
							return generateInstance(op, propertyList, dn);
						}
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {			
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);							
		}
		// Reached whenever a key, a DeviceID or the device number is missing or mismatched.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());	
	}

	/**
	 * Copies the path keys into properties, then adds StartingAddress and EndingAddress (uint64)
	 * and OrderIndex (uint16) as non-key properties set to the ProviderConstants zero values.
	 */
	@SuppressWarnings("unchecked")
	protected CIMProperty<?>[] getProperties(CIMProperty<?>[] keys) throws WBEMException {
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(keys, props);
		props.add(new CIMProperty("StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty("EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty("OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));
		return props.toArray(new CIMProperty[props.size()]);
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Yields the DeviceID key of the given path, or null when the path or key is absent.
		String name = (null != objectName && null != objectName.getKey("DeviceID")) ?
				(String) objectName.getKey("DeviceID").getValue() : null;
		hTable.put("DeviceID", name);
		return hTable;
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, 
								CIMObjectPath assocName, 
								CIMObjectPath objectName, 
								String role, 
								String[] propertyList, 
								String filterQueryLanguage, 
								String filterQuery, 
								boolean continueOnError, 
								boolean isObjectPath) throws WBEMException {
		try {
			// Unlike assocEnumerate, results here are association paths or instances, not
			// endpoints.
			if (null != assocName && "HITACHI_SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent".equalsIgnoreCase(assocName.getObjectName())) {
				String deviceID = null;
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
						( null == role || role.equalsIgnoreCase(getReference1PropertyName()) ) ) {
					// Existence is checked only when starting from the extent side; a storage
					// volume path is used without this check.
					if (getReference1Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if (null != deviceIDProp) {
							deviceID = (String) deviceIDProp.getValue();
						}
					}
				} else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
			 				(null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if (null != deviceIDProp) {
						deviceID = (String) deviceIDProp.getValue();						
					}
				}
				// deviceID stays null when the class or role did not match or the key was missing,
				// so nothing is added.
				if (null != deviceID) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							objectName, "SystemName");
					DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, device.getRMIObject());
					// The same QSV and non-zero SLUSE condition as the reverse branch of
					// assocEnumerate.
					if (null != deviceNum && deviceNum.isQSVvol() && deviceNum.getSLUSEElmCount()!=0) {
						if(isObjectPath) {
							// The endpoint path objectName serves as op, so the new association
							// path takes its scheme, host and namespace.
							iter.add(generateObjectPath(objectName, deviceNum));
						} else {
							iter.add(generateInstance(objectName, propertyList, deviceNum));
						}
					}
				}
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only on success; the error paths leave after close without calling done.
		if (null != iter) {
			iter.done();
		}
	}	
	
	/**
	 * Adds an object path or instance of this association for every device number handed in.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
			
		/**
		 * returnItem reads the values passed here through mIter, mIsObjectPath, mOP and
		 * mPropertyList.
		 */
		protected Callback(CustomCloseableIterator<?> iter,
							boolean isObjectPath,
							ReferenceInfo refInfo,										
								CIMObjectPath op,
								String	[] propertyList) {
			super(iter, isObjectPath, refInfo,op, propertyList);
		}

		@Override
		@SuppressWarnings("unchecked")
		public boolean returnItem(E item) {			
			// Returns false once the iterator is closed. A failure inside this call closes the
			// iterator but still returns true, so only the next call returns false.
			boolean ret = true;
							
			if (mIter.isClosed()) {
				ret = false;
			} else {
				try {
					DeviceNumber dn = (DeviceNumber) item;					
					if (dn.getSLUSEElmCount() == 0) {
						// A QSV volume with no SLUSE elements has no composite extent.
					} else if (mIsObjectPath) {
						// Builds through the enclosing instrumentation, using the op that
						// enumerate was given.
						mIter.add(SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation.this.generateObjectPath(mOP, dn));
					} else {
						mIter.add(SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation.this.generateInstance(mOP, mPropertyList, dn));
					}				
				} catch (Exception e) {
					// Errors are not rethrown to the caller of returnItem; they are recorded on
					// the iterator, which is then closed.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
				}
			}
			return ret;
		}
	}
}
