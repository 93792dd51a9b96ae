/*
 * Instance provider for the statistics manifest, whose work is done by the instrumentation loaded
 * by class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStatisticsManifest extends BaseProvider {

	public BlockStatisticsManifest() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestInstrumentation"));
	}
}
