package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;

/**
 * HITACHI_ImportedStorageExtent: the storage of an external array an external array group is built
 * on, with the DeviceID of that group.
 */
public class ImportedStorageExtentInstrumentation extends ArrayGroupInstrumentation {

	protected ImportedStorageExtentInstrumentation() {
		super("HITACHI_ImportedStorageExtent", ChassisArrayGroup.class);
	}

	@Override
	protected boolean isServed(ChassisArrayGroup cag) {
		return cag.isExternalVol();
	}
}
