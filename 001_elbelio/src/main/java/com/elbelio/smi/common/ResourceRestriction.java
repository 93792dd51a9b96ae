/*
 * Decides, per storage system serial number, whether ports, iSCSI targets, host groups, parity
 * groups, pools and volumes may be used. One ResourceRestriction per serial is created on first
 * use and cached, and its constructor reads that device's configuration strings through
 * RMIObjectMapping. If a usable resource groups entry exists, useRSGs is set, and checks look up
 * the object's resource group and test whether it is in usableRSGs. Otherwise the ID-based pool
 * check falls back to ID sets parsed from the restricted pool string. A null argument or a caught
 * error makes a check false, while an object with no resource group found is treated as usable.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Per storage system restrictions on which resources may be used.<br>
 * If usable resource groups are configured, they decide what is usable.<br>
 * Otherwise the restricted snapshot pool and snapshot volume settings are used.
 */
public class ResourceRestriction extends AbstractBaseCommonObject {
	private static final long serialVersionUID = 1L;

	/**
	 * One instance per serial number, filled by getResourceRestriction. Shown code only adds
	 * entries, so each serial's configuration is read once and then reused.
	 */
	private static Map<String, ResourceRestriction> singleton = Collections.synchronizedMap(new HashMap<String, ResourceRestriction>());

