/*
 * Reads the storage setting instance that a goal path names, keeps its data redundancy, delta
 * reservation, extent stripe length, package redundancy and parity layout values, and tests
 * candidate values against them. The constructor rejects goals whose class name is not in the
 * supported list. It then fills in a missing namespace through validateOP, fetches the instance
 * through the provider handle and casts each property into a field. The check methods compare a
 * target with the stored Min and Max values through the two verifyValueLess overloads. Fields are
 * set only in the constructor and never changed afterwards.
 */
package com.elbelio.smi.common;

import java.util.Arrays;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The Class GoalStorageSettingValues.
 */
public class GoalStorageSettingValues {
	/**
	 * Each group holds the Goal, Min and Max read from the instance properties of the same names;
	 * a null Min or Max turns off that side of its range check.
	 */
	private UnsignedInteger16 mDataRedundancyGoal;
	private UnsignedInteger16 mDataRedundancyMin;
	private UnsignedInteger16 mDataRedundancyMax;

	private UnsignedInteger8 mDeltaReservationGoal;
	private UnsignedInteger8 mDeltaReservationMin;
	private UnsignedInteger8 mDeltaReservationMax;

	private UnsignedInteger16 mExtentStripeLength;
	private UnsignedInteger16 mExtentStripeLengthMin;
	private UnsignedInteger16 mExtentStripeLengthMax;

	private UnsignedInteger16 mPackageRedundancyGoal;
	private UnsignedInteger16 mPackageRedundancyMin;
	private UnsignedInteger16 mPackageRedundancyMax;
	private UnsignedInteger16 mParityLayout;

	/**
	 * These are the instance classes a goal may refer to, compared without regard to case against
	 * the goal's object name.
	 */
	private static final String[] supportedSettingsClassNames = { "HITACHI_GeneratedStorageSetting",
			"HITACHI_StorageSettingWithDiskLayout", "HITACHI_StorageVolumeSetting",
			"HITACHI_StorageSettingForThinProvisioning", "HITACHI_ThinProvisioningVolumeSetting",
			"HITACHI_ThinProvisioningPoolSetting", "HITACHI_StorageSettingForThinProvisioning",
			"HITACHI_GeneratedThinProvisioningPoolSetting",
			"HITACHI_SnapshotPoolSetting" };

