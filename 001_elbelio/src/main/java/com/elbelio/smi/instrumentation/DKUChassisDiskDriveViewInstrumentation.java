/*
 * Answers CIM queries for the association between DKU chassis and disk drive views, where each
 * disk drive entry is linked to the chassis recorded as its chassis location. Association and
 * reference traversal start from either end. From a chassis, its tag selects the disk drives. From
 * a disk drive, the device ID and the owning device select the chassis location. Full enumeration
 * walks every managed device's disk entries through the inner Callback, which turns each entry
 * into one association path or instance. Every public method either completes the result iterator
 * or records a WBEMException on it, closes it and rethrows.
 */
package com.elbelio.smi.instrumentation;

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
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Instrumentation provider for the HITACHI_DKUChassisDiskDriveView class.
 */
public class DKUChassisDiskDriveViewInstrumentation extends BaseAssocInstrumentation {

    /**
     * Per-entry sink handed to PDEVInfoEntry.getPDEVInfoEntry; each delivered disk entry becomes
     * one association, written to the iterator it was built with.
     */
    private class Callback<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E> {

        /**
         * Constructor for a callback object.
         */
        protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Returns false only when the iterator is already closed. A failure while building the
         * item closes the iterator with the error attached but still returns true.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if (mIter.isClosed()) {
                ret = false;
            } else {
                try {
                    PDEVInfoEntry entry = item;
                    // The DKU end is rebuilt from the entry itself: the device mapping comes from
                    // the entry's serial number and the chassis ID from its chassis location.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber());
                    CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(mOP, device.getRMIObject(),
                            String.valueOf(entry.getChassisLocation()));
                    // The disk drive view end is generated directly from the entry, so both
                    // references describe the same physical drive.
                    CIMObjectPath opPD = getReference2Instrumentation().generateObjectPath(mOP, entry);
                    if (mIsObjectPath) {
                        mIter.add(generateObjectPath(mOP, opDKU, opPD));
                    } else {
                        mIter.add(generateInstance(mOP, mPropertyList, opDKU, opPD));
                    }
                } catch (Exception e) {
                    // Any exception, checked or not, is reported as CIM_ERR_FAILED on the iterator
                    // instead of escaping the callback.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            return ret;
        }
    }

