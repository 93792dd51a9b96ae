/*
 * Association provider whose constructor fetches
 * PhysicalDiskMediaRealizesDiskExtentInstrumentation by fully qualified class name and installs it
 * with setInstrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class PhysicalDiskMediaRealizesDiskExtent extends BaseAssociatorProvider {

	public PhysicalDiskMediaRealizesDiskExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskMediaRealizesDiskExtentInstrumentation"));
	}
}
