package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.jobs.CreateModifyVolumeLabel;
import com.elbelio.lanvivan.data.SanObject;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.common.Robj_interface_RJiVDEVInfoDetail;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Helpers shared by the providers, instrumentations, jobs and cached objects.
 * <p>
 * Key values name their storage system as "model.serial" (e.g. SystemName "M.123", InstanceID
 * "M.123.5", or with a leading class part "Cls.M.123.5"); the serial is the token at a given index
 * between the separators.
 */
public class ProviderLibs {

	/**
	 * The namespace of the provider's own classes.
	 */
	private static final String IMPLEMENTATION_NAMESPACE = "root/smis";

	private static final String CLASS_PREFIX = "HITACHI_";

	private static Hashtable<Integer, String> mEmulations = null;

	// ---------------------------------------------------------------- devices

	/**
	 * The device named by the key value of op, whose serial is token 1 ("M.123").
	 * 
	 * @return null when op has no such key or no device has that serial
	 */
	public static RMIObjectMapping getManagedDeviceFromObjectPath(CIMObjectPath op, String key) {
		return getManagedDeviceFromObjectPath(op, key, ProviderConstants.ID_SEPERATOR, 1);
	}

	/**
	 * The device named by the key value of op, whose serial is token serialIdx between separators.
	 * 
	 * @return null when op has no such key or no device has that serial
	 */
	public static RMIObjectMapping getManagedDeviceFromObjectPath(CIMObjectPath op, String key, String separator,
			int serialIdx) {
		return getDevice(getKeyValue(op, key), separator, serialIdx);
	}

	/**
	 * The device named by the key value of op, or all devices when op has no value for it.
	 * 
	 * @return a list the caller may change
	 */
	public static List<RMIObjectMapping> getManagedDevicesFromObjectPath(CIMObjectPath op, String key) {
		return getDevices(getKeyValue(op, key), ProviderConstants.ID_SEPERATOR, 1);
	}

