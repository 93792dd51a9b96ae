/*
 * Association provider that installs
 * SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation, as returned by
 * BaseInstrumentation for that class name, and overrides nothing else.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;


public class SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent extends BaseAssociatorProvider {

	public SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation"));
	}

}
