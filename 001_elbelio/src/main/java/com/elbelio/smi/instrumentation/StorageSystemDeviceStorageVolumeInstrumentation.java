/*
 * Serves the CIM association between storage systems (GroupComponent) and storage volumes
 * (PartComponent), handing endpoint work to the two instrumentations fetched in the constructor.
 * Enumeration walks every managed device, builds that device's storage system path, and asks the
 * volume instrumentation for the volumes keyed to it, passing reference info so that association
 * objects are emitted into the caller's iterator. getInstance checks a requested association by
 * matching the storage system's Name against the volume's SystemName and confirming that the
 * volume exists. The two search-property methods map one endpoint's keys to a filter for the
 * other, using the same Name-to-SystemName link.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Instrumentation responsible for the association between Storage System and Storage Volume
 *
 */
public class StorageSystemDeviceStorageVolumeInstrumentation
    extends BaseAssocInstrumentation {


    protected StorageSystemDeviceStorageVolumeInstrumentation() {
        super("HITACHI_StorageSystemDeviceStorageVolume",
              "HITACHI_StorageSystem",
              "GroupComponent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
              "HITACHI_StorageVolume",
              "PartComponent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Every device's pass writes through one PassthruIterator wrapped around iter, and iter is
     * finished only once, in the finally block. The expectedValues and refInfo arguments are
     * replaced per device. With no device mappings nothing is added and the iterator is only
     * marked done.
     */
    public void enumerate(CustomCloseableIterator<?> iter,
                          CIMObjectPath op,
                          String[] propertyList,
                          String filterQueryLanguage,
                          String filterQuery,
                          boolean continueOnError,
                          boolean isObjectPath,
                          Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo)
        throws WBEMException {
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
        try {
            for (RMIObjectMapping device : devices) {
                CIMObjectPath opStorageSystem = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());

                // restrict the storage volume path to the volumes of this storage system
                CIMProperty<?> cpName = opStorageSystem.getKey("Name");
                String nameVal = (String)cpName.getValue();
                // The volume path is keyed by SystemName, carrying the storage system's Name value
                // and data type. Example: a storage system named "SYS1" gives a volume path keyed
                // SystemName="SYS1", and the same value reaches the volume instrumentation again
                // as the expected-values filter from getReference2SearchProperties.
                CIMObjectPath opStorageVol = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                                               op.getNamespace(), "HITACHI_StorageVolume",
                                                               new CIMProperty[] {new CIMProperty("SystemName", cpName.getDataType(), nameVal, true)});

                // The storage system path is fixed as the GroupComponent end. The caller's
                // propertyList and isObjectPath travel in the reference info, while volumes are
                // requested as object paths with an empty property list and no filter.
                ReferenceInfo newRefInfo =
                new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);
                this.getReference2Instrumentation().enumerate(deviceIter, opStorageVol, new String[] {},
                                                              null, null,
                                                              continueOnError, true, this.getReference2SearchProperties(opStorageSystem), newRefInfo);
            }
        } catch (WBEMException we) {
            // Failures are recorded on iter and iter is closed before rethrowing; non-WBEM
            // throwables become CIM_ERR_FAILED with the original as cause. The finally block then
            // skips done() when the iterator already reports itself done.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            if (null != iter && !iter.isDone()) {
                iter.done();
            }
        }
    }


    /**
     * The association path must hold both references, the storage system must have a Name, and the
     * volume's SystemName must equal that Name ignoring case. Example: Name "SYS1" with SystemName
     * "sys1" passes, while a volume with no SystemName fails. Any failed check ends in
     * CIM_ERR_NOT_FOUND carrying the path.
     */
    public CIMInstance getInstance(CIMObjectPath op,
                                   String[] propertyList) throws WBEMException {
        try {

            String cpnStorageSystem = this.getReference1PropertyName();
            CIMObjectPath opStorageSystem =
                op.getKey(cpnStorageSystem) != null ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
            String cpnStorageVolume = this.getReference2PropertyName();
            CIMObjectPath opStorageVolume =
                op.getKey(cpnStorageVolume) != null ? (CIMObjectPath)op.getKey(cpnStorageVolume).getValue() : null;
            if (null != opStorageVolume && null != opStorageSystem) {
                String cvStorageSystem =
                    opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null ?
                        (String)opStorageSystem.getKey("Name").getValue() : null;
                if (null != cvStorageSystem) {
                    String cvStorageVolumeSystemName =
                        opStorageVolume.getKey("SystemName") != null && opStorageVolume.getKey("SystemName").getValue() != null ?
                        (String)opStorageVolume.getKey("SystemName").getValue() : null;
                    if (cvStorageSystem.equalsIgnoreCase(cvStorageVolumeSystemName)) {
                        CIMInstance instStorageVolume = null;
                        try {
                            instStorageVolume = this.getReference2Instrumentation().getInstance(opStorageVolume, null);
                        } catch (WBEMException we) {
                            if (WBEMException.CIM_ERR_NOT_FOUND != we.getID()) {
                                throw we;
                            }
                        }
                        if (null != instStorageVolume) {
                            //get the managed device of the storage system
                            RMIObjectMapping device = 
                                ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
                            // generate Storage System Object Path
                            opStorageSystem = this.getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
                            return this.generateInstance(op, propertyList, opStorageSystem, instStorageVolume.getObjectPath());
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
     * Copies SystemName and DeviceID from a volume path, skipping any key that is missing or has a
     * null value. Example: keys SystemName "S" and DeviceID "7" give a map with both entries, and
     * a null path gives an empty map.
     */
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String[] props = {"SystemName", "DeviceID"};
        String val;
        CIMProperty<?> key;
        for (String propName : props) {        
            key = null != opRef2 ? opRef2.getKey(propName) : null;
            val = null != key ? (String)key.getValue() : null;
            if (null != val) {
                hTable.put(propName,  val);
            }
        }
        return hTable;
    }
    
    /**
     * Maps a storage system's Name to the volume property SystemName. A null path, a missing key
     * or a null value gives an empty map.
     */
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name = null != opRef1 && null != opRef1.getKey("Name") 
                          ? (String)opRef1.getKey("Name").getValue() : null;
        if (null != name) {
            hTable.put("SystemName",  name);
        }
        return hTable;
    }

}
