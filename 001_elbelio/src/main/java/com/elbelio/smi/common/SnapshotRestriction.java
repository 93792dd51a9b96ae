package com.elbelio.smi.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.wbem.WBEMException;

/**
 * Used to control which devices can or cannot be used for snapshot volumes
 *
 * &#160; &#160; <br>Format of ldev string will be as follows:
 * &#160; &#160; <br>                            LDEV,LDEVtoLDEV,LDEV
 * &#160; &#160; <br>where LDEV is: DKC:CU:LDEV
 * 
 */
public class SnapshotRestriction {

	/**
	 * Ranges are written "minTOmax" with the lower-case word "to" between the bounds.
	 */
	private static final String MULTIPLE_SEPERATOR = "to";

	/**
	 * Expects exactly three hex fields "DKC:CU:LDEV", each within a signed short. Empty fields are
	 * dropped by the tokenizer and then fail as a wrong field count.
	 */
	private static long getDevNumFromString(String txt) throws WBEMException {
		long ret = -1;
		StringTokenizer toker = new StringTokenizer(txt, ":");

		short dkc = -1;
		short cu = -1;
		short ldev = -1;
		if (3 == (toker.countTokens())) {
			try {
				dkc = Short.decode("0x" + toker.nextToken());
				cu = Short.decode("0x" + toker.nextToken());
				ldev = Short.decode("0x" + toker.nextToken());
			} catch (NumberFormatException nfe) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Failed to parse LDEV: " + txt, null, nfe);
			}

			// verify everything is ok
			if (dkc >= 0 && cu >= 0 && ldev >= 0) {
				ret = BaseDeviceNumber.makeUniqueDN(dkc, cu, ldev);
			} else {
				throw new WBEMException("Failed to get DKC, CU or LDEV " + txt);
			}
		} else {
			throw new WBEMException("incorrect format for passed in string: "
					+ txt);
		}

