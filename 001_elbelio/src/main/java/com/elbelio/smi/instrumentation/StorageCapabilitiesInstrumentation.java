/*
 * Only path and instance construction are overridden here; enumeration and lookup come from the
 * parent class. generateObjectPath takes the parent's keys and gives the path this class name, so
 * both classes share InstanceID values. generateInstance takes the array group's RAID level and
 * asks ProviderLibs for the data redundancy, package redundancy, stripe length and parity layout,
 * then reports each value as a fixed setting.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * Instrumentation for HITACHI_StorageCapabilities: the capabilities of the storage pool of an
 * array group, keyed like the configuration capabilities of that pool (InstanceID
 * "<system name>.<chassis>.<array group>"), which it takes its enumeration and lookup from.
 */
public class StorageCapabilitiesInstrumentation extends StorageConfigurationCapabilitiesOfConcretePoolInstrumentation {

	private static final String CCN = "HITACHI_StorageCapabilities";

	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... o) throws Exception {
		// The parent builds and validates the keys; only the class name of the returned path
		// changes.
		CIMObjectPath ret = super.generateObjectPath(op, o);
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN, ret.getKeys(),
				op.getXmlSchemaName());
	}

	/**
	 * The redundancy, stripe length and parity layout come from the RAID level of the array group.
	 */
	@Override
	public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList, final Object... o)
			throws Exception {
		// Only o[0] is passed on, and it must be a ChassisArrayGroup for the cast below.
		final CIMObjectPath retOP = generateObjectPath(op, o[0]);
		final String raidLevel = ((ChassisArrayGroup) o[0]).getRaidLevel();
		// Each figure is used as max, min and default alike, so an instance offers exactly one
		// setting per RAID level.
		final UnsignedInteger16 data = new UnsignedInteger16(ProviderLibs.getDataRedudancy(raidLevel));
		final UnsignedInteger16 pkg = new UnsignedInteger16(ProviderLibs.getPackageRedudancy(raidLevel));
		final UnsignedInteger16 stripe = new UnsignedInteger16(ProviderLibs.getExtentStripeLen(raidLevel));
		// Display name is the class name with as many leading characters removed as the schema
		// name has.
		final String name = CCN.substring(ProviderConstants.SCHEMANAME.length());
		// Only the first key, InstanceID, is copied into the properties.
		final CIMProperty<?>[] props = { retOP.getKeys()[0],
				new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf(pkg.intValue() > 0), false),
				new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, Boolean.valueOf(pkg.intValue() > 0), false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, data, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, data, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T, data, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, pkg, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, pkg, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T, pkg, false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthDefault", CIMDataType.UINT16_T, stripe, false),
				new CIMProperty<UnsignedInteger16>("ParityLayoutDefault", CIMDataType.UINT16_T, ProviderLibs.getParityLayout(raidLevel), false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, raidLevel, false) };
		return new CIMInstance(retOP, props).filterProperties(propList);
	}
}
