/*
 * Serves array group instances built from ChassisArrayGroup cache entries and turns cache changes
 * into indications. getElements resolves a DeviceID, an InstanceID or a device number into
 * chassis, array group, pg and vdev selectors, asks ChassisArrayGroup for matches and keeps the
 * served ones. getProperties then builds the CIM properties of each match. processIndicationFilter
 * registers or unregisters the VDEV and PDEVINFOENTRY cache callbacks. While listening,
 * mLastInstances holds the last instance per path, so modifications carry a previous instance and
 * drive changes report only HealthState changes. isServed and the constructor's arguments let
 * subclasses choose other groups.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

/**
 * HITACHI_ArrayGroup: the parity groups of the arrays, internal or external (thin and snapshot
 * groups left out), DeviceID being the ChassisArrayGroup's "chassis.arrayGroup". The other classes
 * of array groups extend it.
 * <p>
 * Association ends find array groups by DeviceID (theirs, or a device number whose group is asked
 * for) and by InstanceID (whose last two parts are chassis and array group).
 */
public class ArrayGroupInstrumentation extends LogicalDeviceInstrumentation implements CacheUpdateNotifier {

	/**
	 * Prefix shared by the two HealthState queries; processIndicationFilter appends the property
	 * comparison in its two spellings.
	 */
	private static final String HEALTH = "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.";

	private static final String ISA = " WHERE SourceInstance ISA HITACHI_ArrayGroup";

	/**
	 * The instances last reported, by path, to tell a changed HealthState.
	 */
	private final Map<String, CIMInstance> mLastInstances = new HashMap<String, CIMInstance>();

	protected ArrayGroupInstrumentation() {
		this("HITACHI_ArrayGroup", ChassisArrayGroup.class);
	}

	protected ArrayGroupInstrumentation(String className, Class<?>... argTypes) {
		super(className, "", className, argTypes);
	}

	/**
	 * Overriding this changes which groups both getElements and the add and delete callbacks
	 * accept.
	 */
	protected boolean isServed(ChassisArrayGroup cag) {
		return !cag.isAouVol() && !cag.isQsVvol();
	}

	@Override
	protected List<Object[]> getElements(RMIObjectCache rmiObj, String deviceID,
			Hashtable<String, Object> expectedValues) throws Exception {
		List<Object[]> ret = new ArrayList<Object[]>();
		// -1 leaves a selector unset.
		int fb4 = -1, pg = -1, vdev = -1, ag = -1;
		String instID = getExpected(expectedValues, "InstanceID");
		// A DeviceID without the separator is a device number: its fb4, pg and vdev select the
		// group, and deviceID is cleared so the final check does not compare a number with a
		// chassis ID. An unknown number returns an empty list.
		if (null != deviceID && !deviceID.contains(ProviderConstants.ID_SEPERATOR)) {
			DeviceNumber dn = DeviceNumber.find(deviceID, rmiObj);
			if (null == dn) {
				return ret;
			}
			fb4 = dn.getFb4();
			pg = dn.getPg();
			vdev = dn.getVdev();
			deviceID = null;
		} else if (null != deviceID || null != instID) {
			// DeviceID wins over InstanceID. Parts that cannot be read stay -1.
			Integer[] ids = ProviderLibs.getInstanceIDInts(null != deviceID ? deviceID : instID);
			fb4 = null == ids[0] ? -1 : ids[0];
			ag = null == ids[1] ? -1 : ids[1];
		}
		CommonClassAsList<ChassisArrayGroup> cags = new CommonClassAsList<ChassisArrayGroup>();
		ChassisArrayGroup.getChassisArrayGroup(rmiObj, cags, false, fb4, pg, vdev, ag);
		for (ChassisArrayGroup cag : cags.getReturnValue()) {
			// The array group and the full DeviceID are checked again against each match, because
			// the lookup can return more groups than the key names.
			if (isServed(cag) && (-1 == ag || ag == cag.getArrayGroup())
					&& (null == deviceID || deviceID.equals(cag.getChassisArrayID()))) {
				ret.add(new Object[] { cag });
			}
		}
		return ret;
	}

	@Override
	protected String getDeviceID(Object[] o) {
		return ((ChassisArrayGroup) o[0]).getChassisArrayID();
	}

