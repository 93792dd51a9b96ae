/*
 * Builds and sends a key-value RMI request that reads TI pair information for a set of secondary
 * volumes, and turns the reply into TiPairData records. Callers first add volumes through addDN,
 * addDNs, addLDEV or addLDEVs, which all go through addToRequest. That method records each
 * volume's unique DN in the dns set and appends an Ldev Id entry to the shared request's
 * SecondaryVolumes list. getData then calls invokeKVReadTiPairOfSecondaryVolumes, which sends that
 * request through the cached RMI object, and parses each returned object. getUnpairedDNs and the
 * isAllDNs checks are built on getData, so each of them makes a fresh remote call.
 */
package com.elbelio.smi.common.keyvalueapis;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;

/**
 * Read the Secondary Volumes info for a vol
 *
 */
public class MRCFreadTiPairOfSecondaryVolumes extends KeyValueAPIBaseObject {

    public static final String SECONDARY_VOLUMES = "SecondaryVolumes";
    public static final String LDEV = "Ldev";

    /**
     * Passed to the base class, and reused both as the key-value API function to invoke and in log
     * messages.
     */
    private static String KeyValueFuncName="MRCFreadTiPairOfSecondaryVolumes";
    //list of DNs we query for
    private final Set<String> dns = new TreeSet<>();

    public MRCFreadTiPairOfSecondaryVolumes(RMIObjectCache rmi, String clientIP) throws WBEMException {
        super(rmi,clientIP,KeyValueFuncName, true);
    }

    public void addDN(BaseDeviceNumber dn) throws WBEMException {
        // Uses the LDKC, CU and LDEV of the device number; adding the same volume twice sends it
        // only once, see addToRequest.
        addToRequest(dn.getLdkc(), dn.getCu(), dn.getLdev());
    }

    public void addDNs(List<? extends BaseDeviceNumber> dnList) throws WBEMException {
        for (BaseDeviceNumber dn : dnList) {
            addDN(dn);
        }
    }

    public void addLDEV(Robj_interface_RJiLDEVIndex ldevIndex) throws WBEMException {
        // Reads the S-prefixed LDKC, CU and LDEV values from the index, so an index and a
        // DeviceNumber with equal values map to the same DN key.
        addToRequest(ldevIndex.getSLDKC(), ldevIndex.getSCU(), ldevIndex.getSLDEV());
    }

    public void addLDEVs(Robj_interface_RJiLDEVIndex[] ldevIndexArray) throws WBEMException {
        for (Robj_interface_RJiLDEVIndex ldevIdx : ldevIndexArray) {
            addLDEV(ldevIdx);
        }
    }

    private void addToRequest(short sldkc, short scu, short sldev) throws WBEMException {
        // The key is the decimal string of the long from makeUniqueDN, so the TreeSet keeps keys
        // in string order, not numeric order; for example "10" sorts before "9".
        String dnNum = Long.toString(BaseDeviceNumber.makeUniqueDN(sldkc, scu, sldev));
        // Duplicates are logged and dropped before the request is touched, so the SecondaryVolumes
        // list never holds the same volume twice.
        if (dns.contains(dnNum)) {
            logger.log(Level.SEVERE, "DN {0} is already part of the request, skipping", dnNum);
            return;
        }
        // Recorded before the entry is built; this set is what
        // invokeKVReadTiPairOfSecondaryVolumes checks to decide whether any call is made at all.
        dns.add(dnNum);
        try {
            SanData request = this.getRequest();
            SanList secondaryVols = request.getList(SECONDARY_VOLUMES);
            // The list is created on the first added volume and reused for every later one.
            if (null == secondaryVols) {
                logger.finer("Creating 'SecondaryVolumes' list");
                secondaryVols = request.newList(SECONDARY_VOLUMES);
            } else {
                logger.finer("Got 'SecondaryVolumes' list");
            }
            // Each request entry is an object wrapping an Ldev object whose Id is the
            // three-element array {LDKC, CU, LDEV}.
            SanObject ldev = secondaryVols.addObj().newObj(LDEV);
            int[] ldevInf = {sldkc, scu, sldev};
            logger.log(Level.FINER, "Adding Volume {0}:{1}:{2} to request", new Object[]{sldkc, scu, sldev});
            ldev.putIntArray("Id", ldevInf);
        } catch (SanDataException e) {
            // SanDataException from the data layer is wrapped as a CIM failure, so callers handle
            // only WBEMException.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "An error occured adding key value data", null, e);
        }
    }

    /**
     * Returns one TiPairData for each reply entry that parses cleanly. Entries with a non-zero
     * error code or unreadable fields are logged and left out, so the result may be shorter than
     * the DN list. A null or empty reply, including the case where no DNs were added, yields an
     * empty list.
     */
    public List<TiPairData> getData() {
        List<TiPairData> ret = new ArrayList<>();

        SanList secondaryVolumesList = invokeKVReadTiPairOfSecondaryVolumes();
        if (null != secondaryVolumesList && !secondaryVolumesList.isEmpty()) {
            for (SanObject secondaryVolumesObj : secondaryVolumesList) {
                try {
                    ret.add(new TiPairData(secondaryVolumesObj));
                } catch (WBEMException e) {
                    logger.log(Level.SEVERE, "Error getting DKC:CU:LDEV, skipping to next one", e);
                }
            }
        }
        return ret;
    }

