/*
 * Association provider that installs HostedStoragePoolInstrumentation, looked up by fully
 * qualified class name, in its constructor.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedStoragePool extends BaseAssociatorProvider {

	public HostedStoragePool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedStoragePoolInstrumentation"));
	}
}