	// This method checks the passed goal to see if its class name is one we
	// can
	// process.
	private static boolean checkGoalClassName(CIMObjectPath theGoal) {
		// Matching ignores case and passes when a supported name equals the goal's object
		// name. For example, a goal named "hitachi_storagevolumesetting" matches
		// "HITACHI_StorageVolumeSetting".
		boolean ret = false;
		String goalName = theGoal.getObjectName().toUpperCase();
		for (String clz : supportedSettingsClassNames) {
			String upperClz = clz.toUpperCase();
			if (upperClz.equals(goalName)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Instantiates a new goal storage setting values. Will perform
	 * initialization depending on what the pHandle returns from a getInstance
	 * call passing the validateOP(theGoal) result.
	 * 
	 * @param theGoal
	 *            the goal
	 * @param pHandle
	 *            the handle
	 */
	protected GoalStorageSettingValues(CIMObjectPath theGoal, ProviderHandle pHandle) throws WBEMException {
		// With a null goal every field stays null, so every check method then returns true.
		if (null != theGoal) {
			/*
			 * We could be incorrectly called.
			 */
			if (!checkGoalClassName(theGoal)) {
				// The exception is thrown before any up-call, so an unsupported goal never reaches
				// the provider handle.
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
						"The goal (" + theGoal.getObjectName() + " is not of an exceptable type: "
								+ Arrays.toString(supportedSettingsClassNames));
			}

			// A goal with no namespace is rewritten to the implementation namespace before the
			// instance is fetched.
			CIMObjectPath pathForUpCall = validateOP(theGoal);
			CIMInstance goalInst = pHandle.getInstance(pathForUpCall, null);

			// Each value is cast to the CIM unsigned type of its property; a non-null value of
			// another type throws ClassCastException here.
			mDataRedundancyGoal = (UnsignedInteger16) goalInst.getPropertyValue("DataRedundancyGoal");
			mDataRedundancyMin = (UnsignedInteger16) goalInst.getPropertyValue("DataRedundancyMin");
			mDataRedundancyMax = (UnsignedInteger16) goalInst.getPropertyValue("DataRedundancyMax");

			mDeltaReservationGoal = (UnsignedInteger8) goalInst.getPropertyValue("DeltaReservationGoal");
			mDeltaReservationMin = (UnsignedInteger8) goalInst.getPropertyValue("DeltaReservationMin");
			mDeltaReservationMax = (UnsignedInteger8) goalInst.getPropertyValue("DeltaReservationMax");

			mExtentStripeLength = (UnsignedInteger16) goalInst.getPropertyValue("ExtentStripeLength");
			mExtentStripeLengthMin = (UnsignedInteger16) goalInst.getPropertyValue("ExtentStripeLengthMin");
			mExtentStripeLengthMax = (UnsignedInteger16) goalInst.getPropertyValue("ExtentStripeLengthMax");

			mPackageRedundancyGoal = (UnsignedInteger16) goalInst.getPropertyValue("PackageRedundancyGoal");
			mPackageRedundancyMin = (UnsignedInteger16) goalInst.getPropertyValue("PackageRedundancyMin");
			mPackageRedundancyMax = (UnsignedInteger16) goalInst.getPropertyValue("PackageRedundancyMax");

			mParityLayout = (UnsignedInteger16) goalInst.getPropertyValue("ParityLayout");
		}
	}

	/**
	 * Check data redundancy.
	 * 
	 * @param target the target
	 * @return true, if successful
	 */
	public boolean checkDataRedundancy(UnsignedInteger16 target) {
		// Passes when Min <= target <= Max. With Min 2 and Max 4, target 5 passes the first call
		// but then fails because 4 < 5; target 1 fails at once and Max is never checked.
		boolean ret = verifyValueLess(target, mDataRedundancyMin);
		if (ret) {
			ret = verifyValueLess(mDataRedundancyMax, target);
		}
		return ret;
	}

	/**
	 * Check delta reservation.
	 * 
	 * @param target the target
	 * @return true, if successful
	 */
	public boolean checkDeltaReservation(UnsignedInteger8 target) {
		// Uses the same inclusive range rule as checkDataRedundancy, applied to the 8-bit delta
		// reservation bounds.
		boolean ret = verifyValueLess(target, mDeltaReservationMin);
		if (ret) {
			ret = verifyValueLess(mDeltaReservationMax, target);
		}
		return ret;
	}

	/**
	 * Check extent stripe length.
	 * 
	 * @param target the target
	 * @return true, if successful
	 */
	public boolean checkExtentStripeLength(UnsignedInteger16 target) {
		// Uses the same inclusive range rule, with the stripe length Min and Max as bounds.
		boolean ret = verifyValueLess(target, mExtentStripeLengthMin);
		if (ret) {
			ret = verifyValueLess(mExtentStripeLengthMax, target);
		}
		return ret;
	}

	/**
	 * Check package redundancy.
	 * 
	 * @param target the target
	 * @return true, if successful
	 */
	public boolean checkPackageRedundancy(UnsignedInteger16 target) {
		boolean ret = verifyValueLess(target, mPackageRedundancyMin);
		if (ret) {
			ret = verifyValueLess(mPackageRedundancyMax, target);
		}
		return ret;
	}

	/**
	 * Check parity layout.
	 * 
	 * @param target the target
	 * @return true, if successful
	 */
	public boolean checkParityLayout(UnsignedInteger16 target) {
		// There is only a lower bound here: the target passes when it is not below the stored
		// parity layout, or when either value is null.
		return verifyValueLess(target, mParityLayout);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GoalStorageSettingValues [mDataRedundancyGoal=");
		builder.append(mDataRedundancyGoal);
		builder.append(", mDataRedundancyMin=");
		builder.append(mDataRedundancyMin);
		builder.append(", mDataRedundancyMax=");
		builder.append(mDataRedundancyMax);
		builder.append(", mDeltaReservationGoal=");
		builder.append(mDeltaReservationGoal);
		builder.append(", mDeltaReservationMin=");
		builder.append(mDeltaReservationMin);
		builder.append(", mDeltaReservationMax=");
		builder.append(mDeltaReservationMax);
		builder.append(", mExtentStripeLength=");
		builder.append(mExtentStripeLength);
		builder.append(", mExtentStripeLengthMin=");
		builder.append(mExtentStripeLengthMin);
		builder.append(", mExtentStripeLengthMax=");
		builder.append(mExtentStripeLengthMax);
		builder.append(", mPackageRedundancyGoal=");
		builder.append(mPackageRedundancyGoal);
		builder.append(", mPackageRedundancyMin=");
		builder.append(mPackageRedundancyMin);
		builder.append(", mPackageRedundancyMax=");
		builder.append(mPackageRedundancyMax);
		builder.append(", mParityLayout=");
		builder.append(mParityLayout);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns null only for a null goal, and the constructor never passes one.
	 */
	private CIMObjectPath validateOP(CIMObjectPath theGoal) {
		CIMObjectPath ret = null;
		if (null != theGoal) {
			String ns = theGoal.getNamespace();
			// A null namespace and a zero-length namespace both count as missing; the rebuilt path
			// copies the scheme, host, port, object name and keys from the goal.
			if ((null == ns) || (1 > ns.length())) {
				/*
				 * No namespace given: use the implementation namespace.
				 */
				ret = new CIMObjectPath(theGoal.getScheme(), theGoal.getHost(), theGoal.getPort(),
						ProviderLibs.getImplementationNamespace(), theGoal.getObjectName(), theGoal.getKeys());
			} else {
				// The goal already has a namespace, so the same path object is returned.
				ret = theGoal;
			}
		}
		return ret;
	}

	/**
	 * Returns false only when both values are non-null and theValue is strictly below theLimit;
	 * equal values pass, which makes the range checks include both bounds.
	 */
	private boolean verifyValueLess(UnsignedInteger16 theValue, UnsignedInteger16 theLimit) {
		boolean ret = true;
		if (null != theLimit) {
			if ((null != theValue) && (0 > theValue.compareTo(theLimit))) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * This 8-bit overload keeps the same null and equality rules as the 16-bit one above.
	 */
	private boolean verifyValueLess(UnsignedInteger8 theValue, UnsignedInteger8 theLimit) {
		boolean ret = true;
		if (null != theLimit) {
			if ((null != theValue) && (0 > theValue.compareTo(theLimit))) {
				ret = false;
			}
		}
		return ret;
	}
}
