/*
 * Serves CIM requests for SCSI protocol controllers, which come from two sources: host groups read
 * through PortandHostGroupInfo and iSCSI targets collected from ISCSITargetPort.
 * getProtocolControllers merges both into one untyped list under the same filters. enumerate,
 * getProtocolController and the indication code work from that list or from single items of either
 * type, dispatching on instanceof. getInstance and modifyInstance look up the item named by a
 * path, and modifyInstance hands the rename to a submitted ModifyPortLabel job. Indications are
 * driven by the cache: the instance registers for PORTHOSTGROUP cache callbacks when listening
 * starts and unregisters when it stops.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.jobs.ModifyPortLabel;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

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
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_SCSIProtocolController: the host groups of the Fibre Channel ports
 * (PortandHostGroupInfo) and the iSCSI targets of the iSCSI ports (ISCSITargetPort.ISCSITarget).
 * Keys: DeviceID "<port ID>.<host group or target ID>", SystemName "<system name>.<control ID>" of
 * the StorageProcessorSystem of the port. Renaming one (ModifyInstance of ElementName) starts a
 * ModifyPortLabel job.
 */
public class SCSIProtocolControllerInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Class name used as CreationClassName and path class; getProtocolController rejects paths
	 * that name another class.
	 */
	private static final String CCN = "HITACHI_SCSIProtocolController";

	/**
	 * SystemCreationClassName of every path, because a controller belongs to a storage processor
	 * system rather than to the storage system.
	 */
	private static final String CCN_SYSTEM = "HITACHI_StorageProcessorSystem";

	/**
	 * Expected values: SystemName, or ElementName, as a system name of either length (a controller
	 * matches when one starts with the other); DeviceID; PortID, DomainID and CtrID as decimal
	 * strings.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Null expected values are replaced with an empty table so the lookups below need no
			// null checks.
			Hashtable<String, Object> ev = null == expectedValues ? new Hashtable<String, Object>() : expectedValues;
			// SystemName wins over ElementName when both are given; the name is passed to
			// getProtocolControllers, where it is matched by prefix.
			String sysName = (String) (null != ev.get("SystemName") ? ev.get("SystemName") : ev.get("ElementName"));
			String portID = (String) ev.get("PortID");
			String domainID = (String) ev.get("DomainID");
			String deviceID = (String) ev.get("DeviceID");
			// A DeviceID overrides PortID and DomainID: it is split into the port part and the
			// trailing host group or target part, so "3.12" gives port "3" and domain "12".
			if (null != deviceID) {
				portID = ProviderLibs.getAllButEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				domainID = ProviderLibs.getEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			}
			// Systems are chosen with SystemName or ElementName as the expected-value keys;
			// sysName is passed on again below to filter controllers per control unit.
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", ev, "SystemName",
					"ElementName")) {
				for (Object pc : getProtocolControllers(device.getRMIObject(), sysName, (String) ev.get("CtrID"), portID,
						domainID, continueOnError)) {
					// Same three output modes as elsewhere: reference for associations, path for
					// names-only requests, otherwise a full instance.
					if (null != refInfo) {
						refInfo.addReference(iter, generateObjectPath(op, pc));
					} else if (isObjectPath) {
						iter.add(generateObjectPath(op, pc));
					} else {
						iter.add(generateInstance(op, propertyList, pc));
					}
				}
			}
		} catch (Throwable th) {
			// Failures become a WBEMException (CIM_ERR_FAILED unless already one), are set on the
			// iterator, which is then closed, and are rethrown.
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * The host groups and iSCSI targets of the device that match; a null argument matches any.
	 */
	public static List<Object> getProtocolControllers(RMIObjectCache rmiObj, String sysName, String ctrlID, String portID,
			String domainID, boolean continueOnError) throws WBEMException {
		// Host groups are added first, in the order PortandHostGroupInfo supplies them, followed
		// by the iSCSI targets.
		List<Object> ret = new ArrayList<Object>();
		ClosableAddableIteratorCB<PortandHostGroupInfo> hgs = new ClosableAddableIteratorCB<PortandHostGroupInfo>();
		// Host group filtering is left to PortandHostGroupInfo, which receives the same filter
		// values.
		PortandHostGroupInfo.getPortandHostGroupInfo(rmiObj, hgs, sysName, ctrlID, portID, domainID, null, false, null,
				continueOnError);
		for (CloseableAddableIterator<PortandHostGroupInfo> it = hgs.getWrappedCloseableAddableIter(); it.hasNext();) {
			ret.add(it.next());
		}
		// Serial number of this system, used to map each target's port to its control ID.
		String serial = rmiObj.getSMISMappingContainer().getSerialNumber();
		// A PortID that is not a decimal number throws NumberFormatException here;
		// getProtocolController catches it and treats the path as not found.
		for (ISCSITargetPort.ISCSITarget target : getISCSITargets(rmiObj, null == portID ? -1 : Integer.parseInt(portID))) {
			String targetSys = getSystemName(target);
			// Targets are filtered by hand: the domain must equal the target ID, the control ID is
			// derived from the target's port, and the system name matches when either string
			// starts with the other, so "SYS" accepts targets of "SYS.1" and "SYS.2".
			if ((null == domainID || domainID.equals(String.valueOf(target.getId())))
					&& (null == ctrlID || ctrlID.equals(String.valueOf(FCPort.getCtrlID((short) target.getPortID(), serial))))
					&& (null == sysName || sysName.startsWith(targetSys) || targetSys.startsWith(sysName))) {
				ret.add(target);
			}
		}
		return ret;
	}

	/**
	 * The iSCSI targets of the port, or of every iSCSI port for -1.
	 */
	public static List<ISCSITargetPort.ISCSITarget> getISCSITargets(RMIObjectCache rmiObj, int portID)
			throws WBEMException {
		// Each port returned by getISCSIPorts contributes all of its targets; the portID value,
		// including -1, is passed straight through.
		List<ISCSITargetPort.ISCSITarget> ret = new ArrayList<ISCSITargetPort.ISCSITarget>();
		ClosableAddableIteratorCB<ISCSITargetPort> ports = new ClosableAddableIteratorCB<ISCSITargetPort>();
		ISCSITargetPort.getISCSIPorts(rmiObj, ports, portID);
		for (CloseableAddableIterator<ISCSITargetPort> it = ports.getWrappedCloseableAddableIter(); it.hasNext();) {
			ret.addAll(it.next().getTargets());
		}
		return ret;
	}

	/**
	 * @return "<system name>.<control ID>" of the target's port
	 */
	public static String getSystemName(ISCSITargetPort.ISCSITarget target) throws WBEMException {
		// The system name and the control ID of the target's port are joined by the separator,
		// e.g. system "SYS" with control ID 1 gives "SYS.1".
		return RMIObjectMapping.getRMIObjectMapping(target.getSerialNumber()).getStorageSystemName()
				+ ProviderConstants.ID_SEPERATOR
				+ FCPort.getCtrlID((short) target.getPortID(), target.getSerialNumber());
	}

	/**
	 * @param o
	 *            a PortandHostGroupInfo or an ISCSITargetPort.ISCSITarget
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// generateObjectPath validates o first, so by the casts below o[0] is a host group or an
		// iSCSI target.
		CIMObjectPath retOP = generateObjectPath(op, o);
		boolean isFC = o[0] instanceof PortandHostGroupInfo;
		// Host groups use their nickname for both ElementName and Name; iSCSI targets use the
		// alias as ElementName and the target name as Name.
		String elementName = isFC ? ((PortandHostGroupInfo) o[0]).getHostGroupNickName()
				: ((ISCSITargetPort.ISCSITarget) o[0]).getAlias();
		String name = isFC ? elementName : ((ISCSITargetPort.ISCSITarget) o[0]).getName();
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, elementName, false));
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, name, false));
		// NameFormat distinguishes the two kinds: one constant for host groups, another for iSCSI
		// targets.
		props.add(new CIMProperty<UnsignedInteger16>("NameFormat", CIMDataType.UINT16_T, isFC ? ProviderConstants.UINT16_ONE
				: ProviderConstants.UINT16_THREE, false));
		// Fixed limit reported for every controller, not read from the array.
		props.add(new CIMProperty<UnsignedInteger32>("MaxUnitsControlled", CIMDataType.UINT32_T, new UnsignedInteger32(2048), false));
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		// Status properties are constants that report OK, with a matching status description.
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
				new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		// Caption repeats ElementName and Description repeats Name.
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, elementName, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		String deviceID;
		String systemName;
		// An iSCSI target is recognised first; anything else must be a PortandHostGroupInfo, which
		// validateVARArgs checks before the cast.
		if (null != o && 0 < o.length && o[0] instanceof ISCSITargetPort.ISCSITarget) {
			ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) o[0];
			// DeviceID joins port and target ID, e.g. port 3 and target 12 give "3.12"; host
			// groups below use the same form with the host group ID.
			deviceID = target.getPortID() + ProviderConstants.ID_SEPERATOR + target.getId();
			systemName = getSystemName(target);
		} else {
			ProviderLibs.validateVARArgs(new Class<?>[] { PortandHostGroupInfo.class }, o, CCN);
			PortandHostGroupInfo phgi = (PortandHostGroupInfo) o[0];
			deviceID = phgi.getPortID() + ProviderConstants.ID_SEPERATOR + phgi.getHostgroupID();
			systemName = phgi.getSystemName();
		}
		return generatePath(op, deviceID, systemName);
	}

	/**
	 * The path of the host group or target domainID of the port, which need not exist yet.
	 */
	CIMObjectPath generatePath(CIMObjectPath op, RMIObjectMapping device, FCPort port, short domainID)
			throws WBEMException {
		// Builds the same key form from a port and a domain number instead of a host group or
		// target object, e.g. system "SYS", port 3 with control ID 1 and domain 12 give DeviceID
		// "3.12" and SystemName "SYS.1".
		return generatePath(op, port.getPort() + ProviderConstants.ID_SEPERATOR + domainID, device.getStorageSystemName()
				+ ProviderConstants.ID_SEPERATOR + port.getControlID());
	}

	private static CIMObjectPath generatePath(CIMObjectPath op, String deviceID, String systemName) {
		// Every path carries the same four keys, and only DeviceID and SystemName vary; scheme,
		// host, port, namespace and schema name come from op.
		CIMProperty<?>[] keys = { new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, CCN, true),
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, CCN_SYSTEM, true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	/**
	 * @return the host group or iSCSI target of the path, null when there is none
	 */
	public static Object getProtocolController(CIMObjectPath op) throws WBEMException {
		// A missing CreationClassName is tolerated, but one naming another class rejects the path,
		// as do a missing system, DeviceID or SystemName.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		String deviceID = (String) op.getKeyValue("DeviceID");
		String sysName = (String) op.getKeyValue("SystemName");
		if (null == device || null == deviceID || null == sysName
				|| (null != op.getKeyValue("CreationClassName") && !CCN.equals(op.getKeyValue("CreationClassName")))) {
			return null;
		}
		// DeviceID is split into port and domain parts, which narrow the lookup below.
		String portID = ProviderLibs.getAllButEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		String domainID = ProviderLibs.getEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		try {
			// The lookup filters by prefix on the system name, so the exact SystemName is compared
			// afterwards; continueOnError is false so lookup failures propagate.
			for (Object pc : getProtocolControllers(device.getRMIObject(), sysName, null, portID, domainID, false)) {
				String pcSysName = pc instanceof PortandHostGroupInfo ? ((PortandHostGroupInfo) pc).getSystemName()
						: getSystemName((ISCSITargetPort.ISCSITarget) pc);
				if (sysName.equals(pcSysName)) {
					return pc;
				}
			}
		} catch (NumberFormatException nfe) {
			// A non-numeric port part is logged at FINE and ends as not found rather than as an
			// error.
			mLogger.log(Level.FINE, "Not a protocol controller DeviceID: {0}", deviceID);
		}
		return null;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			Object pc = getProtocolController(op);
			if (null != pc) {
				return generateInstance(op, propertyList, pc);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Unknown paths and malformed DeviceIDs both end here as CIM_ERR_NOT_FOUND.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Renames the host group or iSCSI target (its alias): only ElementName may change. The
	 * ModifyPortLabel job does the change.
	 */
	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		CIMObjectPath op = ci.getObjectPath();
		// propertyList must be exactly one entry naming ElementName (in any case); a null list or
		// any other list is refused before any lookup.
		if (null == propertyList || 1 != propertyList.length || !"ElementName".equalsIgnoreCase(propertyList[0])) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Only ElementName can be modified: " + op);
		}
		Object pc = getProtocolController(op);
		if (null == pc) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		String label = (String) ci.getPropertyValue("ElementName");
		// A missing new label is refused instead of clearing the name.
		if (null == label) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "ElementName missing");
		}
		try {
			// The system is resolved again to get its cache object for the service path and the
			// port lookup.
			RMIObjectCache rmiObj = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName").getRMIObject();
			boolean isFC = pc instanceof PortandHostGroupInfo;
			// Port and domain are taken from whichever kind of controller was found; the target's
			// port number is narrowed to short to match the host group form.
			short portID = isFC ? ((PortandHostGroupInfo) pc).getPortID() : (short) ((ISCSITargetPort.ISCSITarget) pc).getPortID();
			String domainID = String.valueOf(isFC ? ((PortandHostGroupInfo) pc).getHostgroupID()
					: ((ISCSITargetPort.ISCSITarget) pc).getId());
			// The job's owning service is the controller configuration service of this system,
			// obtained from that instrumentation class by name.
			CIMObjectPath owningService = getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation").generateObjectPath(
					op, rmiObj);
			// The control ID passed to the job is the end of the SystemName key, e.g. "1" from
			// "SYS.1".
			new ModifyPortLabel(BaseServiceInstrumentation.getUser(), BaseServiceInstrumentation.getClientIP(),
					owningService, label, generateObjectPath(op, pc),
					FCPort.find(portID, FCPort.PortTypeRequested.ALL, rmiObj), ProviderLibs.getEndString((String) op
							.getKeyValue("SystemName")), domainID).submitJob();
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// The listen state before this change decides below whether to register or unregister, so
		// the callback is added once when listening starts and removed once when it stops.
		boolean oldListenState = isListening();
		// Only these three exact queries (case-insensitively) toggle a flag; any other query
		// leaves the flags unchanged.
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolController".equalsIgnoreCase(query)) {
			setListen4InstAdd(startListening);
		} else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolController".equalsIgnoreCase(query)) {
			setListen4InstDel(startListening);
		} else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolController".equalsIgnoreCase(query)) {
			setListen4InstMod(startListening);
		}
		if (!oldListenState && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		} else if (oldListenState && !isListening()) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		if (isListen4InstAdd()) {
			// An added iSCSI port yields one creation indication per target, and a host group
			// yields one.
			for (Object pc : toProtocolControllers(pObj)) {
				deliver(pc, null);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListen4InstDel()) {
			for (Object pc : toProtocolControllers(pObj)) {
				deliver(null, pc);
			}
		}
	}

	/**
	 * A modified host group is sent with its current state; modified iSCSI ports are not.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListen4InstMod() && pObj instanceof PortandHostGroupInfo) {
			PortandHostGroupInfo prev = (PortandHostGroupInfo) pObj;
			try {
				// The cache passes the previous state, so the current host group is read again by
				// serial, port and host group ID; if it is gone, no indication is sent.
				PortandHostGroupInfo cur = PortandHostGroupInfo.find(prev.getSerialNumber(), null, null, String.valueOf(prev
						.getPortID()), String.valueOf(prev.getHostgroupID()), null, false, null);
				if (null != cur) {
					deliver(cur, prev);
				}
			} catch (WBEMException we) {
				// Failures are logged rather than thrown, so cache processing carries on.
				mLogger.log(Level.SEVERE, "Unable to read host group " + prev, we);
			}
		}
	}

	private static List<?> toProtocolControllers(Object pObj) {
		// Cache items are either iSCSI ports, expanded to their targets, or single host groups.
		return pObj instanceof ISCSITargetPort ? ((ISCSITargetPort) pObj).getTargets() : java.util.Collections
				.singletonList(pObj);
	}

	/**
	 * Sends a creation (no prev), deletion (no cur) or modification indication.
	 */
	private void deliver(Object cur, Object prev) {
		try {
			// With no request path at hand, indication instances get a path built from the server
			// host and the implementation namespace.
			CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs
					.getImplementationNamespace(), CCN, null);
			IndicationHelper helper = new IndicationHelper(mHandle);
			CIMInstance indication;
			if (null == prev) {
				indication = helper.createInstCreationInstance(generateInstance(op, null, cur));
			} else if (null == cur) {
				indication = helper.createInstDeletionInstance(generateInstance(op, null, prev));
			} else {
				indication = helper.createInstModificationInstance(generateInstance(op, null, cur), generateInstance(op,
						null, prev));
			}
			mHandle.deliverEvent(indication, null);
		} catch (Throwable t) {
			// Any failure is logged, so a bad item does not interrupt the cache callback.
			mLogger.log(Level.SEVERE, "Caught exception trying to generate a " + CCN + " indication", t);
		}
	}
}
