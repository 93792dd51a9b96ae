/*
 * Implements the CIM association that links array groups to disk drive views, pairing each array
 * group with the disk drive views whose PDEV entries carry the same fb4 and pg values. The
 * constructor hands the class names, the reference property names and the two endpoint
 * instrumentations to the base class, and every method reads them back through the getReference1
 * and getReference2 accessors. assocEnumerate and refEnumerate can start from either endpoint.
 * From an array group they parse fb4 and pg out of its DeviceID and filter the device's PDEV
 * entries; from a disk drive view they parse its DDDeviceID, find one PDEV entry and then its
 * ChassisArrayGroup. enumerate walks every managed device, and getInstance checks that one given
 * pair of references agrees. Results go into the caller's iterator, which is finished with done()
 * or, on failure, given the exception and closed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Reference 1 is HITACHI_ArrayGroup in the Antecedent role and reference 2 is
 * HITACHI_DiskDriveView in the Dependent role; the role checks below compare against these
 * property names case-insensitively.
 */
public class ArrayGroupDiskDriveViewInstrumentation extends BaseAssocInstrumentation {

    /**
     * The endpoint instrumentations are looked up by fully qualified class name, and the arguments
     * follow the order association name, then class, role property and instrumentation for each
     * reference in turn.
     */
    protected ArrayGroupDiskDriveViewInstrumentation() {
        super("HITACHI_ArrayGroupDiskDriveView",
                "HITACHI_ArrayGroup",
                "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"),
                "HITACHI_DiskDriveView",
                "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation"));
    }

    /**
     * Map the association.
     *
     * @param iter The iterator object used for passing back the results for this operation
     * @param assocName The name of the required association.
     * @param objectName The source object for which associated objects are sought. This SHALL contain a value.
     * @param role If not null, this is the role which the source object must play.
     * @param resultRole If not null, this is the role which the returned objects must satisfy.
     * @throws WBEMException
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath) throws WBEMException {
        // The whole walk sits inside this try so that any failure, checked or not, is first
        // recorded on iter and then rethrown to the caller.
        try {
            // Only this association name is served; a null or different name produces no results,
            // but the iterator is still marked done.
            if ((null != assocName) &&
                    "HITACHI_ArrayGroupDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
                // This branch runs when the source is an array group, the role is Antecedent or
                // unspecified, and the result role is Dependent or unspecified. A null objectName
                // raises a NullPointerException here, which the outer catch turns into
                // CIM_ERR_FAILED.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
                        (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    // Start off with the object name being the array group
                    CIMInstance instArrayGroup = null;
                    try {
                        // The fetch with an empty property list serves as an existence check and
                        // supplies the path whose keys are used below. CIM_ERR_NOT_FOUND is
                        // swallowed so that a missing array group gives an empty result; any other
                        // error propagates.
                        instArrayGroup = getReference1Instrumentation().getInstance(objectName, new String[0]);
                    } catch (WBEMException e) {
                        if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                            throw e;
                        }
                    }
                    if (null != instArrayGroup) {
                        CIMObjectPath opArrayGroup = instArrayGroup.getObjectPath();
                        // The managed device is resolved from the SystemName key of the fetched
                        // path, not from the caller's objectName.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opArrayGroup, "SystemName");
                        String cpvDeviceID = (opArrayGroup.getKey("DeviceID") != null)
                                ? (String) opArrayGroup.getKey("DeviceID").getValue() : null;
                        if (null != cpvDeviceID) {
                            // A value of -1 for either fb4 or pg is treated as unusable, and then
                            // no drive views are returned.
                            Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
                            int fb4 = fbpg[0];
                            int pg = fbpg[1];

                            if ((-1 != fb4) && (-1 != pg)) {
                                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                                // The device's PDEV entries are gathered into the callback's list
                                // with -1, -1 as the last two arguments, and this loop then
                                // filters them in memory.
                                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                                callback = null;

                                PDEVInfoEntry pdev;
                                // poll removes each entry as it is read, so the list is empty
                                // afterwards. Only entries that match both fb4 and pg are kept;
                                // for example, an array group that yields fb4 1 and pg 3 returns
                                // each PDEV entry with fb4 1 and pg 3, and skips an entry with fb4
                                // 1 and pg 4.
                                while (null != (pdev = pdevs.poll())) {
                                    if ((fb4 == pdev.getFb4()) && (pg == pdev.getPg())) {
                                        // isObjectPath chooses between returning bare object paths
                                        // and full instances limited to propertyList.
                                        if (isObjectPath) {
                                            iter.add(getReference2Instrumentation().generateObjectPath(objectName, pdev));
                                        } else {
                                            iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, pdev));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
                        (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    // This is the reverse direction: the source is a disk drive view in the
                    // Dependent role and the result role is Antecedent. Nothing is returned unless
                    // the view exists, and the device is resolved from its DDSystemName key.
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "DDSystemName");
                        CIMProperty<?> ddvID = objectName.getKey("DDDeviceID");
                        if (null != ddvID) {
                            // parseDeviceID turns DDDeviceID into the two ints that find uses as
                            // its lookup key; a null result means the ID could not be parsed, and
                            // the result stays empty.
                            int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) ddvID.getValue());
                            if (null != deviceIDValues) {
                                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                                // A PDEV entry whose fb4 or pg is -1 belongs to no array group, so
                                // at most one array group is returned for each drive view.
                                if (null != entry && -1 != entry.getFb4() && -1 != entry.getPg()) {
                                    ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), entry.getFb4(), entry.getPg(), isObjectPath);
                                    if (null != cag) {
                                        if (isObjectPath) {
                                            iter.add(getReference1Instrumentation().generateObjectPath(objectName, cag));
                                        } else {
                                            iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, cag));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reaching this point without an exception means every match has been added, so the
            // iterator is told the result set is complete.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // A WBEMException is recorded on the iterator, which is then closed, and the exception
            // is also rethrown so the caller sees it both ways.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other throwable is wrapped as CIM_ERR_FAILED, with its text as the message and
            // itself as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Enumerate instances of this class.
     *
     * @param iter The iterator object used for passing back the results for this operation
     * @throws WBEMException
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // The device collection is read before the try, so a failure here propagates directly and
        // never reaches iter.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try {
            // For each device, each PDEV entry with valid fb4 and pg that resolves to a
            // ChassisArrayGroup produces one association; entries without a matching array group
            // are skipped silently.
            for (RMIObjectMapping device : devices) {
                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                callback = null;

                PDEVInfoEntry pdev;
                while (null != (pdev = pdevs.poll())) {
                    int fb4 = pdev.getFb4();
                    int pg = pdev.getPg();

                    if ((-1 != fb4) && (-1 != pg)) {
                        // find is passed true here whatever isObjectPath is, and only the array
                        // group's path is then used to build the association.
                        ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), fb4, pg, true);
                        if (null != cag) {
                            // Both endpoint paths are derived with op as the template, and then
                            // combined into either the association's path or its instance.
                            CIMObjectPath opDDView = getReference2Instrumentation().generateObjectPath(op, pdev);
                            CIMObjectPath opArrayGroup = getReference1Instrumentation().generateObjectPath(op, cag);
                            if (isObjectPath) {
                                iter.add(generateObjectPath(op, opArrayGroup, opDDView));
                            } else {
                                iter.add(generateInstance(op, propertyList, opArrayGroup, opDDView));
                            }
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // Unlike assocEnumerate and refEnumerate, enumerate reports errors only through the
            // iterator and returns normally without rethrowing.
            iter.setException(we);
            iter.close();
            return;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + th, null, th);
            iter.setException(we);
            iter.close();
            return;
        } finally {
            // done is called only when the iterator is still open, so an iterator that was closed
            // on error is not also marked done.
            if ((iter != null) && (!iter.isClosed())) {
                iter.done();
            }
        }
    }

    @Override
    public CIMProperty<?>[] getAdditionalProperties() {
        // These three extra properties are declared with zero values, typed UINT64 for the two
        // addresses and UINT16 for the order index.
        final CIMProperty<?>[] ret = {
            new CIMProperty("BOStartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
            new CIMProperty("BOEndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
            new CIMProperty("BOOrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false)
        };
        return ret;
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {

        try {
            // Each reference key holds an endpoint object path; a missing key leaves that path
            // null, and the request then ends in CIM_ERR_NOT_FOUND.
            final String agPropName = getReference1PropertyName();
            final CIMObjectPath opAG = (op.getKey(agPropName) != null) ? (CIMObjectPath) op.getKey(agPropName).getValue() : null;
            final String ddvPropName = getReference2PropertyName();
            final CIMObjectPath opDDView = (op.getKey(ddvPropName) != null) ? (CIMObjectPath) op.getKey(ddvPropName).getValue() : null;
            if (null != opAG && null != opDDView) {
                final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opAG, "SystemName");

                final String ddvDeviceID = (opDDView.getKey("DDDeviceID") != null) ? (String) opDDView.getKey("DDDeviceID").getValue() : null;
                // DDSystemName counts as present only when both the key and its value are
                // non-null.
                final String ddvSystemName = (opDDView.getKey("DDSystemName") != null) && (opDDView.getKey("DDSystemName").getValue() != null)
                        ? (String) opDDView.getKey("DDSystemName").getValue() : null;
                final String agDeviceID = (null != opAG.getKey("DeviceID")) ? (String) opAG.getKey("DeviceID").getValue() : null;
                final String agSystemName = (null != opAG.getKey("SystemName")) ? (String) opAG.getKey("SystemName").getValue() : null;

                if (ddvDeviceID != null && null != agDeviceID) {
                    // Both system names must be present and equal, and must also match the storage
                    // system name of the device resolved from the array group, so a pair that
                    // spans two systems is rejected.
                    if ((null != ddvSystemName) && (null != agSystemName) &&
                            agSystemName.equals(ddvSystemName) &&
                            ddvSystemName.equals(device.getStorageSystemName())) {
                        // The pair is valid only when the array group's fb4 and pg agree with
                        // those of the PDEV entry found through DDDeviceID. For example, if the
                        // array group's DeviceID gives fb4 2 and pg 5, an entry with fb4 2 and pg
                        // 5 yields the instance, while an entry with pg 6 falls through to
                        // NOT_FOUND.
                        final Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(agDeviceID);
                        int fb4 = fbpg[0];
                        int pg = fbpg[1];
                        if ((-1 != fb4) && (-1 != pg)) {
                            int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(ddvDeviceID);
                            if (null != deviceIDValues) {
                                PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                                if (null != entry && fb4 == entry.getFb4() && pg == entry.getPg()) {
                                    return (generateInstance(op, propertyList, opAG, opDDView));
                                } // else -- not match
                            } // else -- Invalid device id
                        } // else -- Invalid AG device id
                    } // else -- Incorrect system name
                } // else -- Invalid disk drive view device id
            } // else -- NULL CIM Object paths
        } catch (WBEMException we) {
            // A WBEMException passes through unchanged, and any other throwable is wrapped as
            // CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Every failed check above falls through to here, so a pair that does not match is
        // reported as CIM_ERR_NOT_FOUND with the requested path as the message.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath) throws WBEMException {
        // refEnumerate returns the association objects themselves rather than the far endpoints,
        // so only the role filter applies here and there is no result role.
        try {
            if ((null != assocName) &&
                    "HITACHI_ArrayGroupDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
                // The OBJECTNAME is a HITACHI_ArrayGroup object path.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    // Start off with the object name being the array group
                    CIMInstance instArrayGroup = null;
                    try {
                        // If the array group is not found, the error is logged and the method
                        // returns early. The finally block still marks the iterator done, so the
                        // caller receives an empty result instead of an error.
                        instArrayGroup = getReference1Instrumentation().getInstance(objectName, new String[0]);
                    } catch (WBEMException e) {
                        if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                            throw e;
                        }
                        mLogger.log(Level.SEVERE, "Unexpected exception getting instance of " + objectName, e);
                        return;
                    }

                    if (null != instArrayGroup) {
                        // fb4 and pg come from the DeviceID key of the caller's objectName, while
                        // the Antecedent reference in each result uses the fetched instance's
                        // path.
                        String cpvDeviceID = (String) objectName.getKeyValue("DeviceID");
                        if (null != cpvDeviceID) {
                            Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
                            int fb4 = fbpg[0];
                            int pg = fbpg[1];
                            if ((-1 != fb4) && (-1 != pg)) {
                                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                                // Here the PDEV entries are read through a wrapped closeable
                                // iterator with hasNext and next, instead of through a list as in
                                // assocEnumerate.
                                ClosableAddableIteratorCB<PDEVInfoEntry> callback = new ClosableAddableIteratorCB<PDEVInfoEntry>();
                                PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                                CloseableAddableIterator<PDEVInfoEntry> pdevsIter = callback.getWrappedCloseableAddableIter();
                                callback = null;

                                while (pdevsIter.hasNext()) {
                                    PDEVInfoEntry pdev = pdevsIter.next();
                                    if ((fb4 == pdev.getFb4()) && (pg == pdev.getPg())) {
                                        // Each matching entry becomes the Dependent reference,
                                        // paired with the same array group path for every result.
                                        CIMObjectPath opDDView = getReference2Instrumentation().generateObjectPath(objectName, pdev);

                                        if (isObjectPath) {
                                            iter.add(generateObjectPath(objectName, instArrayGroup.getObjectPath(), opDDView));
                                        } else {
                                            iter.add(generateInstance(objectName, propertyList, instArrayGroup.getObjectPath(), opDDView));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
                        getReference2Instrumentation().instanceExists(objectName)) {
                    // The drive view is fetched again after the existence check in the condition,
                    // because its object path becomes the Dependent reference. NOT_FOUND is logged
                    // and ends the method with an empty result.
                    CIMInstance instDDView = null;
                    try {
                        instDDView = getReference2Instrumentation().getInstance(objectName, new String[0]);
                    } catch (WBEMException e) {
                        if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                            throw e;
                        }
                        mLogger.log(Level.SEVERE, "Unexpected exception getting instance of " + objectName, e);
                        return;
                    }
                    // The DDDeviceID key is parsed from the caller's path; when parsing fails, a
                    // warning names the path and no association is returned.
                    int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String) objectName.getKeyValue("DDDeviceID"));
                    if (null != deviceIDValues) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "DDSystemName");
                        PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                        if (null != entry && -1 != entry.getFb4() && -1 != entry.getPg()) {
                            // At most one association is produced for each drive view. When no
                            // ChassisArrayGroup matches, a warning records the entry's fb4 and pg
                            // and the device's serial number.
                            ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), entry.getFb4(), entry.getPg(), isObjectPath);
                            if (null != cag) {
                                CIMObjectPath opArrayGroup = getReference1Instrumentation().generateObjectPath(objectName, cag);
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(objectName, opArrayGroup, instDDView.getObjectPath()));
                                } else {
                                    iter.add(generateInstance(objectName, propertyList, opArrayGroup, instDDView.getObjectPath()));
                                }
                            } else {
                                mLogger.log(Level.WARNING, "Unable to find CAG {0}-{1} on {2}",
                                        new Object[] { entry.getFb4(), entry.getPg(), device.getSerialNumber() });
                            }
                        }
                    } else {
                        mLogger.log(Level.WARNING, "Objectpath is missing property {0}: {1} ", new Object[] {
                            "DDDeviceID", objectName
                        });
                    }
                }
            } // else -- not the correct assocName
        } catch (WBEMException we) {
            // Error handling matches assocEnumerate: the iterator gets the exception and is
            // closed, and the exception is rethrown.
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
            // done is called on every exit, including the early returns above, unless isDone
            // already reports the iterator as done.
            if ((null != iter) && (!iter.isDone())) {
                iter.done();
            }
        }
    }
}
