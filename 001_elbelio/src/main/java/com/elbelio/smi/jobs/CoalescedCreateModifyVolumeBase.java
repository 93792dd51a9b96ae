package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.VirtualLDEV;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_CVSgetLDEVIDInfo;
import lanvivan.common.Robj_interface_RJiLDEVIDInfo;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

/**
 * Base for coalesced jobs that create or modify volumes: hands out free CU/LDEV pairs and builds
 * resource-name RMI objects for them.
 */
public abstract class CoalescedCreateModifyVolumeBase extends Coalescable {

	/**
	 * A list of the LDEVs that have been assigned
	 */
	private final List<Short> usedLDEVs = new ArrayList<Short>();

	/**
	 * The CUs of the assigned LDEVs, kept in step with usedLDEVs
	 */
	private final List<Short> usedCUs = new ArrayList<Short>();

	private boolean isAssigned(short cu, short ldev) {
		for (int i = 0; i < usedLDEVs.size(); i++) {
			if (usedLDEVs.get(i).shortValue() == ldev && usedCUs.get(i).shortValue() == cu) {
				return true;
			}
		}
		return false;
	}

	/**
	 * List of resource name RMI Objects for the ones that need to be set.
	 */
	protected final List<Robj_interface_RJiResourceName> elementNames =
		new ArrayList<Robj_interface_RJiResourceName>();

	/**
	 * The first helper passed to getResourceNameRMIObject.
	 */
	private volatile SetResourceNameHelper resourceNameHelper = null;

	protected CoalescedCreateModifyVolumeBase() {
		super();
	}

	/**
	 * Get a list of the cu's for this device, then iterate through each cu
	 * adding it and ldev to the result list.  When an ldev is found that is
	 * not in USED status then return that cu and ldev.
	 *
	 * @param rmiobj RMI Object used to exectural the RMI
	 * @param emulationType emulation type the LDEV must support
	 *
	 * @return short[0] is the cu, short[1] is the LDEV.  The LDEV is -1 if we could
	 * not find a CU/LDEV that is FREE.
	 *
	 * @throws WBEMException on error
	 */
	protected short[] getCULdev(RMIObjectCache rmiobj, int emulationType) throws WBEMException {
		// Get the first one available for this device.
		short cu=-1;
		short ldev=-1;

		Robj_interface_CVSgetLDEVIDInfo[] ldevIDs = null;
		try {
			ldevIDs = rmiobj.getLDEVIDInfo();
		} catch (RemoteException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get available LDEVs "+e,null,e);
		} catch (SANRmiException e) {
			mLogger.log(Level.SEVERE, "RMI excpetion getting available LDEVs "+e,e);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RMI excpetion getting available LDEVs "+e.toString(),null,e);
		}
		// Stops at the first usable LDEV. cu keeps the last CU visited, so when nothing is found
		// cu is only -1 if the device reported no CUs at all.
		for (int index = 0; index < ldevIDs.length && -1 == ldev; index++) {
			Robj_interface_CVSgetLDEVIDInfo id = ldevIDs[index];
			cu = id.getSCU();
			Robj_interface_RJiLDEVIDInfo[] objs = id.getObjLDEVID();
			// jj is the slot position inside the CU and is used directly as the LDEV number.
			for(short jj=0; jj<objs.length && ldev == -1; jj++ ) {
				switch ( objs[jj].getLDEVID() ) {
				case -1:
					mLogger.log(Level.FINEST, "Cannot assign {0}:{1}:{2}",
							new Object[] {id.getSLDKC(),cu,jj});
					break;
				case 0:
					mLogger.log(Level.FINEST, "Already assigned {0}:{1}:{2}",
							new Object[] {id.getSLDKC(),cu,jj});
					break;
				case 2:	// Some embedded emulation type restriction.
					byte emulationByteVal = objs[jj].getEmulationTypeGroup();
					mLogger.log(Level.FINEST, "Unassigned {0}:{1}:{2}, restricted to emulation {3}",
							new Object[] {id.getSLDKC(),cu,jj, emulationByteVal});
					if ( ProviderLibs.isEmulationTypeGroup(rmiobj, emulationByteVal, emulationType) ) {
						mLogger.log(Level.FINEST, "{0}:{1}:{2}, emulation type is supported",
								new Object[] {id.getSLDKC(),cu,jj});
						ldev = jj;
					}
					break;
				case 1:
					mLogger.log(Level.FINEST, "Unassigned {0}:{1}:{2}, no emulation restriction",
							new Object[] {id.getSLDKC(),cu,jj});
					ldev = jj;
					break;
				default:
					mLogger.log(Level.WARNING, "Unknown dkc:cu:ldev {0}:{1}:{2} value: {3}",
							new Object[] {id.getSLDKC(),cu,jj,objs[jj].getLDEVID()});
					break;
				}

				// A match is dropped if this instance already handed it out, or if its virtual
				// data has a CU above 254. The search then continues with the next slot.
				if ( -1 != ldev && isAssigned(cu, ldev)) {
					mLogger.log(Level.FINEST, "LDEV({0}) has already been assigned", ldev);
					ldev = -1;
				} else if ( -1 != ldev ) {
					VirtualLDEV v = VirtualLDEV.find(rmiobj, id.getSLDKC(), cu, ldev, -1);
					if ( null != v ) {
						if ( v.getVirtLDEVInfo().getCu() > 254 ) {
							mLogger.log(Level.FINEST, "LDEV({0}) is not usable due to virtual data", ldev);
							ldev = -1;
						}
					}
				}
			}
		}
		if ( -1 != cu && -1 != ldev ) {
			mLogger.log(Level.FINE, "Found available LDEV, using cu:ldev {0}:{1}", new Object[]{cu,ldev});
			// Recorded so later calls on this same instance never return this LDEV again, even
			// though the backend still reports it as free.
			usedLDEVs.add(ldev);
			usedCUs.add(cu);
		} else {
			mLogger.log(Level.WARNING, "Could not find available cu:ldev");
		}

		return new short[]{cu,ldev};
	}

