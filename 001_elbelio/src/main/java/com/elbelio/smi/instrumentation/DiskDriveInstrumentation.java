/*
 * Lists the disk drives of a storage system from PDEVInfoEntry records and turns each into CIM
 * properties. The overridden hooks give LogicalDeviceInstrumentation the drive elements, their
 * DeviceID and their property values. Each element is a one-item array holding its PDEVInfoEntry.
 * Other drive classes reuse the logic through the protected three-argument constructor with their
 * own class and key names.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DiskDriveStatus;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * HITACHI_DiskDrive: the drives of the arrays (PDEVInfoEntry), DeviceID being "cdev.rdev". The
 * other classes of drives extend it with their own class and properties.
 * <p>
 * Association ends find drives by DeviceID and by a chassis Tag ("model.serial.location") given as
 * SystemName.
 */
public class DiskDriveInstrumentation extends LogicalDeviceInstrumentation {

	protected DiskDriveInstrumentation() {
		this("HITACHI_DiskDrive", "", "HITACHI_DiskDrive");
	}

	protected DiskDriveInstrumentation(String className, String keyPrefix, String keyClassName) {
		// PDEVInfoEntry.class tells the base class which element type the arrays hold.
		super(className, keyPrefix, keyClassName, PDEVInfoEntry.class);
	}

	@Override
	protected List<Object[]> getElements(RMIObjectCache rmiObj, String deviceID,
			Hashtable<String, Object> expectedValues) throws Exception {
		// The chassis tag comes from the expected values, under either the DDSystemName or the
		// SystemName key.
		String tag = getExpected(expectedValues, "DDSystemName", "SystemName");
		CommonClassAsList<PDEVInfoEntry> pdevs = new CommonClassAsList<PDEVInfoEntry>();
		// One positional token of the tag, split on the separator, is passed to the PDEV query; a
		// null tag is handed on unchanged.
		PDEVInfoEntry.getPDEVInfoEntry(rmiObj, pdevs, -1, -1, ProviderLibs.getTokenString(tag,
				ProviderConstants.ID_SEPERATOR, 2, 2), -1, -1);
		List<Object[]> ret = new ArrayList<Object[]>();
		for (PDEVInfoEntry pdev : pdevs.getReturnValue()) {
			// A null deviceID keeps every drive returned; otherwise only an exact DeviceID match
			// is kept.
			if (null == deviceID || deviceID.equals(pdev.getDeviceID())) {
				ret.add(new Object[] { pdev });
			}
		}
		return ret;
	}

	@Override
	protected String getDeviceID(Object[] o) {
		return ((PDEVInfoEntry) o[0]).getDeviceID();
	}

	/**
	 * The status of the drive and its names.
	 */
	@Override
	protected List<CIMProperty<?>> getProperties(Object[] o) throws Exception {
		PDEVInfoEntry pdev = (PDEVInfoEntry) o[0];
		// The drive's HDD status code is mapped once to the operational status, description and
		// health used below.
		DiskDriveStatus status = DiskDriveStatus.getStatus(pdev.getHddStatus());
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// Name, ElementName and Caption all carry the DeviceID.
		for (String name : new String[] { "Name", "ElementName", "Caption" }) {
			props.add(new CIMProperty<String>(name, CIMDataType.STRING_T, pdev.getDeviceID(), false));
		}
		// OperationalStatus and StatusDescriptions are single-element arrays taken from the same
		// status.
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { new UnsignedInteger16(status.getOpStatus()) }, false));
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
				new String[] { status.getStatusDescr() }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(
				status.getHealth()), false));
		return props;
	}
}
