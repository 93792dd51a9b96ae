/*
 * Association provider whose only code installs
 * HostedDependencyFCoEEthernetPortFCPortInstrumentation, fetched from BaseInstrumentation by fully
 * qualified class name, at construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedDependencyFCoEEthernetPortFCPort extends BaseAssociatorProvider {

	public HostedDependencyFCoEEthernetPortFCPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedDependencyFCoEEthernetPortFCPortInstrumentation"));
	}
}
