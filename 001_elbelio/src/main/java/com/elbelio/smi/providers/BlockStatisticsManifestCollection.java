/*
 * Instance provider for manifest collections: reads, changes and method calls go to the
 * instrumentation created from the class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStatisticsManifestCollection extends BaseProvider {

	public BlockStatisticsManifestCollection() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestCollectionInstrumentation"));
	}
}