	/** separator between the lower and upper bound of a range */
	private static final String MULTIPLE_SEPERATOR = "to";

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * A null port is unusable. With resource groups off, every port is usable. Otherwise the
	 * port's group must be configured, and a port that belongs to no group is usable.
	 */
	public static boolean isFCPortUsable(FCPort port) throws WBEMException {
		boolean ret = true;
		if (null == port) {
			ret = false;
		} else if (isUsingResourceRestriction(port.getSerialNumber())) {
			ResourceGroupInfo rsg = ResourceGroupInfo.find(port);
			mLogger.log(Level.FINE, "FCPort {0} is in RSG {1}", new Object[] {
					port.getPort(), rsg });
			if (null != rsg) {
				ret = isResourceGroupUsable(port.getSerialNumber(),
						rsg.getId());
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Same rule as isFCPortUsable, applied to an iSCSI target's group.
	 */
	public static boolean isISCSITargetUsable(ISCSITargetPort.ISCSITarget target)
			throws WBEMException {
		boolean ret = true;
		if (null == target) {
			ret = false;
		} else if (isUsingResourceRestriction(target.getSerialNumber())) {
			ResourceGroupInfo rsg = ResourceGroupInfo.find(target);
			mLogger.log(Level.FINE, "iSCSI Target {0} is in RSG {1}", new Object[] {
					target.getId(), rsg });
			if (null != rsg) {
				ret = isResourceGroupUsable(target.getSerialNumber(),
						rsg.getId());
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Same rule as isFCPortUsable, applied to a port and host group entry.
	 */
	public static boolean isPHGIUsable(PortandHostGroupInfo phgi)
			throws WBEMException {
		boolean ret = true;
		if (null == phgi) {
			ret = false;
		} else if (isUsingResourceRestriction(phgi.getSerialNumber())) {
			ResourceGroupInfo rsg = ResourceGroupInfo.find(phgi);
			mLogger.log(Level.FINE, "PHGI {0} is in RSG {1}", new Object[] {
					phgi.getHostGroupNickName(), rsg });
			if (null != rsg) {
				ret = isResourceGroupUsable(phgi.getSerialNumber(),
						rsg.getId());
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Delegates using the parity group coordinates of cag, so cag must be non-null.
	 */
	public static boolean isPoolUsable(ChassisArrayGroup cag) {
		return ResourceRestriction.isPoolUsable(cag.getSerialNumber(),
				cag.getFb4(), cag.getPg());
	}

	public static boolean isPoolUsable(PGInfo pgInfo)
			throws WBEMException {
		boolean ret = true;
		if (null == pgInfo) {
			// parity group is null, return unusable
			mLogger.log(Level.FINE, "PG is null, return restricted");
			ret = false;
		} else if (isUsingResourceRestriction(pgInfo.getSerialNumber())) {
			ResourceGroupInfo rsg = ResourceGroupInfo.find(pgInfo);
			mLogger.log(Level.FINE, "PG {0} is in RSG {1}", new Object[] {
					pgInfo.getPG(), rsg });
			if (null != rsg) {
				ret = isResourceGroupUsable(pgInfo.getSerialNumber(),
						rsg.getId());
			} else {
				ret = true;
			}
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * PGInfo is looked up only when resource groups are on, so without them this returns true
	 * without touching the device. If PGInfo.find yields null, the PGInfo overload reports it
	 * unusable. Any throwable also makes the result false.
	 */
	public static boolean isPoolUsable(String serialNum, int fb4, int pg) {
		boolean ret = true;
		try {
			if (isUsingResourceRestriction(serialNum)) {
				PGInfo pgInfo = PGInfo.find(serialNum, fb4, pg);
				ret = isPoolUsable(pgInfo);
			}
		} catch (Throwable t) {
			// treat as restricted on error
			ret = false;
			mLogger.log(Level.SEVERE, "Error getting ParityGroups", t);
		}

		return ret;
	}

	/**
	 * Returns if the provided pool is restricted.
	 * 
	 * @param serialNum
	 * @param poolID
	 * @param isThin
	 *            if true, we are working with a ThinPool if false we are
	 *            working with a Thin Image Pool
	 * @return true if there are no restrictions
	 */
	public static boolean isPoolUsable(
			final String serialNum,
			final short poolID,
			final boolean isThin) {
		// ret = ! restricted
		boolean ret = true;
		// getResourceRestriction always returns an instance, creating and caching it if needed.
		ResourceRestriction rr = ResourceRestriction
				.getResourceRestriction(serialNum);

		try {
			// With resource groups on, isThin is not consulted. The pool is judged by its lowest
			// pool volume, and a pool ID that is not found is usable.
			if (rr.useRSGs) {
				RMIObjectMapping device = RMIObjectMapping
						.getRMIObjectMapping(serialNum);
				RMIObjectCache rmiObj = device.getRMIObject();

				ThinPool tp = ThinPool.find(rmiObj, poolID,
						ThinPool.ThinPoolType.ALL);
				if (null != tp) {
					ret = isPoolVolUsable(tp);
				} else {
					// pool not found, treat it as usable
					mLogger.log(Level.FINE,
							"ThinPool {0} is available", poolID);
					ret = true;
				}
			} else {
				// Legacy mode: an empty ID set means no restriction, so ret stays true. Otherwise
				// the pool must be listed. Example: a restricted pool string "1to3" yields
				// {1,2,3}, so snapshot pool 2 is usable and pool 5 is not.
				if (isThin) {
					if (!rr.usableThinPools.isEmpty()) {
						ret = rr.usableThinPools.contains(poolID);
					}
				} else {
					if (!rr.usableSnapPools.isEmpty()) {
						ret = rr.usableSnapPools.contains(poolID);
					}
				}
			}
		} catch (Throwable t) {
			// treat as restricted on error
			ret = false;
			mLogger.log(Level.SEVERE, "Error getting Thin/Snapshot pool data", t);
		}

		return ret;
	}

	/**
	 * A null pool is unusable. With resource groups on, the pool volume decides. Otherwise this
	 * delegates to the ID-based overload, passing tp.isAOUPool() as its thin flag.
	 */
	public static boolean isPoolUsable(
			final ThinPool tp,
			final boolean isThin) {
		boolean ret = true;

		try {
			if (null == tp) {
				ret = false;
			} else {
				if (isUsingResourceRestriction(tp.getSerialNumber())) {
					ret = isPoolVolUsable(tp);
				} else {
					// now do old snapshot/snapshot pool restrictions
					ret = isPoolUsable(tp.getSerialNumber(), tp.getPoolID(),
							tp.isAOUPool());
				}
			}
		} catch (Throwable t) {
			// treat as restricted on error
			ret = false;
			mLogger.log(Level.SEVERE, "Error getting pool data", t);
		}

		return ret;
	}

	/**
	 * Judges the whole pool by the volume whose ID sorts first as a string. A pool with no
	 * volumes, or whose first volume cannot be found on the device, is unusable.
	 */
	private static boolean isPoolVolUsable(ThinPool tp) throws WBEMException {
		boolean ret = true;
		// Sorting a new list leaves the pool's own collection in its original order.
		List<String> poolVols = new ArrayList<String>(tp.getContainingLDEVs());
		if (!poolVols.isEmpty()) {
			// we just need to find the first lun
			Collections.sort(poolVols);
			// now we have sorted array..and lowest element is index 0
			String dnStr = poolVols.get(0);
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp
					.getSerialNumber());
			RMIObjectCache rmiObj = device.getRMIObject();
			DeviceNumber dn = DeviceNumber.find(dnStr, rmiObj);
			if (null != dn) {
				ret = isVolumeUsable(dn);
			} else {
				mLogger.log(
						Level.INFO,
						"DN {0} is a Pool vol for ThinPool {1} but it could not be found, defaulting to restricted",
						new Object[] { dnStr, tp.getPoolID() });
				ret = false;
			}
		} else {
			mLogger.log(Level.SEVERE, "ThinPool {0} has no pool volumes",
					tp.getPoolID());
			ret = false;
		}

		return ret;
	}

	/**
	 * A null portID is unusable. The group is found from serial number and port ID, then the same
	 * rule as isFCPortUsable applies.
	 */
	public static boolean isPortUsable(
			final String serialNumber,
			final Short portID)
			throws WBEMException {
		// assume true
		boolean ret = true;
		if (null == portID) {
			ret = false;
		} else if (isUsingResourceRestriction(serialNumber)) {
			ResourceGroupInfo rsg = ResourceGroupInfo.find(serialNumber,
					portID);
			mLogger.log(Level.FINE, "portID: {0} is in RSG {1}", new Object[] {
					portID, rsg });

			if (null != rsg) {
				ret = isResourceGroupUsable(serialNumber, rsg.getId());
			} else {
				ret = true;
			}
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * True whenever resource groups are off. Otherwise it is true only if rsg is in the configured
	 * set.
	 */
	public static boolean isResourceGroupUsable(
			final String serialNumber,
			final int rsg)
			throws WBEMException {
		boolean ret = false;
		if (isUsingResourceRestriction(serialNumber)) {
			ResourceRestriction rr = getResourceRestriction(serialNumber);
			ret = rr.isResourceGroupUsable(rsg);
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * The first call for a serial creates the instance, which reads that device's configuration.
	 */
	public static boolean isUsingResourceRestriction(
			final String serialNumber) {
		return getResourceRestriction(serialNumber).useRSGs;
	}

	/**
	 * With resource groups on, a volume in an unconfigured group is unusable. A volume whose group
	 * cannot be found is logged at SEVERE but still treated as usable.
	 */
	public static boolean isVolumeUsable(DeviceNumber dn)
			throws WBEMException {
		boolean ret = false;
		if (null == dn) {
			ret = false;
		} else if (isUsingResourceRestriction(dn.getSerialNumber())) {
			ResourceRestriction rr = getResourceRestriction(dn
					.getSerialNumber());
			if (null != rr) {
				ResourceGroupInfo rsg = ResourceGroupInfo.find(dn);
				mLogger.log(Level.FINE, "DN {0} is in RSG {1}", new Object[] {
						dn.getDn(), rsg });
				if (null != rsg) {
					if (!rr.isResourceGroupUsable(rsg.getId())) {
						mLogger.log(
								Level.FINE,
								"Volume({0} is in a non-usable resource group {1}",
								new Object[] { dn.getDn(), rsg.getId() });
						ret = false;
					} else {
						ret = true;
					}
				} else {
					/*
					 * Need to be able to search parity
					 * group/pool/resource group info to get this data
					 */
					mLogger.log(Level.SEVERE,
							"Could not find resource group for Volume({0}), marking it usable",
							dn.getDn());
					ret = true;
				}
			} else {
				mLogger.log(Level.SEVERE,
						"Unable to find resource group data");
				ret = false;
			}
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * This method checks to see if the volume is accessible for our use. It
	 * checks resource group and volume usage values.
	 * 
	 * @param dn
	 * @return boolean
	 * @see #isVolumeUsable(DeviceNumber)
	 * @see DeviceNumber#getUsageValue()
	 */
	public static boolean isVolumeUsageUsable(DeviceNumber dn)
			throws WBEMException {
		boolean ret = false;
		ret = isVolumeUsable(dn);
		// Usage is read only after the group check passed, which also guarantees dn is non-null
		// here.
		if (ret) {
			UnsignedInteger16 usage = dn.getUsageValue();
			// a usage value of three means the volume must not be used
			if (ProviderConstants.UINT16_THREE.intValue() != usage.intValue()) {
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Double-checked creation: an unlocked get on the synchronized map, then a second get under
	 * the map's lock, so two threads asking for the same new serial build one instance. The
	 * constructor runs while holding that lock, so it delays other first-time lookups.
	 */
	private static final ResourceRestriction getResourceRestriction(
			String serialNumber) {
		ResourceRestriction ret = singleton.get(serialNumber);
		if (null == ret) {
			synchronized (singleton) {
				ret = singleton.get(serialNumber);
				if (null == ret) {
					ret = new ResourceRestriction(serialNumber);
					singleton.put(serialNumber, ret);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Expects exactly three colon-separated hex fields without a prefix. "0x" is prepended for
	 * Short.decode, so "00:01:0A" gives dkc 0, cu 1 and ldev 10 before makeUniqueDN combines them.
	 * A field that does not decode to a short is reported as a parse failure.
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
	 * Thin pool IDs allowed in legacy mode; empty means every thin pool is allowed.
	 */
	private final Set<Short> usableThinPools;
	/**
	 * Snapshot pool IDs from the restricted pool string; empty means every snapshot pool is
	 * allowed.
	 */
	private final Set<Short> usableSnapPools;

	/**
	 * Device numbers from the restricted snapshot volume string, with every range expanded.
	 */
	private final Set<Long> usableSnapshotVolumes;
	/**
	 * Configured resource group IDs, kept sorted so toString lists them in order.
	 */
	private final Set<Short> usableRSGs = new TreeSet<Short>();

	/**
	 * Set only by parseRestrictionData: true when the usable resource groups entry was read and
	 * parsed, and false otherwise or on any error.
	 */
	private boolean useRSGs;

	/**
	 * The sets are created before parseRestrictionData because parsing adds to them.
	 */
	private ResourceRestriction(String serialNumber) {
		super(serialNumber);
		usableSnapshotVolumes = new HashSet<Long>();
		usableThinPools = new HashSet<Short>();
		usableSnapPools = new HashSet<Short>();
		parseRestrictionData();
	}

	/**
	 * rsg is narrowed to short because the set holds Short values; a boxed Integer would never
	 * match.
	 */
	private boolean isResourceGroupUsable(int rsg) {
		boolean ret = true;
		ret = usableRSGs.contains((short) rsg);
		return ret;
	}

	/**
	 * Takes a comma list of single LDEVs or "AtoB" ranges and adds every long from min through max
	 * inclusive. If min exceeds max, nothing is added, and a wide range adds that many entries.
	 */
	private void parseLDEVStr(String txt2Parse) throws WBEMException {
		if (null != txt2Parse) {
			String[] split = txt2Parse.split(",");
	
			for (String txt : split) {
				long min;
				long max;
				// Splits at the first "to". Text is not trimmed, so surrounding spaces fail the
				// parse.
				int index = txt.indexOf(MULTIPLE_SEPERATOR);
				if (-1 != index) {
					String minStr = txt.substring(0,
							index);
					String maxStr = txt.substring(index
							+ MULTIPLE_SEPERATOR.length());
	
					min = getDevNumFromString(minStr);
					max = getDevNumFromString(maxStr);
				} else {
					min = max = getDevNumFromString(txt);
				}
				for (long val = min; val <= max; val++) {
					usableSnapshotVolumes.add(val);
				}
			}
		}
	}

	private void parseResourceRestriction(String txt2Parse) {
		if (null != txt2Parse) {
			usableRSGs.addAll(parseShortFormatStr(txt2Parse));
		}
	}

	/**
	 * A non-null resource group entry takes precedence, and the legacy strings are then not read.
	 * The inner catches wrap other throwables as WBEMException, and the outer catch logs them and
	 * disables restrictions. Sets filled before a failure keep their entries.
	 */
	private void parseRestrictionData() {
		try {
			RMIObjectMapping device = RMIObjectMapping
					.getRMIObjectMapping(getSerialNumber());
			RMIObjectCache rmiObj = device.getRMIObject();
			String rsgTxt2Parse = rmiObj.getSMISDeviceUsableResourceGroups();
			if (null != rsgTxt2Parse) {
				parseResourceRestriction(rsgTxt2Parse);
				// Set only after parsing succeeds, so a malformed group list leaves restrictions
				// disabled rather than enabled with a partial set.
				useRSGs = true;
			} else {
				useRSGs = false;
				mLogger.finer("No resource group entry in properties file");

				// now get old stuff
				try {
					parseSnapshotPoolIDStr(rmiObj
							.getSMISDeviceRestrictedPoolString());
				} catch (WBEMException we) {
					throw we;
				} catch (Throwable t) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Error getting PoolIDForSnapshot", null, t);
				}

				try {
					parseLDEVStr(rmiObj
							.getSMISDeviceRestrictedVVolForSnapshot());
				} catch (WBEMException we) {
					throw we;
				} catch (Throwable t) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Error getting VVolForSnapshot", null, t);
				}
			}
		} catch (Throwable t) {
			useRSGs = false;
			mLogger.log(
					Level.SEVERE,
					"Unable to determine is resource restrictions are enabled, defaulting to disabled",
					t);
		}
	}

	/**
	 * Parses decimal shorts, single or "AtoB" ranges. Example: "1,4to6" gives {1,4,5,6}. An int
	 * counter lets a range ending at Short.MAX_VALUE terminate, because a short counter would
	 * wrap. An empty item, such as an empty string, makes parseShort throw NumberFormatException,
	 * which propagates to the caller.
	 */
	private Set<Short> parseShortFormatStr(String txt2Parse) {
		Set<Short> ret = new HashSet<Short>();
		if (null != txt2Parse) {
			String[] split = txt2Parse.split(",");

			for (String txt : split) {
				short min;
				short max;
				int index = txt.indexOf(MULTIPLE_SEPERATOR);
				if (-1 != index) {
					String minStr = txt.substring(0,
							index);
					String maxStr = txt.substring(index
							+ MULTIPLE_SEPERATOR.length());

					min = Short.parseShort(minStr);
					max = Short.parseShort(maxStr);
				} else {
					// this should throw number format exception if unable to
					// parse
					min = max = Short.parseShort(txt);
				}
				for (int val = min; val <= max; val++) {
					ret.add((short) val);
				}
			}
		}
		return ret;
	}

	/**
	 * Adds to usableSnapPools, which the ID-based isPoolUsable consults in legacy mode when isThin
	 * is false.
	 */
	private void parseSnapshotPoolIDStr(String txt2Parse) throws WBEMException {
		if (null != txt2Parse) {
			usableSnapPools.addAll(parseShortFormatStr(txt2Parse));
		}
	}

	/**
	 * Shows only the resource group set, not the legacy pool or volume sets.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("ResourceRestriction [usableRSGs=");
		builder.append(usableRSGs);
		builder.append("]");
		return builder.toString();
	}
}
