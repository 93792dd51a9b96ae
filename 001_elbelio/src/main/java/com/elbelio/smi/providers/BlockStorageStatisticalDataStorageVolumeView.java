/*
 * Association provider for the volume statistics view: after the read check, associator and
 * reference requests go to the instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStorageStatisticalDataStorageVolumeView extends BaseAssociatorProvider {

	public BlockStorageStatisticalDataStorageVolumeView() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStorageStatisticalDataStorageVolumeViewInstrumentation"));
	}
}
