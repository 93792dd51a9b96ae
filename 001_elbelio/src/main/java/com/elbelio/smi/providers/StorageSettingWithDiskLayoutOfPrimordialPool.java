/*
 * Provider on BaseProvider whose constructor only installs the primordial-pool instrumentation
 * that BaseInstrumentation returns for one class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageSettingWithDiskLayoutOfPrimordialPool extends BaseProvider {

	public StorageSettingWithDiskLayoutOfPrimordialPool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutOfPrimordialPoolInstrumentation"));
	}
}
