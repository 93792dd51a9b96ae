/*
 * Provider that installs SnapshotVolumeCompositeExtentInstrumentation, looked up by fully
 * qualified class name, when it is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotVolumeCompositeExtent extends BaseProvider {

	public SnapshotVolumeCompositeExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeCompositeExtentInstrumentation"));
	}
}
