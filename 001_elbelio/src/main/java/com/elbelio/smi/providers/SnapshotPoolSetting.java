/*
 * Provider that installs SnapshotPoolSettingInstrumentation, obtained by class name from
 * BaseInstrumentation, when it is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotPoolSetting extends BaseProvider {

	public SnapshotPoolSetting() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolSettingInstrumentation"));
	}
}
