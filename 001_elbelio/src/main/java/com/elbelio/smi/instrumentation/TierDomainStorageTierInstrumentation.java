/*
 * Resolves the association between a TierDomain (Antecedent) and a StorageTier (Dependent) that
 * belong to the same thin pool. getInstance takes the system name and pool number from the tier
 * domain's device and Name and compares them with those TierInfo decodes from the storage tier's
 * InstanceID. It also asks the StorageTier instrumentation whether that tier exists. The
 * search-property methods derive PoolID and related keys from either end so the other end can be
 * looked up.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.TierInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public final class TierDomainStorageTierInstrumentation extends
        BaseAssocInstrumentation {

    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
            throws WBEMException {

        try {
            CIMObjectPath opTierDomain = opObjectName.getKey("Antecedent") != null ? (CIMObjectPath) opObjectName
                    .getKey("Antecedent").getValue()
                    : null;

            CIMObjectPath opStorageTier = opObjectName.getKey("Dependent") != null ? (CIMObjectPath) opObjectName
                    .getKey("Dependent").getValue()
                    : null;

            // Missing references skip to the CIM_ERR_NOT_FOUND after the try.
            if (null != opTierDomain && null != opStorageTier) {
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                        opTierDomain,
                        "Name");
                // The tier domain's system name is taken from the device resolved from its Name
                // key, not parsed out of the Name string.
                String tierDomainSysName = device.getStorageSystemName();// System name of the pool the tier domain points to
                String storageTierInstanceID = null != opStorageTier.getKey("InstanceID") ? (String) opStorageTier
                        .getKey("InstanceID").getValue()
                        : null; // storage tier's Instance ID
                String tierDomainName = null != opTierDomain.getKey("Name") ? (String) opTierDomain
                        .getKey("Name").getValue()
                        : null;
                if (null != storageTierInstanceID && null !=tierDomainName) {
                    String tierDomainPoolID = ProviderLibs.getEndString(tierDomainName,ProviderConstants.ID_SEPERATOR_AS_CHAR);// Pool
                                                                                     // ID
                                                                                     // of
                                                                                     // the
                                                                                     // pool
                                                                                     // the
                                                                                     // tier
                                                                                     // domain
                                                                                     // points
                                                                                     // to
                    String[] storageTierSysName = new String[1];
                    // storageTierSysName is an out parameter: the call returns the decoded numbers
                    // and writes the tier's system name into element 0. A null result leads to
                    // CIM_ERR_NOT_FOUND.
                    short[] storageTierInstanceIDVals = TierInfo
                            .getStorageTierInstanceIDValues(
                                    storageTierInstanceID,
                                    storageTierSysName); // [0] = poolID

                    // String.valueOf gives the plain decimal form. A tier domain suffix written
                    // with leading zeros, such as 007, will therefore not equal 7 in the
                    // comparison below.
                    String storageTierPoolID = null != storageTierInstanceIDVals ? String
                            .valueOf(storageTierInstanceIDVals[0]) : null;
                    // Requires the same system name, the same pool ID string and a StorageTier
                    // that exists. Thanks to short-circuiting, the existence lookup runs only
                    // after the string tests pass.
                    if (null != storageTierPoolID && null != tierDomainSysName && tierDomainSysName.equals(storageTierSysName[0]) &&
                            storageTierPoolID.equals(tierDomainPoolID) &&
                                getReference2Instrumentation().instanceExists(opStorageTier)) {
                        /*
                         * Do the TD and SST point to the same pool?
                         */
                        try {
                            /*
                             * Finally need to make sure that the pool number in
                             * the string and the pool number found in the
                             * StorageTier object path are the same.
                             */
                            short poolID = storageTierInstanceIDVals[0];
                            // Also compares the pool numbers as shorts. If tierDomainPoolID will
                            // not parse, the NumberFormatException ends in CIM_ERR_NOT_FOUND.
                            if (poolID == Short
                                    .parseShort(tierDomainPoolID)) {
                                return generateInstance(opObjectName, propertyList, opTierDomain,opStorageTier);
                            }
                        } catch (NumberFormatException nfe) {
                            // do nothing, just drop out and return exception
                        }
                    }
                }
            }
        } catch (Throwable th){
            // Any failure here, including a WBEMException from TierInfo, is reported as
            // CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    protected TierDomainStorageTierInstrumentation() {
        super("HITACHI_TierDomainStorageTier", "HITACHI_TierDomain", "Antecedent",
                BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation"),
                "HITACHI_StorageTier", "Dependent", BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties
     * (javax.cim.CIMObjectPath)
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStorageTier) {
        // Unlike the pool association, this returns an empty table rather than null when nothing
        // can be derived.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String instanceID = null != opStorageTier && null != opStorageTier.getKey("InstanceID") ? (String) opStorageTier
                .getKey("InstanceID").getValue()
                : null;
        try {
            if (null != instanceID) {
                // No system name is needed here, so null is passed for the out parameter.
                short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID,null);
                if (null != instanceIDVals) {
                    // SystemName carries the whole InstanceID, and PoolID carries the decoded pool
                    // number as text.
                    hTable.put("SystemName", instanceID);
                    String poolID = String.valueOf(instanceIDVals[0]);
                    hTable.put("PoolID", poolID);
                }
            }
        } catch (WBEMException we){
            // A malformed InstanceID is only logged as a warning, and the caller gets back an
            // empty table.
            mLogger.warning(we.getMessage());
        }
        return hTable;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#
     * getReference2SearchProperties(javax.cim.CIMObjectPath)
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opTierDomain) {
        // The tier domain Name becomes the InstanceID search value unchanged, and its last segment
        // becomes the PoolID.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name = null != opTierDomain && null != opTierDomain.getKey("Name") ? (String) opTierDomain
                .getKey("Name").getValue()
                : null;
        if (null != name) {
            hTable.put("InstanceID", name);
            String poolID = ProviderLibs.getEndString(name);
            hTable.put("PoolID", poolID);
        }
        return hTable;
    }
}
