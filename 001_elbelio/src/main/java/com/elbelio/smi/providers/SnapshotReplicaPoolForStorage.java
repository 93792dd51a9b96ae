/*
 * Association provider that installs SnapshotReplicaPoolForStorageInstrumentation, looked up by
 * fully qualified class name, when an instance is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotReplicaPoolForStorage extends BaseAssociatorProvider {

	public SnapshotReplicaPoolForStorage() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotReplicaPoolForStorageInstrumentation"));
	}
}
