package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;

/**
 * HITACHI_AssociatedImportedStoragePoolPrimordialComponentImportedStorageExtent: the imported
 * primordial pool of a storage system (GroupComponent) and the imported extents it consists of
 * (PartComponent).
 */
public class AssociatedImportedStoragePoolPrimordialComponentImportedStorageExtentInstrumentation extends
		BaseAssocInstrumentation {

	protected AssociatedImportedStoragePoolPrimordialComponentImportedStorageExtentInstrumentation() {
		super("HITACHI_AssociatedImportedStoragePoolPrimordialComponentImportedStorageExtent",
				"HITACHI_ImportedStoragePoolPrimordial", "GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"),
				"HITACHI_ImportedStorageExtent", "PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStorageExtentInstrumentation"));
	}

	/**
	 * The extents and the pool of the same system.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opExtent) {
		return AllocatedFromStoragePoolInstrumentation.getSystemSearchProperties(opExtent);
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opPool) {
		return AllocatedFromStoragePoolInstrumentation.getSystemSearchProperties(opPool);
	}
}
