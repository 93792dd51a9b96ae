/*
 * Instance provider for disk extents; reads, changes and method calls go to the instrumentation
 * named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DiskExtent extends BaseProvider {

	public DiskExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}
}
