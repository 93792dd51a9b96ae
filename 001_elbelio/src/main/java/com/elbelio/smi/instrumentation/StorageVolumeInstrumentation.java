/*
 * Serves storage volumes, one for each LDEV in the array caches, and raises creation, deletion and
 * modification indications from the LDEV cache. getElements picks the LDEVs that match the
 * request's expected DeviceID, InstanceID and PoolID; getDeviceID and getProperties turn each one
 * into its key and properties, and the base class builds the instances from them. isServed is the
 * filter applied on listing, modification and indications alike, so a subclass that overrides it
 * narrows all three together. processIndicationFilter registers the cache callback, after which
 * the three cache methods deliver the matching indications.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.elbelio.smi.jobs.CreateModifyVolumeLabel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageVolume: the LDEVs of the arrays, DeviceID being the decimal device number. The
 * extent classes of LDEVs extend it with their own class, LDEVs and properties.
 * <p>
 * Association ends find volumes by DeviceID, by InstanceID (a storage pool's or an array group's
 * DeviceID, whose last two parts are chassis and array group) and by PoolID (the thin volumes of a
 * thin pool).
 */
public class StorageVolumeInstrumentation extends LogicalDeviceInstrumentation implements CacheUpdateNotifier {

	/**
	 * Common tail of the three filter queries in processIndicationFilter.
	 */
	private static final String ISA = " WHERE SourceInstance ISA CIM_StorageVolume";

	protected StorageVolumeInstrumentation() {
		this("HITACHI_StorageVolume", "", "HITACHI_StorageVolume");
	}

	/**
	 * The key prefix and key class name go to the base class with DeviceNumber as the element
	 * type; the default constructor passes an empty prefix.
	 */
	protected StorageVolumeInstrumentation(String className, String keyPrefix, String keyClassName) {
		super(className, keyPrefix, keyClassName, DeviceNumber.class);
	}

	/**
	 * Whether the LDEV is an element of this class: every one is a volume.
	 */
	protected boolean isServed(DeviceNumber dn) {
		return true;
	}

