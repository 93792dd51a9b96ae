/*
 * Association provider whose constructor fetches
 * SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation from BaseInstrumentation by
 * fully qualified class name and installs it, overriding nothing else.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;


public class SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent extends BaseAssociatorProvider {

	public SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeBasedOnSnapshotVolumeCompositeExtentInstrumentation"));
	}

}
