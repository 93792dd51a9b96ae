package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.DeviceNumber;

/**
 * HITACHI_ThinProvisioningVolumeCompositeExtent: the thin (AOU) volumes heading a LUSE volume, as
 * the composite of the LDEV extents they consist of.
 */
public class ThinProvisioningVolumeCompositeExtentInstrumentation extends StorageVolumeInstrumentation {

	protected ThinProvisioningVolumeCompositeExtentInstrumentation() {
		super("HITACHI_ThinProvisioningVolumeCompositeExtent", "", "HITACHI_ThinProvisioningVolumeCompositeExtent");
	}

	@Override
	protected boolean isServed(DeviceNumber dn) {
		return dn.isAOUVol() && 0 != dn.getSLUSEElmCount();
	}
}
