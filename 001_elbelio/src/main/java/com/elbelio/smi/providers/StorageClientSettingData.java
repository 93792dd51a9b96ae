/*
 * Provider that installs StorageClientSettingDataInstrumentation, looked up by fully qualified
 * class name, when an instance is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StorageClientSettingData extends BaseProvider {

	public StorageClientSettingData() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageClientSettingDataInstrumentation"));
	}
}
