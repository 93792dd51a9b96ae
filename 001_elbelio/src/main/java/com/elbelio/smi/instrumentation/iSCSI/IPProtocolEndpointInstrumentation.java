/*
 * Serves the IP endpoints of iSCSI ports. enumerate asks each managed device for its ports through
 * ISCSIFCPortCallbackHandler, which keeps only iSCSI ports. It then pairs each port with its
 * ISCSIreadAllPortInfo, filters on Name and SystemName taken from the built path, and emits a
 * reference, a path or an instance. getInstance parses the Name key as a short, looks up the iSCSI
 * port and its info, and answers only when the rebuilt SystemName equals the one asked for. Both
 * methods build keys through generateObjectPath, so they agree.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_IPProtocolEndpoint: the IP endpoint of an iSCSI port, Name the port
 * ID, SystemName "<system name>.<control ID>".
 */
public class IPProtocolEndpointInstrumentation extends BaseInstrumentation {

	private static final String CCN = "HITACHI_IPProtocolEndpoint";

	/**
	 * Expected values: Name (the port ID), SystemName of the system or of a controller.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Either expected value may be absent; a null one applies no filter.
			String expName = null == expectedValues ? null : (String) expectedValues.get("Name");
			String sysName = null == expectedValues ? null : (String) expectedValues.get("SystemName");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				CloseableAddableIterator<FCPort> ports = new CloseableAddableIterator<FCPort>();
				// The handler adds the iSCSI ports to ports, and the loop below drains what it
				// added.
				FCPort.getFCPorts(device.getRMIObject(), new ISCSIFCPortCallbackHandler(ports), false, true, null, null);
				while (ports.hasNext()) {
					FCPort port = ports.next();
					ISCSIreadAllPortInfo info = ISCSIreadAllPortInfo.find(device.getRMIObject(), port.getPort());
					// A port without port info yields no endpoint.
					if (null == info) {
						continue;
					}
					CIMObjectPath path = generateObjectPath(op, port, info);
					String pathSys = (String) path.getKeyValue("SystemName");
					// SystemName matches by prefix in both directions. A system name "SYS" selects
					// the paths "SYS.1" and "SYS.2" of all its controllers, while a controller
					// name "SYS.1" selects only that controller's path.
					if ((null != expName && !expName.equals(path.getKeyValue("Name")))
							|| (null != sysName && !sysName.startsWith(pathSys) && !pathSys.startsWith(sysName))) {
						continue;
					}
					// A reference request takes precedence over isObjectPath.
					if (null != refInfo) {
						refInfo.addReference(iter, path);
					} else if (isObjectPath) {
						iter.add(path);
					} else {
						iter.add(generateInstance(op, propertyList, port, info));
					}
				}
			}
		} catch (Throwable th) {
			// Any failure is stored on the iterator, which is then closed before the same
			// exception is rethrown, so the consumer and the caller see one error.
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done is signalled only when every device was walked without error.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * @param o
	 *            the FCPort of the iSCSI port and its ISCSIreadAllPortInfo
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		// The port's display name fills ElementName, Caption and Description alike.
		String name = ((FCPort) o[0]).getStrPortDisplayName();
		CIMProperty<?>[] keys = retOP.getKeys();
		// The four keys of the built path are copied in the order generateObjectPath created them.
		CIMProperty<?>[] props = { keys[0], keys[1], keys[2], keys[3],
				new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "Port ID", false),
				new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, new UnsignedInteger16(4098), false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false) };
		return new CIMInstance(retOP, props).filterProperties(propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Exactly two arguments are expected: the FCPort and its ISCSIreadAllPortInfo.
		ProviderLibs.validateVARArgs(new Class<?>[] { FCPort.class, ISCSIreadAllPortInfo.class }, o, CCN);
		FCPort port = (FCPort) o[0];
		// Name is the info's id. SystemName joins the storage system name and the control ID, e.g.
		// "SYS" and control 1 give "SYS.1".
		CIMProperty<?>[] keys = { new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, CCN, true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, String.valueOf(((ISCSIreadAllPortInfo) o[1]).getId()), true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, RMIObjectMapping.getRMIObjectMapping(
						port.getSerialNumber()).getStorageSystemName() + ProviderConstants.ID_SEPERATOR + port.getControlID(), true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			// The device is resolved from the SystemName key.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
			String name = (String) op.getKeyValue("Name");
			if (null != device && null != name) {
				// A non-numeric Name throws NumberFormatException, which is caught below and ends
				// in NOT_FOUND.
				FCPort port = FCPort.find(Short.parseShort(name), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
				ISCSIreadAllPortInfo info = null == port ? null : ISCSIreadAllPortInfo.find(device.getRMIObject(), port.getPort());
				// Comparing the rebuilt SystemName ensures the endpoint belongs to the controller
				// named in the path.
				if (null != info && generateObjectPath(op, port, info).getKeyValue("SystemName").equals(op.getKeyValue("SystemName"))) {
					return generateInstance(op, propertyList, port, info);
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (NumberFormatException nfe) {
			// not one of ours
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached when nothing matched or the Name was not a number.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
