package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import javax.cim.CIMObjectPath;

/**
 * Contract for adding the association reference for assocClass to an enumeration iterator, using
 * refInfo.
 */
public interface ReferenceInterface {

    /**
     * Adds reference.
     * @param iter
     *            Iterator
     * @param assocClass
     *            Associated class
     * @param refInfo
     *            Reference information
     */
	public abstract void AddReference(
									CustomCloseableIterator<?> iter,
									CIMObjectPath assocClass,
									ReferenceInfo refInfo);
}
