/*
 * Association provider whose constructor passes the
 * HostedStorageHardwareIDManagementServiceInstrumentation class name to BaseInstrumentation and
 * installs the instrumentation it returns.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedStorageHardwareIDManagementService extends BaseAssociatorProvider {

	public HostedStorageHardwareIDManagementService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedStorageHardwareIDManagementServiceInstrumentation"));
	}
}
