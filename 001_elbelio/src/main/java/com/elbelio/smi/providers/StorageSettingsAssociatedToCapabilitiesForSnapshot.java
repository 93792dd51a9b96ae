/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * instrumentation that BaseInstrumentation returns for one fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageSettingsAssociatedToCapabilitiesForSnapshot extends BaseAssociatorProvider {

	public StorageSettingsAssociatedToCapabilitiesForSnapshot() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingsAssociatedToCapabilitiesForSnapshotInstrumentation"));
	}
}