	@Override
	protected List<Object[]> getElements(RMIObjectCache rmiObj, String deviceID,
			Hashtable<String, Object> expectedValues) throws Exception {
		String instID = getExpected(expectedValues, "InstanceID");
		// The two integers read from an expected InstanceID are matched below: group[0] against
		// the LDEV's fb4 and group[1] against the array group made from its fb4, pg and vdev.
		Integer[] group = null == instID ? null : ProviderLibs.getInstanceIDInts(instID);
		String poolID = getExpected(expectedValues, "PoolID");
		CommonClassAsList<DeviceNumber> dns = new CommonClassAsList<DeviceNumber>();
		// With an expected PoolID, which has to parse as a short, only the thin volumes of that
		// pool are read; without one, -1 and ALL read every LDEV.
		DeviceNumber.getDNs(rmiObj, dns, null == poolID ? -1 : Short.parseShort(poolID), false,
				null == poolID ? VolumeTypeEnum.ALL : VolumeTypeEnum.AOUVOL);
		List<Object[]> ret = new ArrayList<Object[]>();
		for (DeviceNumber dn : dns.getReturnValue()) {
			// An LDEV is kept only when it is served, equals the expected decimal DeviceID if one
			// is given, and lies in the expected array group if an InstanceID is given; each one
			// is stored as a one-element array, the shape getDeviceID and getProperties read.
			if (isServed(dn) && (null == deviceID || deviceID.equals(dn.getDNAsString()))
					&& (null == group || (Integer.valueOf(dn.getFb4()).equals(group[0]) && Integer.valueOf(
							ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev())).equals(group[1])))) {
				ret.add(new Object[] { dn });
			}
		}
		return ret;
	}

	@Override
	protected String getDeviceID(Object[] o) {
		return ((DeviceNumber) o[0]).getDNAsString();
	}

	/**
	 * ElementName is the LDEV's nickname, else the system name and LDEV ID.
	 */
	@Override
	protected List<CIMProperty<?>> getProperties(Object[] o) throws Exception {
		DeviceNumber dn = (DeviceNumber) o[0];
		LDevNickname nick = LDevNickname.find(dn);
		String elementName = null != nick ? nick.getNickname() : getSystemName(o) + "." + dn.getLDEVIDString();
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, dn.getDNAsString(), false));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, elementName, false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, dn.getDNAsString(), false));
		props.add(new CIMProperty<Object>("BlockSize", CIMDataType.UINT64_T, dn.getBlockSize(), false));
		props.add(new CIMProperty<Object>("NumberOfBlocks", CIMDataType.UINT64_T, dn.getNumOfBlocks(), false));
		// ConsumableBlocks repeats NumberOfBlocks, and ThinlyProvisioned follows whether the LDEV
		// is an AOU volume.
		props.add(new CIMProperty<Object>("ConsumableBlocks", CIMDataType.UINT64_T, dn.getNumOfBlocks(), false));
		props.add(new CIMProperty<Boolean>("ThinlyProvisioned", CIMDataType.BOOLEAN_T, dn.isAOUVol(), false));
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false));
		props.add(new CIMProperty<Object>("Usage", CIMDataType.UINT16_T, dn.getUsageValue(), false));
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
				new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
		props.add(new CIMProperty<Object>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		return props;
	}

	/**
	 * Only ElementName can be modified: a job gives the LDEV the new nickname.
	 */
	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		CIMObjectPath op = ci.getObjectPath();
		// The property list is checked before the LDEV is looked up; an LDEV that is not found or
		// not served gives CIM_ERR_NOT_FOUND.
		checkElementName(op, propertyList);
		DeviceNumber dn = ProviderLibs.getDeviceNumberFromOP(op);
		if (null == dn || !isServed(dn)) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		try {
			// The owning element of the job is the storage configuration service path of the
			// LDEV's own array, found by the LDEV's serial number.
			CIMObjectPath owningService = getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation").generateObjectPath(op,
					RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject());
			new CreateModifyVolumeLabel(mHandle.getProperty("javax.wbem.provider.Principal"),
					mHandle.getProperty("javax.wbem.provider.ClientHost"),
					owningService, dn, (String) ci.getPropertyValue("ElementName"), op).submitJob();
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		int change = listen(this, query, startListening, "SELECT * FROM CIM_InstCreation" + ISA,
				"SELECT * FROM CIM_InstDeletion" + ISA, "SELECT * FROM CIM_InstModification" + ISA);
		// Only a result of 1 registers and only -1 unregisters the LDEV callback; any other result
		// leaves the registration as it is.
		if (1 == change) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		} else if (-1 == change) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
		}
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Creation and deletion indications are built from the cached object itself, and the
		// boolean tells the two apart.
		if (isListen4InstAdd() && isServed((DeviceNumber) pObj)) {
			deliver(pObj, false);
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListen4InstDel() && isServed((DeviceNumber) pObj)) {
			deliver(pObj, true);
		}
	}

	/**
	 * The previous instance is built from the cached object, the new one from the LDEV read again.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		DeviceNumber dn = (DeviceNumber) pObj;
		if (isListen4InstMod() && isServed(dn)) {
			try {
				// The LDEV is read again by its decimal number; if it is gone no indication is
				// sent, and a failure is logged instead of being thrown back into the cache
				// updater.
				DeviceNumber cur = DeviceNumber.find(dn.getDNAsString(), true, RMIObjectMapping.getRMIObjectMapping(
						dn.getSerialNumber()).getRMIObject());
				if (null != cur) {
					// The freshly read LDEV gives the new instance and the cached one the previous
					// instance, in that order.
					deliver(getIndicationInstance(cur), getIndicationInstance(dn), false);
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Unable to deliver a modification indication of " + dn, t);
			}
		}
	}
}
