/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * instrumentation that BaseInstrumentation returns for one fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ThinProvisioningPoolComponentCompositeLDEVExtent extends BaseAssociatorProvider {

	public ThinProvisioningPoolComponentCompositeLDEVExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation"));
	}
}
