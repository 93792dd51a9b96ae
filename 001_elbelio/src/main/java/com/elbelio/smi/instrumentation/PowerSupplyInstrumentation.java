package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DKStatusInfo;
import com.elbelio.smi.common.ProviderConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * HITACHI_PowerSupply: at most two power supplies a storage system, "DKC Power Supply" and "DKU
 * Power Supply", each present when the status of its part is; the name is the DeviceID. Their
 * OperationalStatus is the status the array reports of them, mapped as the fans' (1..5 give 2 OK,
 * 6, 5, 4 and 11; any other 0 Unknown).
 */
public class PowerSupplyInstrumentation extends LogicalDeviceInstrumentation {

	private static final String CV_NAME_DKC = "DKC Power Supply";

	private static final String CV_NAME_DKU = "DKU Power Supply";

	/** OperationalStatus of each status the array reports, as FanInstrumentation maps it. */
	private static final int[] OP_STATUS = { 0, 2, 6, 5, 4, 11 };

	protected PowerSupplyInstrumentation() {
		super("HITACHI_PowerSupply", "", "HITACHI_PowerSupply", DKStatusInfo.class, String.class);
	}

	@Override
	protected List<Object[]> getElements(RMIObjectCache rmiObj, String deviceID,
			Hashtable<String, Object> expectedValues) throws Exception {
		DKStatusInfo dkInfo = DKStatusInfo.getDKStatusInfo(rmiObj);
		List<Object[]> ret = new ArrayList<Object[]>();
		if (null != dkInfo.getDKCStatusInfo() && (null == deviceID || CV_NAME_DKC.equals(deviceID))) {
			ret.add(new Object[] { dkInfo, CV_NAME_DKC });
		}
		if (null != dkInfo.getDKUStatusInfo() && (null == deviceID || CV_NAME_DKU.equals(deviceID))) {
			ret.add(new Object[] { dkInfo, CV_NAME_DKU });
		}
		return ret;
	}

	@Override
	protected String getDeviceID(Object[] o) {
		return (String) o[1];
	}

	@Override
	protected List<CIMProperty<?>> getProperties(Object[] o) throws Exception {
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		for (String name : new String[] { "Name", "ElementName", "Caption" }) {
			props.add(new CIMProperty<String>(name, CIMDataType.STRING_T, (String) o[1], false));
		}
		DKStatusInfo dkInfo = (DKStatusInfo) o[0];
		int status = CV_NAME_DKC.equals(o[1]) ? dkInfo.getDKCStatusInfo().getNDKCHWPowerSupply()
				: dkInfo.getDKUStatusInfo().getNDKCHWPowerSupply();
		int opStatus = status > 0 && status < OP_STATUS.length ? OP_STATUS[status] : 0;
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { new UnsignedInteger16(opStatus) }, false));
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
				new String[] { ProviderConstants.getOpStatusDescription(opStatus) }, false));
		return props;
	}
}
