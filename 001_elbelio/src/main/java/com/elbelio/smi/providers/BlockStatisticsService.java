/*
 * Instance provider for the statistics service; its method calls and reads are handed to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStatisticsService extends BaseProvider {

	public BlockStatisticsService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsServiceInstrumentation"));
	}
}
