/*
 * Provider that installs FreeSpaceInstrumentation, found by class name, when it is constructed.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class FreeSpace extends BaseProvider {

	public FreeSpace() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FreeSpaceInstrumentation"));
	}
}
