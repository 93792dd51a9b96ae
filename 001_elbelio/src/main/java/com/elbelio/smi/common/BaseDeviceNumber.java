/*
 * Holds one volume's address, made of LDKC, CU and LDEV parts, plus its emulation type. Static
 * helpers split a numeric device ID into those parts, recombine them, look up emulation names and
 * give size limits by emulation. The constructor combines the three parts into a single DN with
 * makeUniqueDN and resolves the emulation code to a name through getEmulationTypeStr, which throws
 * when the code is unknown. Instances order by DN only, while equals and hashCode cover the serial
 * number and every field.
 */
package com.elbelio.smi.common;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.serverux.data.GetRmiException;

public class BaseDeviceNumber extends AbstractBaseCommonObject implements Comparable<BaseDeviceNumber>
{
	private static final long serialVersionUID = 1L;

	/**
	 * This multiplier turns KB into bytes in the size helpers; the minimum sizes apply it to 36000
	 * and 48000, giving 36864000 and 49152000.
	 */
	private static final long HITACHI_BYTE = 1024L;

	private static final long NON_OPEN_V_MIN_SIZE = (long) 36000 * HITACHI_BYTE;

	private static final String OPEN_3 = "OPEN-3";
	private static final long OPEN_3_MAX_KB = 2403360L;
	private static final String OPEN_8 = "OPEN-8";
	private static final long OPEN_8_MAX_KB = 7175520L;
	private static final String OPEN_9 = "OPEN-9";
	private static final long OPEN_9_MAX_KB = 7211520L;
	private static final String OPEN_E = "OPEN-E";
	private static final long OPEN_E_MAX_KB = 14226480L;
	private static final String OPEN_K = "OPEN-K";
	private static final long OPEN_K_MAX_KB = 1830960L;
	private static final String OPEN_V = "OPEN-V";

	private static final long OPEN_V_MAX_KB   = 3221159680L;					// about 3TB, in KB
	private static final long OPEN_V_MIN_SIZE = (long) 48000 * HITACHI_BYTE;


	/**
	 * Splits a decimal device ID into {LDKC, CU, LDEV}. For example, "70000" gives LDKC
	 * 70000/65536 = 1 with remainder 4464, then CU 4464/256 = 17 with remainder 112, so LDEV is
	 * 112 and the result is {1, 17, 112}. A null ID returns {-1, -1, -1}, and a non-numeric one
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public static short[] getDevIdStringValues(String deviceIDKeyVal)
	{
		short Ldev = -1;
		short CU   = -1;
		short Ldkc = -1;

		if (null != deviceIDKeyVal)
		{
			long devID = Long.parseLong(deviceIDKeyVal);

			if (devID < 65536)
			{
				Ldkc = 0;
			}
		    else
		    {
		    	Ldkc = (short) (devID / 65536);
		    	devID = devID - (Ldkc * 65536);
			}

			if (devID < 256)
			{
				CU = 0;
			}
		    else
		    {
		    	CU = (short) (devID / 256);
		    	devID = devID - (CU * 256);
			}

			// When this branch logs, LDEV stays -1 in the returned array.
			if (devID > 32767)
			{
				providerLogger.log(Level.SEVERE, deviceIDKeyVal + " is not a valid device ID");
			}
		    else
		    {
		    	Ldev = (short) devID;
			}
		}

		short[] ret = {Ldkc, CU, Ldev};
		return ret;
	}

	/**
	 * Looks the code up in the table from ProviderLibs.getSupportedEmulation(false), then once
	 * more with true if it is missing. The result is never null, because a second miss throws
	 * WBEMException listing the known codes.
	 */
	public static String getEmulationTypeStr(int emulationTypeVal) throws RemoteException, GetRmiException, WBEMException
	{
		Hashtable<Integer, String> emulationHash  = ProviderLibs.getSupportedEmulation(false);
		String ret = emulationHash.get(emulationTypeVal);

		if (null == ret)
		{
			emulationHash  = ProviderLibs.getSupportedEmulation(true);
			ret = emulationHash.get(emulationTypeVal);

			if (null == ret)
				throw new WBEMException(String.format("%s is an unknown emulation type, known values: %s", emulationTypeVal, emulationHash.toString()));
		}

		return ret;
	}

