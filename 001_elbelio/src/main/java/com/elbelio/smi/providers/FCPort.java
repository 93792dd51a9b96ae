/*
 * Provider that installs FCPortInstrumentation, looked up by class name, and advertises four
 * CIM_FCPort filters: creation, deletion, and changes in network addresses or speed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class FCPort extends BaseProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_FCPort",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_FCPort",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort "
					+ "AND SourceInstance.CIM_FCPort::NetworkAddresses <> PreviousInstance.CIM_FCPort::NetworkAddresses",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort "
					+ "AND SourceInstance.Speed <> PreviousInstance.Speed" };

	public FCPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// A modification matches only when NetworkAddresses or Speed differs from
		// PreviousInstance. NetworkAddresses is written qualified as CIM_FCPort::, while Speed is
		// bare.
		return SUPPORTED_INDICATIONS;
	}
}
