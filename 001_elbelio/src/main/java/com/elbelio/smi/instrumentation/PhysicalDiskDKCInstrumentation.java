/*
 * Registers an association between the DKC chassis and physical disks, with both reference ends
 * wired through the base class. The three iterator methods call done() without adding anything,
 * and only when the iterator is non-null. getInstance throws CIM_ERR_NOT_FOUND for every input.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

// Association is declared but never populated: every query returns no results.
public class PhysicalDiskDKCInstrumentation extends BaseAssocInstrumentation{

	/**
	 * Reference 1 is the chassis (GroupComponent) and reference 2 is the physical disk
	 * (PartComponent), resolved through the shared instrumentation lookup.
	 */
	protected PhysicalDiskDKCInstrumentation() {
		super("HITACHI_PhysicalDiskDKC",
				"HITACHI_DKCChassis", "GroupComponent", getInstrumentationInstance(DKCChassisInstrumentation.class.getName()),
				"HITACHI_PhysicalDisk", "PartComponent", getInstrumentationInstance(PhysicalDiskInstrumentation.class.getName()));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			String [] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {

		// Completes the enumeration with zero items; a null iterator is skipped.
		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String [] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		// Like assocEnumerate, this ignores op, expectedValues and refInfo and only completes the
		// iterator.
		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String [] propertyList) throws WBEMException {
		// Even a well-formed op ends in CIM_ERR_NOT_FOUND; a null op instead raises a
		// NullPointerException from toString.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}


	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String [] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {

		// Completes the reference enumeration with zero items whatever assocName, objectName or
		// role hold.
		if (null != iter) {
			iter.done();
		}
	}
}