    public List<String> getDns() {
        // Returns a new list of the DN keys in the set's string order, so changes to it do not
        // affect the request state.
        return new ArrayList(dns);
    }

    /**
     * Keeps only results with status 0, which includes volumes whose reply had no TiPair object.
     * It maps each one's secondary volume back to a cached DeviceNumber through its decimal DN
     * string; volumes not found in the cache are logged and omitted.
     */
    public List<DeviceNumber> getUnpairedDNs() throws WBEMException {
        List<DeviceNumber> ret = new ArrayList<>();
        List<TiPairData> results = this.getData();
        for (TiPairData ldevInfo : results) {
            if (0 != ldevInfo.getStatus()) {
                logger.log(Level.FINE, "Volume {0} is paired, skipping", ldevInfo.getPrimaryVolume());
                continue;
            }
            DeviceNumber dn = DeviceNumber.find(Long.toString(ldevInfo.getSecondaryVolume()), this.getRmiObject());
            if (null != dn) {
                ret.add(dn);
            } else {
                logger.log(Level.SEVERE, "Unable to find volume {0} in the cache", ldevInfo.getSecondaryVolume());
            }
        }
        return ret;
    }

    /**
     * Sends the accumulated request once per call and returns the reply's SecondaryVolumes list.
     * It returns null when no DNs were added or the call failed; failures are logged, not thrown.
     */
    public SanList invokeKVReadTiPairOfSecondaryVolumes() {
        SanList ret = null;
        if (null != dns && !dns.isEmpty()) {
            try {
                // Account information is added to the general parameters before they are sent with
                // the invocation.
                this.getRmiObject().addAccountInfo(this.getGeneralParameter());
                SanResponse resp = this.getRmiObject().keyValueAPI_Invoke(KeyValueFuncName,
                        this.getSanRemote(), this.getGeneralParameter(), this.getRequest(), true);
                ret = resp.getList(SECONDARY_VOLUMES);
            } catch (RemoteException | SanRmiException | SanDataException | WBEMException e) {
                logger.log(Level.SEVERE, "Error invoking " + KeyValueFuncName, e);
            }
        } else {
            logger.log(Level.INFO, "No DNs for call");
        }
        return ret;
    }

    /**
     * Returns true only when every parsed result has exactly the given status, stopping at the
     * first mismatch. Entries dropped by getData are not checked, and an empty result, such as
     * when no DNs were added, returns true.
     */
    public boolean isAllDNsHaveStatus(int status2Check) throws WBEMException {
        boolean ret = true;
        List<TiPairData> results = this.getData();
        for (TiPairData tiData : results) {
            if (status2Check != tiData.getStatus()) {
                logger.log(Level.FINE, "Volume {0} is not PSUS, stopping", tiData.getPrimaryVolume());
                ret = false;
                break;
            }
        }
        return ret;
    }

    public boolean isAllDNsPaired() throws WBEMException {
        // The expression evaluates to 544 (0x220), which is matched exactly against each status.
        return this.isAllDNsHaveStatus(2*16*16+2*16);
    }

    public boolean isAllDNsPSUS() throws WBEMException {
        // The expression evaluates to 560 (0x230), which is matched exactly against each status.
        return this.isAllDNsHaveStatus(2*16*16+3*16);
    }

    /**
     * Holds one volume's pair data parsed from a reply entry; values are set once in the
     * constructor and then only read through getters.
     */
    public static class TiPairData {

        private long primaryVolume;
        private long secondaryVolume;
        private boolean isWritten;
        private long rootLDEV;
        private int mirrorUnit;
        private int[] snapshotDate;
        private int status;
        private int synchronousRate;
        private int ctg;
        private int snapshotGroup;
        private boolean cascade;
        private boolean clone;
        private int copyPace;

