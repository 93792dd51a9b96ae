/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * instrumentation that BaseInstrumentation returns for one class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageSystemDeviceImportedStorageExtent extends BaseAssociatorProvider {

	public StorageSystemDeviceImportedStorageExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemDeviceImportedStorageExtentInstrumentation"));
	}
}
