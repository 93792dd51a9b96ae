/*
 * Serves the endpoints of iSCSI targets. enumerate decodes an expected Name into port and target
 * filters and lets SCSIProtocolControllerInstrumentation.getProtocolControllers list the matching
 * controllers. It keeps only iSCSI targets and pairs each with its iSCSI FCPort to emit
 * references, paths or instances. getInstance decodes the Name, finds the target on its
 * ISCSITargetPort and checks the SystemName. Because generateObjectPath builds SystemName with the
 * same getSystemName as the controller class, an endpoint's keys line up with its target's
 * controller.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_iSCSIProtocolEndpoint: the endpoint of an iSCSI target on its port,
 * keyed like the target's HITACHI_SCSIProtocolController: Name "<port ID>.<target ID>", SystemName
 * "<system name>.<control ID>".
 */
public class iSCSIProtocolEndpointInstrumentation extends BaseInstrumentation {

	private static final String CCN = "HITACHI_iSCSIProtocolEndpoint";

	/**
	 * @return {port ID, target ID} of a Name "<port ID>.<target ID>"; -1 stands for any target
	 * @throws WBEMException
	 *             when the name is not of that form
	 */
	public static int[] decodeName(String name) throws WBEMException {
		try {
			return new int[] {
					Integer.parseInt(ProviderLibs.getAllButEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR)),
					Integer.parseInt(ProviderLibs.getEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR)) };
		} catch (RuntimeException re) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Not an " + CCN + " Name: " + name);
		}
	}

	/**
	 * Expected values: Name (a target ID of -1 matches any), SystemName of the system or of a
	 * controller.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			String expName = null == expectedValues ? null : (String) expectedValues.get("Name");
			// Without a Name both IDs are -1, so neither the port nor the target is narrowed.
			int[] ids = null == expName ? new int[] { -1, -1 } : decodeName(expName);
			String sysName = null == expectedValues ? null : (String) expectedValues.get("SystemName");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				// An ID of -1 is passed as a null filter, and the expected SystemName is passed on
				// unchanged.
				for (Object pc : SCSIProtocolControllerInstrumentation.getProtocolControllers(device.getRMIObject(),
						sysName, null, -1 == ids[0] ? null : String.valueOf(ids[0]), -1 == ids[1] ? null : String
								.valueOf(ids[1]), continueOnError)) {
					// Controllers that are not iSCSI targets, such as FC host groups, yield no
					// endpoint here.
					if (!(pc instanceof ISCSITargetPort.ISCSITarget)) {
						continue;
					}
					ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) pc;
					// The port is found by the target's port ID, narrowed to iSCSI ports; it
					// supplies the Description.
					FCPort port = FCPort.find((short) target.getPortID(), FCPort.PortTypeRequested.iSCSI, device
							.getRMIObject());
					// A reference request takes precedence over isObjectPath.
					if (null != refInfo) {
						refInfo.addReference(iter, generateObjectPath(op, target, port));
					} else if (isObjectPath) {
						iter.add(generateObjectPath(op, target, port));
					} else {
						iter.add(generateInstance(op, propertyList, target, port));
					}
				}
			}
		} catch (Throwable th) {
			// Any failure is stored on the iterator, which is closed before the exception is
			// rethrown.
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
	 *            the ISCSITargetPort.ISCSITarget and the FCPort of its port
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) o[0];
		CIMProperty<?>[] keys = retOP.getKeys();
		// Identifier is the target ID, ElementName the target name, Caption its alias and
		// Description the port's display name.
		CIMProperty<?>[] props = { keys[0], keys[1], keys[2], keys[3],
				new CIMProperty<String>("Identifier", CIMDataType.STRING_T, String.valueOf(target.getId()), false),
				new CIMProperty<UnsignedInteger16>("Role", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false),
				new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
				new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, "iSCSI", false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, target.getName(), false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, target.getAlias(), false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, ((FCPort) o[1]).getStrPortDisplayName(), false) };
		return new CIMInstance(retOP, props).filterProperties(propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Exactly two arguments are expected: the target and its FCPort.
		ProviderLibs.validateVARArgs(new Class<?>[] { ISCSITargetPort.ISCSITarget.class, FCPort.class }, o, CCN);
		ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) o[0];
		// For port 3 and target 12, Name is "3.12", which decodeName turns back into {3, 12}.
		CIMProperty<?>[] keys = { new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, CCN, true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, target.getPortID() + ProviderConstants.ID_SEPERATOR
						+ target.getId(), true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, SCSIProtocolControllerInstrumentation
						.getSystemName(target), true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
			String name = (String) op.getKeyValue("Name");
			// The class check rejects paths of other classes that share these key names and
			// values, such as the controller's.
			if (null != device && null != name && CCN.equals(op.getKeyValue("CreationClassName"))) {
				// A malformed Name throws INVALID_PARAMETER here; the handler below turns it into
				// NOT_FOUND.
				int[] ids = decodeName(name);
				ISCSITargetPort port = ISCSITargetPort.find(device.getRMIObject(), ids[0]);
				// The decoded target ID is narrowed to a short for the lookup.
				ISCSITargetPort.ISCSITarget target = null == port ? null : port.getTarget((short) ids[1]);
				// Even when the target exists, it must belong to the system or controller named in
				// the path.
				if (null != target && SCSIProtocolControllerInstrumentation.getSystemName(target).equals(
						op.getKeyValue("SystemName"))) {
					return generateInstance(op, propertyList, target, FCPort.find((short) ids[0],
							FCPort.PortTypeRequested.iSCSI, device.getRMIObject()));
				}
			}
		} catch (WBEMException we) {
			// Only INVALID_PARAMETER, from decodeName, is swallowed; any other WBEMException is
			// rethrown as it is.
			if (WBEMException.CIM_ERR_INVALID_PARAMETER != we.getID()) {
				throw we;
			}
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
