/*
 * Associates a system's statistics collection with its default manifest collection. Both ends use
 * the system name as InstanceID, so each direction searches the other end by that same InstanceID,
 * and every instance carries DefaultCollection set to true.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * HITACHI_AssociatedBlockStatisticsManifestCollection: the statistics collection of a storage system
 * (Statistics) and its default manifest collection (ManifestCollection); both have the storage
 * system name as InstanceID.
 */
public class AssociatedBlockStatisticsManifestCollectionInstrumentation extends BaseAssocInstrumentation {

	protected AssociatedBlockStatisticsManifestCollectionInstrumentation() {
		super("HITACHI_AssociatedBlockStatisticsManifestCollection", "HITACHI_StatisticsCollection", "Statistics",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StatisticsCollectionInstrumentation"),
				"HITACHI_BlockStatisticsManifestCollection", "ManifestCollection",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestCollectionInstrumentation"));
	}

	/**
	 * Both directions use the same rule, because both ends share the InstanceID.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		return sameSystem(opRef2);
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		return sameSystem(opRef1);
	}

	@Override
	public CIMProperty<?>[] getAdditionalProperties() {
		return new CIMProperty<?>[] { new CIMProperty<Boolean>("DefaultCollection", CIMDataType.BOOLEAN_T, Boolean.TRUE,
				false) };
	}

	/**
	 * Copies only InstanceID. A path without it gives an empty table.
	 */
	private static Hashtable<String, Object> sameSystem(CIMObjectPath op) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		Object instID = op.getKeyValue("InstanceID");
		if (null != instID) {
			ret.put("InstanceID", instID);
		}
		return ret;
	}
}
