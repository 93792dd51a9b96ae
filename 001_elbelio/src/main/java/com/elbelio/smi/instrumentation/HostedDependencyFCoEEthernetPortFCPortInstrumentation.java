/*
 * Links a HITACHI_FCoEEthernetPort (Antecedent) to a HITACHI_FCPort (Dependent). It overrides only
 * how search properties for each side are derived from a path of the other side.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;

public class HostedDependencyFCoEEthernetPortFCPortInstrumentation extends BaseAssocInstrumentation {

    protected HostedDependencyFCoEEthernetPortFCPortInstrumentation() {
        super("HITACHI_HostedDependencyFCoEEthernetPortFCPort", "HITACHI_FCoEEthernetPort", "Antecedent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCoEEthernetPortInstrumentation"), 
              "HITACHI_FCPort", "Dependent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"));
    }

    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opFCPort) {
        // The key is added only when present because Hashtable rejects null values; a missing key
        // yields an empty table.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Reads "SystemName" from the given path and searches under the same name.
        String sysName = (null != opFCPort && null != opFCPort.getKey("SystemName")) ?
        		          (String) opFCPort.getKey("SystemName").getValue() : null;
        if (sysName != null)
        hTable.put("SystemName", sysName);
        return hTable;
    }


    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opFCoE) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // The given path's "DeviceID" value is stored under the search key "PortID", so the other
        // side is matched by port ID rather than by device ID.
        String sysName = (null != opFCoE && null !=opFCoE.getKey("DeviceID")) ? 
        		           (String) opFCoE.getKey("DeviceID").getValue() : null;
        if (sysName != null)
           hTable.put("PortID", sysName);
        return hTable;
    }
}
