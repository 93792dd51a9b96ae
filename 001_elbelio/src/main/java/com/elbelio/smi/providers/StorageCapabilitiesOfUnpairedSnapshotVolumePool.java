/*
 * Provider whose constructor installs
 * StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation, obtained from
 * BaseInstrumentation by fully qualified class name, through setInstrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageCapabilitiesOfUnpairedSnapshotVolumePool extends BaseProvider {

	public StorageCapabilitiesOfUnpairedSnapshotVolumePool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation"));
	}
}
