/*
 * Serves the HITACHI_DiskDriveDiskDriveView association, which links a HITACHI_DiskDrive to the
 * HITACHI_DiskDriveView of the same drive. Both ends are produced by the two referenced
 * instrumentations from the same PDEVInfoEntry, so an association always joins the two views of
 * one drive. enumerate streams every drive entry of every managed device through the inner
 * callback. assocEnumerate, refEnumerate and getInstance read the system name and device ID keys
 * from a given path, parse the device ID into two numbers, and look the entry up with
 * PDEVInfoEntry.find. Every public method records failures on the iterator, if one is present,
 * closes it and rethrows them as WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class DiskDriveDiskDriveViewInstrumentation extends
        BaseAssocInstrumentation {

    /**
     * Receives drive entries one at a time from PDEVInfoEntry.getPDEVInfoEntry and turns each into
     * an association path or instance. It uses the enclosing instrumentation's two reference
     * instrumentations to build both ends.
     */
    public class CallbackIMPL<E extends PDEVInfoEntry> extends
            IteratorCallbackIMPL<E> {

        public CallbackIMPL(CustomCloseableIterator<?> iter,
                boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
                String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Returns false when the iterator is already closed or when building the association
         * failed, and true otherwise.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;

            // Once the iterator is closed, whether by an earlier failure or by the consumer,
            // nothing more is added to it.
            if (!mIter.isClosed()) {
                try {
                    PDEVInfoEntry entry = (PDEVInfoEntry) item;
                    // Both ends are built from the same entry, so the disk drive path and the view
                    // path always name the same physical drive.
                    CIMObjectPath opDiskDrive = DiskDriveDiskDriveViewInstrumentation.this
                            .getReference1Instrumentation()
                            .generateObjectPath(mOP, entry);

                    CIMObjectPath opDDView = DiskDriveDiskDriveViewInstrumentation.this
                            .getReference2Instrumentation()
                            .generateObjectPath(mOP, entry);

                    if (mIsObjectPath) {
                        mIter.add(DiskDriveDiskDriveViewInstrumentation.this
                                .generateObjectPath(mOP, opDiskDrive,
                                        opDDView));
                    } else {
                        mIter.add(DiskDriveDiskDriveViewInstrumentation.this
                                .generateInstance(mOP, mPropertyList,
                                        opDiskDrive, opDDView));
                    }
                } catch (Throwable thrown) {
                    // The failure is stored on the iterator and the iterator is closed, so later
                    // calls see isClosed and return false without adding anything.
                    WBEMException we = new WBEMException(
                            WBEMException.CIM_ERR_FAILED, thrown.toString(),
                            null, thrown);
                    mIter.setException(we);
                    mIter.close();
                    ret = false;
                }
            } else {
                ret = false;
            }

            return ret;
        }

    }

    /**
     * Passes the association class name and then, for each end, its class name, its role name and
     * the instrumentation instance for that class, which is looked up by fully qualified name.
     */
    protected DiskDriveDiskDriveViewInstrumentation() {
        super("HITACHI_DiskDriveDiskDriveView",
                "HITACHI_DiskDrive",
                "Antecedent",
                BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation"),
                "HITACHI_DiskDriveView",
                "Dependent",
                BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
    }

    /**
     * Adds the disk drive or disk drive view associated with the given object
     * to the iterator, as an object path or an instance.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        try {
            // Only a request for this association class, compared case-insensitively, is answered;
            // any other request adds nothing but still marks the iterator done.
            if (null != assocName
                    && "HITACHI_DiskDriveDiskDriveView"
                            .equalsIgnoreCase(assocName.getObjectName())) {
                // lookup the association instances
                String deviceID = null;
                String sysName = null;
                RMIObjectMapping device;

                // Set when the source object is the view, so that the opposite end, the disk
                // drive, is returned; a disk drive source returns the view.
                boolean returnDiskDrive = false;
                // The disk drive branch needs role to be null or Antecedent, resultRole to be null
                // or Dependent, and the drive to exist according to its own instrumentation.
                if (objectName.getObjectName().equalsIgnoreCase(
                        getReference1ClassName())
                        && (null == role || role
                                .equalsIgnoreCase("Antecedent"))
                        && (null == resultRole || resultRole
                                .equalsIgnoreCase("Dependent"))
                        && getReference1Instrumentation().instanceExists(
                                objectName)) {
                    device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "SystemName");
                    // A missing key and a key with a null value both leave deviceID null, which
                    // stops the lookup below without an error.
                    deviceID = null != objectName
                            .getKey("DeviceID")
                            && null != objectName.getKey(
                                    "DeviceID").getValue() ? (String) objectName
                            .getKey("DeviceID").getValue()
                            : null;
                    sysName = null != objectName
                            .getKey("SystemName")
                            && null != objectName.getKey(
                                    "SystemName")
                                    .getValue() ? (String) objectName.getKey(
                            "SystemName").getValue()
                            : null;
                } else if (objectName.getObjectName().equalsIgnoreCase(
                        getReference2ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference2PropertyName()))
                        && (null == resultRole || resultRole
                                .equalsIgnoreCase(getReference1PropertyName()))
                        && getReference2Instrumentation().instanceExists(
                                objectName)) {
                    // View paths carry the drive's identity under the DDSystemName and DDDeviceID
                    // keys instead of SystemName and DeviceID.
                    device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "DDSystemName");
                    deviceID = null != objectName
                            .getKey("DDDeviceID")
                            && null != objectName.getKey(
                                    "DDDeviceID")
                                    .getValue() ? (String) objectName.getKey(
                            "DDDeviceID").getValue()
                            : null;
                    sysName = null != objectName
                            .getKey("DDSystemName")
                            && null != objectName.getKey(
                                    "DDSystemName")
                                    .getValue() ? (String) objectName.getKey(
                            "DDSystemName").getValue()
                            : null;
                    returnDiskDrive = true;
                } else {
                    // When the source matches neither end's class, role and existence checks,
                    // device stays null and no result is produced.
                    device = null;
                }
                // If we have a valid sysName and deviceID, then continue
                if (null != device && null != deviceID && null != sysName
                        && sysName.equals(device.getStorageSystemName())) {
                    // parseDeviceID yields the two numbers that identify a drive, or null when the
                    // ID cannot be parsed, in which case nothing is returned.
                    int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deviceID);
                    if (null != deviceIDValues) {

                        // find looks the drive up on the device's RMI object by those two numbers
                        // and returns null when no such drive exists.
                        PDEVInfoEntry entry = PDEVInfoEntry.find(device
                                .getRMIObject(), deviceIDValues[0],
                                deviceIDValues[1]);
                        if (entry != null) {

                            // For example, a HITACHI_DiskDriveView source sets returnDiskDrive, so
                            // the first reference instrumentation builds the HITACHI_DiskDrive
                            // from the same entry.
                            if (returnDiskDrive) {
                                if (isObjectPath) {
                                    iter
                                            .add(getReference1Instrumentation()
                                                    .generateObjectPath(
                                                            objectName, entry));
                                } else {
                                    iter
                                            .add(getReference1Instrumentation()
                                                    .generateInstance(
                                                            objectName,
                                                            propertyList, entry));
                                }
                            } else {
                                if (isObjectPath) {
                                    iter
                                            .add(getReference2Instrumentation()
                                                    .generateObjectPath(
                                                            objectName, entry));
                                } else {
                                    iter
                                            .add(getReference2Instrumentation()
                                                    .generateInstance(
                                                            objectName,
                                                            propertyList, entry));
                                }
                            }
                        }
                    }
                }
            }
            // done is called even when nothing matched, so the consumer gets a finished, empty
            // result rather than waiting.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The error is recorded on the iterator and the iterator closed before rethrowing, so
            // the consumer and the caller both see it.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Adds an association for every disk drive of every managed device to the
     * iterator, as an object path or an instance.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            // Every known device mapping is visited; expectedValues is not consulted in this
            // method.
            Collection<RMIObjectMapping> devices = RMIObjectMapping
                    .getAllRMIObjectMappings();
            // One wrapper around iter is created here and is shared by the callbacks of every
            // device.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            for (RMIObjectMapping device : devices) {
                CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(
                        deviceIter, isObjectPath, refInfo, op, propertyList);
                // Feeds each drive entry of this device to the callback's returnItem, which adds
                // one association per entry.
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(),
                        callback);
            }

        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Runs after both success and failure. done is only called if no error has closed the
            // iterator, so an error is never masked by a later done.
            if (null != iter) {
                if (!iter.isClosed()) {
                    iter.done();
                }
            }
        }
    }

    /**
     * Returns the association instance named by op, or throws a
     * CIM_ERR_NOT_FOUND exception if both references do not name the same
     * existing disk drive.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {
        try {
            // The association's two reference keys, named by the role properties, hold the object
            // paths of the two ends.
            String cpnDDView = getReference2PropertyName();
            CIMObjectPath opDDView = null != op.getKey(cpnDDView) ? (CIMObjectPath) op
                    .getKey(cpnDDView).getValue()
                    : null;
            String cpnDiskDrive = getReference1PropertyName();
            CIMObjectPath opDiskDrive = null != op.getKey(cpnDiskDrive) ? (CIMObjectPath) op
                    .getKey(cpnDiskDrive).getValue()
                    : null;

            // Both referenced objects must exist according to their own instrumentations before
            // their keys are compared.
            if (null != opDiskDrive
                    && null != opDDView
                    && getReference1Instrumentation().instanceExists(
                            opDiskDrive)
                    && getReference2Instrumentation().instanceExists(opDDView)) {
                // The device is taken from the disk drive end; the view end's system name must
                // then match it through the check below.
                RMIObjectMapping device = ProviderLibs
                        .getManagedDeviceFromObjectPath(opDiskDrive,
                                "SystemName");
                String ddViewDeviceID = null != opDDView
                        .getKey("DDDeviceID")
                        && null != opDDView.getKey(
                                "DDDeviceID").getValue() ? (String) opDDView
                        .getKey("DDDeviceID").getValue()
                        : null;
                String ddViewSystemName = null != opDDView
                        .getKey("DDSystemName")
                        && null != opDDView.getKey(
                                "DDSystemName").getValue() ? (String) opDDView
                        .getKey("DDSystemName").getValue()
                        : null;
                String diskDriveDeviceID = null != opDiskDrive
                        .getKey("DeviceID")
                        && null != opDiskDrive.getKey(
                                "DeviceID").getValue() ? (String) opDiskDrive
                        .getKey("DeviceID").getValue()
                        : null;
                String diskDriveSystemName = null != opDiskDrive
                        .getKey("SystemName")
                        && null != opDiskDrive.getKey(
                                "SystemName").getValue() ? (String) opDiskDrive
                        .getKey("SystemName").getValue()
                        : null;

                // Both ends must agree on system name and device ID, and that system name must be
                // the device's. For example, a view whose DDDeviceID differs from the drive's
                // DeviceID yields CIM_ERR_NOT_FOUND.
                if (null != diskDriveSystemName
                        && null != ddViewSystemName
                        && null != diskDriveDeviceID
                        && null != ddViewDeviceID
                        && diskDriveSystemName.equals(ddViewSystemName)
                        && diskDriveDeviceID.equals(ddViewDeviceID)
                        && diskDriveSystemName.equals(device
                                .getStorageSystemName())) {
                    int[] deviceIDValues = PDEVInfoEntry
                            .parseDeviceID(diskDriveDeviceID);
                    if (null != deviceIDValues) {
                        PDEVInfoEntry entry = PDEVInfoEntry.find(device
                                .getRMIObject(), deviceIDValues[0],
                                deviceIDValues[1]);
                        if (entry != null) {
                            // The reference paths are rebuilt from the entry instead of reusing
                            // the ones given, so the returned instance carries paths in the same
                            // form enumerate produces.
                            opDiskDrive = getReference1Instrumentation()
                                    .generateObjectPath(op, entry);
                            opDDView = getReference2Instrumentation()
                                    .generateObjectPath(op, entry);
                            return generateInstance(op, propertyList,
                                    opDiskDrive, opDDView);
                        }
                    }
                }

            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }

        // Reached for any missing key, mismatch, unparsable device ID or unknown drive.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Adds the association that refers to the given disk drive or disk drive
     * view through the given role to the iterator, as an object path or an
     * instance.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        try {
            // As in assocEnumerate, only a request for this association class does any lookup;
            // otherwise the iterator is just marked done.
            if (null != assocName
                    && "HITACHI_DiskDriveDiskDriveView"
                            .equalsIgnoreCase(assocName.getObjectName())) {
                // lookup the association instances
                String deviceID = null;
                String sysName = null;
                RMIObjectMapping device;
                // The disk drive branch needs role to be null or the disk drive's role name;
                // resultRole plays no part, because the association itself is returned.
                if (objectName.getObjectName().equalsIgnoreCase(
                        getReference1ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference1PropertyName()))
                        && getReference1Instrumentation().instanceExists(
                                objectName)) {
                    device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "SystemName");
                    deviceID = null != objectName
                            .getKey("DeviceID")
                            && null != objectName.getKey(
                                    "DeviceID").getValue() ? (String) objectName
                            .getKey("DeviceID").getValue()
                            : null;
                    sysName = null != objectName
                            .getKey("SystemName")
                            && null != objectName.getKey(
                                    "SystemName")
                                    .getValue() ? (String) objectName.getKey(
                            "SystemName").getValue()
                            : null;
                } else if (objectName.getObjectName().equalsIgnoreCase(
                        getReference2ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference2PropertyName()))
                        && getReference2Instrumentation().instanceExists(
                                objectName)) {
                    // The view end is identified through its DDSystemName and DDDeviceID keys.
                    device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "DDSystemName");
                    deviceID = null != objectName
                            .getKey("DDDeviceID")
                            && null != objectName.getKey(
                                    "DDDeviceID")
                                    .getValue() ? (String) objectName.getKey(
                            "DDDeviceID").getValue()
                            : null;
                    sysName = null != objectName
                            .getKey("DDSystemName")
                            && null != objectName.getKey(
                                    "DDSystemName")
                                    .getValue() ? (String) objectName.getKey(
                            "DDSystemName").getValue()
                            : null;
                } else {
                    device = null;
                }
                // If we have a valid sysName and deviceID, then continue
                if (null != device && null != deviceID && null != sysName
                        && sysName.equals(device.getStorageSystemName())) {
                    // The device ID must parse into its two numbers and name an existing drive on
                    // the device, or nothing is added.
                    int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deviceID);
                    if (null != deviceIDValues) {

                        PDEVInfoEntry entry = PDEVInfoEntry.find(device
                                .getRMIObject(), deviceIDValues[0],
                                deviceIDValues[1]);
                        if (entry != null) {
                            // Both ends are rebuilt from the found entry, so the same association
                            // is returned whichever end the request started from.
                            CIMObjectPath opDiskDrive = getReference1Instrumentation()
                                    .generateObjectPath(objectName, entry);
                            CIMObjectPath opDDview = getReference2Instrumentation()
                                    .generateObjectPath(objectName, entry);
                            if (isObjectPath) {
                                iter.add(generateObjectPath(objectName,
                                        opDiskDrive, opDDview));
                            } else {
                                iter.add(generateInstance(objectName,
                                        propertyList, opDiskDrive, opDDview));
                            }
                        }
                    }
                }
            }
            // Marks the result complete even when no association was found.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The error is stored on the iterator and the iterator closed before the exception is
            // rethrown.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }

}
