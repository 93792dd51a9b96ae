/*
 * Association provider on BaseAssociatorProvider whose constructor only installs the
 * instrumentation named by one fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class StoragePoolComponentArrayGroup extends BaseAssociatorProvider {

	public StoragePoolComponentArrayGroup() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolComponentArrayGroupInstrumentation"));
	}
}
