/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * instrumentation returned for one class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageVolumeArrayGroup extends BaseAssociatorProvider {

	public StorageVolumeArrayGroup() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeArrayGroupInstrumentation"));
	}
}
