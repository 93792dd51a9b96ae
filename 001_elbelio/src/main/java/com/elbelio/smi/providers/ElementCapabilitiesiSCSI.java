/*
 * Association provider for iSCSI element capabilities, answered by an instrumentation that is
 * loaded by class name from the iSCSI package.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ElementCapabilitiesiSCSI extends BaseAssociatorProvider {

	public ElementCapabilitiesiSCSI() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.ElementCapabilitiesiSCSIInstrumentation"));
	}
}
