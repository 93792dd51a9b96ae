/*
 * Instance provider for array group statistics: each read, change or method call goes to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStatisticalDataArrayGroup extends BaseProvider {

	public BlockStatisticalDataArrayGroup() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataArrayGroupInstrumentation"));
	}
}
