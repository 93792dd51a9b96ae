/*
 * Association provider that installs HostedStorageProtectionServiceInstrumentation, fetched from
 * BaseInstrumentation by class name, when an instance is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedStorageProtectionService extends BaseAssociatorProvider {

	public HostedStorageProtectionService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedStorageProtectionServiceInstrumentation"));
	}
}
