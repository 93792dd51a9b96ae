/*
 * Lists and looks up read/write privileges, one for each host ID (a host WWN of a host group, or a
 * remote iSCSI name of a target) reached through a protocol controller. enumerate walks the
 * managed devices and asks SCSIProtocolControllerInstrumentation for their controllers. It expands
 * each controller into host IDs with getHostIDs and emits, for each ID, a path, an instance or an
 * association reference. getInstance splits the InstanceID, finds the controller by its control,
 * port and group IDs, and accepts it only when rebuilding the path gives back the same InstanceID.
 * Every instance carries the same fixed activity properties.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_AuthorizedPrivilege: the read/write access of one host (a WWN of a
 * host group, or a remote iSCSI name of a target) through its protocol controller. InstanceID
 * "<model>.<serial>.<control ID>.<port ID>.<host group or target ID>.<host ID>" (see
 * PortandHostGroupInfo.parseInstanceID).
 */
public class AuthorizedPrivilegeInstrumentation extends BaseInstrumentation {

	private static final String CCN = "HITACHI_AuthorizedPrivilege";

	/**
	 * Expected values: ElementName (a system name, a controller's, or a hardware ID's InstanceID),
	 * HostWWN, CtrID, PortID, DomainID.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// A null expectedValues becomes an empty table, so the lookups below simply return
			// null and filter nothing.
			Hashtable<String, Object> ev = null == expectedValues ? new Hashtable<String, Object>() : expectedValues;
			String hostID = (String) ev.get("HostWWN");
			String elementName = (String) ev.get("ElementName");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", ev, "ElementName", "InstanceID")) {
				// A hardware ID's InstanceID names the system only; a controller's also the control ID.
				String sysName = null == elementName || null != hostID ? null : elementName;
				// The ElementName limits the controllers by system only when no HostWWN is
				// expected; with a HostWWN, sysName stays null and the controllers are not
				// filtered by system name.
				for (Object pc : SCSIProtocolControllerInstrumentation.getProtocolControllers(device.getRMIObject(),
						sysName, (String) ev.get("CtrID"), (String) ev.get("PortID"), (String) ev.get("DomainID"),
						continueOnError)) {
					for (String id : getHostIDs(pc)) {
						// HostWWN is compared with every kind of host ID, iSCSI names included;
						// e.g. with HostWWN = B, a controller with IDs A and B yields only B.
						if (null != hostID && !hostID.equals(id)) {
							continue;
						}
						// refInfo takes precedence over isObjectPath, so an association
						// enumeration receives the path through addReference and never the
						// instance.
						if (null != refInfo) {
							refInfo.addReference(iter, generateObjectPath(op, pc, id));
						} else if (isObjectPath) {
							iter.add(generateObjectPath(op, pc, id));
						} else {
							iter.add(generateInstance(op, propertyList, pc, id));
						}
					}
				}
			}
		} catch (Throwable th) {
			// On any failure the exception is stored on iter, iter is closed and the exception is
			// rethrown, so done below is reached only on success.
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
	 * Anything that is not a PortandHostGroupInfo is cast to ISCSITargetPort.ISCSITarget, so any
	 * other type fails with ClassCastException.
	 */
	private static List<String> getHostIDs(Object pc) {
		List<String> ret = new ArrayList<String>();
		if (pc instanceof PortandHostGroupInfo) {
			for (String wwn : ((PortandHostGroupInfo) pc).getHostWWNs()) {
				ret.add(wwn);
			}
		} else {
			for (ISCSITargetPort.RemoteiSCSIName name : ((ISCSITargetPort.ISCSITarget) pc).getRemoteNames()) {
				ret.add(name.getName());
			}
		}
		return ret;
	}

	/**
	 * @param o
	 *            the protocol controller and the host ID
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		// The name is the class name with the first SCHEMANAME.length() characters removed.
		String name = CCN.substring(ProviderConstants.SCHEMANAME.length());
		UnsignedInteger16 scsiCommand = new UnsignedInteger16(10);
		// The first property is the InstanceID key. Activities, ActivityQualifiers and
		// QualifierFormats are parallel arrays of two entries each, matched by index.
		CIMProperty<?>[] props = { retOP.getKeys()[0],
				new CIMProperty<Boolean>("PrivilegeGranted", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
				new CIMProperty<UnsignedInteger16[]>("Activities", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {
						ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_SIX }, false),
				new CIMProperty<String[]>("ActivityQualifiers", CIMDataType.STRING_ARRAY_T, new String[] { "CDB=*", "CDB=*" },
						false),
				new CIMProperty<UnsignedInteger16[]>("QualifierFormats", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {
						scsiCommand, scsiCommand }, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false) };
		return new CIMInstance(retOP, props).filterProperties(propertyList);
	}

	/**
	 * @param o
	 *            the protocol controller (PortandHostGroupInfo or ISCSITargetPort.ISCSITarget, or the
	 *            ISCSITargetPort of a target that has the host) and the host ID
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// The host ID must be a String in the second slot; o[0] is checked further below.
		if (null == o || 2 > o.length || !(o[1] instanceof String)) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, CCN + " needs a protocol controller and an ID");
		}
		String id = (String) o[1];
		Object pc = o[0];
		// A port is replaced by its target whose host IDs contain id; if several do, the last one
		// wins; if none does, pc stays the port and the else branch below throws.
		if (pc instanceof ISCSITargetPort) {
			for (ISCSITargetPort.ISCSITarget target : ((ISCSITargetPort) pc).getTargets()) {
				if (getHostIDs(target).contains(id)) {
					pc = target;
				}
			}
		}
		String instID;
		if (pc instanceof PortandHostGroupInfo) {
			PortandHostGroupInfo phgi = (PortandHostGroupInfo) pc;
			// This prefix is followed by '.' and the host ID, so that getInstance can split the
			// result back into six parts.
			instID = phgi.getSystemName() + '.' + phgi.getPortID() + '.' + phgi.getHostgroupID();
		} else if (pc instanceof ISCSITargetPort.ISCSITarget) {
			ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) pc;
			instID = SCSIProtocolControllerInstrumentation.getSystemName(target) + '.' + target.getPortID() + '.'
					+ target.getId();
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, CCN + ": no protocol controller for " + id);
		}
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID + '.' + id, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		String instID = (String) op.getKeyValue("InstanceID");
		try {
			// The limit of 6 keeps a host ID that contains dots whole, e.g. "M.S.C.P.G.a.b" gives
			// parts[5] = "a.b". Any other number of parts ends in CIM_ERR_NOT_FOUND.
			String[] parts = null == instID ? null : instID.split("\\.", 6);
			if (null != device && null != parts && 6 == parts.length) {
				RMIObjectCache rmiObj = device.getRMIObject();
				for (Object pc : SCSIProtocolControllerInstrumentation.getProtocolControllers(rmiObj, null, parts[2],
						parts[3], parts[4], false)) {
					// Parts 0 and 1 are not passed to the lookup, so comparing the rebuilt
					// InstanceID against instID checks the whole ID.
					if (getHostIDs(pc).contains(parts[5])
							&& instID.equals(generateObjectPath(op, pc, parts[5]).getKeyValue("InstanceID"))) {
						return generateInstance(op, propertyList, pc, parts[5]);
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (NumberFormatException nfe) {
			// not one of ours
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when no controller holds the host ID, the InstanceID is malformed, or the device
		// is unknown.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
