/*
 * Instance provider for storage volume statistics; its reads, changes and method calls are handled
 * by the instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStatisticalDataStorageVolume extends BaseProvider {

	public BlockStatisticalDataStorageVolume() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataStorageVolumeInstrumentation"));
	}
}
