/*
 * Association provider whose constructor installs
 * MemberOfSnapshotTargetVolumeCollectionInstrumentation, looked up through BaseInstrumentation by
 * its fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class MemberOfSnapshotTargetVolumeCollection extends BaseAssociatorProvider {

	public MemberOfSnapshotTargetVolumeCollection() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfSnapshotTargetVolumeCollectionInstrumentation"));
	}
}