	/**
	 * Returns the byte limit for the named OPEN type, matched case-insensitively, as its KB
	 * constant times 1024. Null, non-OPEN or unrecognized types log a warning and return 0. The
	 * startsWith("OPEN") test is case sensitive, so "open-v" returns 0 even though the later
	 * comparisons ignore case.
	 */
	public static long getMaxPoolSize(String emulationType)
	{
		long ret = 0;

		if (null != emulationType && emulationType.startsWith("OPEN"))
		{
			if (emulationType.equalsIgnoreCase(OPEN_3))
			{
				ret = OPEN_3_MAX_KB * HITACHI_BYTE;
			}
		    else if (emulationType.equalsIgnoreCase(OPEN_8))
		    {
		    	ret = OPEN_8_MAX_KB * HITACHI_BYTE;
			}
		    else if (emulationType.equalsIgnoreCase(OPEN_9))
		    {
		    	ret = OPEN_9_MAX_KB * HITACHI_BYTE;
			}
		    else if (emulationType.equalsIgnoreCase(OPEN_K))
		    {
		    	ret = OPEN_K_MAX_KB * HITACHI_BYTE;
			}
		    else if (emulationType.equalsIgnoreCase(OPEN_E))
		    {
		    	ret = OPEN_E_MAX_KB * HITACHI_BYTE;
			}
		    else if (emulationType.equalsIgnoreCase(OPEN_V))
		    {
		    	ret = OPEN_V_MAX_KB * HITACHI_BYTE;
			}
			else
			{
				providerLogger.log(Level.WARNING, "The following is an unknown open type: " + emulationType);
			}
		}
		else
		{
			providerLogger.warning("The volume is not an OPEN volume: " + emulationType);
		}

		return ret;
	}

	/**
	 * OPEN-V gets 49152000 and any other type starting with "OPEN" gets 36864000; null or non-OPEN
	 * types log a warning and return 0.
	 */
	public static long getMinPoolSize(String emulationType)
	{
		long ret = 0;

		if (null != emulationType && emulationType.startsWith("OPEN"))
		{
			if (emulationType.equalsIgnoreCase(OPEN_V))
			{
				ret = OPEN_V_MIN_SIZE;
			}
		    else
		    {
		    	ret = NON_OPEN_V_MIN_SIZE;
			}
		}
		else
		{
			providerLogger.warning("Not an OPEN volume: " + emulationType);
		}

		return ret;
	}

	/**
	 * This is the inverse of getDevIdStringValues: (1, 17, 112) gives 65536 + 4352 + 112 = 70000.
	 * The parameter order is ldkc, cu, ldev, unlike the constructor's ldkc, ldev, cu.
	 */
	public static long makeUniqueDN(short ldkc, short cu, short ldev)
	{
		long ret = (ldkc * 256 * 256) + (cu * 256) + ldev;
		return ret;
	}

	private short mLdev;
	private short mCU;
	private short mLdkc;


	private long mDN; // Basically LDKC * 65536 + CU * 256 + LDEV -- UNIQUE!
	private int  mEmulationTypeVal;
	private String mEmulationType;
	private boolean mOpenVolume;

	/**
	 * @param serialNum
	 * @param ldkc
	 * @param ldev
	 * @param cu
	 * @param iEmulationType
	 * @throws GetRmiException
	 */
	protected BaseDeviceNumber(String serialNum, short ldkc, short ldev, short cu, int iEmulationType) throws RemoteException, GetRmiException, WBEMException
	{
		super(serialNum);

		mLdev = ldev;
		mCU   = cu;
		mLdkc = ldkc;

		mDN = makeUniqueDN(ldkc, cu, ldev);

		mEmulationTypeVal = iEmulationType;
		mEmulationType = getEmulationTypeStr(iEmulationType);

		// mEmulationType cannot be null here, since getEmulationTypeStr throws instead; non-OPEN
		// types leave mOpenVolume at its default of false.
		if (mEmulationType.startsWith("OPEN"))
		{
			mOpenVolume = true;
		}
	}

