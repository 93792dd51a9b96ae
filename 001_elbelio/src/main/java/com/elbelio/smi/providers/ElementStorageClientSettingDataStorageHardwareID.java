/*
 * Association provider between client setting data and storage hardware IDs: associator and
 * reference requests go to the instrumentation named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ElementStorageClientSettingDataStorageHardwareID extends BaseAssociatorProvider {

	public ElementStorageClientSettingDataStorageHardwareID() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementStorageClientSettingDataStorageHardwareIDInstrumentation"));
	}
}
