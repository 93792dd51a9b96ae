/*
 * Association provider that installs
 * SCSIProtocolEndpointAvailableForProtocolControllerInstrumentation and advertises seven filters
 * spanning CIM_SAPAvailableForElement, CIM_ProtocolController and a prefixed SCSI protocol
 * controller class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SCSIProtocolEndpointAvailableForProtocolController extends BaseAssociatorProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement",
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController",
			"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolController",
			"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolController",
			"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolController" };

	public SCSIProtocolEndpointAvailableForProtocolController() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolEndpointAvailableForProtocolControllerInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// Only the prefixed controller class has a modification filter. CIM_SAPAvailableForElement
		// and CIM_ProtocolController are watched for creation and deletion alone, so the seven
		// filters split two, two and three.
		return SUPPORTED_INDICATIONS;
	}
}
