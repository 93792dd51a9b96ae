/*
 * Serves an association between array-group and free-space instances through a CIM/WBEM provider.
 * A full enumeration visits every device mapping and has ChassisArrayGroup stream its array groups
 * into a CallbackHandler, which emits one result per free-space index of each group.
 * assocEnumerate and refEnumerate start from a single endpoint path. From the array-group end they
 * stream that group's free spaces; from the free-space end they derive the array-group ID from the
 * free space's DeviceID and look up one group. getInstance checks that both referenced ends exist
 * and agree on system name and array ID, then rebuilds both paths. Errors are wrapped as
 * CIM_ERR_FAILED, recorded on the iterator, and the iterator is closed; the normal end of a
 * request calls done().
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class FreeSpaceBasedOnArrayGroupInstrumentation extends
		BaseAssocInstrumentation {
	/**
	 * Receives array groups one at a time from ChassisArrayGroup.getChassisArrayGroup and writes
	 * results into the iterator inherited from IteratorCallbackIMPL, using the path, property list
	 * and object-path flag given at construction.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E> {
		/**
		 * True for associator requests, which return only the free-space endpoint; false for plain
		 * enumeration, which returns the association itself.
		 */
		boolean mIsAssocEnumCall = false;
		protected CallbackHandler(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				String[] propertyList, boolean isAssocEnumCall) {
			super(iter, isObjectPath, refInfo, op, propertyList);
			mIsAssocEnumCall = isAssocEnumCall;
		}

		/**
		 * Adds the free-space end (reference 2) for index x, as a path or as a full instance; the
		 * association object is not built here.
		 */
		private void doAssocEnumReturn(ChassisArrayGroup cag, int x) throws Exception {
			if (!cag.isAouVol()) {
				if (mIsObjectPath) {
					mIter.add(getReference2Instrumentation().generateObjectPath(mOP, cag, Integer.valueOf(x)));
				} else {
					mIter.add(getReference2Instrumentation().generateInstance(mOP, mPropertyList, cag, Integer.valueOf(x)));
				}
			}
		}
		/**
		 * Builds both endpoint paths and wraps them in this association, so each result pairs the
		 * group with its x-th free space.
		 */
		private void doEnumReturn(ChassisArrayGroup cag, int x) throws Exception {
			// The plain enumeration skips array groups flagged by isAouVol(), as does the
			// associator path in doAssocEnumReturn.
			if (!cag.isAouVol()) {
				CIMObjectPath agOP = getReference1Instrumentation().generateObjectPath(mOP, cag);
				CIMObjectPath fsOP = getReference2Instrumentation().generateObjectPath(mOP, cag, x);

				if (mIsObjectPath) {
					mIter.add(generateObjectPath(mOP, agOP, fsOP));
				} else {
					mIter.add(generateInstance(mOP, mPropertyList, agOP, fsOP));
				}
			}
		}
		/**
		 * Returning false once the iterator is closed is what this method reports back to its
		 * caller for a closed consumer. After an error closes the iterator it still returns true
		 * that time; only the next call sees the closed state.
		 */
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					ChassisArrayGroup cag = (ChassisArrayGroup) item;
					// getFsIndex() is used as a count, so a value of 3 yields indices 0, 1 and 2,
					// and 0 yields no results for this group.
					int numFreeSpaces = cag.getFsIndex();
					for (int x = 0; x < numFreeSpaces; x++) {
						if (mIsAssocEnumCall) {
							doAssocEnumReturn(cag, x);
						} else {
							doEnumReturn(cag,x);
						}
					}
				} catch (WBEMException we) {
					mIter.setException(we);
					mIter.close();
				} catch (Throwable thrown) {
					// Any non-WBEM failure is wrapped as CIM_ERR_FAILED, so the consumer only ever
					// sees WBEMException.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}

	}
	protected FreeSpaceBasedOnArrayGroupInstrumentation() {
		super(
				"HITACHI_FreeSpaceBasedOnArrayGroup",
				"HITACHI_ArrayGroup",
				"Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"),
				"HITACHI_FreeSpace",
				"Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FreeSpaceInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			// Stays false only where results are handed to getChassisArrayGroup, so done() is not
			// called here for that case.
			boolean closeIter = false;
			if ((null != assocName)
					&& ("HITACHI_FreeSpaceBasedOnArrayGroup".equalsIgnoreCase(assocName.getObjectName()))) {
				// Array-group endpoint: role and resultRole may be null or must match Antecedent
				// and Dependent.
				if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
						&& ((null == role) || (role.equalsIgnoreCase("Antecedent")))
						&& ((null == resultRole) || (resultRole.equalsIgnoreCase("Dependent")))) {
					if (shouldTestInst && !getReference1Instrumentation().instanceExists(objectName)) {
						closeIter = true;
					} else {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						// For an array group, the DeviceID key is itself the chassis-array ID
						// passed to the lookup.
						String chassisArrayID = ((null!=objectName.getKey("DeviceID") && (null != objectName.getKey("DeviceID").getValue())) ? ((String)objectName.getKey("DeviceID").getValue()) : null);
						String sysName = ((null!=objectName.getKey("SystemName") && (null != objectName.getKey("SystemName").getValue())) ? ((String)objectName.getKey("SystemName").getValue()) : null);
						// The path's SystemName must equal the resolved device's storage system
						// name; otherwise the request ends with no results.
						if ((null != chassisArrayID) && (null != sysName) && (sysName.equals(device.getStorageSystemName()))) {
							CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(iter, isObjectPath, null, objectName, propertyList, true);
							ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, chassisArrayID);
						} else {
							closeIter = true;
						}
					}
				} else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
							&& ((null == role) || (role.equalsIgnoreCase(getReference2PropertyName())))
							&& ((null == resultRole) || (resultRole.equalsIgnoreCase(getReference1PropertyName())))) {
					// Set up front because this branch adds at most one result synchronously and
					// must always finish the iterator.
					closeIter = true;
					if (shouldTestInst && !getReference2Instrumentation().instanceExists(objectName)) {
						// nothing to do here
					} else {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						String deviceID = ((null!=objectName.getKey("DeviceID") && (null != objectName.getKey("DeviceID").getValue())) ? ((String)objectName.getKey("DeviceID").getValue()) : null);
						// Dropping the last ID_SEPERATOR_AS_CHAR-separated segment of the free
						// space's DeviceID leaves the ID used to find its array group. An empty
						// result is rejected below.
						String chassisArrayID = ProviderLibs.getAllButEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
						String sysName = ((null!=objectName.getKey("SystemName") && (null != objectName.getKey("SystemName").getValue())) ? ((String)objectName.getKey("SystemName").getValue()) : null);
						if ((null != chassisArrayID) && (chassisArrayID.length() > 0) && (null != sysName) && (sysName.equals(device.getStorageSystemName()))) {
							ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), isObjectPath, chassisArrayID);
							if (null != cag) {
								if (isObjectPath) {
									iter.add(getReference1Instrumentation().generateObjectPath(objectName, cag));
								} else {
									iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, cag));
								}
							}
						}
					}
				} else {
					closeIter = true;
				}
			} else {
				closeIter = true;
			}
			if (closeIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The iterator may be null, so the error is recorded only when there is one; the
			// exception is always rethrown.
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
	public void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Every device mapping is searched, because a plain enumeration has no endpoint to
			// narrow it to one device.
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			// One wrapper is shared by all devices' callbacks, so results from every device reach
			// the same caller iterator.
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
			for (RMIObjectMapping device : devices) {
				CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter, isObjectPath, refInfo, op, propertyList, false);
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			throw we;
		} finally {
			// Runs on the error path too, so a thrown exception still ends the iterator with
			// done() unless a callback already closed it.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		try {
			String cpnArrayGroup = getReference1PropertyName();
			// The association path's keys carry the endpoint object paths, looked up by the
			// reference property names.
			CIMObjectPath opArrayGroup = (null!= op.getKey(cpnArrayGroup))?((CIMObjectPath) op.getKey(cpnArrayGroup).getValue()):null;
			String cpnFreeSpace = getReference2PropertyName();
			CIMObjectPath opFreeSpace = (null!= op.getKey(cpnFreeSpace))?((CIMObjectPath) op.getKey(cpnFreeSpace).getValue()):null;

			// Both endpoints must exist; if either check fails, control falls through to
			// CIM_ERR_NOT_FOUND.
			if ((null != opFreeSpace) && (null != opArrayGroup) && getReference1Instrumentation().instanceExists(opArrayGroup) && getReference2Instrumentation().instanceExists(opFreeSpace)) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opArrayGroup, "SystemName");
				String agChassisArrayID = ((null!=opArrayGroup.getKey("DeviceID") && (null != opArrayGroup.getKey("DeviceID").getValue())) ? ((String)opArrayGroup.getKey("DeviceID").getValue()) : null);
				String agSysName = ((null!=opArrayGroup.getKey("SystemName") && (null != opArrayGroup.getKey("SystemName").getValue())) ? ((String)opArrayGroup.getKey("SystemName").getValue()) : null);
				String fsDeviceID = ((null!=opFreeSpace.getKey("DeviceID") && (null != opFreeSpace.getKey("DeviceID").getValue())) ? ((String)opFreeSpace.getKey("DeviceID").getValue()) : null);
				String fsChassisArrayID = ProviderLibs.getAllButEndString(fsDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				String fsSysName = ((null!=opFreeSpace.getKey("SystemName") && (null != opFreeSpace.getKey("SystemName").getValue())) ? ((String)opFreeSpace.getKey("SystemName").getValue()) : null);

				// The free space must belong to the same system and array group as the given
				// array-group path, and that system must be the resolved device.
				if ((null != fsSysName) && (null != agSysName) && (null != agChassisArrayID) && (null != fsChassisArrayID)
							&& (fsSysName.equals(agSysName)) && (agChassisArrayID.equals(fsChassisArrayID)) && (fsSysName.equals(device.getStorageSystemName()))){
					// The DeviceID is parsed into integers: elements 0 and 1 locate the group, and
					// element 2 is the free-space index passed to generateObjectPath.
					Integer [] cagVals = ProviderLibs.getChassisAndArrayGroupFromDeviceID(fsDeviceID);
					ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), null, cagVals[0], cagVals[1], false);
					if (null != cag) {
						// Both paths are regenerated from the found group rather than copied from
						// the request.
						opArrayGroup = getReference1Instrumentation().generateObjectPath(op, cag);
						opFreeSpace = getReference2Instrumentation().generateObjectPath(op, cag, cagVals[2]);
						return generateInstance(op, propertyList, opArrayGroup, opFreeSpace);
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when any check fails or no group is found.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * The key properties come first, then the three non-key properties set to the ZED constant
	 * values.
	 */
	protected CIMProperty<?>[] getProperties(CIMProperty<?>[] keys)
			throws WBEMException {
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(keys, props);

		props.add(new CIMProperty("StartingAddress", CIMDataType.UINT64_T,ProviderConstants.UINT64_ZED,false));
		props.add(new CIMProperty("EndingAddress", CIMDataType.UINT64_T,ProviderConstants.UINT64_ZED,false));
		props.add(new CIMProperty("OrderIndex", CIMDataType.UINT16_T,ProviderConstants.UINT16_ZED, false));
		try {
			CIMProperty<?>[] ret = props.toArray(new CIMProperty[props.size()]);
			return ret;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to convert list to array", null, e);
		}
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			// Starts true and is cleared only when the free-space enumerate takes over the
			// iterator.
			boolean closeIter = true;

			if ((null != assocName)
					&& ("HITACHI_FreeSpaceBasedOnArrayGroup".equalsIgnoreCase(assocName.getObjectName()))) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
							&& ((null == role) || (role.equalsIgnoreCase(getReference1PropertyName())))) {
					CIMInstance instArrayGroup = null;
					// A failed lookup is swallowed and treated as a missing instance, which yields
					// an empty result.
					try {
						instArrayGroup = getReference1Instrumentation().getInstance(objectName, null);
					} catch (WBEMException e) {}
					if (null != instArrayGroup) {
						String chassisArrayID = ((null!=objectName.getKey("DeviceID") && (null != objectName.getKey("DeviceID").getValue())) ? ((String)objectName.getKey("DeviceID").getValue()) : null);
						String sysName = ((null!=objectName.getKey("SystemName") && (null != objectName.getKey("SystemName").getValue())) ? ((String)objectName.getKey("SystemName").getValue()) : null);
						// The device is found by a serial taken from SystemName, not by the device
						// lookup used in assocEnumerate.
						String serial = ProviderLibs.getSerialFromString(sysName);
						RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
						if ((null != sysName) && (sysName.equals(device.getStorageSystemName()))) {
							// Passed to the free-space enumerate as expected values, to limit its
							// output to this group on this system.
							Hashtable<String, Object> searchProps = new Hashtable<String, Object>();
							searchProps.put("ChassisArrayID", chassisArrayID);
							searchProps.put("SystemName", sysName);

							CIMObjectPath fsOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
									objectName.getNamespace(), getReference2ClassName(), null);
							// Carries the array group's path, both role names, the caller's
							// property list and object-path flag, and this instrumentation, for
							// building references from the streamed free spaces.
							ReferenceInfo newRefInfo = new ReferenceInfo(instArrayGroup.getObjectPath(),null,getReference1PropertyName(), getReference2PropertyName(), propertyList, isObjectPath, this);
							// Paths only (true) with an empty property list are requested, since
							// the results pass through newRefInfo rather than being returned as
							// free-space instances.
							getReference2Instrumentation().enumerate(iter, fsOP, new String[0], null, null, continueOnError, true, searchProps, newRefInfo);
							closeIter = false;
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
							&& ((null == role) || (role.equalsIgnoreCase(getReference2PropertyName())))) {
					// Free-space endpoint: at most one reference, to its array group, is added
					// synchronously.
					CIMInstance instFreeSpace = null;
					try {
						instFreeSpace = getReference2Instrumentation().getInstance(objectName, null);
					} catch (WBEMException e) {}
					if (null != instFreeSpace) {
						String deviceID = ((null!=objectName.getKey("DeviceID") && (null != objectName.getKey("DeviceID").getValue())) ? ((String)objectName.getKey("DeviceID").getValue()) : null);
						String chassisArrayID = ProviderLibs.getAllButEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
						String sysName = ((null!=objectName.getKey("SystemName") && (null != objectName.getKey("SystemName").getValue())) ? ((String)objectName.getKey("SystemName").getValue()) : null);
						String serial = ProviderLibs.getSerialFromString(sysName);
						RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);

						if ((null != chassisArrayID) && (chassisArrayID.length() > 0) && (null != sysName) && (sysName.equals(device.getStorageSystemName()))) {
							ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), isObjectPath, chassisArrayID);
							if (null != cag) {
								// The free space's own path from its fetched instance is reused as
								// the Dependent reference.
								CIMObjectPath opFreeSpace = instFreeSpace.getObjectPath();
								CIMObjectPath opArrayGroup = getReference1Instrumentation().generateObjectPath(objectName, cag);
								if (isObjectPath) {
									iter.add(generateObjectPath(objectName, opArrayGroup, opFreeSpace));
								} else {
									iter.add(generateInstance(objectName, propertyList, opArrayGroup, opFreeSpace));
								}
							}
						}
					}
				}
			}
			if (closeIter) {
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
