/*
 * Instance provider for composite LDEV extents: reads, changes and method calls go to the
 * instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class CompositeLDEVExtent extends BaseProvider {

	public CompositeLDEVExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"));
	}
}
