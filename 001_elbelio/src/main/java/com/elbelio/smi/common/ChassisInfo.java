/*
 * Keeps one ChassisInfo per device serial number in a shared concurrent map and records which
 * controller chassis locations each device has. getChassisInfo returns the stored entry or builds
 * it on demand through populateDKCChassis. That method creates or refreshes the entry from the
 * device's blade list and drops the entry if this fails. The only location ever recorded is DKC-0.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiMpbladeInfo;

public class ChassisInfo extends AbstractBaseCommonObject {
	public static ChassisInfo getChassisInfo(String serialNum) throws WBEMException {
		ChassisInfo info = infos.get(serialNum);
		if (null == info) {
			cacheLogger.log(Level.WARNING, "{0} has no data available, attempting to gather it now", serialNum);
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
			if (null == device) {
				throw new WBEMException("No managed device with serial # "
						+ serialNum);
			}
			populateDKCChassis(device);
			info = infos.get(serialNum);
			if (null == info) {
				throw new WBEMException("Unable to get chassis data for "
						+ serialNum);
			}
		}
		return info;
	}	
	
	/**
	 * Creation is checked twice, the second time under the map lock, so each serial number gets
	 * one entry. An existing entry is refreshed outside the lock, and getDKCChassisInfo is
	 * synchronized on the entry itself.
	 */
	protected static void populateDKCChassis(RMIObjectMapping device) {
		String serialNum;
		ChassisInfo info;
		try {
			serialNum = device.getSerialNumber();
			info = null;	
		} catch (WBEMException we) {
			cacheLogger.log(Level.SEVERE, "Unable to locate managed device: ",
					device);
			return;
		}
		try {
			info = infos.get(serialNum);
			if (null == info) {
				synchronized (infos) {
					info = infos.get(serialNum);
					if (null == info) {
						info = new ChassisInfo(serialNum);
						info.getDKCChassisInfo(device);
						infos.put(serialNum, info);
					}
				}
			} else {
				info.getDKCChassisInfo(device);
			}
		} catch (Throwable t) {
			// A failed create or refresh removes the entry, so the next getChassisInfo call tries
			// again.
			if (null != info) {
				synchronized (infos) {
					infos.remove(serialNum);
				}
			}
			cacheLogger.log(Level.SEVERE,
					"Error populating/updating Chassis info", t);
		}
	}
	
	private static final long serialVersionUID = 1L;
	static final Map<String, ChassisInfo> infos = new ConcurrentHashMap<String, ChassisInfo>();
	private static String DKC0 = "DKC-0";	
	private ChassisInfo(String serialNumber) {
		super(serialNumber);
	}

	private String[] dkcIDs = new String[0];
	private boolean hasDKC0 = false;	// DKC 0 exists
	
	/**
	 * Maps a device position to a DKU label, so cDev 5 with rDev 10 gives DKU-05. rDev is only
	 * range-checked, and values out of range are logged and give UNKNOWN.
	 */
	public String getChassisLocation(int cDev, int rDev) {
		String ret = null;
		if (rDev >= 0 && rDev <= 63 && cDev >= 0 && cDev <= 47) {
			ret = String.format("DKU-%02d", cDev);
		}
		else {
			cacheLogger.log(Level.SEVERE, "RDev: {0} or CDev: {1} is invalid.", new Object[] {rDev,  cDev});
		}
		return (null != ret ? ret : "UNKNOWN");
	}



	/**
	 * Sets hasDKC0 when any blade reports chassis 0, and the loop stops at the entry after the
	 * first match. dkcIDs then holds DKC-0 or is left empty.
	 */
	private synchronized void getDKCChassisInfo(RMIObjectMapping device)
			throws WBEMException {
		try {
            RMIObjectCache rmiObj = device.getRMIObject();
            Robj_interface_RJiMpbladeInfo[] bladeInfos = rmiObj.getMPBladeLocation();
            hasDKC0 = false;
            for (Robj_interface_RJiMpbladeInfo bladeInfo : bladeInfos) {
            	if (!hasDKC0 && bladeInfo.getSChassis() == 0) {
            		hasDKC0 = true;
            		continue;
            	}
            	else if (hasDKC0) {
            		break;
            	}
            }
            ArrayList<String> dkcIDList = new ArrayList<String>();
            if (hasDKC0) {
                dkcIDList.add(DKC0);
            }
            dkcIDs = dkcIDList.toArray(new String[dkcIDList.size()]);
		} catch (Exception e) {
			WBEMException we;
			if (e instanceof WBEMException) {
				we = (WBEMException) e;
			} else {
				we = new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Exception populating DKC: " + e,
						null, e);
			}
			throw we;
		}
	}
	
	public String[] getDKCIDs() {
		return(dkcIDs);
	}
	
	public boolean hasDKC0() {
        return(hasDKC0);
	}
	
	public boolean hasDKC1() {
        return(false);
	}
	
	/**
	 * True only for an exact, case-sensitive match against the recorded IDs; a null location gives
	 * false.
	 */
	public boolean isValidDKCLocation(String location) {
		boolean ret = false;
		if (null != location) {
			for (String loc : dkcIDs) {
				if (location.equals(loc)) {
					ret = true;
					break;
				}
			}
		}
		return(ret);
	}
}
