/*
 * Association provider that installs PackagedPhysicalDiskMediaInstrumentation, looked up by fully
 * qualified class name, when it is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class PackagedPhysicalDiskMedia extends BaseAssociatorProvider {

	public PackagedPhysicalDiskMedia() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PackagedPhysicalDiskMediaInstrumentation"));
	}
}
