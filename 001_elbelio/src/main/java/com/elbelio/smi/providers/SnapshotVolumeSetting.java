/*
 * Provider that installs SnapshotVolumeSettingInstrumentation, obtained by class name from
 * BaseInstrumentation, at construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotVolumeSetting extends BaseProvider {

	public SnapshotVolumeSetting() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeSettingInstrumentation"));
	}
}
