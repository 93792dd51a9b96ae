/*
 * Builds a sorted lookup from a drive's two-int Id to an UnsignedInteger16 type code, all during
 * construction. The constructor runs the base setup and then invokes the MNTreadDriveBoxInfo
 * key/value API. It walks each box in the DriveBoxes list, turns the box's Type into a code, and
 * files every drive in that box under that code. getType(cdev, rdev) then answers from the map. A
 * failure while invoking is logged rather than thrown, so the object can be left with a partial or
 * empty map.
 */
package com.elbelio.smi.common.keyvalueapis;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderConstants;

import java.rmi.RemoteException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * get the spindle type
 */
public class MNTreadDriveBoxInfo extends KeyValueAPIBaseObject {

	private static final String MN_TREAD_DRIVE_BOX_INFO = "MNTreadDriveBoxInfo";
	/**
	 * A TreeMap finds keys with compareTo, not equals or hashCode. That is why a freshly built
	 * MNTreadDriveBoxInfoDrivesID with the same cdev and rdev matches a stored one.
	 */
	private final SortedMap<MNTreadDriveBoxInfoDrivesID, UnsignedInteger16> sortedMap;

	public MNTreadDriveBoxInfo(RMIObjectCache rmi, String clientIP) throws WBEMException {
		super(rmi, clientIP, MN_TREAD_DRIVE_BOX_INFO, false);
		this.sortedMap = getMNTreadDriveBoxInfo();
	}


	private SortedMap<MNTreadDriveBoxInfoDrivesID, UnsignedInteger16> getMNTreadDriveBoxInfo() {

		UnsignedInteger16 type;
		SanResponse resp;

		SanList driveBoxes;
		SanList drives;

		int[] cdevandrdev;

		final SortedMap<MNTreadDriveBoxInfoDrivesID, UnsignedInteger16> ret = new TreeMap<>();
		try {
			// The base constructor was called with false, so account info is added here, just
			// before the call.
			getRmiObject().addAccountInfo(this.getGeneralParameter());
			resp = getRmiObject().keyValueAPI_Invoke(MN_TREAD_DRIVE_BOX_INFO, getSanRemote(), this.getGeneralParameter(),
					this.getRequest(), true);
			driveBoxes = resp.getList("DriveBoxes");
			if (null != driveBoxes && !driveBoxes.isEmpty()) {
				for (final Object oAdriveBox : driveBoxes) {
					final SanObject driveBox = (SanObject) oAdriveBox;
					type = getType(driveBox);
					drives = driveBox.getList("Drives");
					for (final Object oAdrive : drives) {
						final SanObject drive = (SanObject) oAdrive;
						// The first two ints of Id become cdev and rdev.
						cdevandrdev = drive.getIntArray("Id");

						final MNTreadDriveBoxInfoDrivesID driveID = new MNTreadDriveBoxInfoDrivesID(cdevandrdev[0],
								cdevandrdev[1]);

						// If two boxes report the same drive Id, the later box's type replaces the
						// earlier one.
						ret.put(driveID, type);
					}
				}
			}
		} catch (RemoteException | SanRmiException | SanDataException | WBEMException e) {
			// Entries already put before the failure stay in the map that is returned.
			logger.log(Level.SEVERE, "Error invoking " + MN_TREAD_DRIVE_BOX_INFO, e);
		}

		return ret;
	}


	/**
	 * Returns null for a cdev/rdev pair that the API did not report.
	 */
	public UnsignedInteger16 getType(int cdev, int rdev) {
		final MNTreadDriveBoxInfoDrivesID t = new MNTreadDriveBoxInfoDrivesID(cdev, rdev);
		return this.sortedMap.get(t);
	}


	/**
	 * Maps the box Type to a code. For example, Type 1 or 7 gives UINT16_FOUR and 2 gives
	 * UINT16_FIVE. Type 0, an unreadable Type, or any other value gives UINT16_ZED, and an unknown
	 * value is also logged at INFO.
	 */
	private UnsignedInteger16 getType(SanObject driveBox) {

		UnsignedInteger16 ret = ProviderConstants.UINT16_ZED;
		int type;

		try {
			type = driveBox.getInt("Type");
		} catch (SanDataException e) {
			logger.log(Level.SEVERE, "Error getting 'type' from " + MN_TREAD_DRIVE_BOX_INFO, e);
			type = 0;
		}

		switch (type) {
		case 0:
			ret = ProviderConstants.UINT16_ZED;
			break;
		case 1:
		case 7:
			ret = ProviderConstants.UINT16_FOUR;
			break;
		case 2:
			ret = ProviderConstants.UINT16_FIVE;
			break;
		default:
			logger.log(Level.INFO, "{0} returned boxtype {1}, which is unknown", new Object[]{MN_TREAD_DRIVE_BOX_INFO, type});
			break;
		}

		return ret;
	}


	private class MNTreadDriveBoxInfoDrivesID implements Comparable<MNTreadDriveBoxInfoDrivesID> {
		int cdev;
		int rdev;


		public MNTreadDriveBoxInfoDrivesID(int cdev, int rdev) {
			super();
			this.cdev = cdev;
			this.rdev = rdev;
		}


		@Override
		public int compareTo(MNTreadDriveBoxInfoDrivesID other) {

			// Orders by cdev, then by rdev. For example, (1,5) against (1,9) has equal cdev, so it
			// compares rdev and returns -1. It uses explicit comparisons instead of subtraction,
			// so the result cannot overflow.
			int ret = (this.getCDev() == other.getCDev()) ? 0 : (this.getCDev() < other.getCDev()) ? -1 : 1;
			if (ret == 0) {
				ret = (this.getRDev() == other.getRDev()) ? 0 : (this.getRDev() < other.getRDev()) ? -1 : 1;
			}

			return ret;
		}


		int getCDev() {
			return cdev;
		}


		int getRDev() {
			return rdev;
		}


		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("MNTreadDriveBoxInfoDrivesID [cdev=");
			builder.append(cdev);
			builder.append(", rdev=");
			builder.append(rdev);
			builder.append("]");
			return builder.toString();
		}

	}

}
