/*
 * Provider whose constructor fetches the FCoE Ethernet port instrumentation by class name and
 * installs it.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class FCoEEthernetPort extends BaseProvider {

	public FCoEEthernetPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCoEEthernetPortInstrumentation"));
	}
}
