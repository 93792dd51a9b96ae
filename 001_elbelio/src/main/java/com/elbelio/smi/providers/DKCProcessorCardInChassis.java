/*
 * Association provider for DKC processor cards in chassis: associator and reference requests go to
 * the instrumentation loaded by class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class DKCProcessorCardInChassis extends BaseAssociatorProvider {

	public DKCProcessorCardInChassis() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCProcessorCardInChassisInstrumentation"));
	}
}
