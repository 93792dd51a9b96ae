/*
 * Provider that installs SCSIProtocolEndpointInstrumentation and advertises filters for endpoint
 * creation, endpoint deletion and changes in OperationalStatus.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SCSIProtocolEndpoint extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint "
					+ "AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint "
					+ "AND SourceInstance.CIM_SCSIProtocolEndpoint::OperationalStatus <> PreviousInstance.CIM_SCSIProtocolEndpoint::OperationalStatus" };

	public SCSIProtocolEndpoint() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// Both modification filters make the same OperationalStatus comparison, once with the bare
		// property name and once qualified as CIM_SCSIProtocolEndpoint::OperationalStatus. A
		// change to other properties alone matches neither of them.
		return SUPPORTED_INDICATIONS;
	}
}
