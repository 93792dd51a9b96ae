/*
 * Lists the FCoE ports of a storage system as logical devices of its storage processor systems.
 * getElements fetches the ports, narrowed by an expected controller and port number. The inherited
 * enumerate and getInstance then build keys from getSystemName and getDeviceID, and the remaining
 * properties from getProperties. Each element is just the one port object.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * HITACHI_FCoEEthernetPort: the FCoE ports of a storage processor system (SystemName
 * "system.controlID"), DeviceID being the port number. Association ends find them by that
 * SystemName.
 */
public class FCoEEthernetPortInstrumentation extends LogicalDeviceInstrumentation {

	protected FCoEEthernetPortInstrumentation() {
		super("HITACHI_FCoEEthernetPort", "", "HITACHI_FCoEEthernetPort", FCoE.class);
	}

	@Override
	protected List<Object[]> getElements(RMIObjectCache rmiObj, String deviceID,
			Hashtable<String, Object> expectedValues) throws Exception {
		// Takes tokens 2..2 of the expected SystemName, split at the ID separator, as the
		// controller ID. With no SystemName expected it is null and ports of every controller are
		// fetched; a non-numeric value makes Short.valueOf throw and fails the call.
		String ctrlID = ProviderLibs.getTokenString(getExpected(expectedValues, "SystemName"),
				ProviderConstants.ID_SEPERATOR, 2, 2);
		CommonClassAsList<FCoE> ports = new CommonClassAsList<FCoE>();
		FCoE.getFCoEs(rmiObj, ports, null == ctrlID ? null : Short.valueOf(ctrlID), null);
		List<Object[]> ret = new ArrayList<Object[]>();
		for (FCoE port : ports.getReturnValue()) {
			// A null deviceID keeps every port; otherwise only the port whose number, as a string
			// such as "3", equals it.
			if (null == deviceID || deviceID.equals(String.valueOf(port.getPort()))) {
				ret.add(new Object[] { port });
			}
		}
		return ret;
	}

	@Override
	protected String getSystemCreationClassName() {
		return "HITACHI_StorageProcessorSystem";
	}

	@Override
	protected String getSystemName(Object[] o) throws Exception {
		// Appending the controller ID makes SystemName name the storage processor system, the same
		// form getElements parses the controller back out of.
		return super.getSystemName(o) + ProviderConstants.ID_SEPERATOR + ((FCoE) o[0]).getCtrlIDAsShort();
	}

	@Override
	protected String getDeviceID(Object[] o) {
		return String.valueOf(((FCoE) o[0]).getPort());
	}

	@Override
	protected List<CIMProperty<?>> getProperties(Object[] o) throws Exception {
		FCoE port = (FCoE) o[0];
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, port.getPortDisplayName(), false));
		props.add(new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, port.getStripedMACAddress(),
				false));
		props.add(new CIMProperty<String[]>("NetworkAddresses", CIMDataType.STRING_ARRAY_T, new String[] { port
				.getMACAddress() }, false));
		// OperationalStatus is a constant, not read from the port.
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		return props;
	}
}
