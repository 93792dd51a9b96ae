/*
 * Association provider whose constructor installs
 * MemberOfStatisticsCollectionArrayGroupInstrumentation, as returned by BaseInstrumentation for
 * that fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class MemberOfStatisticsCollectionArrayGroup extends BaseAssociatorProvider {

	public MemberOfStatisticsCollectionArrayGroup() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfStatisticsCollectionArrayGroupInstrumentation"));
	}
}