	/**
	 * The device named by the key value of op, else the one named by the first of expectedKeys
	 * (by default key) set in expectedValues, else all devices.
	 */
	public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String key,
			Hashtable<String, Object> expectedValues, String... expectedKeys) {
		String[] expKeys = 0 == expectedKeys.length ? new String[] { key } : expectedKeys;
		String value = getKeyValue(op, key);
		for (int x = 0; null == value && null != expectedValues && x < expKeys.length; x++) {
			Object expected = expectedValues.get(expKeys[x]);
			value = null != expected ? expected.toString() : null;
		}
		return getDevices(value, ProviderConstants.ID_SEPERATOR, 1);
	}

	/**
	 * As getManagedDevices, with the serial's place given for the key value of op and for the
	 * expected value.
	 */
	public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String key, String separator,
			int serialIdx, Hashtable<String, Object> expectedValues, String expectedKey, String expectedSeparator,
			int expectedSerialIdx) {
		String value = getKeyValue(op, key);
		if (null == value && null != expectedValues && null != expectedValues.get(expectedKey)) {
			return getDevices(expectedValues.get(expectedKey).toString(), expectedSeparator, expectedSerialIdx);
		}
		return getDevices(value, separator, serialIdx);
	}

	private static String getKeyValue(CIMObjectPath op, String key) {
		CIMProperty<?> prop = null != op ? op.getKey(key) : null;
		return null != prop && null != prop.getValue() ? prop.getValue().toString() : null;
	}

	private static RMIObjectMapping getDevice(String value, String separator, int serialIdx) {
		String serial = getTokenString(value, separator, serialIdx, serialIdx);
		return null != serial ? RMIObjectMapping.getRMIObjectMapping(serial) : null;
	}

	/**
	 * All devices when value is null, else the device it names (none when that is unknown).
	 */
	private static List<RMIObjectMapping> getDevices(String value, String separator, int serialIdx) {
		List<RMIObjectMapping> ret = new ArrayList<RMIObjectMapping>();
		if (null == value) {
			ret.addAll(RMIObjectMapping.getAllRMIObjectMappings());
		} else {
			RMIObjectMapping device = getDevice(value, separator, serialIdx);
			if (null != device) {
				ret.add(device);
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------- strings and IDs

	/**
	 * The part after the last '.', e.g. "M.123.5" gives "5"; the whole string when there is none.
	 */
	public static String getEndString(String s) {
		return getEndString(s, ProviderConstants.ID_SEPERATOR_AS_CHAR);
	}

	/**
	 * The part after the last separator; the whole string when there is none.
	 */
	public static String getEndString(String s, char separator) {
		return null == s ? null : s.substring(s.lastIndexOf(separator) + 1);
	}

	/**
	 * The part before the last separator, e.g. "M.123.5" gives "M.123"; the whole string when there
	 * is none.
	 */
	public static String getAllButEndString(String s, char separator) {
		if (null == s) {
			return null;
		}
		int idx = s.lastIndexOf(separator);
		return idx < 0 ? s : s.substring(0, idx);
	}

	/**
	 * The serial of a "model.serial..." string, e.g. "M.123.5" gives "123".
	 */
	public static String getSerialFromString(String s) {
		return getTokenString(s, ProviderConstants.ID_SEPERATOR, 1, 1);
	}

	/**
	 * Tokens first to last (counted from 0) joined by the separator, e.g. ("C.M.123.5", ".", 1, 2)
	 * gives "M.123".
	 * 
	 * @return null when s is null or has too few tokens
	 */
	public static String getTokenString(String s, String separator, int first, int last) {
		if (null == s) {
			return null;
		}
		String[] tokens = s.split(Pattern.quote(separator), -1);
		if (first < 0 || last >= tokens.length || first > last) {
			return null;
		}
		StringBuilder sb = new StringBuilder(tokens[first]);
		for (int x = first + 1; x <= last; x++) {
			sb.append(separator).append(tokens[x]);
		}
		return sb.toString();
	}

	/**
	 * Runs of white space become one space; leading and trailing space goes.
	 */
	public static String collapseSpaces(String s) {
		return null == s ? null : s.trim().replaceAll("\\s+", " ");
	}

	/**
	 * The class name without its prefix, the system name and the numbers given, joined by '.', e.g.
	 * ("HITACHI_X", "M.123", 1, 5, null) gives "X.M.123.1.5".
	 */
	public static String createInstanceID(String className, String systemName, Integer chassis, Number id,
			Number subID) {
		StringBuilder sb = new StringBuilder(className.startsWith(CLASS_PREFIX) ? className.substring(CLASS_PREFIX
				.length()) : className);
		sb.append(ProviderConstants.ID_SEPERATOR).append(systemName);
		for (Object part : new Object[] { chassis, id, subID }) {
			if (null != part) {
				sb.append(ProviderConstants.ID_SEPERATOR).append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * The chassis and array group an ID ends with, e.g. "1.5", "M.123.1.5" and "X.M.123.1.5" give
	 * {1, 5}.
	 * 
	 * @return an element is null when its token is missing or no number
	 */
	public static Integer[] getInstanceIDInts(String id) {
		String[] tokens = id.split(Pattern.quote(ProviderConstants.ID_SEPERATOR), -1);
		Integer[] ret = new Integer[2];
		for (int x = 0; x < 2; x++) {
			int idx = tokens.length - 2 + x;
			ret[x] = idx >= 0 ? parseInteger(tokens[idx]) : null;
		}
		return ret;
	}

	/**
	 * The chassis and array group of a storage pool InstanceID ("M.123.1.5"), also when a class part
	 * leads it ("X.M.123.1.5").
	 */
	public static Integer[] getStoragePoolChassisAndArrayGroup(String instanceID) {
		return getInstanceIDInts(instanceID);
	}

	/**
	 * The FB4 and parity group of an array group DeviceID ("1.5"); -1 for a part that is no number.
	 */
	public static Integer[] getFBPGFromDeviceID(String deviceID) {
		Integer[] ret = getInstanceIDInts(deviceID);
		for (int x = 0; x < ret.length; x++) {
			if (null == ret[x]) {
				ret[x] = -1;
			}
		}
		return ret;
	}

	/**
	 * Every number of a DeviceID: chassis and array group, then what follows, e.g. "1.5.2" gives
	 * {1, 5, 2}.
	 */
	public static Integer[] getChassisAndArrayGroupFromDeviceID(String deviceID) {
		String[] tokens = deviceID.split(Pattern.quote(ProviderConstants.ID_SEPERATOR));
		Integer[] ret = new Integer[tokens.length];
		for (int x = 0; x < tokens.length; x++) {
			ret[x] = parseInteger(tokens[x]);
		}
		return ret;
	}

	private static Integer parseInteger(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- arguments and properties

	/**
	 * Checks that o starts with one object of each class.
	 * 
	 * @param context
	 *            the class being built, for the message
	 */
	public static void validateVARArgs(Class<?>[] classes, Object[] o, String context) throws WBEMException {
		boolean ok = null != o && o.length >= classes.length;
		for (int x = 0; ok && x < classes.length; x++) {
			ok = classes[x].isInstance(o[x]);
		}
		if (!ok) {
			StringBuilder sb = new StringBuilder(context).append(" needs ");
			for (Class<?> clz : classes) {
				sb.append(clz.getSimpleName()).append(' ');
			}
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, sb.append("arguments").toString());
		}
	}

	public static void addKeysToProperties(CIMProperty<?>[] keys, List<CIMProperty<?>> props) {
		if (null != keys) {
			Collections.addAll(props, keys);
		}
	}

	// ---------------------------------------------------------------- namespaces and the CIM server

	public static String getInteropNamespace() {
		return JServerProperties.getInteropNamespace();
	}

	public static String getImplementationNamespace() {
		return IMPLEMENTATION_NAMESPACE;
	}

	/**
	 * Adds the instances of op's class that the CIM server gives to iter, then finishes it.
	 */
	public static void enumerateCIMOMInstances(CIMObjectPath op, CloseableAddableIterator<CIMInstance> iter,
			ProviderHandle handle) throws WBEMException {
		try {
			CloseableIterator<CIMInstance> insts = handle.enumerateInstances(op, null);
			try {
				while (insts.hasNext()) {
					iter.add(insts.next());
				}
			} finally {
				insts.close();
			}
		} finally {
			iter.done();
		}
	}

	// ---------------------------------------------------------------- objects of paths

	/**
	 * The snapshot (QS) pool of a snapshot pool path (InstanceID "M.123.poolID").
	 * 
	 * @return null when the device or the pool is not found
	 */
	public static ThinPool getSnapShotPool(CIMObjectPath op) throws WBEMException {
		RMIObjectMapping device = getManagedDeviceFromObjectPath(op, "InstanceID");
		if (null == device) {
			return null;
		}
		short poolID = Short.parseShort(getEndString(getKeyValue(op, "InstanceID")));
		return ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.QS);
	}

	/**
	 * The array group of a storage pool path (InstanceID "M.123.chassis.arrayGroup").
	 * 
	 * @return null when the device or the array group is not found
	 */
	public static ChassisArrayGroup getCAGFromOp(CIMObjectPath op) throws WBEMException {
		RMIObjectMapping device = getManagedDeviceFromObjectPath(op, "InstanceID");
		if (null == device) {
			return null;
		}
		Integer[] ids = getInstanceIDInts(getKeyValue(op, "InstanceID"));
		return ChassisArrayGroup.find(device.getRMIObject(), null, ids[0], ids[1], false);
	}

	/**
	 * The volume of a storage volume path (SystemName, DeviceID).
	 * 
	 * @return null when the device or the volume is not found
	 */
	public static DeviceNumber getDeviceNumberFromOP(CIMObjectPath op) throws WBEMException {
		RMIObjectMapping device = getManagedDeviceFromObjectPath(op, "SystemName");
		String deviceID = getKeyValue(op, "DeviceID");
		return null == device || null == deviceID ? null : DeviceNumber.find(deviceID, device.getRMIObject());
	}

	/**
	 * The host group of an LU path.
	 */
	public static PortandHostGroupInfo checkForPortNHostGrp(short ctrID, LUPathObject luPath) throws WBEMException {
		return PortandHostGroupInfo.find(luPath.getSerialNumber(), null, String.valueOf(ctrID), String.valueOf(luPath
				.getSPort()), String.valueOf(luPath.getSHostGrp()), null, false, null);
	}

	// ---------------------------------------------------------------- settings and goals

	/**
	 * Whether the array group fits the goal setting (its redundancy, stripe length and parity
	 * layout). A null goal fits everything.
	 */
	public static boolean checkSettingGoal(CIMObjectPath goal, ChassisArrayGroup cag, ProviderHandle handle)
			throws WBEMException {
		return fitsGoal(new GoalStorageSettingValues(goal, handle), cag);
	}

	/**
	 * Whether the array group of the volume fits the goal setting.
	 */
	public static boolean checkSettingGoal(CIMObjectPath goal, DeviceNumber dn, ProviderHandle handle)
			throws WBEMException {
		return fitsGoal(new GoalStorageSettingValues(goal, handle), dn);
	}

	/**
	 * Whether the array groups of every pool volume fit the goal setting.
	 */
	public static boolean checkSettingGoal(CIMObjectPath goal, ThinPool tp, ProviderHandle handle)
			throws WBEMException {
		GoalStorageSettingValues values = new GoalStorageSettingValues(goal, handle);
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber()).getRMIObject();
		for (String dnStr : tp.getContainingLDEVs()) {
			DeviceNumber dn = DeviceNumber.find(dnStr, rmiObj);
			if (null != dn && !fitsGoal(values, dn)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A volume without an array group (a virtual one) fits.
	 */
	private static boolean fitsGoal(GoalStorageSettingValues goal, DeviceNumber dn) throws WBEMException {
		ChassisArrayGroup cag = ChassisArrayGroup.find(RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber())
				.getRMIObject(), null, dn.getFb4(), dn.getPg(), false);
		return null == cag || fitsGoal(goal, cag);
	}

	private static boolean fitsGoal(GoalStorageSettingValues goal, ChassisArrayGroup cag) {
		String raidLevel = cag.getRaidLevel();
		return goal.checkDataRedundancy(new UnsignedInteger16(getDataRedudancy(raidLevel)))
				&& goal.checkPackageRedundancy(new UnsignedInteger16(getPackageRedudancy(raidLevel)))
				&& goal.checkExtentStripeLength(new UnsignedInteger16(getExtentStripeLen(raidLevel)))
				&& goal.checkParityLayout(getParityLayout(raidLevel));
	}

	private static ProviderConstants.RAID_Level getRAIDLevelEnum(String raidLevel) {
		for (ProviderConstants.RAID_Level level : ProviderConstants.RAID_Level.values()) {
			if (level.toString().equalsIgnoreCase(raidLevel)) {
				return level;
			}
		}
		return ProviderConstants.RAID_Level.UNKNOWN;
	}

	/**
	 * Complete copies of the data: 2 for mirrored levels, else 1.
	 */
	public static int getDataRedudancy(String raidLevel) {
		switch (getRAIDLevelEnum(raidLevel)) {
			case RAID0_1:
			case RAID1:
			case RAID1_0:
			case RAID10:
				return 2;
			default:
				return 1;
		}
	}

	/**
	 * Drives that may fail without losing data.
	 */
	public static int getPackageRedudancy(String raidLevel) {
		switch (getRAIDLevelEnum(raidLevel)) {
			case RAID0:
			case UNKNOWN:
				return 0;
			case RAID6:
				return 2;
			default:
				return 1;
		}
	}

	/**
	 * Data extents a stripe spans in the level's smallest group: 2D+2D mirrored, 3D+1P, 6D+2P.
	 */
	public static int getExtentStripeLen(String raidLevel) {
		switch (getRAIDLevelEnum(raidLevel)) {
			case RAID0_1:
			case RAID1_0:
			case RAID10:
				return 2;
			case RAID3:
			case RAID5:
				return 3;
			case RAID6:
				return 6;
			default:
				return 1;
		}
	}

	/**
	 * 1 (non-rotated parity) for RAID3, 2 (rotated parity) for RAID5 and RAID6, else null.
	 */
	public static UnsignedInteger16 getParityLayout(String raidLevel) {
		switch (getRAIDLevelEnum(raidLevel)) {
			case RAID3:
				return ProviderConstants.UINT16_ONE;
			case RAID5:
			case RAID6:
				return ProviderConstants.UINT16_TWO;
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- array data

	/**
	 * The LDEV index of the volume, as the array takes it.
	 */
	public static Robj_interface_RJiLDEVIndex getRJiLDEVIndex(RMIObjectCache rmiObj, DeviceNumber dn)
			throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex ret = (Robj_interface_RJiLDEVIndex) rmiObj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
		ret.setSLDKC(dn.getLdkc());
		ret.setSCU(dn.getCu());
		ret.setSLDEV(dn.getLdev());
		return ret;
	}

	public static Robj_interface_RJiLDEVIndex[] deviceNumbersToLDEVIndexArray(RMIObjectCache rmiObj,
			List<DeviceNumber> dns) throws RemoteException, SANRmiException {
		Robj_interface_RJiLDEVIndex[] ret = new Robj_interface_RJiLDEVIndex[dns.size()];
		for (int x = 0; x < ret.length; x++) {
			ret[x] = getRJiLDEVIndex(rmiObj, dns.get(x));
		}
		return ret;
	}

	/**
	 * The guard and retention of the LDEVs of the volume's CU.
	 */
	public static Robj_interface_ODGDgetGuardRetention getGuardRetention(RMIObjectCache rmiObj, DeviceNumber dn)
			throws RemoteException, SANRmiException {
		return rmiObj.getGuardRetention(dn.getLdkc(), dn.getCu());
	}

	/**
	 * The emulation types of the managed arrays by code, read once (again when refresh is set).
	 */
	public static synchronized Hashtable<Integer, String> getSupportedEmulation(boolean refresh)
			throws RemoteException, GetRmiException, WBEMException {
		if (refresh || null == mEmulations) {
			Hashtable<Integer, String> emulations = new Hashtable<Integer, String>();
			for (RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings()) {
				emulations.putAll(device.getRMIObject().getSupportedEmulation());
			}
			mEmulations = emulations;
		}
		return mEmulations;
	}

	/**
	 * Whether an LDEV slot restricted to the emulation type group takes the emulation type: group 0
	 * holds the open-system types, group 1 the others.
	 */
	public static boolean isEmulationTypeGroup(RMIObjectCache rmiObj, byte emulationTypeGroup, int emulationType)
			throws WBEMException {
		String name;
		try {
			name = BaseDeviceNumber.getEmulationTypeStr(emulationType);
		} catch (RemoteException | GetRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return emulationTypeGroup == (name.startsWith(ProviderConstants.OPEN) ? 0 : 1);
	}

	/**
	 * What the parity group consists of: 1 internal or virtual volumes, 2 external volumes.
	 */
	public static UnsignedInteger16 consistsOf(RMIObjectCache rmiObj, int fb4, int pg) throws RemoteException,
			SANRmiException {
		Robj_interface_RJiVDEVIndex idx = (Robj_interface_RJiVDEVIndex) rmiObj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJIVDEVINDEX);
		idx.setIFB4(fb4);
		idx.setIPG(pg);
		idx.setIVDEV(0);
		Robj_interface_RJiVDEVInfoDetail[] details = rmiObj.getVDEVInfoDetail(new Robj_interface_RJiVDEVIndex[] { idx });
		boolean external = null != details && details.length > 0 && details[0].isExternalVolume();
		return external ? ProviderConstants.UINT16_TWO : ProviderConstants.UINT16_ONE;
	}

	/**
	 * The RAID level of the parity group (its RaidLevel on the array), an index of
	 * ProviderConstants.RAID_Level; UNKNOWN for a group without one.
	 */
	public static int getRAIDLevel(RMIObjectCache rmiObj, int fb4, int pg) throws RemoteException, SANRmiException {
		for (SanObject group : rmiObj.getParityGroups()) {
			Object id = group.getMember("Id");
			if (id instanceof int[] && Arrays.equals((int[]) id, new int[] { fb4, pg })
					&& group.getMember("RaidLevel") instanceof Number) {
				return ((Number) group.getMember("RaidLevel")).intValue();
			}
		}
		return ProviderConstants.RAID_Level.UNKNOWN.ordinal();
	}

	public static String getRaidLevelAsString(RMIObjectCache rmiObj, int raidLevel) {
		ProviderConstants.RAID_Level[] levels = ProviderConstants.RAID_Level.values();
		return (raidLevel >= 0 && raidLevel < levels.length ? levels[raidLevel] : ProviderConstants.RAID_Level.UNKNOWN)
				.toString();
	}

	/**
	 * FICON data-migration groups are not numbered apart from the others, so none is one.
	 */
	public static boolean isFICONDM(int fb4) {
		return false;
	}

	/**
	 * Compares FB4, parity group and VDEV pairwise, -1 matching anything.
	 * 
	 * @return 0 when all match, else the sign of the first difference (first minus second)
	 */
	public static byte isSameValues(int fb4, int pg, int vdev, int otherFb4, int otherPg, int otherVdev) {
		int[][] pairs = { { fb4, otherFb4 }, { pg, otherPg }, { vdev, otherVdev } };
		for (int[] pair : pairs) {
			if (-1 != pair[0] && -1 != pair[1] && pair[0] != pair[1]) {
				return (byte) Integer.signum(pair[0] - pair[1]);
			}
		}
		return 0;
	}

	public static int encodeCULDEVNumber(short cu, short ldev) {
		return cu * 256 + ldev;
	}

	public static long toKBytes(long bytes) {
		return bytes / 1024;
	}

	/**
	 * Sorts every list of the map.
	 */
	public static void sortHashMapList(AbstractMap<Integer, List<Integer>> map) {
		for (List<Integer> list : map.values()) {
			Collections.sort(list);
		}
	}

	/**
	 * The worst health of the drives of the parity group; 5 (OK) when it has none.
	 */
	public static UnsignedInteger16 getHealthState4CAG(String serialNumber, int fb4, int pg) throws WBEMException {
		CommonClassAsList<PDEVInfoEntry> drives = new CommonClassAsList<PDEVInfoEntry>();
		PDEVInfoEntry.getPDEVInfoEntry(RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject(), drives, -1,
				-1, null, fb4, pg);
		int health = DiskDriveStatus.NORMAL.getHealth();
		for (PDEVInfoEntry drive : drives.getReturnValue()) {
			health = Math.max(health, DiskDriveStatus.getStatus(drive.getHddStatus()).getHealth());
		}
		return new UnsignedInteger16(health);
	}

	/**
	 * OK when the controller's battery, cache and fans are normal, else Degraded.
	 */
	public static UnsignedInteger16[] getStorageOpStatus(RMIObjectCache rmiObj) throws WBEMException {
		Robj_interface_DISKgetDKCStatusInfo info = DKStatusInfo.getDKStatusInfo(rmiObj).getDKCStatusInfo();
		if (null == info) {
			return new UnsignedInteger16[] { ProviderConstants.UINT16_ZED };
		}
		boolean normal = 1 == info.getNDKCHWBattery() && 1 == info.getNDKCHWCache() && 1 == info.getNDKCHWFan();
		return new UnsignedInteger16[] { normal ? ProviderConstants.UINT16_TWO : ProviderConstants.UINT16_THREE };
	}

	/**
	 * Space of a snapshot pool in bytes: its remaining space, or (remaining false) the space used.
	 */
	public static UnsignedInteger64 calcCTPRMS4Snapshot(ThinPool tp, boolean remaining) {
		BigInteger capacity = BigInteger.valueOf(tp.getPoolCapaAsBytes());
		BigInteger used = 0 == tp.getPoolCapa() ? BigInteger.ZERO : capacity.multiply(
				BigInteger.valueOf(tp.getPoolUsed())).divide(BigInteger.valueOf(tp.getPoolCapa()));
		return new UnsignedInteger64(remaining ? capacity.subtract(used).max(BigInteger.ZERO) : used);
	}

	/**
	 * Starts the job that gives the pool the ElementName of mod; nothing when it is unchanged.
	 * 
	 * @param affectedAssoc
	 *            the class associating the job with the pool
	 * @param owningAssoc
	 *            the class associating the job with the configuration service
	 */
	public static void modifyElementName(CIMInstance cur, CIMInstance mod, ThinPool tp, String user, String host,
			String affectedAssoc, String owningAssoc) throws WBEMException {
		String name = (String) mod.getPropertyValue("ElementName");
		if (null == name || name.equals(cur.getPropertyValue("ElementName"))) {
			return;
		}
		try {
			CIMObjectPath owningService = BaseInstrumentation.getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation").generateObjectPath(
					mod.getObjectPath(), RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber()).getRMIObject());
			new CreateModifyVolumeLabel(user, host, owningService, name, mod.getObjectPath(), tp, affectedAssoc,
					owningAssoc).submitJob();
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}
}
