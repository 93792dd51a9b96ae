package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;

import javax.wbem.WBEMException;

/**
 * HITACHI_ImportedStoragePoolPrimordial: one primordial pool a storage system, the capacity it
 * imports from external arrays as external array groups, all of it allocated to their pools.
 */
public class ImportedStoragePoolPrimordialInstrumentation extends StoragePoolPrimordialInstrumentation {

	protected ImportedStoragePoolPrimordialInstrumentation() {
		super("HITACHI_ImportedStoragePoolPrimordial");
	}

	@Override
	protected long[] getSpace(RMIObjectCache rmiObj) throws WBEMException {
		CommonClassAsList<ChassisArrayGroup> cags = new CommonClassAsList<ChassisArrayGroup>();
		ChassisArrayGroup.getChassisArrayGroup(rmiObj, cags, false);
		long[] ret = { 0L, 0L };
		for (ChassisArrayGroup cag : cags.getReturnValue()) {
			ret[0] += cag.isExternalVol() ? cag.getNumberOfBlocks().longValue() * cag.getBlockSize().longValue() : 0L;
		}
		return ret;
	}
}
