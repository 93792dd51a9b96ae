/*
 * Association provider whose constructor installs ManagedStorageHardwareIDInstrumentation, looked
 * up by its fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ManagedStorageHardwareID extends BaseAssociatorProvider {

	public ManagedStorageHardwareID() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ManagedStorageHardwareIDInstrumentation"));
	}
}
