/*
 * Association provider for Ethernet port statistical data: associator and reference requests go to
 * the instrumentation loaded from the iSCSI package.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ElementStatisticalDataEthernetPort extends BaseAssociatorProvider {

	public ElementStatisticalDataEthernetPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.ElementStatisticalDataEthernetPortInstrumentation"));
	}
}
