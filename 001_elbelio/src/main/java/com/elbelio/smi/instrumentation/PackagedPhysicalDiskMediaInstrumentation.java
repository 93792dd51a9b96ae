/*
 * Serves a CIM association that pairs each physical disk with its disk media, building both ends
 * from the same PDEVInfoEntry. enumerate walks every RMIObjectMapping device and passes its
 * entries through a callback into one shared result iterator. assocEnumerate and refEnumerate
 * parse the "Tag" key of the given object path into a system name and two ID values, look up the
 * single matching entry, and emit either the far end or the association itself. getInstance
 * requires both reference keys to carry identical Tags. The three enumerating methods record any
 * failure on the iterator and close it before rethrowing it as a WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class PackagedPhysicalDiskMediaInstrumentation extends BaseAssocInstrumentation{

	/**
	 * Receives each PDEVInfoEntry produced for a device and turns it into one association result,
	 * using the outer instance's reference instrumentations and its generateInstance.
	 */
	public class CallbackIMPL<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E> {
		public CallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String [] propertyList) {
			super(iter, isObjectPath, refInfo, op, propertyList);
		}
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (false == mIter.isClosed()) {
				try {
					PDEVInfoEntry entry = item;
					// Both ends come from the same entry, so each media object is paired with the
					// disk of that entry.
					CIMObjectPath opPhysicalDisk = getReference1Instrumentation().generateObjectPath(mOP, entry);
					CIMObjectPath opPhysicalDiskMedia = getReference2Instrumentation().generateObjectPath(mOP, entry);
					CIMInstance instAssoc = PackagedPhysicalDiskMediaInstrumentation.this.generateInstance(mOP, mPropertyList, opPhysicalDisk, opPhysicalDiskMedia);

					// mIsObjectPath selects between returning only the association's name and
					// returning the full instance trimmed to mPropertyList.
					if (mIsObjectPath) {
						mIter.add(instAssoc.getObjectPath());
					} else {
						mIter.add(instAssoc.filterProperties(mPropertyList));
					}
				} catch (Throwable e) {
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
					ret = false;
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	protected PackagedPhysicalDiskMediaInstrumentation() {
		super("HITACHI_PackagedPhysicalDiskMedia",
				"HITACHI_PhysicalDisk", "GroupComponent", getInstrumentationInstance(PhysicalDiskInstrumentation.class.getName()),
				"HITACHI_PhysicalDiskMedia", "PartComponent", getInstrumentationInstance(PhysicalDiskMediaInstrumentation.class.getName()));
	}

	/**
	 * Returns the object at the other end from objectName: a physical disk yields its media, and a
	 * media object yields its disk. When role or resultRole is non-null it must name the starting
	 * end or the result end, otherwise nothing is added and the iterator is just completed.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			String [] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Any other association name adds nothing and falls through to done().
			if (null != assocName && "HITACHI_PackagedPhysicalDiskMedia".equalsIgnoreCase(assocName.getObjectName())) {
				// The storage system name of this device must match the system name parsed from
				// the Tag below, otherwise the result stays empty.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");

				int [] deviceIDVals = null;
				String sysName = null;
				boolean returnPhysicalDisk = false;
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase("GroupComponent")) &&
						(null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> cpTag = objectName.getKey("Tag");
						String cvTag = ((null != cpTag ) ? (String) cpTag.getValue() : null);
						if (null != cvTag) {
							String [] retSysName = new String[1];
							// parseTag returns the two device ID values and writes the system name
							// into the one-element array, which serves as an out parameter.
							deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
							sysName = retSysName[0];
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
						(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> cpTag = objectName.getKey("Tag");
						String cvTag = ((null != cpTag ) ? (String) cpTag.getValue() : null);
						if (null != cvTag) {
							String [] retSysName = new String[1];
							deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
							sysName = retSysName[0];
						}
						// Set only when the starting object is an existing media instance, so the
						// disk end is returned; in every other case the media end is returned.
						returnPhysicalDisk = true;
					}
				}
				// deviceIDVals stays null when neither branch matched, the referenced instance
				// does not exist or the Tag key is missing, and each of these gives an empty
				// result.
				if (null != deviceIDVals && null != sysName && sysName.equals(device.getStorageSystemName())) {
					// find looks the entry up on the device's RMI object by the two parsed ID
					// values; a null result adds nothing.
					PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
					if (infoEntry != null) {
						if (returnPhysicalDisk) {
							if (isObjectPath) {
								iter.add(getReference1Instrumentation().generateObjectPath(objectName, infoEntry));
							} else {
								CIMInstance instPhysicalDisk = getReference1Instrumentation().generateInstance(objectName, propertyList, infoEntry);
								iter.add(instPhysicalDisk.filterProperties(propertyList));
							}
						} else {
							if (isObjectPath) {
								iter.add(getReference2Instrumentation().generateObjectPath(objectName, infoEntry));
							} else {
								CIMInstance instPhysicalDiskMedia = getReference2Instrumentation().generateInstance(objectName, propertyList, infoEntry);
								iter.add(instPhysicalDiskMedia.filterProperties(propertyList));
							}
						}
					}
				}
			}
			// done() is skipped when the iterator is already closed.
			if (null != iter && iter.isClosed() == false) {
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
	 * Produces one association for each PDEVInfoEntry on every known device. For example, two
	 * devices with 3 and 2 entries give five associations when nothing fails.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String [] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		// Called outside the try, so a failure here propagates without setting an exception on
		// iter or closing it.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			// Shared wrapper so each device's callback feeds the same result iterator
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
			for (RMIObjectMapping device : devices) {
				// Each device gets its own callback, but all of them share deviceIter, so a close
				// caused by one device's failure is seen by the callbacks of later devices.
				CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(deviceIter, isObjectPath, refInfo, op, propertyList);
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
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
			// This also runs after a catch, but the catch has already closed iter, so done() is
			// reached only when iter is still open.
			if (null != iter && iter.isClosed() == false) {
				iter.done();
			}
		}
	}

	/**
	 * Both reference keys must be present, resolve to existing instances and carry the same Tag,
	 * since the disk and media of one entry share it. The instance returned is rebuilt from
	 * freshly generated object paths, not from the ones in op, and any failed check ends in
	 * CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String [] propertyList) throws WBEMException {
		try {
			String pnPhysicalDisk = getReference1PropertyName();
			CIMObjectPath opPhysicalDisk = ((null != op.getKey(pnPhysicalDisk)) ?(CIMObjectPath) op.getKey(pnPhysicalDisk).getValue(): null);

			String pnPhysicalDiskMedia = getReference2PropertyName();
			CIMObjectPath opPhysicalDiskMedia = ((null != op.getKey(pnPhysicalDiskMedia)) ?(CIMObjectPath) op.getKey(pnPhysicalDiskMedia).getValue(): null);

			if (null != opPhysicalDisk &&
					null != opPhysicalDiskMedia &&
					true == getReference1Instrumentation().instanceExists(opPhysicalDisk) &&
					true == getReference2Instrumentation().instanceExists(opPhysicalDiskMedia)) {
				// The device is resolved from the disk end's Tag; the check below requires the
				// media Tag to be the same string.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opPhysicalDisk, "Tag");

				CIMProperty<?> cpPhysicalDiskMediaTag = opPhysicalDiskMedia.getKey("Tag");
				String cvPhysicalDiskMediaTag = (null != cpPhysicalDiskMediaTag) ? (String) cpPhysicalDiskMediaTag.getValue() : null;

				CIMProperty<?> cpPhysicalDiskTag = opPhysicalDisk.getKey("Tag");
				String cvPhysicalDiskTag = (null != cpPhysicalDiskTag) ? (String) cpPhysicalDiskTag.getValue() : null;

				if (null != cvPhysicalDiskTag && null != cvPhysicalDiskMediaTag && cvPhysicalDiskMediaTag.equals(cvPhysicalDiskTag)) {
					String [] sysName = new String[1];
					int [] deviceIDVals = PDEVInfoEntry.parseTag(cvPhysicalDiskTag, sysName);
					// The system name parsed from the Tag must equal the device's storage system
					// name before the entry lookup is attempted.
					if (null != sysName[0] && sysName[0].equals(device.getStorageSystemName()) && null != deviceIDVals) {
						PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
						if (infoEntry != null) {
							opPhysicalDisk = getReference1Instrumentation().generateObjectPath(op, infoEntry);
							opPhysicalDiskMedia = getReference2Instrumentation().generateObjectPath(op, infoEntry);
							return generateInstance(op, propertyList, opPhysicalDisk, opPhysicalDiskMedia);
						}
					}
				}
			}
		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged; any other Throwable is wrapped as
			// CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when any key, existence, Tag, system name or entry check above fails.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Returns the association itself, not the far end, for objectName. When role is given it must
	 * be the reference property name of objectName's end. At most one association is added,
	 * because the Tag resolves to a single entry.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String [] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName && "HITACHI_PackagedPhysicalDiskMedia".equalsIgnoreCase(assocName.getObjectName())) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
				int [] deviceIDVals = null;
				String sysName = null;

				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> cpTag = objectName.getKey("Tag");
						String cvTag = ((null != cpTag ) ? (String) cpTag.getValue() : null);
						if (null != cvTag) {
							String [] retSysName = new String[1];
							deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
							sysName = retSysName[0];
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						CIMProperty<?> cpTag = objectName.getKey("Tag");
						String cvTag = ((null != cpTag ) ? (String) cpTag.getValue() : null);
						if (null != cvTag) {
							String [] retSysName = new String[1];
							deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
							sysName = retSysName[0];
						}
					}
				}
				if (null != deviceIDVals && null != sysName && sysName.equals(device.getStorageSystemName())) {
					PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
					if (infoEntry != null) {
						CIMObjectPath opPhysicalDisk = getReference1Instrumentation().generateObjectPath(objectName, infoEntry);
						CIMObjectPath opPhysicalDiskMedia = getReference2Instrumentation().generateObjectPath(objectName, infoEntry);
						CIMInstance instAssoc = generateInstance(objectName, propertyList, opPhysicalDisk, opPhysicalDiskMedia);
						if (isObjectPath) {
							iter.add(instAssoc.getObjectPath());
						} else {
							iter.add(instAssoc.filterProperties(propertyList));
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
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// The catch blocks rethrow, so this line runs only on success; unlike assocEnumerate, it
		// calls done() without first checking isClosed.
		if (null != iter) {
			iter.done();
		}
	}
}
