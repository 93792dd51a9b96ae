/*
 * Association provider that installs SCSIPCForSCSIArbitraryLogicalUnitInstrumentation and
 * advertises six filters. They cover creation, deletion and any modification, stated once for the
 * generic CIM_ProtocolControllerForUnit class and once for the prefixed class named after this
 * association.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SCSIPCForSCSIArbitraryLogicalUnit extends BaseAssociatorProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
			"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit",
			"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit",
			"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit" };

	public SCSIPCForSCSIArbitraryLogicalUnit() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIPCForSCSIArbitraryLogicalUnitInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// None of the modification filters names a property, so any change to a matching instance
		// satisfies them. The three generic filters are word for word those of
		// SCSIPCForStorageVolume.
		return SUPPORTED_INDICATIONS;
	}
}
