/*
 * Serves a CIM association that links storage systems, on the GroupComponent side, to LDEV
 * extents, on the PartComponent side, by handing endpoint work to the storage-system and LDEV
 * extent instrumentations fetched in the constructor. Association and reference queries can start
 * from either end. From a storage system, the extent instrumentation enumerates that system's
 * extents, filtered on SystemName, straight into the caller's iterator. From an extent, the owning
 * storage system is rebuilt from the managed device named by the extent's SystemName key. Full
 * enumeration walks every managed device mapping and passes reference info so that the extent
 * instrumentation emits association objects. Each enumerating method either hands the iterator to
 * a delegated enumeration or marks it done itself; on failure it records the exception on the
 * iterator and closes it before rethrowing.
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
import javax.wbem.WBEMException;

/**
 * Instrumentation responsible for association between a Hitachi_LDEVExtent and its storage system
 */
public class StorageSystemDeviceLDEVExtentInstrumentation
    extends BaseAssocInstrumentation {

    /**
     * Reference 1 is the storage system in role GroupComponent and reference 2 is the LDEV extent
     * in role PartComponent; the methods below read them back through the
     * getReference1/getReference2 accessors. The instrumentations are looked up by fully qualified
     * class name, so these strings must match the classes that getInstrumentationInstance
     * resolves.
     */
    protected StorageSystemDeviceLDEVExtentInstrumentation() {
        super("HITACHI_StorageSystemDeviceLDEVExtent",
              "HITACHI_StorageSystem",
              "GroupComponent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
              "HITACHI_LDEVExtent",
              "PartComponent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.LDEVExtentInstrumentation"));
    }

    /**
     * Returns the objects at the far end from objectName: all extents of a storage system, or the
     * single owning storage system of an extent. Nothing is added, and the iterator is simply
     * marked done, when assocName is another association or null, when objectName's class matches
     * neither end, when role or resultRole names the wrong side, or when the source instance does
     * not exist.
     */
    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName,
                               CIMObjectPath objectName,
                               String resultClass,
                               String role, String resultRole,
                               String[] propertyList,
                               String filterQueryLanguage,
                               String filterQuery,
                               boolean continueOnError,
                               boolean isObjectPath) throws WBEMException {
        //
        // If the role or resultRole parameter is not null and does not
        // match the side of the association that objectName belongs to,
        // an empty result is returned.
        //
        Hashtable<String, Object> expectedValues;
        try {
            // Becomes false only when the iterator has been handed to the extent enumeration,
            // which then owns its completion. In every other outcome, including an empty result,
            // the iterator is marked done below.
            boolean needToCloseIter = true;
            if (null != assocName
                && "HITACHI_StorageSystemDeviceLDEVExtent".equalsIgnoreCase(assocName.getObjectName())) {
                // Class and role names are compared without regard to case, and a null role or
                // resultRole matches either side. Example: from a storage system path with role
                // "groupcomponent" and a null resultRole, this branch is taken; with role
                // "PartComponent" neither branch matches and the result is empty.
                if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())
                    && (null == role || role.equalsIgnoreCase("GroupComponent"))
                    && (null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))
                ) {
                    if (this.getReference1Instrumentation().instanceExists(objectName)) {
                        //we found a 'matched' Storage System (role && resultRole)
                        //now find all ldev extent(s) for this Storage System
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        expectedValues = this.createExpectedVals(device);
                        // Unlike refEnumerate, no reference info is passed here, so the extent
                        // enumeration is asked for the extents themselves, with the caller's
                        // property list, filter and isObjectPath.
                        this.getReference2Instrumentation().enumerate(iter, objectName, propertyList,
                                                                      filterQueryLanguage, filterQuery,
                                                                      continueOnError, isObjectPath, expectedValues,
                                                                      null);
                        //LDEV Extent(s) enumerated
                        needToCloseIter = false;    //propagate enumeration back to cimom
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())
                           && (null == role || role.equalsIgnoreCase("PartComponent"))
                           && (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))) {
                    if (this.getReference2Instrumentation().instanceExists(objectName)) {
                        // The extent's SystemName key names its owning managed device. That
                        // device's RMI object is used to build the storage system path or
                        // instance, and isObjectPath chooses which of the two is added.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        if (isObjectPath) {
                            CIMObjectPath ssOP = this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                            iter.add(ssOP);
                        } else {
                            CIMInstance ssEvtInst = this.getReference1Instrumentation().generateInstance(objectName,
                                                                                                         propertyList,
                                                                                                         device.getRMIObject());
                            iter.add(ssEvtInst);
                        }
                    }
                }
            }
            if (null != iter && needToCloseIter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other throwable is wrapped as CIM_ERR_FAILED, with the original kept as the
            // cause, and handled in the same way.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }
    
    /**
     * Builds the filter map for extent enumeration, keyed by the extent property SystemName and
     * holding the device's storage system name. Hashtable rejects null values, so a null name
     * throws NullPointerException, which the callers' catch blocks wrap as CIM_ERR_FAILED.
     */
    private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        ret.put("SystemName", device.getStorageSystemName());
        return ret;
    }    
    
    /*
     * Enumerates the LDEV extents of every managed storage system, passing reference
     * information so that the associations to the storage system are produced.
     */
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
                          String[] propertyList,
                          String filterQueryLanguage, String filterQuery,
                          boolean continueOnError, boolean isObjectPath,
                          Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // Every per-device enumeration writes through the same PassthruIterator wrapped around
        // iter, and iter itself is finished once, in the finally block after the loop. With no
        // device mappings nothing is added and the iterator is only marked done.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
        try {
            for (RMIObjectMapping device : devices) {
                //generate storage system object path
                CIMObjectPath opStorageSystem = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                //generate LDEV Extent Object Path
                CIMObjectPath opLDEVExtent = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                                               op.getNamespace(), "HITACHI_LDEVExtent", null);
                // The reference info fixes this device's storage system path as the GroupComponent
                // end and carries the caller's propertyList and isObjectPath. The extent
                // enumeration itself is asked for object paths with an empty property list and no
                // filter.
                ReferenceInfo newRefInfo =
                    new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);
                //enumerate LDEV Extent
                this.getReference2Instrumentation().enumerate(deviceIter, opLDEVExtent, new String[] {},
                                                              null, null,
                                                              continueOnError, true, this.createExpectedVals(device), newRefInfo);
            }
        } catch (WBEMException we) {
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
            // The finally block also runs after an error, when iter has already been closed, so
            // done() is called only if the iterator does not already report itself done.
            if (null != iter && !iter.isDone()) {
                iter.done();
            }
        }
    }

    /**
     * Resolves one association path. Both reference keys must be present, the storage system's
     * Name must equal the extent's SystemName ignoring case, and the extent must exist; otherwise
     * the method throws CIM_ERR_NOT_FOUND carrying the path text. Example: Name "SYS1" and
     * SystemName "sys1" match, while a missing SystemName compares against null and fails.
     */
    public CIMInstance getInstance(CIMObjectPath op,
                                   String[] propertyList) throws WBEMException {
        try {
            String cpnStorageSystem = this.getReference1PropertyName();
            CIMObjectPath opStorageSystem =
                op.getKey(cpnStorageSystem) != null ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
            String cpnLDEVExtent = this.getReference2PropertyName();
            CIMObjectPath opLDEVExtent =
                op.getKey(cpnLDEVExtent) != null ? (CIMObjectPath)op.getKey(cpnLDEVExtent).getValue() : null;
            if (null != opLDEVExtent && null != opStorageSystem) {
                String cvStorageSystem =
                    opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null ?
                        (String)opStorageSystem.getKey("Name").getValue() : null;
                if (null != cvStorageSystem) {
                    String cvLDEVExtent =
                        opLDEVExtent.getKey("SystemName") != null && opLDEVExtent.getKey("SystemName").getValue() != null ?
                            (String)opLDEVExtent.getKey("SystemName").getValue() : null;
                    if (cvStorageSystem.equalsIgnoreCase(cvLDEVExtent)) {
                        CIMInstance instLDEVExtent = null;
                        try {
                            instLDEVExtent = this.getReference2Instrumentation().getInstance(opLDEVExtent, null);
                        } catch (WBEMException we) {
                            if (WBEMException.CIM_ERR_NOT_FOUND != we.getID()) {
                                throw we;
                            }
                        }
                        if (null != instLDEVExtent) {
                            //get the managed device of the storage system
                            RMIObjectMapping device = 
                                ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
                            // generate Storage System Object Path
                            opStorageSystem = this.getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());                                    
                            return this.generateInstance(op, propertyList, opStorageSystem, instLDEVExtent.getObjectPath());
                        }
                    }
                }
            }
        }
        catch (WBEMException we) {
            throw we;
        }
        catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }    

    /**
     * Returns the association objects themselves rather than the far-end objects, and filters only
     * on role. The same kinds of input that yield an empty result in assocEnumerate yield one
     * here.
     */
    public void refEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath assocName, CIMObjectPath objectName, String role,
                             String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
        throws WBEMException {
        //
        // If the role parameter is not null and does not match the side of
        // the association that objectName belongs to, an empty result is
        // returned.
        //
        Hashtable<String, Object> expectedValues;
        try {
            boolean needToCloseIter = true;
            if (null != assocName
                && "HITACHI_StorageSystemDeviceLDEVExtent".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem")
                    && (null == role || role.equalsIgnoreCase("GroupComponent"))) {
                    if (this.getReference1Instrumentation().instanceExists(objectName)) {
                        //we found a 'matched' Storage System (role)
                        //now find all ldev extent(s) for this Storage System
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        // The extent path is keyless. The storage system path below is a copy of
                        // objectName with the same keys and XML schema name, and it serves as the
                        // fixed GroupComponent end in the reference info.
                        CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                                                      objectName.getNamespace(), "HITACHI_LDEVExtent", null);
                        CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                                                      objectName.getNamespace(), objectName.getObjectName(),
                                                                      objectName.getKeys(), objectName.getXmlSchemaName());
                        ReferenceInfo refInfo = new ReferenceInfo(opStorageSystem, null,
                                                                  "GroupComponent", "PartComponent",
                                                                  propertyList, isObjectPath, this);
                        expectedValues = this.createExpectedVals(device);
                        // Because refInfo is passed, the extent enumeration is asked for object
                        // paths with no properties or filter, while the caller's propertyList and
                        // isObjectPath travel in refInfo.
                        this.getReference2Instrumentation().enumerate(iter, opLDEVExtent, new String[] {},
                                                                      null, null,
                                                                      continueOnError, true, expectedValues, refInfo);
                        //LDEV Extent(s) enumerated
                        needToCloseIter = false;    //propagate enumeration back to cimom
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_LDEVExtent")
                           && (null == role || role.equalsIgnoreCase("PartComponent"))) {
                    if (this.getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        // generate Storage System Object Path
                        CIMObjectPath ssOP = this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                        CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                                                      objectName.getNamespace(), objectName.getObjectName(),
                                                                      objectName.getKeys(), objectName.getXmlSchemaName());
                        // From an extent, at most one association object is produced. The copied
                        // extent path is passed both as the base path and as the second reference,
                        // and ssOP is the first reference.
                        if (isObjectPath) {
                            CIMObjectPath objectPath = this.generateObjectPath(opLDEVExtent, ssOP, opLDEVExtent);
                            iter.add(objectPath);
                        } else {
                            CIMInstance ssEvtInst = this.generateInstance(opLDEVExtent, propertyList, ssOP, opLDEVExtent);
                            iter.add(ssEvtInst);
                        }
                    }
                }
            }
            if (null != iter && needToCloseIter) {
                iter.done();
            }
        } catch (WBEMException we) {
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
        }
    }    


}
