/*
 * Association provider whose constructor installs
 * SnapshotPoolAllocatedFromStoragePoolInstrumentation, looked up through BaseInstrumentation by
 * its fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotPoolAllocatedFromStoragePool extends BaseAssociatorProvider {

	public SnapshotPoolAllocatedFromStoragePool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolAllocatedFromStoragePoolInstrumentation"));
	}
}