	/**
	 * The size, the redundancy of the RAID level and the worst health of the drives.
	 */
	@Override
	protected List<CIMProperty<?>> getProperties(Object[] o) throws Exception {
		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		String raidLevel = cag.getRaidLevel();
		// Name is fb4-pg, so fb4 1 and pg 5 give "1-5".
		String name = cag.getFb4() + "-" + cag.getPg();
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, raidLevel, false));
		props.add(new CIMProperty<Object>("BlockSize", CIMDataType.UINT64_T, cag.getBlockSize(), false));
		props.add(new CIMProperty<Object>("NumberOfBlocks", CIMDataType.UINT64_T, cag.getNumberOfBlocks(), false));
		props.add(new CIMProperty<Object>("ConsumableBlocks", CIMDataType.UINT64_T, cag.getConsumableblocks(), false));
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false));
		props.add(new CIMProperty<Object>("DataRedundancy", CIMDataType.UINT16_T, new UnsignedInteger16(ProviderLibs
				.getDataRedudancy(raidLevel)), false));
		props.add(new CIMProperty<Object>("PackageRedundancy", CIMDataType.UINT16_T, new UnsignedInteger16(
				ProviderLibs.getPackageRedudancy(raidLevel)), false));
		props.add(new CIMProperty<Object>("ExtentStripeLength", CIMDataType.UINT64_T, new UnsignedInteger64(
				String.valueOf(ProviderLibs.getExtentStripeLen(raidLevel))), false));
		// OperationalStatus is always the single value UINT16_TWO, whatever HealthState reports.
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		props.add(new CIMProperty<Object>("HealthState", CIMDataType.UINT16_T, ProviderLibs.getHealthState4CAG(cag
				.getSerialNumber(), cag.getFb4(), cag.getPg()), false));
		return props;
	}

	/**
	 * Array groups added, modified and deleted come from the VDEV changes; a HealthState changed
	 * by a drive, from the drive changes.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// On a return of 1 the callbacks are registered; on -1 they are unregistered; any other
		// value leaves them as they are.
		int change = listen(this, query, startListening, "SELECT * FROM HITACHI_InstCreation" + ISA,
				"SELECT * FROM HITACHI_InstDeletion" + ISA, "SELECT * FROM HITACHI_InstModification" + ISA, HEALTH
						+ "CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState", HEALTH
						+ "HealthState <> PreviousInstance.HealthState");
		if (1 == change) {
			// The snapshot is taken before the callbacks are registered, so the first
			// modifications already find a previous instance.
			rememberInstances();
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null);
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PDEVINFOENTRY, this, null);
		} else if (-1 == change) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null);
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PDEVINFOENTRY, this, null);
		}
	}

	/**
	 * Clears the map, then refills it from every mapped device. A failure is logged and leaves the
	 * map partly filled.
	 */
	private synchronized void rememberInstances() {
		mLastInstances.clear();
		try {
			for (RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings()) {
				for (Object[] o : getElements(device.getRMIObject(), null, null)) {
					remember(getIndicationInstance(o));
				}
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Unable to read the array groups", t);
		}
	}

	private synchronized CIMInstance remember(CIMInstance ci) {
		// Returns the instance previously stored under the same path, or null. A null instance is
		// not stored.
		return null == ci ? null : mLastInstances.put(ci.getObjectPath().toString(), ci);
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		if (isListen4InstAdd() && pObj instanceof ChassisArrayGroup && isServed((ChassisArrayGroup) pObj)) {
			// The delivered instance is remembered, so a later change of this group has a previous
			// instance.
			remember(deliver(pObj, false));
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListen4InstDel() && pObj instanceof ChassisArrayGroup && isServed((ChassisArrayGroup) pObj)) {
			deliver(pObj, true);
		}
	}

	/**
	 * For an array group, the previous instance is the remembered one, else the one built from the
	 * cached object; for a drive, only a HealthState change of its array group is reported.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (!isListen4InstMod()) {
			return;
		}
		try {
			boolean isCAG = pObj instanceof ChassisArrayGroup;
			// The serial number must have a mapping; any failure here is caught and logged below.
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
					((AbstractBaseCommonObject) pObj).getSerialNumber()).getRMIObject();
			PDEVInfoEntry pdev = isCAG ? null : (PDEVInfoEntry) pObj;
			// For a drive, the group ID is fb4, the separator, then the array group made from fb4
			// and pg. A negative fb4 means no group, and nothing is reported.
			String cagID = isCAG ? ((ChassisArrayGroup) pObj).getChassisArrayID() : pdev.getFb4() < 0 ? null : pdev
					.getFb4() + ProviderConstants.ID_SEPERATOR + ChassisArrayGroup.makeArrayGroup(pdev.getFb4(), pdev
					.getPg(), -1);
			// cagID contains the separator, so getElements parses it as a chassis and array group.
			for (Object[] o : null == cagID ? new ArrayList<Object[]>() : getElements(rmiObj, cagID, null)) {
				CIMInstance cur = getIndicationInstance(o);
				CIMInstance prev = remember(cur);
				// Only a group's own change falls back to the instance built from the cached
				// object; a drive change with nothing remembered reports nothing.
				if (null == prev && isCAG) {
					prev = getIndicationInstance(pObj);
				}
				// Group changes are always delivered; drive changes are delivered only when the
				// group's HealthState differs from the remembered one.
				if (null != prev && (isCAG || !prev.getPropertyValue("HealthState").equals(
						cur.getPropertyValue("HealthState")))) {
					deliver(cur, prev, false);
				}
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Unable to deliver a modification indication of " + pObj, t);
		}
	}
}