    /**
     * Constructor for this object.
     */
    protected DKUChassisDiskDriveViewInstrumentation() {
        super("HITACHI_DKUChassisDiskDriveView", "HITACHI_DKUChassis", "GroupComponent",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"), "HITACHI_DiskDriveView", "PartComponent",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
    }

    /**
     * Method to handle assoc names for the assoc type this provider is
     * responsible for.
     *
     * @param iter          The iterator to populate. This object MUST be
     *                      closed, or an exception thrown.
     * @param assocName     The type of assoc we're calc-ing for.
     * @param objectName    The source object. This can either be a DKU
     *                      chassis or a disk drive view.
     * @param resultClass   If specified, then only traverse to objects of the
     *                      specified type.
     * @param role          If specified, then only traverse over/to the
     *                      specified relationships with this value.
     * @param resultRole    If specified, then traverse over/to the specified
     *                      relationships for the specified value.
     * @param isObjectPath  True if object path, false if only instance.
     * @throws WBEMException        If an exception occurs.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role,
            String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            boolean needToCloseIter = true;
            // When assocName is null or names another association, neither branch runs and the
            // iterator is only completed.
            if (null != assocName && "HITACHI_DKUChassisDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
                // The branch is chosen by the source class and the roles. For example, a DKU
                // source with role GroupComponent and resultRole PartComponent takes this branch.
                // A disk drive source with role PartComponent takes the next one. A DKU source
                // with role PartComponent matches neither and yields no items.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                        && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    //The source object is the DKU
                    CIMInstance dkuInst = null;
                    // A chassis that does not exist is treated as an empty result; only other
                    // errors propagate.
                    try {
                        dkuInst = getReference1Instrumentation().getInstance(objectName, new String[0]);
                    } catch (WBEMException e) {
                        if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                            throw e;
                        }
                    }
                    if (null != dkuInst) {
                        CIMObjectPath opDKU = dkuInst.getObjectPath();
                        // The DKU Tag key is used unchanged as the DDSystemName the disk drive
                        // views must match. A path without a Tag key produces nothing.
                        CIMProperty<?> tagProp = opDKU.getKey("Tag");
                        if (null != tagProp) {
                            String tag = (String) tagProp.getValue();
                            Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
                            depSearchProps.put("DDSystemName", tag);
                            CIMObjectPath depOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                    getReference2ClassName(), null);
                            // The disk drive view enumerate receives this iterator and completes
                            // or closes it itself, so the done() call at the end of this block is
                            // skipped.
                            needToCloseIter = false;
                            getReference2Instrumentation().enumerate(iter, depOP, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, depSearchProps,
                                    null);
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                        && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    //The source object is the disk
                    CIMProperty<?> ddvID = objectName.getKey("DDDeviceID");
                    if (null != ddvID) {
                        // parseDeviceID returns null for an ID it cannot read, and that disk then
                        // has no associated chassis; the two values are used as the lookup pair
                        // for the chassis location.
                        int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) ddvID.getValue());
                        if (null != deviceIDValues) {
                            String chassisLocation;
                            // The owning storage device is resolved from the disk drive view's
                            // DDSystemName key.
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "DDSystemName");
                            try {
                                ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());
                                chassisLocation = info.getChassisLocation(deviceIDValues[0], deviceIDValues[1]);
                            } catch (WBEMException we) {
                                // A ChassisInfo failure is logged and treated as "no chassis"
                                // rather than failing the whole request.
                                mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
                                chassisLocation = null;
                            }
                            // At most one chassis is added for a disk, either as an object path or
                            // as a filtered instance depending on isObjectPath.
                            if (null != chassisLocation) {
                                if (isObjectPath) {
                                    iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject(), String.valueOf(chassisLocation)));
                                } else {
                                    iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject(), String.valueOf(chassisLocation)));
                                }
                            }
                        }
                    }
                }
                if (null != iter && needToCloseIter) {
                    iter.done();
                }
            }
        } catch (WBEMException we) {
            // Errors are attached to the iterator before the iterator is closed, so a consumer
            // sees why the stream ended; the exception is also rethrown to the caller.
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
        // Reached on every path that does not throw, including when assocName names another
        // association.
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Enumerates instances of the HITACHI_DKUChassisDiskDriveView class.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        try {
            // Callbacks of all devices write through deviceIter, a single wrapper around iter,
            // while iter itself is completed only in the finally block.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            for (RMIObjectMapping device : devices) {
                Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(deviceIter, isObjectPath, null, op, propertyList);
                // Passes -1 and null for every filter argument. The same call in refEnumerate
                // passes a chassis ID in the null slot to narrow the entries.
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback,
                        -1, -1, null, -1, -1);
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
            // Skipped when a callback or a catch block already closed the iterator after an error.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * The method to be used with getInstance
     * {@inheritDoc}
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        try {
            String dkuPropName = getReference1PropertyName();
            // Both references are expected as object path values of the GroupComponent and
            // PartComponent keys; a missing key leaves the path null and the request ends as not
            // found.
            CIMObjectPath dkuOP = (op.getKey(dkuPropName) != null) ? (CIMObjectPath) op.getKey(dkuPropName).getValue() : null;
            String ddvPropName = getReference2PropertyName();
            CIMObjectPath ddvOP = (op.getKey(ddvPropName) != null) ? (CIMObjectPath) op.getKey(ddvPropName).getValue() : null;
            // Both referenced objects must exist on their own before the link between them is
            // checked.
            if (null != ddvOP && null != dkuOP && getReference1Instrumentation().instanceExists(dkuOP) && getReference2Instrumentation().instanceExists(ddvOP)) {
                String dkuTag = (String) dkuOP.getKey("Tag").getValue();
                String deviceID = (String) ddvOP.getKey("DDDeviceID").getValue();
                // The tag is split into the storage serial and the chassis ID; if either cannot be
                // extracted, the result is not found.
                String serial = ProviderLibs.getSerialFromString(dkuTag);
                String chassisID = ProviderLibs.getEndString(dkuTag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                if (null != serial && null != chassisID) {
                    int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deviceID);
                    if (null != deviceIDValues) {
                        PDEVInfoEntry entry = PDEVInfoEntry.find(RMIObjectMapping.getRMIObjectMapping(serial).getRMIObject(),
                                deviceIDValues[0], deviceIDValues[1]);
                        // The pair is valid only when the disk entry's recorded chassis location
                        // equals the chassis ID taken from the tag, compared case-sensitively.
                        if (null != entry && chassisID.equals(entry.getChassisLocation())) {
                            return generateInstance(op, propertyList, dkuOP, ddvOP);
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Every failed check above ends here as CIM_ERR_NOT_FOUND, not as a general failure.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Handle refNames for this class.
     * {@inheritDoc}
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        boolean needToCloseIter = true;
        try {
            // This return still passes through the finally block, so the iterator is completed
            // with no items.
            if (null == assocName
                    || !"HITACHI_DKUChassisDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
                return;
            }
            // Unlike assocEnumerate, only role is checked here, since reference traversal has no
            // result role.
            if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
                    && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                //cop is a DKU
                CIMInstance dkuInst = null;
                try {
                    dkuInst = getReference1Instrumentation().getInstance(objectName, new String[0]);
                } catch (WBEMException e) {
                    if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                        throw e;
                    }
                }
                // A missing chassis gives an empty result, as in assocEnumerate; the serial and
                // chassis ID come from the tag in the same way as in getInstance.
                if (null != dkuInst) {
                    CIMObjectPath opDKU = dkuInst.getObjectPath();
                    CIMProperty<?> tagProp = opDKU.getKey("Tag");
                    String tag = (String) tagProp.getValue();
                    String serial = ProviderLibs.getSerialFromString(tag);
                    String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    if (null != serial && null != chassisID) {
                        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
                        if (null != device) {
                            // The callback writes into this iterator and the iterator is not
                            // completed in finally for this path; the callback uses the chassis
                            // path as its template for generated paths.
                            needToCloseIter = false;
                            Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(iter, isObjectPath, null, opDKU, propertyList);
                            // Filters the disk entries of the device by chassis ID, so only drives
                            // located in this chassis reach the callback.
                            PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback,
                                    -1, -1, chassisID, -1, -1);
                        }
                    } else {
                        // Logged when the tag yields no serial or chassis ID; the iterator is then
                        // completed empty in finally.
                        mLogger.log(Level.SEVERE, "Could not find device: {0}", tag);
                    }
                }
            } else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
                    && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                //cop is a PD
                if (getReference2Instrumentation().instanceExists(objectName)) {
                    // The device is taken from DDSystemName, and the disk entry is found by the
                    // parsed device ID pair.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "DDSystemName");
                    CIMProperty<?> ddvIDProp = objectName.getKey("DDDeviceID");
                    int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) ddvIDProp.getValue());
                    if (null != deviceIDValues) {
                        PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                        // A drive with no recorded chassis location produces no association.
                        if (null != entry && null != entry.getChassisLocation()) {
                            CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject(), entry.getChassisLocation());
                            CIMObjectPath opDDV = getReference2Instrumentation().generateObjectPath(objectName, entry);
                            if (isObjectPath) {
                                iter.add(generateObjectPath(objectName, opDKU, opDDV));
                            } else {
                                iter.add(generateInstance(objectName, propertyList, opDKU, opDDV));
                            }
                        }
                    }
                }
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
            if (null != iter && needToCloseIter) {
                iter.done();
            }
        }
    }
}