	/**
	 * Compares DN only, so two objects with equal DN but different serial numbers or emulation
	 * compare as 0 while equals returns false.
	 */
	@Override
	public int compareTo(BaseDeviceNumber other)
	{
		long thisVal  = this.getDn();
        long otherVal = other.getDn();

        return (thisVal<otherVal ? -1 : (thisVal==otherVal ? 0 : 1));
	}

	/**
	 * Overwrites every field of this object, including the serial number, with those of newBDN,
	 * while this instance stays the same object.
	 */
	protected void copyBDN(BaseDeviceNumber newBDN)
	{
		setSerialNumber(newBDN.getSerialNumber());

     	mDN = newBDN.mDN;
     	mCU = newBDN.mCU;

     	mEmulationType    = new String(newBDN.mEmulationType);
     	mEmulationTypeVal = newBDN.mEmulationTypeVal;

     	mLdev = newBDN.mLdev;
     	mLdkc = newBDN.mLdkc;

     	mOpenVolume = newBDN.mOpenVolume;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
	    if (!super.equals(obj))
	    {
	    	return false;
	    }
		if (getClass() != obj.getClass())
		{
			return false;
		}
		BaseDeviceNumber other = (BaseDeviceNumber) obj;
		if (mCU != other.mCU)
		{
			return false;
		}
		if (mDN != other.mDN)
		{
			return false;
		}
		if (mEmulationType == null)
		{
			if (other.mEmulationType != null)
			{
				return false;
			}
		}
		else if (!mEmulationType.equals(other.mEmulationType))
		{
			return false;
		}
		if (mEmulationTypeVal != other.mEmulationTypeVal)
		{
			return false;
		}
		if (mLdev != other.mLdev)
		{
			return false;
		}
		if (mLdkc != other.mLdkc)
		{
			return false;
		}
		if (mOpenVolume != other.mOpenVolume)
		{
			return false;
		}
		return true;
	}

	/**
	 * @return the cU
	 */
	public short getCu()
	{
		return mCU;
	}

	/**
	 * @return the dN
	 */
	public long getDn()
	{
		return mDN;
	}

	public String getDNAsString()
	{
		return String.valueOf(mDN);
	}

	/**
	 * @return the mEmulationType
	 */
	public String getEmulationType()
	{
		return mEmulationType;
	}

	/**
	 * @return the mEmulationTypeVal
	 */
	public int getEmulationTypeVal()
	{
		return mEmulationTypeVal;
	}

	/**
	 * @return the ldev
	 */
	public short getLdev()
	{
		return mLdev;
	}

	public String getLDEVIDString()
	{
		// Prints each part as two-digit lowercase hex; for example, LDKC 1, CU 17 and LDEV 112
		// give "01:11:70".
		return String.format("%02x:%02x:%02x",mLdkc,mCU,mLdev);
	}

	/**
	 * @return the ldkc
	 */
	public short getLdkc()
	{
		return mLdkc;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mCU;
		// Folds the 64-bit DN into an int; 1231 and 1237 below are the values Boolean.hashCode
		// uses.
		result = prime * result + (int) (mDN ^ (mDN >>> 32));
		result = prime * result + ((mEmulationType == null) ? 0 : mEmulationType.hashCode());
		result = prime * result + mEmulationTypeVal;
		result = prime * result + mLdev;
		result = prime * result + mLdkc;
		result = prime * result + (mOpenVolume ? 1231 : 1237);
		return result;
	}

	/**
	 * @return the mOpenVolume
	 */
	public boolean isOpenVolume()
	{
		return mOpenVolume;
	}

	boolean isSame(BaseDeviceNumber newDN)
	{
		if (equals(newDN))
		{
			return true;
		}

		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("BaseDeviceNumber [serialNum=");
		builder.append(getSerialNumber());
		builder.append(", mCU=");
		builder.append(mCU);
		builder.append(", mDN=");
		builder.append(mDN);
		builder.append(", mEmulationType=");
		builder.append(mEmulationType);
		builder.append(", mEmulationTypeVal=");
		builder.append(mEmulationTypeVal);
		builder.append(", mLdev=");
		builder.append(mLdev);
		builder.append(", mLdkc=");
		builder.append(mLdkc);
		builder.append(", mOpenVolume=");
		builder.append(mOpenVolume);
		builder.append("]");
		return builder.toString();
	}
}
