/*
 * Keeps the storage hardware IDs known for each device: the FC host WWNs and iSCSI names now
 * assigned on the device, plus a per-serial-number set of unassigned IDs that is saved as a
 * serialized file. One lazily created instance loads the unassigned map from the data directory
 * when it is built, and rewrites the whole map after each add or remove that changes it. Assigned
 * IDs are read again from the device on each query, by walking port/host-group info and then iSCSI
 * target ports through the same optional filters. As a side effect, each ID's nickname is stored
 * in a shared table, so getWWNNickName only answers for IDs seen by an earlier query.
 */
package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageHardwareIDs {

	/**
	 * Written once under the class lock and read without it; volatile makes the fully built
	 * instance visible to threads that skip the lock.
	 */
	private static volatile StorageHardwareIDs theOne = null;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	public static final UnsignedInteger16 CPV_IDTYPE = ProviderConstants.UINT16_TWO;
	public static final UnsignedInteger16 CPV_iSCSIIDTYPE = ProviderConstants.UINT16_FIVE;

	/**
	 * Appended directly to the data directory string with no separator added, so that string must
	 * already end with one.
	 */
	private static final String UNASSIGNED_HARDWARE_IDS_MAP_SER = "unassignedStorageHardwareIDMap.ser";

	/**
	 * Each prefix is four characters and is compared with the first four characters of an ID by
	 * isIDiSCSIName.
	 */
	private static final String[] iqnVals = new String[] { "iqn.", "naa.", "eui." };

	/**
	 * Double-checked locking: the local copy means the volatile field is read once on the fast
	 * path, and the second check inside the lock stops two threads from each building an instance.
	 */
	public static StorageHardwareIDs getStorageHardwareIDs() {
		StorageHardwareIDs ret = StorageHardwareIDs.theOne;
		if (null == ret) {
			synchronized (StorageHardwareIDs.class) {
				ret = StorageHardwareIDs.theOne;
				if (null == ret) {
					ret = new StorageHardwareIDs();
					StorageHardwareIDs.theOne = ret;
				}
			}
		}
		return ret;
	}

	/**
	 * True only for exactly 16 characters that are unchanged by upper-casing and that parse as
	 * base 16. For example, "10000000C9ABCDEF" passes, but "10000000c9abcdef" fails the case check
	 * and a 15-character ID fails the length check.
	 */
	public static boolean isIDHostWWN(final String id) {
		boolean ret = false;
		try {
			if (null != id && id.length() == 16) {
				if (id.toUpperCase().equals(id)) {
					// Built only to check the text; a NumberFormatException drops to the catch and
					// the method returns false.
					new BigInteger(id, 16);
					ret = true;
				}
			}
		} catch (final NumberFormatException nfe) {
			// nothing to do, we'll just return false
		}
		return ret;
	}

	/**
	 * Checks to see if the passed in String is an iSCSI name.
	 * 
	 * @param idValue
	 *            the String id to check
	 * @return true if the idValue starts with iqn., naa. or eui.
	 */
	public static boolean isIDiSCSIName(final String idValue) {
		boolean ret = false;
		final int idx = idValue.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);

		// Only a separator at index 3 can belong to one of the recognized
		// prefixes
		if (3 == idx) {
			// The four characters include the separator at index 3, so a match also needs the
			// separator to be the prefix's last character.
			final String start = idValue.substring(0, 4);
			for (final String val : StorageHardwareIDs.iqnVals) {
				if (start.equals(val)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Maps a device serial number to its unassigned IDs. Hashtable locks single get/put calls, but
	 * the inner HashSets have no locking of their own. loadUnassignedIDs may replace the whole map
	 * with the deserialized one.
	 */
	private Map<String, Set<String>> unasignedStorageHardwareIDMap = new Hashtable<String, Set<String>>();
	/**
	 * Filled by every assigned-ID query, including IDs that the filters drop; it is never cleared,
	 * and a later query overwrites an ID's earlier nickname.
	 */
	private final Hashtable<String, String> mWWNNickname = new Hashtable<String, String>();

	private StorageHardwareIDs() {
		loadUnassignedIDs();
	}

	/**
	 * Returns true only when id is non-empty and was not already in the set for serialNum. A
	 * missing set is created and stored before the add.
	 */
	public boolean addUnassignedStorageHardwareID(final String serialNum, final String id)
			throws WBEMException {
		boolean ret = false;
		if (null != id && id.length() > 0) {
			Set<String> idList = unasignedStorageHardwareIDMap.get(serialNum);
			if (null == idList) {
				synchronized (unasignedStorageHardwareIDMap) {
					idList = new HashSet<String>();
					unasignedStorageHardwareIDMap.put(serialNum, idList);
				}
			}
			ret = idList.add(id);
			if (ret) {
				// The file is rewritten only when the set changed, so adding a duplicate does no
				// I/O.
				writeUnassignedIDs();
			}
		}
		return ret;
	}

	/**
	 * Returns a new set, so the caller may change it. IDs found both assigned and unassigned
	 * appear once.
	 */
	public Set<String> getAllStorageHardwareIDs(final RMIObjectMapping device,
			final String expCtrID, final String expPortID, final String expDomainID,
			final String expHostWWN, final String expClientType,
			final ArrayList<String> expIncluded, final ArrayList<String> expExcluded)
			throws WBEMException {
		final Set<String> storageHardwareIDs = getAssignedStorageHardwareIDs(device, expCtrID,
				expPortID, expDomainID, expHostWWN, expClientType, expIncluded, expExcluded);
		// Unassigned IDs are added only when no controller, port or client-type filter is given.
		// The domain filter is not applied to them; the WWN, include and exclude filters are.
		if (null == expCtrID && null == expPortID && null == expClientType) {
			final Set<String> idList = unasignedStorageHardwareIDMap.get(device.getSerialNumber());
			Iterator<String> unassignedIter;
			if (null != idList) {
				unassignedIter = idList.iterator();
			} else {
				unassignedIter = Collections.<String> emptySet().iterator();
			}
			while (unassignedIter.hasNext()) {
				final String id = unassignedIter.next();
				if ((null == expHostWWN || expHostWWN.equals(id))
						&& (null == expIncluded || expIncluded.contains(id))
						&& (null == expExcluded || !expExcluded.contains(id))) {
					storageHardwareIDs.add(id);
				}
			}
		}
		return storageHardwareIDs;
	}

	/**
	 * Unfiltered form, used by isIDAssigned.
	 */
	private Set<String> getAssignedStorageHardwareIDs(final RMIObjectMapping device)
			throws WBEMException {
		return getAssignedStorageHardwareIDs(device, null, null, null, null, null, null, null);
	}

	/**
	 * FC host IDs are collected first, then iSCSI names, into the same new set, so an ID found by
	 * both appears only once.
	 */
	private Set<String> getAssignedStorageHardwareIDs(final RMIObjectMapping device,
			final String ctrlID, final String portID, final String domainID,
			final String expHostWWN, final String clientType,
			final ArrayList<String> expIncluded, final ArrayList<String> expExcluded)
			throws WBEMException {
		final HashSet<String> ret = new HashSet<String>();
		getFCHostGroupIDs(ret, device, ctrlID, portID, domainID, expHostWWN, clientType, expIncluded,
				expExcluded);
		getiSCSINames(ret, device, ctrlID, portID, domainID, expHostWWN, clientType, expIncluded,
				expExcluded);
		return ret;
	}

	/**
	 * Retrieves the FC host group WWNs into idDestination.
	 * 
	 * @throws WBEMException
	 */
	private void getFCHostGroupIDs(final Set<String> idDestination,
			final RMIObjectMapping device, final String ctrlID, final String portID,
			final String domainID, final String expHostWWN, final String clientType,
			final ArrayList<String> expIncluded, final ArrayList<String> expExcluded)
			throws WBEMException {
		// The callback gathers the results of getPortandHostGroupInfo; the wrapped iterator is
		// read only after that call returns.
		final ClosableAddableIteratorCB<PortandHostGroupInfo> callback = new ClosableAddableIteratorCB<PortandHostGroupInfo>();
		PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, ctrlID,
				portID, domainID, expHostWWN, true, null, false);
		final CloseableAddableIterator<PortandHostGroupInfo> phgiIter = callback
				.getWrappedCloseableAddableIter();
		while (phgiIter.hasNext()) {
			final PortandHostGroupInfo phgi = phgiIter.next();
			for (final String hostWWN : phgi.getHostWWNs()) {
				if ((null == expHostWWN || expHostWWN.equals(hostWWN))
						&& (null == expIncluded || expIncluded.contains(hostWWN))
						&& (null == expExcluded || !expExcluded.contains(hostWWN))) {
					idDestination.add(hostWWN);
				}
				// The nickname is recorded for every host WWN the device reports, whether or not
				// it passed the filters.
				this.mWWNNickname.put(hostWWN, phgi.getWWNNickName(hostWWN));
			}
		}
	}

	/**
	 * Collects the remote iSCSI names.
	 * 
	 * @param ret
	 *            Where the values are dumped.
	 * @throws WBEMException
	 */
	private void getiSCSINames(final Set<String> ret, final RMIObjectMapping device,
			final String ctrlID, final String portID, final String domainID,
			final String expHostWWN, final String clientType,
			final ArrayList<String> expIncluded, final ArrayList<String> expExcluded)
			throws WBEMException {
		final ClosableAddableIteratorCB<ISCSITargetPort> iSCSIcb = new ClosableAddableIteratorCB<ISCSITargetPort>();
		// A null portID becomes -1 and asks for all ports. A non-numeric portID throws
		// NumberFormatException, which is unchecked and reaches the caller.
		ISCSITargetPort.getISCSIPorts(device.getRMIObject(), iSCSIcb, null == portID ? -1
				: Integer.parseInt(portID));
		final CloseableAddableIterator<ISCSITargetPort> iSCSIIter = iSCSIcb
				.getWrappedCloseableAddableIter();

		// -1 stands for "no filter" on both values. A ctrlID outside the short range throws
		// NumberFormatException.
		final int expDomainID = null == domainID ? -1 : Integer.parseInt(domainID);
		final short expCtrID = null == ctrlID ? (short) -1 : Short.parseShort(ctrlID);

		while (iSCSIIter.hasNext()) {
			final ISCSITargetPort port = iSCSIIter.next();
			// getTargets - list of iscsiTargets on port.
			final List<ISCSITargetPort.ISCSITarget> targets = port.getTargets();
			for (final ISCSITargetPort.ISCSITarget target : targets) {

				final List<ISCSITargetPort.RemoteiSCSIName> rNames = target.getRemoteNames();
				for (final ISCSITargetPort.RemoteiSCSIName rName : rNames) {

					// Only the low byte of the host mode ID is kept; for example, 0x105 becomes 5.
					final byte client = new Integer(target.getHostModeID()).byteValue();

					// A name is added only if every given filter passes. The controller comes from
					// FCPort.getCtrlID for this port and target serial, and the client type is the
					// string that PortandHostGroupInfo.setClientType returns for the host-mode
					// byte.
					if ((null == expHostWWN || expHostWWN.equals(rName.getName()))
							&& (null == expIncluded || expIncluded.contains(rName.getName()))
							&& (null == expExcluded || !expExcluded.contains(rName.getName()))
							&& (-1 == expDomainID || target.getId() == expDomainID)
							&& (-1 == expCtrID || expCtrID == FCPort.getCtrlID(
									(short) port.getPortId(), target.getSerialNumber()))
							&& (null == clientType || clientType.equals(PortandHostGroupInfo
									.setClientType(client)))) {
						ret.add(rName.getName());
					}
					// Recorded for every remote name, whether or not it was added.
					this.mWWNNickname.put(rName.getName(), rName.getNickName());
				}
			}
		}
	}

	/**
	 * Returns the stored set itself when present, so changes a caller makes show up in the map but
	 * are not saved; otherwise it returns an immutable empty set.
	 */
	public Set<String> getUnasignedStorageHardwareIDs(String serialNumber) {
		Set<String> unassigned = unasignedStorageHardwareIDMap.get( serialNumber );
		return (unassigned!=null?unassigned:Collections.<String>emptySet());
	}

	/**
	 * Returns null for a null id or for an ID no earlier query has seen.
	 */
	public String getWWNNickName(final String id) {
		String ret = null;
		if (null != id) {
			ret = this.mWWNNickname.get(id);
		}
		return ret;
	}

	/**
	 * Each call queries the device again. A WBEMException is treated as "not assigned", and a null
	 * or empty id gives false.
	 */
	public boolean isIDAssigned(final RMIObjectMapping device, final String id) {
		boolean ret = false;
		if (null != id && id.length() > 0) {
			try {
				ret = this.getAssignedStorageHardwareIDs(device).contains(id);
			} catch (final WBEMException we) {
				// if this is the case we'll assume the id isn't assigned
			}
		}
		return ret;
	}

	/**
	 * The in-memory unassigned set is checked first, and || skips the device query when it
	 * matches. A null id gives false on both paths.
	 */
	public boolean isIDCreated(final RMIObjectMapping device, final String id) throws WBEMException {
		boolean ret = false;
		final Set<String> t = this.unasignedStorageHardwareIDMap.get(device.getSerialNumber());
		Set<String> idList;
		if (null != t) {
			idList = t;
		} else {
			idList = Collections.emptySet();
		}
		if (idList.contains(id) || isIDAssigned(device, id)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Runs from the constructor. If the file is missing or any read error occurs, the error is
	 * logged and the map stays empty. The generic cast checks only that the object is a Map; the
	 * key and element types are not checked.
	 */
	@SuppressWarnings("unchecked")
	private void loadUnassignedIDs() {
		try {
			final String dirName = ProviderConstants.getDatDirectory();
			final String settingsFile = dirName + StorageHardwareIDs.UNASSIGNED_HARDWARE_IDS_MAP_SER;
			final File test = new File(settingsFile);
			if (test.exists()) {
				try (FileInputStream fin = new FileInputStream(test)) {
					try(ObjectInputStream in1 = new ObjectInputStream(fin)) {
						try {
							final Map<String, Set<String>> temp = (Map<String, Set<String>>) in1.readObject();
							// The field takes on whatever map type was written, which is the type
							// this class last serialized.
							unasignedStorageHardwareIDMap = temp;
						} catch (final ClassCastException cce) {
							StorageHardwareIDs.mLogger.log(Level.SEVERE,
									"The file, "
											+ StorageHardwareIDs.UNASSIGNED_HARDWARE_IDS_MAP_SER
											+ " doesn't appear to contain the proper data", cce);
						} catch (final ClassNotFoundException cnfe) {
							StorageHardwareIDs.mLogger.log(Level.SEVERE,
									"Exception attempting to read serialized hardwareIDs", cnfe);
						}
					}
				}
			}
		} catch (final IOException ex) {
			StorageHardwareIDs.mLogger.log(Level.SEVERE, "Error trying to read "
					+ StorageHardwareIDs.UNASSIGNED_HARDWARE_IDS_MAP_SER, ex);
		}
	}

	/**
	 * Returns true only if id was in the set for serialNum; the file is rewritten only then. A set
	 * that becomes empty stays in the map.
	 */
	public boolean removeUnassignedStorageHardwareID(final String serialNum, final String id) {
		boolean ret = false;
		if (null != id && id.length() > 0) {
			final Set<String> idList = unasignedStorageHardwareIDMap.get(serialNum);
			if (null != idList) {
				ret = idList.remove(id);
				if (ret) {
					writeUnassignedIDs();
				}
			}
		}
		return ret;
	}

	/**
	 * Rewrites the file only if it already exists; otherwise changes stay in memory only. Failures
	 * are logged, not thrown, so the in-memory map and the file can differ.
	 */
	private void writeUnassignedIDs() {
		final String dirName = ProviderConstants.getDatDirectory();
		final String settingsFile = dirName + StorageHardwareIDs.UNASSIGNED_HARDWARE_IDS_MAP_SER;
		final File test = new File(settingsFile);
		if (test.exists()) {
			// Opening the stream truncates the existing file before the whole map is written
			// again.
			try(FileOutputStream fOut1 = new FileOutputStream(test)) {
				try(ObjectOutputStream out1 = new ObjectOutputStream(fOut1)) {
					try {
						out1.writeObject(unasignedStorageHardwareIDMap);
					} catch (final IOException ioe) {
						StorageHardwareIDs.mLogger.log(Level.SEVERE, "Error trying to write "
								+ StorageHardwareIDs.UNASSIGNED_HARDWARE_IDS_MAP_SER, ioe);
					}
				}
			} catch (final IOException ioe) {
				StorageHardwareIDs.mLogger.log(Level.SEVERE, "Error trying to open "
						+ StorageHardwareIDs.UNASSIGNED_HARDWARE_IDS_MAP_SER, ioe);
			}
		}
	}
}
