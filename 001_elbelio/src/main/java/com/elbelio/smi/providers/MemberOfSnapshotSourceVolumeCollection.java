/*
 * Association provider that installs MemberOfSnapshotSourceVolumeCollectionInstrumentation,
 * fetched from BaseInstrumentation by fully qualified class name, at construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class MemberOfSnapshotSourceVolumeCollection extends BaseAssociatorProvider {

	public MemberOfSnapshotSourceVolumeCollection() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfSnapshotSourceVolumeCollectionInstrumentation"));
	}
}
