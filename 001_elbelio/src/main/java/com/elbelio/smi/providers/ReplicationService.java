/*
 * Provider whose constructor installs ReplicationServiceInstrumentation, as returned by
 * BaseInstrumentation for that class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ReplicationService extends BaseProvider {

	public ReplicationService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ReplicationServiceInstrumentation"));
	}
}
