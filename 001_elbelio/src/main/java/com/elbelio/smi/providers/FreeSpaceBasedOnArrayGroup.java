/*
 * Association provider that installs FreeSpaceBasedOnArrayGroupInstrumentation, fetched by class
 * name, during construction, and adds no behavior of its own.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;


public class FreeSpaceBasedOnArrayGroup extends BaseAssociatorProvider {

	public FreeSpaceBasedOnArrayGroup() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FreeSpaceBasedOnArrayGroupInstrumentation"));
	}

}
