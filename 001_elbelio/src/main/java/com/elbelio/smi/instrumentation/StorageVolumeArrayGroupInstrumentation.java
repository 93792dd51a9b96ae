/*
 * Links array groups (Antecedent) to storage volumes (Dependent) under
 * HITACHI_StorageVolumeArrayGroup, relying on the inherited association logic. Only the two hooks
 * that turn one endpoint's object path into a table of search key values are overridden. Each hook
 * reads selected keys from the given path and keeps only non-null values.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class StorageVolumeArrayGroupInstrumentation extends BaseAssocInstrumentation
{
    protected StorageVolumeArrayGroupInstrumentation()
    {
         super("HITACHI_StorageVolumeArrayGroup",
               "HITACHI_ArrayGroup", "Antecedent",BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"),
               "HITACHI_StorageVolume", "Dependent",
               BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStorVol)
    {
        CIMProperty<?> key;
        String val;
        String propName;
        Hashtable<String, Object> hTable;

        hTable = new Hashtable<String, Object>();

        String[] props = {"SystemName", "DeviceID"};

        for (String currentProp : props) {
            propName = currentProp;
            key = null != opStorVol ? opStorVol.getKey(propName)
                    : null;
            val = null != key ? (String) key.getValue() : null;
            // The null check is needed because Hashtable.put throws NullPointerException on a null
            // value, so an absent key is simply left out. A null path yields an empty table.
            if (null != val) {
                hTable.put(propName, val);
            }
        }

        return hTable;
    }

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opArrayGrp)
    {
        Hashtable<String, Object> hTable;
        CIMProperty<?> cpSearchKey;

        String deviceID;
        String sysName;

        hTable = new Hashtable<String, Object>();

        //we are searching for the instanceID which is filled directly in from the deviceID.
        cpSearchKey = opArrayGrp.getKey("DeviceID");
        deviceID = null != cpSearchKey ? (String) cpSearchKey.getValue() : null;
        if (null != deviceID) {
            hTable.put("InstanceID", deviceID);
        }

        //build in search of the ssname
        cpSearchKey = opArrayGrp.getKey("SystemName");
        sysName  = null != cpSearchKey ? (String) cpSearchKey.getValue() : null;
        if (null != sysName) {
            hTable.put("SystemName", sysName);
        }

        return hTable;
    }
}
