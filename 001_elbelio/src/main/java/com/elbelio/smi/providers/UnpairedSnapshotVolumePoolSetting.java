/*
 * Provider on BaseProvider whose constructor only installs the instrumentation that
 * BaseInstrumentation returns for one class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class UnpairedSnapshotVolumePoolSetting extends BaseProvider {

	public UnpairedSnapshotVolumePoolSetting() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolSettingInstrumentation"));
	}
}
