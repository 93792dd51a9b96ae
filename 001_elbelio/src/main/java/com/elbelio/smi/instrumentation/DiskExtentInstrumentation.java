/*
 * Publishes each disk drive as its primordial extent. It keeps the drive properties the parent
 * class builds and adds block size, block counts and the Primordial flag, all derived from the
 * drive's capacity in bytes.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;

import java.math.BigInteger;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;

/**
 * HITACHI_DiskExtent: the primordial extent of each drive, in blocks of 512 bytes.
 */
public class DiskExtentInstrumentation extends DiskDriveInstrumentation {

	protected DiskExtentInstrumentation() {
		super("HITACHI_DiskExtent", "", "HITACHI_DiskExtent");
	}

	@Override
	protected List<CIMProperty<?>> getProperties(Object[] o) throws Exception {
		PDEVInfoEntry pdev = (PDEVInfoEntry) o[0];
		// Capacity in bytes divided by 512, truncated: 1,000,000 bytes give 1953 blocks, and the
		// 64 bytes left over are dropped.
		UnsignedInteger64 blocks = new UnsignedInteger64(pdev.getHDDCapaInBytes().divide(BigInteger.valueOf(512)));
		List<CIMProperty<?>> props = super.getProperties(o);
		props.add(new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_512,
				false));
		props.add(new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, blocks, false));
		// Every block counts as consumable, so ConsumableBlocks repeats NumberOfBlocks.
		props.add(new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, blocks, false));
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.TRUE, false));
		return props;
	}
}
