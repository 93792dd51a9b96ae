/*
 * Builds the single importing SCSI protocol controller instance of a storage system. The keys come
 * from the inherited generateObjectPath, and fixed status and name properties are added after
 * them. No status is read from the array: every value besides the keys is a constant or the
 * service name.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * HITACHI_ImportingSCSIProtocolController: the controller through which a storage system imports
 * the volumes of external storage; one per storage system, DeviceID
 * "ImportingSCSIProtocolController".
 */
public class ImportingSCSIProtocolControllerInstrumentation extends BaseServiceInstrumentation {

	protected ImportingSCSIProtocolControllerInstrumentation() {
		super("HITACHI_ImportingSCSIProtocolController", "DeviceID");
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// The key values are copied into the property list so the instance carries them as
		// properties, not only in its path.
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		// ElementName, Caption and Description all take the same name from getServiceName.
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, getServiceName(), false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, getServiceName(), false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, getServiceName(), false));
		// Every property is built first; filterProperties then keeps only those in propertyList.
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}
}
