package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.StorageHardwareIDs;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * HITACHI_ElementStorageClientSettingDataStorageHardwareID: the client setting (host mode) of a
 * storage hardware ID. An ID in a host group or iSCSI target has the setting of its host mode; an
 * unassigned ID has the setting it was created with (CreateStorageHardwareID's Setting).
 */
public class ElementStorageClientSettingDataStorageHardwareIDInstrumentation extends BaseAssocInstrumentation {

	/** A host mode no client setting has, for an ID without setting. */
	private static final UnsignedInteger16 NO_HOSTMODE = new UnsignedInteger16(0xFFFF);

	/** Unassigned ID -> the InstanceID of its client setting. */
	private static final Map<String, String> mAssociated = new ConcurrentHashMap<String, String>();

	protected ElementStorageClientSettingDataStorageHardwareIDInstrumentation() {
		super("HITACHI_ElementStorageClientSettingDataStorageHardwareID", "HITACHI_StorageClientSettingData",
				"SettingData", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageClientSettingDataInstrumentation"),
				"HITACHI_StorageHardwareID", "ManagedElement",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"));
	}

	/**
	 * @throws WBEMException
	 *             when the setting is not a client setting of the storage system
	 */
	public void addAssociatedHardwareID(RMIObjectCache rmiObj, String storageID, String clientSettingID)
			throws WBEMException {
		String sysName = rmiObj.getSMISMappingContainer().getStorageSystemName();
		if (!sysName.equals(ProviderLibs.getAllButEndString(clientSettingID, ProviderConstants.ID_SEPERATOR_AS_CHAR))
				|| -1 == hostMode(rmiObj, clientSettingID)) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Not a client setting of " + sysName
					+ ": " + clientSettingID);
		}
		mAssociated.put(storageID, clientSettingID);
	}

	public void removeAssociatedHardwareID(String id) {
		mAssociated.remove(id);
	}

	/**
	 * The setting of the hardware ID "<system name>.<ID>".
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opHardwareID) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		UnsignedInteger16 mode = NO_HOSTMODE;
		try {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opHardwareID, "InstanceID");
			String sysName = device.getStorageSystemName();
			String id = ((String) opHardwareID.getKeyValue("InstanceID")).substring(sysName.length() + 1);
			ret.put("ElementName", sysName);
			String setting = mAssociated.get(id);
			int hostMode = null != setting ? hostMode(device.getRMIObject(), setting) : assignedHostMode(device, id);
			if (-1 != hostMode) {
				mode = new UnsignedInteger16(hostMode);
			}
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "No client setting for " + opHardwareID, e);
		}
		ret.put("HostMode", mode);
		return ret;
	}

	/**
	 * The hardware IDs of the setting "<system name>.<client type>": those of host groups and
	 * targets with its host mode, and the unassigned ones created with it.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opSetting) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ArrayList<String> ids = new ArrayList<String>();
		try {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSetting, "InstanceID");
			String setting = (String) opSetting.getKeyValue("InstanceID");
			ret.put("SystemName", device.getStorageSystemName());
			int hostMode = hostMode(device.getRMIObject(), setting);
			if (-1 != hostMode) {
				ids.addAll(StorageHardwareIDs.getStorageHardwareIDs().getAllStorageHardwareIDs(device, null, null, null,
						null, String.valueOf(hostMode), null, null));
			}
			for (Map.Entry<String, String> entry : mAssociated.entrySet()) {
				if (entry.getValue().equals(setting) && !StorageHardwareIDs.getStorageHardwareIDs().isIDAssigned(device, entry.getKey())) {
					ids.add(entry.getKey());
				}
			}
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "No hardware IDs for " + opSetting, e);
		}
		ret.put("Included", ids);
		return ret;
	}

	/**
	 * @return the host mode of the client setting "<system name>.<client type>", -1 for none
	 */
	private static int hostMode(RMIObjectCache rmiObj, String clientSettingID) {
		try {
			return StorageClientSettingDataInstrumentation.getHostModeFromClientType(rmiObj, Integer.parseInt(ProviderLibs
					.getEndString(clientSettingID)));
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * @return the host mode of the host group or iSCSI target the ID is in, -1 when it is in none
	 */
	private static int assignedHostMode(RMIObjectMapping device, String id) throws WBEMException {
		PortandHostGroupInfo phgi = PortandHostGroupInfo.find(device.getSerialNumber(), null, null, null, null, id, false,
				null);
		if (null != phgi) {
			return Integer.parseInt(phgi.getClientType());
		}
		ClosableAddableIteratorCB<ISCSITargetPort> cb = new ClosableAddableIteratorCB<ISCSITargetPort>();
		ISCSITargetPort.getISCSIPorts(device.getRMIObject(), cb, -1);
		CloseableAddableIterator<ISCSITargetPort> ports = cb.getWrappedCloseableAddableIter();
		while (ports.hasNext()) {
			for (ISCSITargetPort.ISCSITarget target : ports.next().getTargets()) {
				for (ISCSITargetPort.RemoteiSCSIName name : target.getRemoteNames()) {
					if (id.equals(name.getName())) {
						return Integer.parseInt(PortandHostGroupInfo.setClientType((byte) target.getHostModeID()));
					}
				}
			}
		}
		return -1;
	}
}
