/*
 * Instance provider for FC port statistics: reads, changes and method calls go to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStatisticalDataFCPort extends BaseProvider {

	public BlockStatisticalDataFCPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataFCPortInstrumentation"));
	}
}
