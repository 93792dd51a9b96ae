/*
 * Provider that installs StatisticsCollectionInstrumentation, looked up by fully qualified class
 * name, on construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StatisticsCollection extends BaseProvider {

	public StatisticsCollection() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StatisticsCollectionInstrumentation"));
	}
}
