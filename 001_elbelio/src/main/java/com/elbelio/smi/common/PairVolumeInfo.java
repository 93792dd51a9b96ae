/*
 * Holds one device's local-replica pairing facts: the storage serial number, the device number
 * string, the raw pair volume attribute, and whether the device is a source or target candidate.
 * The constructor is package-private, and every field is final and set only there, so each
 * instance is read-only once built. In PairInfo, each worker builds one of these for a source
 * volume that has at least one matching pair, and stores it under a "serial.device" key.
 */
package com.elbelio.smi.common;

public class PairVolumeInfo
{
	private final String mDeviceNumber;
	private final short mPairVolAttribute;
	private final boolean mSourceCandidate;
	private final boolean mTargetCandidate;
	private final String mSerialNumber;

	/**
	 * Nothing is checked here, and null strings are accepted. The two candidate flags come in as
	 * separate arguments and are not derived from the attribute, so if they disagree with it, they
	 * stay that way. In PairInfo, an attribute of 0b110 gives true for both flags.
	 */
	PairVolumeInfo(
		String serialNum,
		String pDeviceNumber,
		short pPairVolAttribute,
		boolean pSourceCandidate,
		boolean pTargetCandidate)
	{
		mSerialNumber = serialNum;
		mDeviceNumber = pDeviceNumber;
		mPairVolAttribute = pPairVolAttribute;
		mSourceCandidate = pSourceCandidate;
		mTargetCandidate = pTargetCandidate;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		PairVolumeInfo other = (PairVolumeInfo) obj;
		// Equality uses all five fields, and both strings are compared null-safely. Two objects
		// with the same serial and device but different flags are therefore not equal.
		if (mDeviceNumber == null)
		{
			if (other.mDeviceNumber != null) return false;
		}
		else if (!mDeviceNumber.equals(other.mDeviceNumber)) return false;
		if (mPairVolAttribute != other.mPairVolAttribute) return false;
		if (mSerialNumber == null)
		{
			if (other.mSerialNumber != null) return false;
		}
		else if (!mSerialNumber.equals(other.mSerialNumber)) return false;
		if (mSourceCandidate != other.mSourceCandidate) return false;
		if (mTargetCandidate != other.mTargetCandidate) return false;
		return true;
	}

	/**
	 * @return the pDeviceNumber
	 */
	public String getDeviceNumber()
	{
		return mDeviceNumber;
	}

	/**
	 * @return the short representing the pair volume attribute
	 */
	public short getPairVolAttribute()
	{
		return mPairVolAttribute;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber()
	{
		return mSerialNumber;
	}

	@Override
	public int hashCode()
	{
		// The hash uses the same five fields as equals, so equal objects always hash alike. The
		// 1231/1237 constants match Boolean.hashCode.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDeviceNumber == null) ? 0 : mDeviceNumber.hashCode());
		result = prime * result + mPairVolAttribute;
		result = prime * result + ((mSerialNumber == null) ? 0 : mSerialNumber.hashCode());
		result = prime * result + (mSourceCandidate ? 1231 : 1237);
		result = prime * result + (mTargetCandidate ? 1231 : 1237);
		return result;
	}

	/**
	 * @return True if the pDeviceNumber is a source candidate, false if it is not
	 */
	public boolean isSourceCandidate()
	{
		return mSourceCandidate;
	}

	/**
	 * @return True if the pDeviceNumber is a target candidate, false if it is not
	 */
	public boolean isTargetCandidate()
	{
		return mTargetCandidate;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("PairVolumeInfo [mSerialNumber=");
		builder.append(mSerialNumber);
		builder.append(", mDeviceNumber=");
		builder.append(mDeviceNumber);
		builder.append(", mPairVolAttribute=");
		builder.append(mPairVolAttribute);
		builder.append(", mSourceCandidate=");
		builder.append(mSourceCandidate);
		builder.append(", mTargetCandidate=");
		builder.append(mTargetCandidate);
		builder.append("]");
		return builder.toString();
	}
}
