/*
 * Provider whose constructor installs
 * StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation, as returned by
 * BaseInstrumentation for that fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool extends BaseProvider {

	public StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation"));
	}
}
