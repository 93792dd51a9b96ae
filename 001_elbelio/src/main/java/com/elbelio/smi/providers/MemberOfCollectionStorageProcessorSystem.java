/*
 * Association provider that installs MemberOfCollectionStorageProcessorSystemInstrumentation,
 * looked up through BaseInstrumentation by fully qualified class name, on construction.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class MemberOfCollectionStorageProcessorSystem extends BaseAssociatorProvider {

	public MemberOfCollectionStorageProcessorSystem() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfCollectionStorageProcessorSystemInstrumentation"));
	}
}