        /**
         * A non-zero ErrorInfo code raises a WBEMException naming the volume Id and message Id. A
         * reply with no TiPair object is treated as an unpaired volume: only the secondary volume
         * is set, status is 0 and the other identifiers are -1. Otherwise each field is read from
         * the TiPair object.
         */
        public TiPairData(SanObject secondaryVolumesObj) throws WBEMException {
            try {
                SanObject errorInf = secondaryVolumesObj.getObj("ErrorInfo");
                int errorVal = errorInf.getInt("ErrorCode");

                if (0 != errorVal) {
                    SanObject errorLdev = secondaryVolumesObj.getObj(LDEV);
                    // The volume Id is used only for the message, and falls back to "unknown" when
                    // the entry has no Ldev object.
                    String errorDn = (null == errorLdev) ? "unknown" : Arrays.toString(errorLdev.getIntArray("Id"));
                    throw new WBEMException(String.format("DN %s has error code %d, message ID %s", errorDn, errorVal, Arrays.toString(errorInf.getIntArray("MessageId"))));
                }
                SanObject tiPair = secondaryVolumesObj.getObj("TiPair");
                if (null == tiPair) {
                    int[] nullPairLdevId = secondaryVolumesObj.getObj(LDEV).getIntArray("Id");
                    // Id elements are narrowed to short for makeUniqueDN; the primary, secondary
                    // and root volumes below use the same conversion.
                    this.secondaryVolume = BaseDeviceNumber.makeUniqueDN((short) nullPairLdevId[0], (short) nullPairLdevId[1], (short) nullPairLdevId[2]);
                    this.status = 0;
                    this.isWritten = false;
                    this.snapshotDate = null;
                    this.mirrorUnit = -1;
                    this.snapshotGroup = -1;
                    this.ctg = -1;
                    this.primaryVolume = -1;
                    this.copyPace = 0;
                    this.rootLDEV = -1;
                    this.clone = false;
                    this.cascade = false;
                } else {
                    SanObject pvObject = tiPair.getObj("PrimaryVolume").getObj(LDEV);
                    int[] primaryLdevId = pvObject.getIntArray("Id");
                    this.primaryVolume = BaseDeviceNumber.makeUniqueDN((short) primaryLdevId[0], (short) primaryLdevId[1], (short) primaryLdevId[2]);

                    SanObject secondaryVolumeObj = tiPair.getObj("SecondaryVolume");
                    int[] secondaryLdevId = secondaryVolumeObj.getObj(LDEV).getIntArray("Id");
                    this.secondaryVolume = BaseDeviceNumber.makeUniqueDN((short) secondaryLdevId[0], (short) secondaryLdevId[1], (short) secondaryLdevId[2]);

                    int writeHistory = secondaryVolumeObj.getInt("WriteHistory");

                    // Only 0 and 1 are accepted; any other value is logged and treated as not
                    // written.
                    if (0 == writeHistory) { //0 is false, 1 is True
                        this.isWritten = false;
                    } else if (1 == writeHistory) {
                        this.isWritten = true;
                    } else {
                        this.isWritten = false;
                        logger.log(Level.SEVERE, "Unknown 'WriteHistory' value: {0}. Default to false", writeHistory);
                    }
                    int[] rootLDEVInts = tiPair.getObj("RootLdev").getIntArray("Id");
                    this.rootLDEV = BaseDeviceNumber.makeUniqueDN((short) rootLDEVInts[0], (short) rootLDEVInts[1], (short) rootLDEVInts[2]);
                    this.mirrorUnit = tiPair.getInt("MirrorUnit");
                    this.snapshotDate = tiPair.getIntArray("SnapshotDate");
                    this.status = tiPair.getInt("Status");
                    this.synchronousRate = tiPair.getInt("SynchronousRate");
                    SanObject ctgObj = tiPair.getObj("Ctg");
                    // Ctg and SnapshotGroup may be absent from the reply; in that case they are
                    // stored as -1.
                    if (null != ctgObj) {
                        this.ctg = ctgObj.getInt("Id");
                    } else {
                        this.ctg = -1;
                    }
                    SanObject snapshotGroupObj = tiPair.getObj("SnapshotGroup");
                    if (null != snapshotGroupObj) {
                        this.snapshotGroup = snapshotGroupObj.getInt("Id");
                    } else {
                        this.snapshotGroup = -1;
                    }
                    this.cascade = tiPair.getBoolean("Cascade");
                    this.clone = tiPair.getBoolean("Clone");
                    this.copyPace = tiPair.getInt("CopyPace");
                }
            } catch (SanDataException sde) {
                // The message shows primaryVolume as assigned so far, which is still 0 if the
                // failure happened before it was set.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting TiPair data for volume " + this.primaryVolume, null, sde);
            }
        }

        public int getCopyPace() {
            return copyPace;
        }

        public int getCtg() {
            return ctg;
        }

        public int getMirrorUnit() {
            return mirrorUnit;
        }

        public long getPrimaryVolume() {
            return primaryVolume;
        }

        public long getRootLDEV() {
            return rootLDEV;
        }

        public long getSecondaryVolume() {
            return secondaryVolume;
        }

        public int[] getSnapshotDate() {
            // Returns the stored array itself, or null for an unpaired volume.
            return snapshotDate;
        }

        public int getSnapshotGroup() {
            return snapshotGroup;
        }

        public int getStatus() {
            return status;
        }

        public int getSynchronousRate() {
            return synchronousRate;
        }

        public boolean isCascade() {
            return cascade;
        }

        public boolean isClone() {
            return clone;
        }

        public boolean isWritten() {
            return isWritten;
        }
    }
}
