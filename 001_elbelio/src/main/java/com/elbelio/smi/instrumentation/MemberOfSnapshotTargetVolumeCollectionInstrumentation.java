/*
 * Serves the association between an allocated snapshot target resources collection and its storage
 * volumes, working out membership from snapshot pair data read from each managed device. Each
 * query finds the managed device from a key of the given object path. It then asks SnapshotInfo2
 * for pairs through a CommonClassAsList callback and drains the returned queue into the caller's
 * iterator as paths or instances. From the collection side, each pair contributes its secondary
 * volume. From the volume side, any pair found for the volume's device number ties the volume to
 * its device's collection. On success iterators are finished with done(); on failure they are
 * given the exception and closed, and the exception is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo2;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Queue;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class MemberOfSnapshotTargetVolumeCollectionInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Binds the collection class in the Collection role as reference 1 and the storage volume
	 * class in the Member role as reference 2; the role strings checked in the methods below match
	 * these.
	 */
	protected MemberOfSnapshotTargetVolumeCollectionInstrumentation() {
		super("HITACHI_MemberOfSnapshotTargetVolumeCollection",
				"HITACHI_AllocatedSnapshotTargetResources", "Collection",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedSnapshotTargetResourcesInstrumentation"),
				"HITACHI_StorageVolume", "Member",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {

			// Any other association name, or a role pair that fits neither direction, falls
			// through to done() with nothing added, so the result is empty rather than an error.
			if (null != assocName && "HITACHI_MemberOfSnapshotTargetVolumeCollection".equalsIgnoreCase(assocName.getObjectName())) {				
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
								&& (null == role || role.equalsIgnoreCase("Collection"))
								&& (null == resultRole || resultRole.equalsIgnoreCase("Member")) ) {
					// The collection's device is found from its InstanceID key, and each snapshot
					// pair of that device yields one member, so two pairs sharing a secondary
					// volume add that volume twice.
					if (getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
						SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback);
						Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
						SnapshotInfo2 pairData;
						// poll() consumes the queue, so it is empty once the loop ends.
						while (null != (pairData = pairDataList.poll())) {
							DeviceNumber sVolDN = pairData.getSVol();
							if (isObjectPath) {
								iter.add(getReference2Instrumentation().generateObjectPath(objectName, sVolDN));
							} else {
								iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, sVolDN));
							}
						}
						
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
								&& (null == role || role.equalsIgnoreCase("Member"))
								&& (null == resultRole || resultRole.equalsIgnoreCase("Collection"))
								&& getReference2Instrumentation().instanceExists(objectName)) {
					// From the volume side, the device comes from SystemName and the pair query is
					// narrowed to this volume's DeviceID; a path without a DeviceID key adds
					// nothing.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
					if (null != cpDeviceID) {
						String deviceNum = (String) cpDeviceID.getValue();
						CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
						SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, deviceNum, Boolean.FALSE);
						Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
						// Only whether any pair exists matters: one pair or five both add the
						// device's collection exactly once.
						if (!pairDataList.isEmpty()) {
							pairDataList = null;
							if (isObjectPath) {
								iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
							} else {
								iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
							}
						}
					}
				}
			}
			//Close iterator
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// WBEMExceptions pass on unchanged, while any other Throwable is wrapped as
			// CIM_ERR_FAILED with its cause kept; in both cases the iterator records the error and
			// is closed before the rethrow.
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

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		//1 StorageSystem has only 1 SnapshotTargetVolumeCollection
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			CIMObjectPath opSnapshotTargetResource;
			CIMObjectPath opStorageVolume;
			// Walks every managed device, builds its collection path once, and pairs that path
			// with the secondary volume of each snapshot pair; a device with no pairs adds
			// nothing.
			for (RMIObjectMapping device : devices) {
				opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
				SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback);
				Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
				SnapshotInfo2 pairData;
				while (null != (pairData = pairDataList.poll())) {
					DeviceNumber sVolDN = pairData.getSVol();
					opStorageVolume = getReference2Instrumentation().generateObjectPath(op, sVolDN);
					if (isObjectPath) {
						iter.add(generateObjectPath(op, opSnapshotTargetResource, opStorageVolume));
					} else {
						iter.add(generateInstance(op, propertyList, opSnapshotTargetResource, opStorageVolume));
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
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		//Close iterator
		if (null != iter) {
			// done() sits after the try, so it is reached only when no exception was rethrown.
			iter.done();
		}
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException {
		try {
			// The volume reference is read from the association key named by reference 2; if the
			// volume lookup fails, the instance stays null and the call goes on.
			String pnStorageVolume = getReference2PropertyName();
			CIMObjectPath opStorageVolume = (null != opObjectName.getKey(pnStorageVolume))
					? ((CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue())
					: null;
					CIMInstance instStorageVolume = null;
					try {
						instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null);
					} catch (WBEMException we) {
						//Do nothing
					}
					// The device is found from the SystemName key of the requested volume path.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
					if (null != instStorageVolume) {
						String pnSnapshotTargetResource = getReference1PropertyName();
						CIMObjectPath opSnapshotTargetResource = (null != opObjectName.getKey(pnSnapshotTargetResource))
								? ((CIMObjectPath) opObjectName.getKey(pnSnapshotTargetResource).getValue())
										: null;
								CIMInstance instSnapshotTargetResource = null;
								try {
									// An empty property list is enough here because only the
									// collection's existence and object path are used.
									instSnapshotTargetResource = getReference1Instrumentation().getInstance(
											opSnapshotTargetResource, new String[0]);
								} catch (WBEMException we) {
									//Do nothing
								}
								if (null != instSnapshotTargetResource) {
									// The looked-up volume's own path and DeviceID replace the
									// requested ones, so the returned association refers to the
									// path reported by the volume lookup.
									opStorageVolume = instStorageVolume.getObjectPath();
									String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");
									CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
									SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback,
											cpvDeviceID, Boolean.FALSE);
									Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
									// An instance is returned only when both ends exist and the
									// volume has at least one pair on its device; every other
									// outcome without an exception reaches CIM_ERR_NOT_FOUND
									// below.
									if (!pairDataList.isEmpty()) {
										return generateInstance(opObjectName, propertyList,
												instSnapshotTargetResource.getObjectPath(), opStorageVolume);
									}
								}
					}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		try {
			// Unlike assocEnumerate, this emits the association objects themselves, each linking
			// the collection path to a member volume path.
			if (null != assocName && "HITACHI_MemberOfSnapshotTargetVolumeCollection".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_AllocatedSnapshotTargetResources") 
						&& (null == role || role.equalsIgnoreCase("Collection"))
						&& getReference1Instrumentation().instanceExists(objectName)) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					// The collection path is built once per call and reused for every pair's
					// association.
					CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
					SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback);
					Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
					SnapshotInfo2 pairData;
					while (null != (pairData = pairDataList.poll())) {
						DeviceNumber sVolDN = pairData.getSVol();
						CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, sVolDN);
						if (isObjectPath) {
							iter.add(generateObjectPath(objectName, opSnapshotTargetResource, opStorageVolume));
						} else {
							iter.add(generateInstance(objectName, propertyList, opSnapshotTargetResource, opStorageVolume));
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")
								&& (null == role || role.equalsIgnoreCase("Member"))
								&& getReference2Instrumentation().instanceExists(objectName)) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
					if (null != cpDeviceID) {
						String deviceNum = (String) cpDeviceID.getValue();
						CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
						SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, deviceNum, Boolean.FALSE);
						Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
						if (!pairDataList.isEmpty()) {
							// Only the first pair's secondary volume is used to build the member
							// path, so at most one reference is added for the volume.
							DeviceNumber dn = pairDataList.poll().getSVol();
							pairDataList = null;
							CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
							CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
							if (isObjectPath) {
								iter.add(generateObjectPath(objectName, opSnapshotTargetResource, opStorageVolume));
							} else {
								iter.add(generateInstance(objectName, propertyList, opSnapshotTargetResource, opStorageVolume));
							}
						}
					}
				} 
			}
			//Close iterator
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
