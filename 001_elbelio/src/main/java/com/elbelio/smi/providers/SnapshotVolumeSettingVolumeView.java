/*
 * Association provider whose constructor installs SnapshotVolumeSettingVolumeViewInstrumentation,
 * looked up by its fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotVolumeSettingVolumeView extends BaseAssociatorProvider {

	public SnapshotVolumeSettingVolumeView() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotVolumeSettingVolumeViewInstrumentation"));
	}
}
