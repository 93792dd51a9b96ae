/*
 * Contract for building a disk's CIM instance from its object path, requested properties and
 * PDEVInfoEntry.
 */
package com.elbelio.smi.common;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public interface DiskOpInterface {

	abstract CIMInstance getDiskInstance(CIMObjectPath theOP, String[] propertyArray, 
			PDEVInfoEntry myInfo) throws WBEMException;


}
