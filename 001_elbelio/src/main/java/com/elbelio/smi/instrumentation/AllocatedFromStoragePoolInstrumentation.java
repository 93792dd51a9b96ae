package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;

/**
 * HITACHI_AllocatedFromStoragePool: a storage pool (Antecedent) and the volumes allocated from it
 * (Dependent), with the SpaceConsumed of the volume. The associations of the other pools and of the
 * volume views extend it.
 */
public class AllocatedFromStoragePoolInstrumentation extends BaseAssocInstrumentation {

	protected AllocatedFromStoragePoolInstrumentation() {
		this("HITACHI_AllocatedFromStoragePool", "HITACHI_StoragePool", "StoragePoolInstrumentation",
				"HITACHI_StorageVolume", "StorageVolumeInstrumentation");
	}

	/**
	 * @param poolInstr
	 *            and volumeInstr the simple names of the instrumentations of the ends
	 */
	protected AllocatedFromStoragePoolInstrumentation(String className, String poolClass, String poolInstr,
			String volumeClass, String volumeInstr) {
		super(className, poolClass, "Antecedent", getInstrumentationInstance("com.elbelio.smi.instrumentation."
				+ poolInstr), volumeClass, "Dependent", getInstrumentationInstance("com.elbelio.smi.instrumentation."
				+ volumeInstr));
	}

	/**
	 * The value of the first of the keys the path has.
	 */
	private static String getKey(CIMObjectPath op, String... names) {
		for (String name : names) {
			CIMProperty<?> key = op.getKey(name);
			if (null != key && null != key.getValue()) {
				return key.getValue().toString();
			}
		}
		return null;
	}

	/**
	 * The elements of the system of op: its SystemName, else the one its InstanceID ("system.…")
	 * starts with.
	 */
	static Hashtable<String, Object> getSystemSearchProperties(CIMObjectPath op) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String sysName = getKey(op, "SystemName");
		sysName = null != sysName ? sysName : ProviderLibs.getTokenString(getKey(op, "InstanceID"),
				ProviderConstants.ID_SEPERATOR, 0, 1);
		if (null != sysName) {
			hTable.put("SystemName", sysName);
		}
		return hTable;
	}

	/**
	 * The pool of the volume: the one with the volume's DeviceID.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opVolume) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String sysName = getKey(opVolume, "SystemName", "SVSystemName");
		String deviceID = getKey(opVolume, "DeviceID", "SVDeviceID");
		if (null != sysName && null != deviceID) {
			hTable.put("SystemName", sysName);
			hTable.put("DeviceID", deviceID);
		}
		return hTable;
	}

	/**
	 * The volumes of the pool: those of its array group (InstanceID).
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opPool) {
		Hashtable<String, Object> hTable = getSystemSearchProperties(opPool);
		if (!hTable.isEmpty()) {
			hTable.put("InstanceID", getKey(opPool, "InstanceID"));
		}
		return hTable;
	}

	/**
	 * The keys and the SpaceConsumed of the volume (o[1]).
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		CIMObjectPath opVolume = (CIMObjectPath) o[1];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(ProviderLibs.getSerialFromString(getKey(
				opVolume, "SystemName", "SVSystemName")));
		DeviceNumber dn = null == device ? null : DeviceNumber.find(getKey(opVolume, "DeviceID", "SVDeviceID"), device
				.getRMIObject());
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		props.add(new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, null == dn ? null
				: new UnsignedInteger64(String.valueOf(dn.getSpaceConsumed())), false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}
}