		return ret;
	}

	/**
	 * Short.decode accepts decimal, "0x" or "#" hex, and leading-zero octal. "10" gives 10, "0x10"
	 * gives 16, and "010" gives 8.
	 */
	private static long getPoolIDFromString(String txt) throws WBEMException {
		long ret = -1;

		short id = -1;

		try {
			id = Short.decode(txt);
		} catch (NumberFormatException nfe) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Failed to parse Pool ID: " + txt, null, nfe);
		}

		// verify everything is ok
		if (id >= 0) {
			ret = id;
		} else {
			throw new WBEMException("Failed to get Pool ID " + txt);
		}

		return ret;
	}

	/**
	 * Create a list of SnapshotRestriction based on the passed in String
	 * 
	 * If the string is null, the list will NOT have any entries
	 * 
	 * @param txt2Parse
	 * @return List
	 * @throws WBEMException
	 */
	public static List<SnapshotRestriction> parseLDEVStr(String txt2Parse)
			throws WBEMException {
		List<SnapshotRestriction> ret = new ArrayList<SnapshotRestriction>();
		if (null != txt2Parse) {
			String[] split = txt2Parse.split(",");

			for (String txt : split) {
				SnapshotRestriction sr;
				int index = txt.indexOf(MULTIPLE_SEPERATOR);

				if (-1 != index) {
					String minStr = txt.substring(0, index);
					String maxStr = txt.substring(index
							+ MULTIPLE_SEPERATOR.length());

					long min = getDevNumFromString(minStr);
					long max = getDevNumFromString(maxStr);
					sr = new SnapshotRestriction(min, max);
				} else {
					long val = getDevNumFromString(txt);
					sr = new SnapshotRestriction(val, val);
				}
				ret.add(sr);
			}
		}

		return ret;
	}

	/**
	 * Create a list of SnapshotRestriction based on the passed in String
	 * 
	 * If the string is null, the list will NOT have any entries
	 * 
	 * USAGE:
	 * xtoy,atob
	 * 
	 * @param txt2Parse
	 * @return List
	 * @throws WBEMException
	 */
	public static List<SnapshotRestriction> parsePoolIDStr(String txt2Parse)
			throws WBEMException {
		List<SnapshotRestriction> ret = new ArrayList<SnapshotRestriction>();
		if (null != txt2Parse) {
			String[] split = txt2Parse.split(",");
			for (String txt : split) {
				SnapshotRestriction sr;
				int index = txt.indexOf(MULTIPLE_SEPERATOR);
				if (-1 != index) {
					String minStr = txt.substring(0, index);
					String maxStr = txt.substring(index + MULTIPLE_SEPERATOR.length());
					long min = getPoolIDFromString(minStr);
					long max = getPoolIDFromString(maxStr);
					sr = new SnapshotRestriction(min, max);
				} else {
					long val = getPoolIDFromString(txt);
					sr = new SnapshotRestriction(val, val);
				}
				ret.add(sr);
			}
		}

		return ret;
	}

	/**
	 * Determine if any restrictions <b>prevent</b> us from using the provided
	 * volume
	 * 
	 * @param list
	 * @param devNum
	 * @return true if we can use the volume
	 */
	public static boolean valid2UseSnapshot(List<SnapshotRestriction> list,
			long devNum) {
		int size = (null != list) ? list.size() : 0;
		boolean ret = 0 == size;

		for (int x = 0; x < size && false == ret; x++) {
			SnapshotRestriction sr = list.get(x);
			ret = sr.valid2UseSnapshot(devNum);
		}

		return ret;
	}

	/**
	 * Determine if any restrictions <b>prevent</b> us from using the provided
	 * Snapshot Pool
	 * 
	 * @param list
	 * @param poolID
	 * @return true if we can use the pool
	 */
	public static boolean valid2UseSnapshotPool(List<SnapshotRestriction> list,
			short poolID) {
		int size = (null != list) ? list.size() : 0;
		boolean ret = 0 == size;
		for (int x = 0; x < size && false == ret; x++) {
			SnapshotRestriction sr = list.get(x);
			ret = sr.valid2UseSnapshotPool(poolID);
		}

		return ret;
	}

	private final long minNum;

	private final long maxNum;

	/**
	 * Both bounds are inclusive. A single value is stored with min equal to max.
	 */
	public SnapshotRestriction(long minLdevNum, long maxLdevNum)
			throws WBEMException {
		super();

		if (minLdevNum > maxLdevNum) {
			throw new WBEMException(minLdevNum + " is greater then " + maxLdevNum);
		}
		this.minNum = minLdevNum;
		this.maxNum = maxLdevNum;
	}

	/**
	 * Equality uses both bounds, matching hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SnapshotRestriction other = (SnapshotRestriction) obj;
		if (maxNum != other.maxNum)
			return false;
		if (minNum != other.minNum)
			return false;
		return true;
	}

	public long getMaxNum() {
		return maxNum;
	}

	public long getMinNum() {
		return minNum;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (maxNum ^ (maxNum >>> 32));
		result = prime * result + (int) (minNum ^ (minNum >>> 32));
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SnapshotRestriction [minNum=");
		builder.append(minNum);
		builder.append(", maxNum=");
		builder.append(maxNum);
		builder.append("]");
		return builder.toString();
	}

	public boolean valid2UseSnapshot(DeviceNumber dn) {
		boolean ret = false;

		if (null == dn) {
			ret = false;
		} else {
			ret = valid2UseSnapshot(dn.getDn());
		}

		return ret;
	}

	public boolean valid2UseSnapshot(long devNum) {
		boolean ret = false;

		if ((devNum >= minNum) && (devNum <= maxNum)) {
			ret = true;
		}

		return ret;
	}

	public boolean valid2UseSnapshot(SnapshotInfo2 si) {
		boolean ret = false;

		if (null == si) {
			ret = false;
		} else {
			// The pool ID is narrowed to short before the range check. 32768 becomes -32768.
			ret = valid2UseSnapshotPool((short) si.getTiPoolID());
		}

		return ret;
	}

	public boolean valid2UseSnapshotPool(short poolID) {
		boolean ret = false;

		if ((poolID >= minNum) && (poolID <= maxNum)) {
			ret = true;
		}

		return ret;
	}
}
