/*
 * Association provider whose associator and reference requests go to the instrumentation loaded by
 * class name, and which also accepts subscriptions to the two filters below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class AuthorizedSubject extends BaseAssociatorProvider {

	/**
	 * The indication filters its instrumentation listens to.
	 */
	private static final String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_AuthorizedSubject",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_AuthorizedSubject" };

	public AuthorizedSubject() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedSubjectInstrumentation"));
	}

	/**
	 * Replaces the base null, so authorizeFilter admits only the creation and deletion queries
	 * above.
	 */
	@Override
	public String[] getSupportedIndications() {
		return SUPPORTED_INDICATIONS;
	}
}
