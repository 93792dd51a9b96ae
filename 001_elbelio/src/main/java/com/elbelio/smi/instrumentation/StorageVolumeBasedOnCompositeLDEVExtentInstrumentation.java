/*
 * Serves the association between composite LDEV extents and storage volumes: each device number on
 * a managed storage system yields one link whose two ends share that number's DeviceID.
 * assocEnumerate and refEnumerate start from one endpoint path, look up its DeviceID on the device
 * named by the path's SystemName, and emit the opposite endpoint or the link itself. enumerate
 * walks every mapped device and streams links through the inner Callback. generateObjectPath
 * builds both endpoint paths from one DeviceNumber, and generateInstance and getInstance build on
 * it. AOU and QSV devices are skipped during enumeration.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class StorageVolumeBasedOnCompositeLDEVExtentInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Receives each DeviceNumber reported for one device during enumerate and writes one
	 * association path or instance per kept item into the shared iterator.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

		protected Callback(final CustomCloseableIterator<?> iter,
				final boolean isObjectPath, final ReferenceInfo refInfo,
				final CIMObjectPath op, final String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, propertyList);
		}

		/**
		 * Returns false only once the iterator is closed. Filtered-out items and items whose
		 * generation failed still return true, but a failure closes the iterator, so every later
		 * call returns false.
		 */
		@Override
		public boolean returnItem(final E item) {
			boolean ret = true;
			if (this.mIter.isClosed()) {
				ret = false;
			} else {
				// Filter out AOU and QSV devices
				if (!(item.isAOUVol() || item.isQSVvol())) {
					// Calls the outer class's generate methods, so each item becomes a link object
					// rather than an endpoint.
					try {
						if (this.mIsObjectPath) {
							this.mIter.add(StorageVolumeBasedOnCompositeLDEVExtentInstrumentation.this
									.generateObjectPath(this.mOP, item));
						} else {
							this.mIter.add(StorageVolumeBasedOnCompositeLDEVExtentInstrumentation.this
									.generateInstance(this.mOP,
											this.mPropertyList, item));
						}
					} catch (Exception e) {
						// A failure on one item is recorded on the iterator and closes it instead
						// of propagating out of the callback.
						final WBEMException we = new WBEMException(
								WBEMException.CIM_ERR_FAILED, e.toString(),
								null, e);
						this.mIter.setException(we);
						this.mIter.close();
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Reference 1 is the composite LDEV extent side (role Antecedent) and reference 2 is the
	 * storage volume side (role Dependent). Both endpoint instrumentations are fetched by class
	 * name.
	 */
	protected StorageVolumeBasedOnCompositeLDEVExtentInstrumentation() {
		super("HITACHI_StorageVolumeBasedOnCompositeLDEVExtent",
				"HITACHI_CompositeLDEVExtent", "Antecedent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"),
				"HITACHI_StorageVolume", "Dependent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

	/**
	 * Returns the endpoint at the far side of the association from objectName. At most one object
	 * is added, because both ends of a link share a single DeviceID.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter,
			final CIMObjectPath assocName, final CIMObjectPath objectName,
			final String resultClass, final String role,
			final String resultRole, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath,
			final boolean shouldTestInst) throws WBEMException {
		try {
			// An absent or differently named association class yields no results; the finally
			// block still calls done on the iterator.
			if (null == assocName
					|| !"HITACHI_StorageVolumeBasedOnCompositeLDEVExtent"
							.equalsIgnoreCase(assocName.getObjectName())) {
				return;
			}
			// The first branch runs only when objectName is an extent, the role (if given) names
			// it as Antecedent, the result role (if given) is Dependent, and, when shouldTestInst
			// is set, the extent actually exists.
			if (objectName.getObjectName().equalsIgnoreCase(
					this.getReference1ClassName())
					&& (null == role || role
							.equalsIgnoreCase(this.getReference1PropertyName()))
					&& (null == resultRole || resultRole
							.equalsIgnoreCase(this.getReference2PropertyName()))
					&& (!shouldTestInst || this.getReference1Instrumentation()
							.instanceExists(objectName))) {
				// CompLDev -> SV
				final RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(objectName,
								"SystemName");
				// Unlike the storage volume branch below, this branch does not check for a missing
				// DeviceID key.
				final RMIObjectCache rmiObj = device.getRMIObject();
				final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
				final String deviceID = (String) deviceIDProp.getValue();
				final DeviceNumber deviceNum = DeviceNumber.find(deviceID,
						true, rmiObj);
				// The same DeviceNumber is passed to the opposite endpoint's instrumentation. The
				// storage volume path it builds therefore carries the same DeviceID as the extent.
				if ((null != deviceNum) && !deviceNum.isAOUVol()
						&& !deviceNum.isQSVvol()) {
					if (isObjectPath) {
						iter.add(this.getReference2Instrumentation()
								.generateObjectPath(objectName, deviceNum));
					} else {
						iter.add(this.getReference2Instrumentation()
								.generateInstance(objectName, propertyList,
										deviceNum));
					}
				}
			} else if (objectName.getObjectName().equalsIgnoreCase(
					this.getReference2ClassName())
					&& (null == role || role
							.equalsIgnoreCase(this.getReference2PropertyName()))
					&& (null == resultRole || resultRole
							.equalsIgnoreCase(this.getReference1PropertyName()))
					&& (!shouldTestInst || this.getReference2Instrumentation()
							.instanceExists(objectName))) {
				// This is the mirror case, from a storage volume to its extent. The checks are the
				// same with the roles swapped.
				final RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(objectName,
								"SystemName");
				// SV -> CompLDev
				final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
				// A storage volume path without a DeviceID key adds nothing instead of failing.
				if (null != deviceIDProp) {
					final String deviceID = (String) deviceIDProp.getValue();
					final DeviceNumber deviceNum = DeviceNumber.find(deviceID,
							true, device.getRMIObject());
					if (null != deviceNum) {
						if (!deviceNum.isAOUVol() && !deviceNum.isQSVvol()) {
							if (isObjectPath) {
								iter.add(this.getReference1Instrumentation()
										.generateObjectPath(objectName,
												deviceNum));
							} else {
								iter.add(this.getReference1Instrumentation()
										.generateInstance(objectName,
												propertyList, deviceNum));
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			// A WBEM error is stored on the iterator and the iterator is closed before rethrowing,
			// so consumers of the stream see the failure. Other throwables are wrapped as
			// CIM_ERR_FAILED.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			final WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// done is signalled only when the iterator is still open, so a stream already closed
			// by an error is not also marked done.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	/**
	 * Lists every link on every mapped device. The op, refInfo and propertyList values are handed
	 * to each per-device Callback.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter,
			final CIMObjectPath op, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues,
			final ReferenceInfo refInfo) throws WBEMException {
		try {
			final Collection<RMIObjectMapping> devices = RMIObjectMapping
					.getAllRMIObjectMappings();
			// A single wrapper is shared by all devices' callbacks. A close caused by one device
			// therefore makes the callbacks of later devices return false.
			final PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			for (final RMIObjectMapping device : devices) {
				final Callback<DeviceNumber> callback = new Callback<DeviceNumber>(
						deviceIter, isObjectPath, refInfo, op, propertyList);
				// The boolean after isObjectPath is true when properties are wanted: a null list
				// means all properties, and an empty array means none.
				DeviceNumber.getDNs(device.getRMIObject(), callback,
						isObjectPath, null == propertyList
								|| propertyList.length > 0, null, -1, -1, -1,
						true);
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			final WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// This is the same completion rule as in assocEnumerate.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	/**
	 * Builds the link instance. Its two reference keys are copied from the generated path, and
	 * StartingAddress, EndingAddress and OrderIndex are set from the provider's zero constants.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CIMInstance generateInstance(final CIMObjectPath op,
			final String[] propertyList, final Object... o) throws Exception {
		final CIMObjectPath assocOP = generateObjectPath(op, o);
		final CIMProperty<?> key1 = assocOP
				.getKey(this.getReference1PropertyName());
		final CIMProperty<?> key2 = assocOP
				.getKey(this.getReference2PropertyName());
		final ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(5);
		props.add(key1);
		props.add(key2);
		props.add(new CIMProperty("StartingAddress",
				CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty("EndingAddress",
				CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty("OrderIndex",
				CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));
		// filterProperties trims the five properties to propertyList after construction.
		return (new CIMInstance(assocOP, props
				.toArray(new CIMProperty[props.size()]))
				.filterProperties(propertyList));
	}

	/**
	 * Expects exactly one DeviceNumber vararg, which validateVARArgs checks. Both endpoint paths
	 * are built from it and then passed to the base class as the two references.
	 */
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op,
			final Object... o) throws Exception {
		ProviderLibs
				.validateVARArgs(new Class[] { DeviceNumber.class }, o,
						"HITACHI_StorageVolumeBasedOnCompositeLDEVExtent");
		// The same dn feeds both endpoints, which keeps their DeviceIDs equal.
		final DeviceNumber dn = (DeviceNumber) o[0];

		final CIMObjectPath opCompLDev = this.getReference1Instrumentation()
				.generateObjectPath(op, dn);
		final CIMObjectPath opSV = this.getReference2Instrumentation()
				.generateObjectPath(op, dn);

		// The base implementation assembles the association path from op and the two endpoint
		// paths.
		return super.generateObjectPath(op, opCompLDev, opSV);
	}

	/**
	 * Rebuilds a link from a full association path. Any mismatch or lookup miss ends in
	 * CIM_ERR_NOT_FOUND carrying the path text.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op,
			final String[] propertyList) throws WBEMException {
		try {
			final CIMObjectPath cLDevOP = (null != op
					.getKey(this.getReference1PropertyName())) ? (CIMObjectPath) op
					.getKey(this.getReference1PropertyName()).getValue() : null;
			final CIMObjectPath svOP = (null != op
					.getKey(this.getReference2PropertyName())) ? (CIMObjectPath) op
					.getKey(this.getReference2PropertyName()).getValue()
					: null;
			// Both reference keys must be present. The managed device is resolved from the storage
			// volume's SystemName.
			if ((null != cLDevOP) && (null != svOP)) {
				final RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(svOP, "SystemName");
				final CIMProperty<?> cLDevDeviceIDProp = cLDevOP.getKey("DeviceID");
				final String cLDevDeviceID = (null != cLDevDeviceIDProp) ? (String) cLDevDeviceIDProp
						.getValue()
						: (null);
				final CIMProperty<?> svDeviceIDProp = svOP.getKey("DeviceID");
				final String svDeviceID = (null != svDeviceIDProp) ? (String) svDeviceIDProp
						.getValue()
						: null;
				// A valid link requires equal DeviceIDs on both ends. For example, extent DeviceID
				// "X" with volume DeviceID "Y" is rejected.
				if ((null != svDeviceID) && svDeviceID.equals(cLDevDeviceID)) {
					final String cLDevCCName = (null != cLDevOP
							.getKey("CreationClassName")) ? (String) cLDevOP
							.getKey("CreationClassName").getValue() : null;
					final String cLDevSCCName = (null != cLDevOP
							.getKey("SystemCreationClassName")) ? (String) cLDevOP
							.getKey("SystemCreationClassName").getValue()
							: null;
					final String cLDevSysNameKeyVal = (null != cLDevOP
							.getKey("SystemName")) ? (String) cLDevOP.getKey(
							"SystemName").getValue() : null;
					final String svCCName = (null != svOP.getKey("CreationClassName")) ? (String) svOP
							.getKey("CreationClassName").getValue() : null;
					final String svSCCName = (null != svOP
							.getKey("SystemCreationClassName")) ? (String) svOP
							.getKey("SystemCreationClassName").getValue() : null;
					final String svSysNameKeyVal = (null != svOP.getKey("SystemName")) ? (String) svOP
							.getKey("SystemName").getValue() : null;
					// Each end must carry its own class name and HITACHI_StorageSystem as its
					// system class, and both ends must name the same system.
					if ((null != cLDevCCName)
							&& cLDevCCName.equals(this.getReference1ClassName())
							&& (null != cLDevSCCName)
							&& cLDevSCCName.equals("HITACHI_StorageSystem")
							&& (null != cLDevSysNameKeyVal)
							&& cLDevSysNameKeyVal.equals(svSysNameKeyVal)
							&& (null != svCCName)
							&& svCCName.equals(this.getReference2ClassName())
							&& (null != svSCCName)
							&& svSCCName.equals("HITACHI_StorageSystem")) {
						// The DeviceID is resolved against the live device, so a path with
						// well-formed keys still fails when no such device number exists.
						final DeviceNumber deviceNum = DeviceNumber.find(
								cLDevDeviceID, true, device.getRMIObject());
						if (deviceNum != null) {
							return this.generateInstance(op, propertyList,
									deviceNum);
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
		// If we didn't find it, provide a nice error message too.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * The search key for the storage volume side is the DeviceID taken from objectName.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			final CIMObjectPath objectName) {
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		final String name = ((null != objectName) && (null != objectName
				.getKey("DeviceID"))) ? (String) objectName.getKey("DeviceID")
				.getValue() : null;
		hTable.put("DeviceID", name);
		return hTable;
	}

	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter,
			final CIMObjectPath assocName, final CIMObjectPath objectName,
			final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath)
			throws WBEMException {
		try {
			// Returns the link objects that touch objectName. When the association name does not
			// match, nothing is added and the method only calls done.
			if ((null != assocName)
					&& "HITACHI_StorageVolumeBasedOnCompositeLDEVExtent"
							.equalsIgnoreCase(assocName.getObjectName())) {
				String deviceID = null;
				// The extent case gives up silently when the extent does not exist. deviceID then
				// stays null and nothing is emitted.
				if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(this.getReference1PropertyName()))) {
					if (this.getReference1Instrumentation().instanceExists(
							objectName)) {
						final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if (null != deviceIDProp) {
							deviceID = (String) deviceIDProp.getValue();
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						this.getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(this.getReference2PropertyName()))
						&& this.getReference2Instrumentation().instanceExists(
								objectName)) {
					final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if (null != deviceIDProp) {
						deviceID = (String) deviceIDProp.getValue();
					}
				}
				// The device is resolved even when neither branch matched and deviceID is still
				// null.
				final RMIObjectMapping device = ProviderLibs
						.getManagedDeviceFromObjectPath(objectName,
								"SystemName");
				// The lookup here uses the two-argument form of DeviceNumber.find, unlike the
				// other methods in this class.
				if (null != deviceID) {
					final DeviceNumber dn = DeviceNumber.find(deviceID,
							device.getRMIObject());
					// The AOU and QSV filter matches the one in assocEnumerate and Callback. Here
					// the link itself is emitted, keyed by objectName.
					if (null != dn && !dn.isAOUVol() && !dn.isQSVvol()) {
						if (isObjectPath) {
							iter.add(this.generateObjectPath(objectName, dn));
						} else {
							iter.add(this.generateInstance(objectName,
									propertyList, dn));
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
			final WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Only this method logs unexpected throwables before wrapping them.
			this.mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done is reached only on the normal path, because both catch blocks close the iterator
		// and rethrow.
		if (null != iter) {
			iter.done();
		}
	}
}
