/*
 * Provider whose constructor installs ReplicationServiceCapabilitiesInstrumentation, as returned
 * by BaseInstrumentation for that fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ReplicationServiceCapabilities extends BaseProvider {

	public ReplicationServiceCapabilities() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ReplicationServiceCapabilitiesInstrumentation"));
	}
}
