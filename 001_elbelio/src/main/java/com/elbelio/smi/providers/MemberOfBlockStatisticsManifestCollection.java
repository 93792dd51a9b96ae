/*
 * Association provider whose constructor obtains
 * MemberOfBlockStatisticsManifestCollectionInstrumentation from BaseInstrumentation by fully
 * qualified class name and installs it.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class MemberOfBlockStatisticsManifestCollection extends BaseAssociatorProvider {

	public MemberOfBlockStatisticsManifestCollection() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfBlockStatisticsManifestCollectionInstrumentation"));
	}
}
