/*
 * Serves the CIM association between storage systems (GroupComponent) and power supplies
 * (PartComponent), handing endpoint work to the two instrumentations fetched in the constructor.
 * getInstance builds the association instance only after checking that the power supply's
 * SystemName matches the storage system's Name and that the power supply exists. The two
 * search-property methods turn a key of one endpoint into a SystemName entry in a filter map for
 * the other endpoint.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Instrumentation responsible for the association between Storage System and Power Supply
 */
public class StorageSystemDevicePowerSupplyInstrumentation
    extends BaseAssocInstrumentation {

    protected StorageSystemDevicePowerSupplyInstrumentation() {
        super("HITACHI_StorageSystemDevicePowerSupply",
              "HITACHI_StorageSystem",
              "GroupComponent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
              "HITACHI_PowerSupply",
              "PartComponent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.PowerSupplyInstrumentation"));
    }

    /**
     * Both reference keys must be present and hold paths, the storage system must have a Name, and
     * that Name must equal the power supply's SystemName ignoring case. Example: Name "A" with
     * SystemName "a" passes. Any failed check ends in CIM_ERR_NOT_FOUND carrying the association
     * path.
     */
    public CIMInstance getInstance(CIMObjectPath op,
                                   String[] propertyList) throws WBEMException {
        try {
            String cpnStorageSystem = this.getReference1PropertyName();
            CIMObjectPath opStorageSystem =
                op.getKey(cpnStorageSystem) != null ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
            String cpnPowerSupply = this.getReference2PropertyName();
            CIMObjectPath opPowerSupply =
                op.getKey(cpnPowerSupply) != null ? (CIMObjectPath)op.getKey(cpnPowerSupply).getValue() : null;
            if (null != opPowerSupply && null != opStorageSystem) {
                String cvStorageSystem =
                    opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null ?
                        (String)opStorageSystem.getKey("Name").getValue() : null;
                if (null != cvStorageSystem) {
                    String cvPowerSupply =
                        opPowerSupply.getKey("SystemName") != null && opPowerSupply.getKey("SystemName").getValue() != null ?
                        (String)opPowerSupply.getKey("SystemName").getValue() : null;
                    if (cvStorageSystem.equalsIgnoreCase(cvPowerSupply)) {
                        CIMInstance instPowerSupply = null;
                        try {
                            instPowerSupply = this.getReference2Instrumentation().getInstance(opPowerSupply, null);
                        } catch (WBEMException we) {
                            // Only a not-found from the power supply lookup is absorbed, and it
                            // becomes the final not-found; other failures propagate unchanged.
                            if (WBEMException.CIM_ERR_NOT_FOUND != we.getID()) {
                                throw we;
                            }
                        }
                        if (null != instPowerSupply) {
                            //get the managed device of the storage system
                            RMIObjectMapping device = 
                                ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
                            // generate Storage System Object Path
                            opStorageSystem = this.getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
                            return this.generateInstance(op, propertyList, opStorageSystem, instPowerSupply.getObjectPath());
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
    
    /**
     * Given a power supply path, copies its SystemName key into the map under the same name.
     * Example: SystemName "A" gives {SystemName=A}. A missing or null key gives an empty map.
     */
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
        if (null != cpSysName) {
            String sysName = (String)cpSysName.getValue();
            if (null != sysName) {
                ret.put("SystemName", sysName);
            }
        }
        return ret;
    }

    /**
     * Given a storage system path, stores its Name value under SystemName, the power supply key
     * that the getInstance check compares against Name. A missing or null Name gives an empty map.
     */
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        CIMProperty<?> cpName = opRef1.getKey("Name");
        if (null != cpName) {
            String name = (String)cpName.getValue();
            if (null != name) {
                ret.put("SystemName", name);
            }
        }
        return ret;
    }

}
