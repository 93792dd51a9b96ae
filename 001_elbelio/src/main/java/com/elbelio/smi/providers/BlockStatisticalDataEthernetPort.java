/*
 * Instance provider for Ethernet port statistics, served by an instrumentation from the iSCSI
 * package that is loaded by class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class BlockStatisticalDataEthernetPort extends BaseProvider {

	public BlockStatisticalDataEthernetPort() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.BlockStatisticalDataEthernetPortInstrumentation"));
	}
}
