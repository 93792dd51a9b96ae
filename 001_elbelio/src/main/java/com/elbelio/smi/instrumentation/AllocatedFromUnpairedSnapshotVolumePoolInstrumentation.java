/*
 * Serves an association that links an unpaired snapshot volume pool (Antecedent) to storage
 * volumes (Dependent) whose type is QSVVOL and for which isInPair finds no snapshot information.
 * Every entry point resolves a device from a key of the given object path. It then either finds
 * one volume by its DeviceID or lists the device's QSVVOL device numbers, and drops each volume
 * that isInPair reports as paired. The streaming methods push results into a
 * CustomCloseableIterator. On failure they attach the exception to the iterator and close it
 * before rethrowing; otherwise they signal done(), so the consumer always sees an end or an error.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public final class AllocatedFromUnpairedSnapshotVolumePoolInstrumentation extends BaseAssocInstrumentation {
    

    protected AllocatedFromUnpairedSnapshotVolumePoolInstrumentation() {
        super("HITACHI_AllocatedFromUnpairedSnapshotVolumePool", 
              "HITACHI_UnpairedSnapshotVolumePool", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation"), 
              "HITACHI_StorageVolume", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }    
    
    
    /**
     * Returns the objects at the far end of the association, not the association itself. Given a
     * volume, it yields its pool only when the volume is an unpaired QSVVOL. Given a pool, it
     * yields every unpaired QSVVOL volume of that pool's device. Any other association name, class
     * or role yields nothing, and the finally block still calls done().
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role,
            String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) 
                    throws WBEMException {
        try {            
            if (null != assocName && "HITACHI_AllocatedFromUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName())) {                
                // A null role accepts the source object in whichever role its class plays; a
                // non-matching role skips this branch.
                if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        // Volume paths carry the device in their SystemName key, while pool paths
                        // use InstanceID (see the pool branch below).
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        @SuppressWarnings("unchecked")
                        CIMProperty<String> cpDeviceID = (CIMProperty<String>)objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            String deviceNum = cpDeviceID.getValue();
                            DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
                            // A volume that is not found, is not QSVVOL, or has snapshot
                            // information returns no pool, so this path agrees with the pool-side
                            // listing.
                            if (null != dn && dn.isQSVvol() && !isInPair(dn)) {
                                if(isObjectPath) {
                                    iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                                }else {
                                    iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
                                }
                            }
                        }
                    }
                }else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
                        // Fills the list callback with the device's QSVVOL device numbers; the
                        // list is then read back through getReturnValue().
                        DeviceNumber.getDNs(device.getRMIObject(), callback, (short)-1, true, VolumeTypeEnum.QSVVOL);                        
                        final LinkedList<DeviceNumber> elements = callback.getReturnValue();
                        callback = null;
                        DeviceNumber dn;                            
                        // poll() removes each element as it is read, so the loop drains the list
                        // and stops when it is empty.
                        while (null != (dn = elements.poll())) {
                            if (!isInPair(dn)) {
                                if (isObjectPath) {
                                    iter.add(getReference2Instrumentation().generateObjectPath(objectName, dn));
                                }else {
                                    iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, dn));
                                }
                            }
                        }                            
                    }
                }
            }
        } catch (WBEMException we) {
            // The consumer sees the failure through the iterator, which is closed here; the
            // exception is still rethrown to the caller.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch(Throwable th) {
            // Any non-WBEM throwable is wrapped as CIM_ERR_FAILED, and the original is kept as the
            // cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }finally {
            // The error paths have already closed the iterator, so done() runs only after a normal
            // finish.
            if(null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Lists every association object over all managed devices, with no filtering by
     * expectedValues. For each device it pairs the one pool path with each unpaired QSVVOL volume
     * path.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        Collection<RMIObjectMapping> devices =
            RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for(RMIObjectMapping device : devices ) {
                // The pool path depends only on the device, so it is built once per device and
                // reused for every volume.
                CIMObjectPath opUnpairedSSCP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
                DeviceNumber.getDNs(device.getRMIObject(), callback, (short) -1, true, VolumeTypeEnum.QSVVOL);                        
                final LinkedList<DeviceNumber> elements = callback.getReturnValue(); 
                callback = null;
                DeviceNumber dn;
                while (null != (dn = elements.poll())) {
                    if (!isInPair(dn)) {
                        CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, dn);
                        if(isObjectPath) {
                            iter.add(generateObjectPath(op, opUnpairedSSCP, opStorageVolume));
                        }else {
                            iter.add(generateInstance(op, propertyList, opUnpairedSSCP, opStorageVolume));
                        }
                    }
                }
            }
            // done() is signalled here inside try rather than in a finally block, so a failed
            // enumeration ends with close() only.
            if(null != iter) {
                iter.done();
            }
            return;
        } catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch(Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    @Override
    public CIMProperty<?>[] getAdditionalProperties() {
        // Adds one non-key property, SpaceConsumed, as uint64 with the value
        // ProviderConstants.UINT64_ZED.
        CIMProperty<?>[] props = new CIMProperty[1];
        props[0] = new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false);
        return props;
    }

    /**
     * Fetches both referenced ends through their instrumentations, then repeats the QSVVOL and
     * unpaired checks before building the association instance. A failed lookup of either end is
     * swallowed and ends in CIM_ERR_NOT_FOUND rather than the lookup's own error.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName,
            String[] propertyList) throws WBEMException {
        try {
            final String pnStorageVolume = getReference2PropertyName();
            // If the Dependent key is missing, a null path is passed to the volume lookup; any
            // WBEMException from that lookup is caught just below.
            CIMObjectPath opStorageVolume = (null != opObjectName.getKey(pnStorageVolume)) ? (CIMObjectPath)(opObjectName.getKey(pnStorageVolume).getValue()) : null;
            CIMInstance instStorageVolume = null;
            try {
                instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null);
            } catch (WBEMException we) { }
            if (null != instStorageVolume) {
                final String pnUnpairedSSCP = getReference1PropertyName();
                CIMObjectPath opUnpairedSSCP = (null != opObjectName.getKey(pnUnpairedSSCP)) ? (CIMObjectPath)(opObjectName.getKey(pnUnpairedSSCP).getValue()) : null;
                CIMInstance instUnpairedSSCP = null;
                try {
                    // An empty property list is passed, because only the pool's existence is
                    // needed here.
                    instUnpairedSSCP = getReference1Instrumentation().getInstance(opUnpairedSSCP, new String[0]);
                } catch (WBEMException we) { }
                if (null != instUnpairedSSCP) {
                    // The volume path returned by its instrumentation replaces the caller's copy,
                    // so the built instance refers to that path.
                    opStorageVolume = instStorageVolume.getObjectPath();
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
                    String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");
                    DeviceNumber dn = DeviceNumber.find(cpvDeviceID, device.getRMIObject());
                    // The volume type and pairing state are checked here, as in the enumerations.
                    if(null != dn && dn.isQSVvol() && !isInPair(dn)) {
                        return generateInstance(opObjectName, propertyList, opUnpairedSSCP, opStorageVolume);
                    }
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when either end is missing or the volume is not an unpaired QS V-VOL.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }
    
    
    
    // A volume counts as paired when any snapshot information is returned for it.
    private boolean isInPair(DeviceNumber dn) throws WBEMException {
        boolean ret = false;
        // The device is found from the volume's own serial number rather than passed in, so the
        // method works on any DeviceNumber.
        final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
        CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
        // The snapshot lookup runs once for each call, so the enumerations perform one lookup per
        // candidate volume.
        SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, dn.getDNAsString(), Boolean.TRUE);
        final LinkedList<SnapshotInfo2> retList = callback.getReturnValue();
        // A null or empty result means no snapshot information, so the volume counts as unpaired.
        if(null != retList && retList.size() > 0) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Unlike assocEnumerate, this returns the association objects themselves, each built from a
     * pool path and a volume path. The roles are compared against the literal names Antecedent and
     * Dependent, which match the constructor's settings.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            String[] propertyList, String filterQueryLanguage, 
            String filterQuery, boolean continueOnError, 
            boolean isObjectPath) throws WBEMException {
        try {            
            if (null != assocName && "HITACHI_AllocatedFromUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName())) {                
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase("Antecedent"))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMObjectPath opUnpairedSSCP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());                        
                        CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
                        DeviceNumber.getDNs(device.getRMIObject(), callback, (short)-1, true, VolumeTypeEnum.QSVVOL);                        
                        final LinkedList<DeviceNumber> elements = callback.getReturnValue(); 
                        callback = null;
                        DeviceNumber dn;                            
                        while (null != (dn = elements.poll())) {
                            if (!isInPair(dn)) {
                                CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(objectName, opUnpairedSSCP, opStorageVolume));
                                }else {
                                    iter.add(generateInstance(objectName, propertyList, opUnpairedSSCP, opStorageVolume));
                                }
                            }
                        }                            
                    }
                }else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase("Dependent"))) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        // The pool path is built from the device before the volume is checked; it
                        // is used only if the volume passes.
                        CIMObjectPath opUnpairedSSCP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                        @SuppressWarnings("unchecked")
                        CIMProperty<String> cpDeviceID = (CIMProperty<String>)objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            String deviceNum = cpDeviceID.getValue();
                            DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
                            // Same filter as in assocEnumerate and getInstance, so a single-volume
                            // lookup never yields a link that the pool-side listing would omit.
                            if (null != dn && dn.isQSVvol() && !isInPair(dn)) {
                                CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
                                if(isObjectPath) {
                                    iter.add(generateObjectPath(objectName, opUnpairedSSCP, opStorageVolume));
                                }else {
                                    iter.add(generateInstance(objectName, propertyList, opUnpairedSSCP, opStorageVolume));                                    
                                }
                            }
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch(Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }finally {
            if(null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }   
}
