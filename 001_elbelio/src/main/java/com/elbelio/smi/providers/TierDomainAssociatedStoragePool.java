/*
 * Association provider on BaseAssociatorProvider; its constructor only installs the
 * instrumentation returned for one fully qualified class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class TierDomainAssociatedStoragePool extends BaseAssociatorProvider {

	public TierDomainAssociatedStoragePool() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainAssociatedStoragePoolInstrumentation"));
	}
}
