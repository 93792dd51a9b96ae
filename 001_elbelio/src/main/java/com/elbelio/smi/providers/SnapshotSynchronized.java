/*
 * Association provider that installs SnapshotSynchronizedInstrumentation and advertises
 * CIM_StorageSynchronized filters for creation, deletion and a change in SyncState.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SnapshotSynchronized extends BaseAssociatorProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized "
					+ "AND SourceInstance.SyncState <> PreviousInstance.SyncState" };

	public SnapshotSynchronized() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotSynchronizedInstrumentation"));
	}

	@Override
	public String[] getSupportedIndications() {
		// The modification filter compares SyncState with PreviousInstance, so a change to any
		// other property alone matches none of the three filters, while creation and deletion
		// always match.
		return SUPPORTED_INDICATIONS;
	}
}
