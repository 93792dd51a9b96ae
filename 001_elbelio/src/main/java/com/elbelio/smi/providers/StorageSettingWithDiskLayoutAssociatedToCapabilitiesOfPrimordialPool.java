/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * primordial-pool variant of the instrumentation that BaseInstrumentation returns for one fully
 * qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool extends BaseAssociatorProvider {

	public StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPoolInstrumentation"));
	}
}
