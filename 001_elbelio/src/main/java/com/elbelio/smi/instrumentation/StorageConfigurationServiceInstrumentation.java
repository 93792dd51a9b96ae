package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.jobs.CreateModifyNormalPool;
import com.elbelio.smi.jobs.CreateModifyNormalVolume;
import com.elbelio.smi.jobs.CreateModifyThinPool;
import com.elbelio.smi.jobs.CreateModifyThinVolume;
import com.elbelio.smi.jobs.DeleteNormalPool;
import com.elbelio.smi.jobs.DeleteThinPool;
import com.elbelio.smi.jobs.DeleteThinVolume;
import com.elbelio.smi.jobs.DeleteVolume;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageConfigurationService: creates and deletes volumes and pools through jobs. Every
 * method has OUT Job REF as its first OUT parameter and returns 4096 when the job started, 1 for
 * what is not supported, 5 for an invalid parameter.
 * <ul>
 * <li>CreateOrModifyElementFromStoragePool(IN ElementName string, IN ElementType uint16 (2 or 5),
 * IN Goal REF, IN InPool REF (HITACHI_StoragePool: a volume of the array group;
 * HITACHI_ThinProvisioningPool: a thin volume), IN/OUT TheElement REF (only null: no modification),
 * IN/OUT Size uint64 (bytes))</li>
 * <li>ReturnToStoragePool(IN TheElement REF (a volume, thin or of an array group))</li>
 * <li>CreateOrModifyStoragePool(IN ElementName string, IN Goal REF (the disk layout setting of the
 * primordial pool, giving the RAID level), IN InExtents string[] (paths; HITACHI_DiskExtent: a new array
 * group of the drives; volumes: a thin pool of them), IN/OUT Pool REF (a thin pool to expand), IN/OUT
 * Size uint64)</li>
 * <li>DeleteStoragePool(IN Pool REF (HITACHI_StoragePool or HITACHI_ThinProvisioningPool))</li>
 * </ul>
 */
public class StorageConfigurationServiceInstrumentation extends BaseServiceInstrumentation {

	private static final String CCN_STORAGEPOOL = "HITACHI_StoragePool";

	private static final String CCN_THINPOOL = "HITACHI_ThinProvisioningPool";

