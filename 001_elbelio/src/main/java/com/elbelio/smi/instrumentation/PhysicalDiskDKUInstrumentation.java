/*
 * Serves CIM association requests that link DKU chassis instances to the physical disks they hold:
 * associators, references, enumeration and getInstance. Reference 1 is the chassis side
 * (GroupComponent) and reference 2 is the disk side (PartComponent). Each request first checks
 * which side the given object path names and whether role and resultRole agree, and does nothing
 * else if they do not. Going from a chassis to its disks, the chassis Tag yields a system name and
 * a chassis ID that narrow the disk lookup. Going from a disk to its chassis, the disk Tag is
 * parsed into device numbers whose chassis location is then looked up. The private Callback turns
 * each streamed PDEVInfoEntry into an association path or instance on the caller's result
 * iterator.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Instrumentation class for the HITACHI_PhysicalDiskDKU association
 */
public class PhysicalDiskDKUInstrumentation extends BaseAssocInstrumentation {

    /**
     * No-arg default constructor used by the instrumentation framework to
     * create an instance of this association instrumentation.
     *
     * NOTE: this default constructor must be declared protected to ensure that
     * only the package-level classes can instantiate this class.
     */
    protected PhysicalDiskDKUInstrumentation() {
        // Pairs the chassis class and its GroupComponent role with the chassis instrumentation,
        // and the disk class and its PartComponent role with the disk instrumentation; the
        // getReference1/getReference2 names used below resolve to these two sides.
        super(
                "HITACHI_PhysicalDiskDKU",
                "HITACHI_DKUChassis",
                "GroupComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"),
                "HITACHI_PhysicalDisk",
                "PartComponent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation"));
    }

    /**
     * Method that performs the CIM requests associators and associatorNames
     *
     * @see BaseAssocInstrumentation.assocEnumerate(CustomCloseableIterator<?>,
     * CIMObjectPath,CIMObjectPath,String,String,String,String[],String,String,boolean,boolean)
     * {@inheritDoc}
     */
    @Override
    public void assocEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String resultClass,
            String role,
            String resultRole,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath)
            throws WBEMException {
        // Any failure below stores the exception on the iterator and closes it before rethrowing.
        // Non-WBEM throwables are first wrapped as CIM_ERR_FAILED so callers only ever see
        // WBEMException.
        try {
            // Stays true unless the work is handed to the disk enumeration, which finishes or
            // closes the iterator itself; calling done here as well would finish it twice.
            boolean needToCloseIter = true;
            // A null association name, or any association other than this one, falls through to an
            // empty result that is simply marked done.
            if (null != assocName) {
                if ("HITACHI_PhysicalDiskDKU".equalsIgnoreCase(assocName.getObjectName())) {
                    // Chassis-to-disk direction: role may only be GroupComponent and resultRole
                    // only PartComponent, where null accepts either.
                    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                            && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                            && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                        CIMInstance dkuInst = null;
                        // A chassis that does not exist gives an empty result rather than an
                        // error, so only CIM_ERR_NOT_FOUND is swallowed and every other error is
                        // rethrown.
                        try {
                            dkuInst = this.getReference1Instrumentation().getInstance(objectName, new String[0]);
                        } catch (WBEMException e) {
                            if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                                throw e;
                            }
                        }
                        if (null != dkuInst) {
                            // Uses the object path of the fetched instance rather than the
                            // caller's path, so the Tag used for searching comes from the
                            // provider's own keys.
                            CIMObjectPath opDKU = dkuInst.getObjectPath();
                            Hashtable<String, Object> depSearchProps = getReference2SearchProperties(opDKU);
                            // Target path for the disk enumeration: the disk class in the
                            // association's namespace with no keys, so selection rests on
                            // depSearchProps alone.
                            CIMObjectPath depOP = new CIMObjectPath(
                                    objectName.getScheme(),
                                    objectName.getHost(),
                                    objectName.getPort(),
                                    assocName.getNamespace(),
                                    getReference2ClassName(),
                                    null);
                            // Cleared before the call so that the iterator is not finished here
                            // even when enumerate throws; PhysicalDiskInstrumentation.enumerate
                            // calls done in its finally block or closes the iterator on error.
                            needToCloseIter = false;
                            getReference2Instrumentation().enumerate(
                                    iter,
                                    depOP,
                                    propertyList,
                                    filterQueryLanguage,
                                    filterQuery,
                                    continueOnError,
                                    isObjectPath,
                                    depSearchProps,
                                    null);
                        }
                    } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                            && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                            && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                        // Disk-to-chassis direction. A path without a Tag key, or a Tag that
                        // parseTag rejects (returns null), yields an empty result.
                        CIMProperty<?> tagProp = objectName.getKey("Tag");
                        if (null != tagProp) {
                            String tagVal = (String) tagProp.getValue();
                            int[] deviceIDValues = PDEVInfoEntry.parseTag(tagVal, null);
                            if (null != deviceIDValues) {
                                String chassisLocation = null;
                                try {
                                    // The serial number comes from the Tag string and the first
                                    // two parsed device values select the location. A lookup
                                    // failure is only logged, leaving chassisLocation null, so the
                                    // request still succeeds with no results.
                                    ChassisInfo info = ChassisInfo.getChassisInfo(ProviderLibs.getSerialFromString(tagVal));
                                    chassisLocation = info.getChassisLocation(deviceIDValues[0], deviceIDValues[1]);
                                } catch (WBEMException we) {
                                    mLogger.log(
                                            Level.SEVERE,
                                            "Error getting ChassisInfo",
                                            we);
                                }
                                if (null != chassisLocation) {
                                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                                    if (isObjectPath) {
                                        // Only the chassis endpoint is returned, built from the
                                        // disk path, the device's cached object and the chassis
                                        // location.
                                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject(), String.valueOf(chassisLocation)));
                                    } else {
                                        iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject(), String.valueOf(chassisLocation)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Done is called only when no delegate has taken over finishing the iterator.
            if (null != iter && needToCloseIter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The iterator may be null, so the exception is still rethrown even when there is
            // nowhere to record it.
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

    /**
     * Method that performs the CIM requests
     * enumerateInstances and enumerateObjectPaths
     *
     * @see BaseAssocInstrumentation.enumerate(CustomCloseableIterator<?>,
     * CIMObjectPath,String[],String,String,boolean,boolean,Hashtable<String,Object>,ReferenceInfo)
     * {@inheritDoc}
     */
    @Override
    public void enumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath op,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath,
            Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo)
            throws WBEMException {
        // Enumeration walks every known managed device, with no filtering by the op argument.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            // A single wrapper around the caller's iterator is shared by the callbacks of every
            // device.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            for (Iterator<RMIObjectMapping> iterator = devices.iterator(); iterator.hasNext();) {
                RMIObjectMapping device = iterator.next();
                // The base path for the generated references is the op passed to enumerate, and no
                // ReferenceInfo is used.
                Callback<PDEVInfoEntry> callback = new Callback<>(deviceIter, isObjectPath, null, op, propertyList);
                // Passes -1 and null for every filter, whereas refEnumerate supplies a chassis ID
                // in the fifth argument to limit the disks.
                PDEVInfoEntry.getPDEVInfoEntry(
                        device.getRMIObject(),
                        callback,
                        -1,
                        -1,
                        null,
                        -1,
                        -1);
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
            // Runs after the catch blocks as well, but they have already closed the iterator, so
            // done is reached only on success.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Method that performs the CIM request getInstance {@inheritDoc}
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {
        try {
            String dkuPropName = getReference1PropertyName();
            // Either reference key may be absent. In that case the value stays null and the method
            // falls through to CIM_ERR_NOT_FOUND at the end.
            CIMObjectPath opDKU = (op.getKey(dkuPropName) != null) ? (CIMObjectPath) op.getKey(dkuPropName).getValue() : null;
            String pdPropName = getReference2PropertyName();
            CIMObjectPath opPD = (op.getKey(pdPropName) != null) ? (CIMObjectPath) op.getKey(pdPropName).getValue() : null;
            if (null != opPD && null != opDKU) {
                // Both endpoints must exist. Errors from these lookups propagate unchanged through
                // the WBEMException catch.
                CIMInstance instDKU = this.getReference1Instrumentation().getInstance(opDKU, new String[0]);
                CIMInstance instPD = this.getReference2Instrumentation().getInstance(opPD, new String[0]);
                // Replaces the caller's reference paths with the canonical paths of the fetched
                // instances, and drops the instances, which are only needed for existence.
                opPD = instPD.getObjectPath();
                instPD = null;
                opDKU = instDKU.getObjectPath();
                instDKU = null;
                String dkuTag = (String) (opDKU.getKey("Tag").getValue());
                String pdTag = (String) (opPD.getKey("Tag").getValue());
                if (dkuTag != null && pdTag != null) {
                    // The chassis ID is the trailing part of the chassis Tag after the separator
                    // character; getReference2SearchProperties derives the same value.
                    String chassisID = ProviderLibs.getEndString(dkuTag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opPD, "Tag");
                    int[] deviceIDValues = PDEVInfoEntry.parseTag(pdTag, null);
                    if (null != deviceIDValues) {
                        PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                        // The association holds only when the disk's own entry reports the same
                        // chassis location as the chassis named in the request.
                        if (null != entry && chassisID.equals(entry.getChassisLocation())) {
                            return this.generateInstance(op, propertyList, opDKU, opPD);
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when a key is missing, a Tag is null or unparseable, no entry is found, or the
        // locations differ.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * @see BaseAssocInstrumentation.getReference2SearchProperties(CIMObjectPath)
     * {@inheritDoc}
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
        // Builds the filter handed to PhysicalDiskInstrumentation.enumerate. SystemName holds the
        // whole chassis Tag and ChassisLocation holds its trailing part. A path without a Tag
        // gives an empty table, which still counts as expected values there. CDevNum and RDevNum
        // are never set, so those filters stay at -1.
        Hashtable<String, Object> ret = new Hashtable<>();
        CIMProperty<?> tagProp = opRef1.getKey("Tag");
        if (null != tagProp) {
            String tag = (String) tagProp.getValue();
            ret.put("SystemName", tag);
            // If this doesn't get set, we will have to do full enumeration of the PhysicalDisks.
            String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            ret.put("ChassisLocation", chassisID);
        }
        return ret;
    }

    /**
     * Method that performs the CIM requests references and
     * referenceNames
     *
     * @see BaseAssocInstrumentation.refEnumerate(CustomCloseableIterator<?>,
     * CIMObjectPath,CIMObjectPath,String,String[],String,String,boolean,boolean)
     * {@inheritDoc}
     */
    @Override
    public void refEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String role,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath)
            throws WBEMException {
        // Same error handling as assocEnumerate: the exception is recorded on the iterator, the
        // iterator is closed, and a WBEMException is rethrown.
        try {
            boolean needToCloseIter = true;
            if (null != assocName) {
                if ("HITACHI_PhysicalDiskDKU".equalsIgnoreCase(assocName.getObjectName())) {
                    // References take only a role, so resultRole is not checked in either
                    // direction.
                    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                            && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                        CIMInstance dkuInst = null;
                        try {
                            dkuInst = this.getReference1Instrumentation().getInstance(objectName, new String[0]);
                        } catch (WBEMException e) {
                            if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                                throw e;
                            }
                        }
                        // A missing chassis, a missing Tag or a Tag with no chassis ID each give
                        // an empty result that is marked done.
                        if (null != dkuInst) {
                            CIMObjectPath opDKU = dkuInst.getObjectPath();
                            CIMProperty<?> tagProp = opDKU.getKey("Tag");
                            if (null != tagProp) {
                                String tag = (String) tagProp.getValue();
                                String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                                if (null != chassisID) {
                                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opDKU, "Tag");
                                    // From here the callback streams results straight into the
                                    // caller's iterator, and done is not called in this method.
                                    needToCloseIter = false;
                                    // The chassis path serves as the base path, so generated
                                    // references take its scheme, host and namespace.
                                    Callback<PDEVInfoEntry> callback = new Callback<>(iter, isObjectPath, null, opDKU, propertyList);
                                    PDEVInfoEntry.getPDEVInfoEntry(
                                            device.getRMIObject(),
                                            callback,
                                            -1,
                                            -1,
                                            chassisID,
                                            -1,
                                            -1);
                                }
                            }
                        }
                    } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                            && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                        // The disk must exist before any reference is built; otherwise the result
                        // is empty.
                        if (getReference2Instrumentation().instanceExists(objectName)) {
                            CIMProperty<?> tagProp = objectName.getKey("Tag");
                            if (null != tagProp) {
                                String tagVal = (String) tagProp.getValue();
                                int[] deviceIDValues = PDEVInfoEntry.parseTag(tagVal, null);
                                if (null != deviceIDValues) {
                                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                                    RMIObjectCache rmiObj = device.getRMIObject();
                                    PDEVInfoEntry entry = PDEVInfoEntry.find(rmiObj, deviceIDValues[0], deviceIDValues[1]);
                                    // An entry without a chassis location belongs to no chassis,
                                    // so no reference is produced for it.
                                    if (null != entry && null != entry.getChassisLocation()) {
                                        // Both endpoints are generated from the same entry, so the
                                        // reference matches what the chassis-side direction
                                        // produces for that disk.
                                        CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(objectName, rmiObj, entry.getChassisLocation());
                                        CIMObjectPath opPD = getReference2Instrumentation().generateObjectPath(objectName, entry);
                                        if (isObjectPath) {
                                            iter.add(generateObjectPath(objectName, opDKU, opPD));
                                        } else {
                                            iter.add(generateInstance(objectName, propertyList, opDKU, opPD));
                                        }
                                    }
                                }
                            }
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

    /**
     * Inner class to translate data objects
     */
    private class Callback<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E> {

        protected Callback(CustomCloseableIterator<?> iter,
                boolean isObjectPath,
                ReferenceInfo refInfo,
                CIMObjectPath op,
                String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Called for each streamed entry. It returns false once the iterator is closed and true
         * otherwise, including after an error that closed it during this call; the following call
         * then returns false.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if (mIter.isClosed()) {
                ret = false;
            } else {
                try {
                    PDEVInfoEntry entry = item;
                    // Disks with no chassis location are skipped, and true is returned so
                    // streaming continues.
                    if (null == entry.getChassisLocation()) {
                        return ret;
                    }
                    // Each entry is mapped back to its own device by serial number rather than by
                    // the device being enumerated. A missing mapping becomes a WBEMException that
                    // closes the iterator below.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber());
                    if (null == device) {
                        throw new WBEMException("could not locate managed device: " + entry.getSerialNumber());
                    }
                    RMIObjectCache rmiObj = device.getRMIObject();
                    CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(mOP, rmiObj, String.valueOf(entry.getChassisLocation()));
                    CIMObjectPath opPD = getReference2Instrumentation().generateObjectPath(mOP, entry);
                    if (mIsObjectPath) {
                        mIter.add(generateObjectPath(mOP, opDKU, opPD));
                    } else {
                        mIter.add(generateInstance(mOP, mPropertyList, opDKU, opPD));
                    }
                } catch (WBEMException we) {
                    // Errors are not thrown out of the callback. They are recorded on the
                    // iterator, which is then closed.
                    mIter.setException(we);
                    mIter.close();
                } catch (Exception e) {
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            return ret;
        }
    }
}
