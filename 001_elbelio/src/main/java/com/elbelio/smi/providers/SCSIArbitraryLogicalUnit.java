/*
 * Provider that installs SCSIArbitraryLogicalUnitInstrumentation, looked up by fully qualified
 * class name, when an instance is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class SCSIArbitraryLogicalUnit extends BaseProvider {

	public SCSIArbitraryLogicalUnit() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIArbitraryLogicalUnitInstrumentation"));
	}
}
