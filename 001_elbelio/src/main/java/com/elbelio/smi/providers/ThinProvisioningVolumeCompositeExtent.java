/*
 * Provider on BaseProvider whose constructor only installs the instrumentation that
 * BaseInstrumentation returns for one class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ThinProvisioningVolumeCompositeExtent extends BaseProvider {

	public ThinProvisioningVolumeCompositeExtent() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeCompositeExtentInstrumentation"));
	}
}
