/*
 * Resolves the association between a ThinProvisioningPool (Antecedent) and a TierDomain
 * (Dependent), which are linked only when they describe the same pool. getInstance requires the
 * pool's InstanceID to equal the tier domain's Name, parses the trailing segment as a pool number
 * and looks the pool up on the device. On success, both reference paths are rebuilt from the found
 * ThinPool before the instance is generated. The two search-property methods turn either end's
 * identifier into the PoolID and SystemName values used to find the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public final class TierDomainAssociatedStoragePoolInstrumentation extends
        BaseAssocInstrumentation {

    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
            throws WBEMException {

        try {
            CIMObjectPath opThinProvisioningPool = opObjectName
                    .getKey("Antecedent") != null ? (CIMObjectPath) opObjectName
                    .getKey("Antecedent").getValue()
                    : null;

            CIMObjectPath opTierDomain = opObjectName.getKey("Dependent") != null ? (CIMObjectPath) opObjectName
                    .getKey("Dependent").getValue()
                    : null;

            // Missing references skip straight to the CIM_ERR_NOT_FOUND after the try.
            if (null != opThinProvisioningPool && null != opTierDomain) {
                // The device is resolved from the tier domain's Name key, and the pool is searched
                // for only on that device.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                        opTierDomain,
                        "Name");
                String tpInstanceID = null != opThinProvisioningPool.getKey("InstanceID") ? (String) opThinProvisioningPool
                        .getKey("InstanceID").getValue()
                        : null;
                String tdName = null != opTierDomain.getKey("Name") ? (String) opTierDomain
                        .getKey("Name").getValue()
                        : null;
                // The pool InstanceID and the tier domain Name must be the same string; any
                // difference means the two do not belong together.
                if (null != tpInstanceID && null != tdName && tpInstanceID.equals(tdName)) {
                    String sPoolID = ProviderLibs.getEndString(tdName,ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    try {
                        // A suffix that is not a number or exceeds the short range, such as 40000,
                        // throws NumberFormatException and ends in CIM_ERR_NOT_FOUND.
                        short poolID = Short.parseShort(sPoolID);
                        ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);
                        if (null != thinPool) {
                            // The caller's paths are replaced by ones generated from the ThinPool.
                            // The returned references therefore carry the keys those
                            // instrumentations produce, not the caller's copies.
                            opThinProvisioningPool = getReference1Instrumentation()
                            .generateObjectPath(opObjectName, thinPool);
                            opTierDomain = getReference2Instrumentation().generateObjectPath(opObjectName, thinPool);
                            return generateInstance(opObjectName, propertyList, opThinProvisioningPool,opTierDomain);
                        }
                    } catch (NumberFormatException nfe){
                        //do nothing just fall out
                    }
                }
            }
        } catch (Throwable th){
            // Any failure here, including a WBEMException, is reported as CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    protected TierDomainAssociatedStoragePoolInstrumentation() {
        super("HITACHI_TierDomainAssociatedStoragePool", "HITACHI_ThinProvisioningPool",
                "Antecedent", BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"),
                "HITACHI_TierDomain", "Dependent", BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation"));

    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#
     * getReference1SearchProperties(javax.cim.CIMObjectPath)
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opTierDomain) {
        // Returns null, not an empty table, when the tier domain path has no Name. Otherwise
        // PoolID is the Name's last segment and SystemName is the whole Name.
        Hashtable<String, Object> hTable = null;
        String name = null != opTierDomain && null != opTierDomain.getKey("Name") ? (String) opTierDomain
                .getKey("Name").getValue()
                : null;
        if (null != name) {
            String poolID = ProviderLibs.getEndString(name);
            hTable = new Hashtable<String, Object>();
            hTable.put("PoolID", poolID);
            hTable.put("SystemName", name);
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
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opThinProvisioningPool) {
        // Mirrors the method above for the pool side. It returns null without an InstanceID;
        // otherwise PoolID is the InstanceID's last segment and SystemName is the full InstanceID.
        Hashtable<String, Object> hTable = null;
        String instanceID = null != opThinProvisioningPool
                && null != opThinProvisioningPool.getKey("InstanceID") ? (String) opThinProvisioningPool
                .getKey("InstanceID").getValue()
                : null;
        if (null != instanceID) {
            String poolID = ProviderLibs.getEndString(instanceID);
            hTable = new Hashtable<String, Object>();
            hTable.put("PoolID", poolID);
            hTable.put("SystemName", instanceID);
        }
        return hTable;
    }
}
