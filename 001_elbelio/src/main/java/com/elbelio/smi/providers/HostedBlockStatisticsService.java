/*
 * Association provider whose constructor looks up HostedBlockStatisticsServiceInstrumentation by
 * fully qualified name and installs it via setInstrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class HostedBlockStatisticsService extends BaseAssociatorProvider {

	public HostedBlockStatisticsService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedBlockStatisticsServiceInstrumentation"));
	}
}
