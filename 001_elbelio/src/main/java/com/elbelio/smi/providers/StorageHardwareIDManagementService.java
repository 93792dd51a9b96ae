/*
 * Provider built on BaseProvider whose constructor installs the instrumentation
 * BaseInstrumentation returns for one fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageHardwareIDManagementService extends BaseProvider {

	public StorageHardwareIDManagementService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDManagementServiceInstrumentation"));
	}
}
