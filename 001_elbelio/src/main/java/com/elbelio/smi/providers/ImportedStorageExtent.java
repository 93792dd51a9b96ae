/*
 * Provider that installs ImportedStorageExtentInstrumentation, obtained by class name from
 * BaseInstrumentation, at construction time.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ImportedStorageExtent extends BaseProvider {

	public ImportedStorageExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"));
	}
}