	/**
	 * Get the resource name RMI
	 *
	 * @param helper Helper class for generating RMI classes, etc
	 * @param cu
	 * @param ldev
	 * @param newElementName name to set, or null to use the current label
	 * @return the resource name RMI object for the volume
	 * @throws WBEMException 
	 */
	protected Robj_interface_RJiResourceName getResourceNameRMIObject(SetResourceNameHelper helper, short cu, short ldev, String newElementName) throws WBEMException {
		String emptyString = "";
		// Double-checked locking on a volatile field. Only the first helper ever passed is stored,
		// and later helpers do not replace it.
		SetResourceNameHelper temp = resourceNameHelper;
		if ( null == temp ) {
			synchronized(this) {
				temp = resourceNameHelper;
				if ( null == temp ) {
					resourceNameHelper = helper;
					temp = helper;
				}
			}
		}

		String elementName = newElementName;
		// The device number is built from 0, cu and ldev. The same string is used both for the
		// nickname lookup and in ElementNameData.
		String dnNum = Long.toString(BaseDeviceNumber.makeUniqueDN((short) 0, cu, ldev));
		// A null name means keep the current label. A missing label gives an empty name; a failed
		// lookup fails the job.
		if ( null == elementName ) {
			// Grab it from the backend
			try {
				LDevNickname volLabel = LDevNickname.find(helper.getRMIObject(),dnNum);
				if ( null != volLabel ) {
					elementName = volLabel.getNickname();
				} else {
					elementName = emptyString;
				}
			} catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Error getting Label for volume " + dnNum, e);
				throw e;
			}
		}
		ElementNameData ld = new ElementNameData(
				dnNum,
				getDeviceSerialNumber(),
				SetResourceNameHelper.ResourceType.LDEV,
				elementName);
		Robj_interface_RJiResourceName resourceName = helper.getResourceNameRMIobject(ld);
		return resourceName;
	}
}
