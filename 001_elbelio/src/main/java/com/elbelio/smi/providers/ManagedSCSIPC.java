/*
 * Association provider that installs ManagedSCSIPCInstrumentation, obtained from
 * BaseInstrumentation by class name, on construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ManagedSCSIPC extends BaseAssociatorProvider {

	public ManagedSCSIPC() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ManagedSCSIPCInstrumentation"));
	}
}
