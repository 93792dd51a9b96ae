/*
 * Provider that installs SCSIProtocolControllerInstrumentation and advertises creation, deletion
 * and modification filters for CIM_SCSIProtocolController.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SCSIProtocolController extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolController",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolController",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolController" };

	public SCSIProtocolController() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// The modification filter carries no property condition, so a change to any property of a
		// matching controller satisfies it.
		return SUPPORTED_INDICATIONS;
	}
}
