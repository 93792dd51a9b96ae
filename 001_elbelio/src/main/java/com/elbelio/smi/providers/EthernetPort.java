/*
 * Instance provider for Ethernet ports, backed by an iSCSI instrumentation. Besides instance
 * reads, it accepts subscriptions to the three filters below. The first activation of each filter
 * starts the instrumentation listening, and the last deactivation stops it.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class EthernetPort extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_EthernetPort",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_Ethernetport",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_EthernetPort "
					+ "AND SourceInstance.CIM_EthernetPort::OperationalStatus <> PreviousInstance.CIM_EthernetPort::OperationalStatus" };

	public EthernetPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.EthernetPortInstrumentation"));
	}

	/**
	 * Replaces the base null, so authorizeFilter admits only these creation, deletion and
	 * OperationalStatus change queries.
	 */
	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
