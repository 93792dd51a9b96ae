/*
 * Declares the association between volume views and their block statistical data. It supplies the
 * lookups that turn a path at one end into search values for the other end.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;

public class BlockStorageStatisticalDataStorageVolumeViewInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Passes the base class the association class name and, for each end, its class name, its role
     * and an instrumentation looked up by fully qualified class name.
     */
    protected BlockStorageStatisticalDataStorageVolumeViewInstrumentation()
    {
        super(
            "HITACHI_BlockStorageStatisticalDataStorageVolumeView", 
            "HITACHI_VolumeView", 
            "ManagedElement",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"),
            "HITACHI_BlockStatisticalDataStorageVolume",
            "Stats",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.BlockStatisticalDataStorageVolumeInstrumentation")
        );
    }
    
    /**
     * Turns the path's InstanceID key into an SVDeviceID search value. A null path or a missing
     * key yields an empty table rather than an exception.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) 
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>(); 
        String name = null != objectName && null != objectName.getKey("InstanceID") ?
            (String) objectName.getKey("InstanceID").getValue() :
            null;
        if (null != name)
            hTable.put("SVDeviceID", name);
        return hTable;
    }
    
    /**
     * Copies the path's SVDeviceID and SVSystemName keys into DeviceID and SystemName. The path
     * must carry both keys.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name = (String) objectName.getKey("SVDeviceID").getValue();
        hTable.put("DeviceID", name);
        name = (String) objectName.getKey("SVSystemName").getValue();
        hTable.put("SystemName", name);
        return hTable;
    }
}
