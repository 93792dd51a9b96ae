/*
 * Instance provider for cache memory; its reads and changes are handled by the instrumentation
 * named below.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class CacheMemory extends BaseProvider {

	public CacheMemory() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.CacheMemoryInstrumentation"));
	}
}
