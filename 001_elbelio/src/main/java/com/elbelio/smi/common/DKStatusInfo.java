/*
 * Fetches the DKC and DKU status objects of one device once, at construction, through the device's
 * RMIObjectCache, and holds them for the getters. Both static factories resolve a serial number to
 * its RMIObjectMapping. Each failed fetch is logged as a warning and leaves only that field null,
 * so either getter may return null.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_DISKgetDKUStatusInfo;

public class DKStatusInfo extends AbstractBaseCommonObject {
	
	private static final long serialVersionUID = 1L;

	private Robj_interface_DISKgetDKCStatusInfo mInfoDKC;
	private Robj_interface_DISKgetDKUStatusInfo mInfoDKU;
	
	/**
	 * Only the serial number is taken from the given cache. The status is then read through the
	 * mapping registered for that serial.
	 */
	public static DKStatusInfo getDKStatusInfo(RMIObjectCache rmiObj) throws WBEMException {
		RMIObjectMapping device = rmiObj.getSMISMappingContainer();
		return getDKStatusInfo(device.getSerialNumber());
	}
	
	public static DKStatusInfo getDKStatusInfo(String serialNumber) throws WBEMException {
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
		DKStatusInfo ret = new DKStatusInfo(device.getRMIObject());
		
		return ret;
	}

	private DKStatusInfo(RMIObjectCache rmiObject)
			throws WBEMException {
		super(rmiObject.getSMISMappingContainer().getSerialNumber());
		
		try {
			mInfoDKC = rmiObject.getDKCStatusInfo();
		} catch (Exception e1) {
			providerLogger.log(Level.WARNING, "Unable to get DKCStatusInfo", e1);
			mInfoDKC = null;
		}
		
		try {
			mInfoDKU = rmiObject.getDKUStatusInfo();
		} catch (Exception e) {
			providerLogger.log(Level.WARNING, "Unable to get DKUStatusInfo", e);
			mInfoDKU = null;
		}
	}

	public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() {
		return mInfoDKC;
	}

	public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() {
		return mInfoDKU;
	}

}
