/*
 * Association provider that installs HostedStoragePoolPrimordialInstrumentation, looked up by
 * fully qualified class name, on construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedStoragePoolPrimordial extends BaseAssociatorProvider {

	public HostedStoragePoolPrimordial() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedStoragePoolPrimordialInstrumentation"));
	}
}
