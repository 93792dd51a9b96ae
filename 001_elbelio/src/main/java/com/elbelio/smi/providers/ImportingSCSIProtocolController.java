/*
 * Provider whose constructor installs ImportingSCSIProtocolControllerInstrumentation, looked up
 * through BaseInstrumentation by its fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ImportingSCSIProtocolController extends BaseProvider {

	public ImportingSCSIProtocolController() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"));
	}
}
