/*
 * Serves the thin provisioning pools of the managed arrays, keyed by system name and pool ID, and
 * raises indications from the thin pool cache. enumerate and getInstance read pools through
 * getPools, which narrows by an expected InstanceID, PoolID or thin volume DeviceID; getInstance
 * first uses getPool to check that the InstanceID's system part names the device.
 * generateObjectPath and generateInstance turn a pool into its path and properties, and
 * modifyInstance also uses that instance as the current state when renaming. The cache callbacks
 * go through deliver, which reads a modified pool again so that its indication carries both the
 * cached values and the current ones.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * HITACHI_ThinProvisioningPool: the pools of thin (AOU) volumes, InstanceID being
 * "system.poolID".
 * <p>
 * Association ends find pools by InstanceID, by PoolID and by a thin volume's DeviceID.
 */
public class ThinProvisioningPoolInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Class name of every path built here, including the indication paths made in deliver.
	 */
	private static final String CCN = "HITACHI_ThinProvisioningPool";

	/**
	 * Common tail of the four filter queries in processIndicationFilter.
	 */
	private static final String ISA = " WHERE SourceInstance ISA CIM_StoragePool";

	/**
	 * The pools of the device with the expected values (all for none).
	 */
	private static List<ThinPool> getPools(RMIObjectCache rmiObj, Hashtable<String, Object> expectedValues)
			throws WBEMException {
		CommonClassAsList<ThinPool> pools = new CommonClassAsList<ThinPool>();
		String instID = null == expectedValues ? null : (String) expectedValues.get("InstanceID");
		// InstanceID wins over PoolID when both are expected; either one is then cut to its last
		// part, e.g. "SYS.12" gives "12".
		String poolID = null != instID ? instID : null == expectedValues ? null
				: (String) expectedValues.get("PoolID");
		poolID = null == poolID ? null : ProviderLibs.getEndString(poolID);
		String deviceID = null == expectedValues ? null : (String) expectedValues.get("DeviceID");
		// An expected DeviceID overrides that pool number: the LDEV must exist and be an AOU
		// volume, otherwise the result is empty, and its thin pool ID is used instead.
		if (null != deviceID) {
			DeviceNumber dn = DeviceNumber.find(deviceID, rmiObj);
			if (null == dn || !dn.isAOUVol()) {
				return new ArrayList<ThinPool>();
			}
			poolID = String.valueOf(dn.getThinPoolID());
		}
		// -1 asks for every pool; a pool number has to parse as a short, and only AOU pools are
		// read.
		ThinPool.getThinPools(rmiObj, pools, null == poolID ? -1 : Short.parseShort(poolID), ThinPool.ThinPoolType.AOU);
		return pools.getReturnValue();
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
					"SystemName", "InstanceID")) {
				for (ThinPool tp : getPools(device.getRMIObject(), expectedValues)) {
					// Each matching pool of each managed device adds one instance; the iterator is
					// closed with done once all devices are handled.
					LogicalDeviceInstrumentation.add(this, iter, op, propertyList, isObjectPath, refInfo, tp);
				}
			}
			iter.done();
		} catch (Throwable th) {
			throw LogicalDeviceInstrumentation.fail(iter, th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			ThinPool tp = getPool(op);
			if (null != tp) {
				return generateInstance(op, propertyList, tp);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * The pool of the path, when its InstanceID names the system of its device.
	 */
	private ThinPool getPool(CIMObjectPath op) throws Exception {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		CIMProperty<?> key = op.getKey("InstanceID");
		// A missing device, a missing key or a key that is not a string gives null, which
		// getInstance and modifyInstance both turn into CIM_ERR_NOT_FOUND.
		if (null == device || null == key || !(key.getValue() instanceof String)) {
			return null;
		}
		String instID = (String) key.getValue();
		Hashtable<String, Object> expected = new Hashtable<String, Object>();
		expected.put("InstanceID", instID);
		// getPools matches only the pool number, so the part before the last separator must equal
		// the device's storage system name here; e.g. "SYS.12" finds pool 12 on a device named
		// "SYS" but nothing on one named "OTHER".
		List<ThinPool> pools = device.getStorageSystemName().equals(
				ProviderLibs.getAllButEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR)) ? getPools(device
				.getRMIObject(), expected) : new ArrayList<ThinPool>();
		return pools.isEmpty() ? null : pools.get(0);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {
		ProviderLibs.validateVARArgs(new Class<?>[] { ThinPool.class }, o, CCN);
		ThinPool tp = (ThinPool) o[0];
		// The system name is looked up by the pool's serial number, so the key depends only on the
		// pool and not on the request path.
		String keyValue = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber()).getStorageSystemName()
				+ ProviderConstants.ID_SEPERATOR + tp.getPoolID();
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	/**
	 * ElementName is the pool's nickname, else its PoolID ("ThinProvisioningPool:system.poolID").
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		ThinPool tp = (ThinPool) o[0];
		// The whole InstanceID gets the prefix, e.g. "ThinProvisioningPool:SYS.12", and serves as
		// both PoolID and Name.
		String poolID = "ThinProvisioningPool:" + retOP.getKey("InstanceID").getValue();
		PoolNickname nick = PoolNickname.find(RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber())
				.getRMIObject(), tp.getPoolID());
		String label = null != nick ? nick.getNickname() : null;
		// TotalManagedSpace takes the byte capacity as it is, while the remainder below is
		// computed from the unscaled capacity and used values.
		UnsignedInteger64 total = new UnsignedInteger64(String.valueOf(tp.getPoolCapaAsBytes()));
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		props.add(new CIMProperty<String>("PoolID", CIMDataType.STRING_T, poolID, false));
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, poolID, false));
		props.add(new CIMProperty<String>("Label", CIMDataType.STRING_T, label, false));
		// An absent or empty nickname falls back to the PoolID string, while Label stays the
		// nickname itself and is null when there is none.
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, null != label && 0 != label.length()
				? label : poolID, false));
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false));
		props.add(new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, tp.getUsage(), false));
		props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, tp.getConsistsOfAsU16(),
				false));
		props.add(new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, total, false));
		// Capacity minus used, floored at 0 and multiplied by 1024; e.g. capacity 100 and used 40
		// give 61440, and used 130 gives 0 instead of a negative value.
		props.add(new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T,
				new UnsignedInteger64(String.valueOf(Math.max(0L, tp.getPoolCapa() - tp.getPoolUsed()) * 1024L)), false));
		props.add(new CIMProperty<Boolean>("ElementsShareSpace", CIMDataType.BOOLEAN_T, Boolean.TRUE, false));
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, tp.getHealthState(), false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	/**
	 * Only ElementName can be modified: a job gives the pool the new nickname.
	 */
	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		CIMObjectPath op = ci.getObjectPath();
		LogicalDeviceInstrumentation.checkElementName(op, propertyList);
		try {
			ThinPool tp = getPool(op);
			if (null == tp) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			// The rename is handed to modifyElementName with the current instance, the requested
			// one, the pool, the caller's principal and client host, and two association class
			// names.
			ProviderLibs.modifyElementName(generateInstance(op, propertyList, tp), ci, tp, mHandle
					.getProperty("javax.wbem.provider.Principal"), mHandle.getProperty("javax.wbem.provider.ClientHost"),
					"HITACHI_AffectedJobElementThinProvisioningPool", "HITACHI_StorageCSOwningJobElement");
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// The fourth query is the third one narrowed to changes of TotalManagedSpace.
		int change = LogicalDeviceInstrumentation.listen(this, query, startListening, "SELECT * FROM CIM_InstCreation"
				+ ISA, "SELECT * FROM CIM_InstDeletion" + ISA, "SELECT * FROM CIM_InstModification" + ISA,
				"SELECT * FROM CIM_InstModification" + ISA
						+ " AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace");
		// Only a result of 1 registers and only -1 unregisters the thin pool callback; any other
		// result leaves it as is.
		if (1 == change) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
		} else if (-1 == change) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
		}
	}

	/**
	 * Whether the pool holds thin volumes (kinds 2 and 8).
	 */
	private static boolean isThin(ThinPool tp) {
		return tp.isAOUPool() || 8 == tp.getByPoolKind();
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Pools that isThin rejects never produce creation, deletion or modification indications.
		if (isListen4InstAdd() && isThin((ThinPool) pObj)) {
			deliver((ThinPool) pObj, null, false);
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListen4InstDel() && isThin((ThinPool) pObj)) {
			deliver((ThinPool) pObj, null, true);
		}
	}

	/**
	 * The previous instance is built from the cached object, the new one from the pool read again.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		ThinPool tp = (ThinPool) pObj;
		if (isListen4InstMod() && isThin(tp)) {
			// The cached pool is passed as both the pool and its previous state; deliver then
			// reads the current one.
			deliver(tp, tp, false);
		}
	}

	/**
	 * Delivers the creation, the deletion or (prev set) the modification of the pool, read again
	 * for a modification.
	 */
	private void deliver(ThinPool tp, ThinPool prev, boolean deleted) {
		try {
			CIMObjectPath op = LogicalDeviceInstrumentation.getIndicationPath(CCN);
			// For creation and deletion the cached pool is used directly; a modification reads the
			// pool again by ID among AOU pools, and nothing is sent if it is no longer found.
			ThinPool cur = null == prev ? tp : ThinPool.find(RMIObjectMapping.getRMIObjectMapping(
					tp.getSerialNumber()).getRMIObject(), tp.getPoolID(), ThinPool.ThinPoolType.AOU);
			if (null != cur) {
				// A previous instance is built only for a modification; creation and deletion send
				// the single instance with null.
				LogicalDeviceInstrumentation.deliver(generateInstance(op, null, cur), null == prev ? null
						: generateInstance(op, null, prev), deleted);
			}
		} catch (Throwable t) {
			// Failures are logged and not thrown, so the cache updater that called in is not
			// interrupted.
			mLogger.log(Level.SEVERE, "Unable to deliver an indication of " + tp, t);
		}
	}
}