	protected StorageConfigurationServiceInstrumentation() {
		super("HITACHI_StorageConfigurationService");
	}

	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		RMIObjectMapping device = getDevice(op);
		try {
			CIMObjectPath owning = generateObjectPath(op, device.getRMIObject());
			if ("CreateOrModifyElementFromStoragePool".equalsIgnoreCase(methodName)) {
				return createElement(device, owning, inArgs, outArgs);
			} else if ("ReturnToStoragePool".equalsIgnoreCase(methodName)) {
				CIMObjectPath element = (CIMObjectPath) getArg(inArgs, "TheElement");
				DeviceNumber dn = null == element ? null : ProviderLibs.getDeviceNumberFromOP(element);
				if (null == dn || !(dn.isAOUVol() || dn.isInternalVolume())) {
					return invalid(methodName, element);
				}
				return startJob(dn.isAOUVol() ? new DeleteThinVolume(getUser(), getClientIP(), owning, dn, element)
						: new DeleteVolume(getUser(), getClientIP(), owning, dn, element), outArgs);
			} else if ("CreateOrModifyStoragePool".equalsIgnoreCase(methodName)) {
				return createPool(device, owning, inArgs, outArgs);
			} else if ("DeleteStoragePool".equalsIgnoreCase(methodName)) {
				CIMObjectPath pool = (CIMObjectPath) getArg(inArgs, "Pool");
				ThinPool tp = null == pool ? null : getThinPool(device.getRMIObject(), pool);
				if (null != tp) {
					return startJob(new DeleteThinPool(getUser(), getClientIP(), owning, tp, pool), outArgs);
				}
				ChassisArrayGroup cag = null != pool && CCN_STORAGEPOOL.equalsIgnoreCase(pool.getObjectName()) ? ProviderLibs
						.getCAGFromOp(pool) : null;
				if (null == cag) {
					return invalid(methodName, pool);
				}
				return startJob(new DeleteNormalPool(getUser(), getClientIP(), owning, cag, pool), outArgs);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		throw noSuchMethod(op, methodName);
	}

	private Object createElement(RMIObjectMapping device, CIMObjectPath owning, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs) throws Exception {
		String method = "CreateOrModifyElementFromStoragePool";
		if (null != getArg(inArgs, "TheElement")) {
			return MRV_NOT_SUPPORTED;
		}
		UnsignedInteger16 type = (UnsignedInteger16) getArg(inArgs, "ElementType");
		UnsignedInteger64 size = (UnsignedInteger64) getArg(inArgs, "Size");
		CIMObjectPath inPool = (CIMObjectPath) getArg(inArgs, "InPool");
		CIMObjectPath goal = (CIMObjectPath) getArg(inArgs, "Goal");
		String name = (String) getArg(inArgs, "ElementName");
		if (null == size || 0 == size.longValue() || null == inPool
				|| (null != type && 2 != type.intValue() && 5 != type.intValue())) {
			return invalid(method, inPool);
		}
		ThinPool tp = getThinPool(device.getRMIObject(), inPool);
		if (null != tp) {
			if (!tp.isAOUPool() || !ProviderLibs.checkSettingGoal(goal, tp, mHandle)) {
				return invalid(method, inPool);
			}
			return startJob(new CreateModifyThinVolume(getUser(), getClientIP(), owning, tp, size.longValue(),
					ProviderConstants.OPEN_V_EMULATION_VALUE, name), outArgs);
		}
		ChassisArrayGroup cag = CCN_STORAGEPOOL.equalsIgnoreCase(inPool.getObjectName()) ? ProviderLibs.getCAGFromOp(inPool)
				: null;
		if (null == cag || (null != type && 5 == type.intValue()) || !ProviderLibs.checkSettingGoal(goal, cag, mHandle)) {
			return invalid(method, inPool);
		}
		return startJob(new CreateModifyNormalVolume(getUser(), getClientIP(), owning, inPool, cag, size.longValue(),
				ProviderConstants.OPEN_V_EMULATION_VALUE, name), outArgs);
	}

	/**
	 * Disk extents make a new array group with the RAID level of Goal; volumes make a thin pool, or
	 * expand the thin pool Pool.
	 */
	private Object createPool(RMIObjectMapping device, CIMObjectPath owning, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs) throws Exception {
		String method = "CreateOrModifyStoragePool";
		RMIObjectCache rmiObj = device.getRMIObject();
		CIMObjectPath[] extents = getPaths(getArg(inArgs, "InExtents"));
		CIMObjectPath pool = (CIMObjectPath) getArg(inArgs, "Pool");
		if (null == extents || 0 == extents.length) {
			return invalid(method, pool);
		}
		if ("HITACHI_DiskExtent".equalsIgnoreCase(extents[0].getObjectName())) {
			int raidLevel = getRAIDLevel((CIMObjectPath) getArg(inArgs, "Goal"));
			Set<PDEVInfoEntry> pdevs = new HashSet<PDEVInfoEntry>();
			for (CIMObjectPath extent : extents) {
				int[] ids = PDEVInfoEntry.parseDeviceID((String) extent.getKeyValue("DeviceID"));
				PDEVInfoEntry pdev = null == ids ? null : PDEVInfoEntry.find(rmiObj, ids[0], ids[1]);
				if (null == pdev) {
					return invalid(method, extent);
				}
				pdevs.add(pdev);
			}
			if (null != pool || ProviderConstants.RAID_Level.UNKNOWN.ordinal() == raidLevel) {
				return null != pool ? MRV_NOT_SUPPORTED : invalid(method, getArg(inArgs, "Goal"));
			}
			int[] fb4pg = ChassisArrayGroup.getAvailableFB4PG(rmiObj);
			return startJob(new CreateModifyNormalPool(device.getSerialNumber(), getUser(), getClientIP(), owning, pdevs,
					raidLevel, fb4pg[0], fb4pg[1]), outArgs);
		}
		List<DeviceNumber> dns = new ArrayList<DeviceNumber>();
		for (CIMObjectPath extent : extents) {
			DeviceNumber dn = ProviderLibs.getDeviceNumberFromOP(extent);
			if (null == dn) {
				return invalid(method, extent);
			}
			dns.add(dn);
		}
		ThinPool pool2Expand = null == pool ? null : getThinPool(rmiObj, pool);
		if (null != pool && (null == pool2Expand || !pool2Expand.isAOUPool())) {
			return invalid(method, pool);
		}
		return startJob(new CreateModifyThinPool(device.getSerialNumber(), getUser(), getClientIP(), owning, dns,
				pool2Expand, (String) getArg(inArgs, "ElementName")), outArgs);
	}

	/**
	 * @return the paths of a string array argument (references as strings, e.g. InExtents), null when
	 *         it is not given
	 */
	private static CIMObjectPath[] getPaths(Object arg) {
		if (null == arg) {
			return null;
		}
		Object[] values = (Object[]) arg;
		CIMObjectPath[] paths = new CIMObjectPath[values.length];
		for (int i = 0; i < values.length; i++) {
			paths[i] = values[i] instanceof CIMObjectPath ? (CIMObjectPath) values[i] : new CIMObjectPath((String) values[i]);
		}
		return paths;
	}

	/**
	 * @return the pool of a HITACHI_ThinProvisioningPool path (InstanceID "<system name>.<pool ID>"),
	 *         null for another class or an unknown pool
	 */
	private static ThinPool getThinPool(RMIObjectCache rmiObj, CIMObjectPath pool) throws WBEMException {
		if (!CCN_THINPOOL.equalsIgnoreCase(pool.getObjectName()) || null == pool.getKeyValue("InstanceID")) {
			return null;
		}
		try {
			return ThinPool.find(rmiObj, Short.parseShort(ProviderLibs.getEndString((String) pool.getKeyValue("InstanceID"))),
					ThinPool.ThinPoolType.ALL);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * @param goal
	 *            a disk layout setting whose InstanceID ends with the RAID level, e.g. "RAID5(3D+1P)"
	 * @return the ordinal of the ProviderConstants.RAID_Level, that of UNKNOWN when there is none
	 */
	private static int getRAIDLevel(CIMObjectPath goal) {
		Object instID = null == goal ? null : goal.getKeyValue("InstanceID");
		if (null != instID) {
			String level = ProviderLibs.getEndString((String) instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			level = level.contains("(") ? level.substring(0, level.indexOf('(')) : level;
			for (ProviderConstants.RAID_Level raid : ProviderConstants.RAID_Level.values()) {
				if (raid.toString().equalsIgnoreCase(level)) {
					return raid.ordinal();
				}
			}
		}
		return ProviderConstants.RAID_Level.UNKNOWN.ordinal();
	}

	private static Object invalid(String methodName, Object arg) {
		mLogger.log(Level.SEVERE, "{0} returns 5 (invalid parameter): {1}", new Object[] { methodName, arg });
		return MRV_INVALID_PARAMETER;
	}
}
