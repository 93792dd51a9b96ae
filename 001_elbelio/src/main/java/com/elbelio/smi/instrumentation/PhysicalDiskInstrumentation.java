/*
 * Builds CIM object paths and instances for physical disks from PDEVInfoEntry records read from
 * managed storage devices. enumerate gathers the matching entries of each selected device into a
 * list and emits each one as a reference, a path or an instance. getInstance parses a disk Tag
 * back into a system name and device numbers, then rebuilds the instance from the matching entry.
 * generateObjectPath forms the two keys, CreationClassName and a Tag made of the storage system
 * name, a dot and the entry's device ID. generateInstance reuses those keys so that paths and
 * instances stay consistent. Errors in enumerate are reported through the iterator and not thrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation class for HITACHI_PhysicalDisk
 */
public class PhysicalDiskInstrumentation extends BaseInstrumentation {

    /**
     * Fixed Manufacturer value given to every disk instance.
     */
    private final static String CPV_MANUFACTURER = "HITACHI";

    /**
     * Method that performs the CIM requests enumerateInstances and
     * enumerateObjectPaths
     *
     * @see BaseInstrumentation.enumerate(CustomCloseableIterator<?>,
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
            ReferenceInfo refInfo) throws WBEMException {
        try {
            // Devices are chosen by the Tag of op and by any expected SystemName or Tag values,
            // such as those supplied by the DKU association.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues, new String[]{"SystemName", "Tag"});
            int expCDevNum = -1;
            int expRDevNum = -1;
            String expChassisLoc = null;
            if (null != expectedValues) {
                // Any expected-value table, even an empty one, requires exactly one matching
                // device; zero or several devices end the enumeration with an error on the
                // iterator.
                if (1 != devices.size()) {
                    throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
                }
                // Absent numbers stay -1 and an absent ChassisLocation stays null; these are the
                // same values passed when no filter is wanted.
                Integer iCDevNum = (Integer) expectedValues.get("CDevNum");
                if (null != iCDevNum) {
                    expCDevNum = iCDevNum.intValue();
                }
                Integer iRDevNum = (Integer) expectedValues.get("RDevNum");
                if (null != iRDevNum) {
                    expRDevNum = iRDevNum.intValue();
                }
                expChassisLoc = (String) expectedValues.get("ChassisLocation");
            }
            for (Iterator<RMIObjectMapping> i = devices.iterator(); i.hasNext();) {
                RMIObjectMapping device = i.next();
                CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<>();
                // Entries are collected into a list first and emitted only afterwards.
                PDEVInfoEntry.getPDEVInfoEntry(
                        device.getRMIObject(),
                        callback,
                        expCDevNum,
                        expRDevNum,
                        expChassisLoc,
                        -1,
                        -1);
                LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
                callback = null;
                PDEVInfoEntry pdev = null;
                // poll removes each entry while the list is drained, until it returns null when
                // the list is empty.
                while (null != (pdev = pdevs.poll())) {
                    // A ReferenceInfo takes precedence over isObjectPath, so only paths are passed
                    // to it.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, pdev));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, pdev));
                    } else {
                        iter.add(generateInstance(op, propertyList, pdev));
                    }
                }
            }
        } catch (WBEMException we) {
            // Unlike the association class, errors here are not rethrown. The iterator is closed
            // with the exception, so the finally block skips done.
            iter.setException(we);
            iter.close();
        } catch (Throwable th) { // For all other exceptions we will formalize the exceptions in order to offer a valuable error
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + th, null, th);
            iter.setException(we);
            iter.close();
        } finally {
            if (iter != null && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * @see BaseInstrumentation.generateInstance(CIMObjectPath,String[],Object...)
     * {@inheritDoc}
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) throws Exception {
        // Building the path first also validates args through generateObjectPath before args[0] is
        // cast.
        op = generateObjectPath(op, args);
        PDEVInfoEntry entry = (PDEVInfoEntry) (args[0]);
        String cdev = String.valueOf(entry.getCdev());
        String rdev = String.valueOf(entry.getRdev());
        String deviceID = entry.getDeviceID();
        String model = entry.getHddKind();
        String partNum = null;
        String serialNum = entry.getHddSerial();

        CIMProperty<?> keys[] = op.getKeys();
        // keys[0] and keys[1] are CreationClassName and Tag in the order generateObjectPath
        // creates them. The other values come from the entry, except Manufacturer, PoweredOn,
        // OperationalStatus, StatusDescriptions and HealthState, which are fixed, and PartNumber,
        // which is always null.
        CIMProperty<?> retProps[] = {
            keys[0], //CreationClassName
            keys[1], //Tag
            new CIMProperty<String>("CDevNumber", CIMDataType.STRING_T, cdev, false),
            new CIMProperty<String>("RDevNumber", CIMDataType.STRING_T, rdev, false),
            new CIMProperty<String>("Description", CIMDataType.STRING_T, deviceID, false),
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, deviceID, false),
            new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, CPV_MANUFACTURER, false),
            new CIMProperty<String>("Model", CIMDataType.STRING_T, model, false),
            new CIMProperty<String>("SerialNumber", CIMDataType.STRING_T, serialNum, false),
            new CIMProperty<String>("PartNumber", CIMDataType.STRING_T, partNum, false),
            new CIMProperty<String>("VendorEquipmentType", CIMDataType.STRING_T, model, false),
            new CIMProperty<Boolean>("PoweredOn", CIMDataType.BOOLEAN_T, new Boolean(true), false),
            new CIMProperty<String>("Name", CIMDataType.STRING_T, deviceID, false),
            new CIMProperty<UnsignedInteger16[]>(
                    "OperationalStatus",
                    CIMDataType.UINT16_ARRAY_T,
                    new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
                    false),
            new CIMProperty<String[]>(
                    "StatusDescriptions",
                    CIMDataType.STRING_ARRAY_T,
                    new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
                    false),
            new CIMProperty<UnsignedInteger16>(
                    "HealthState",
                    CIMDataType.UINT16_T,
                    new UnsignedInteger16(5),
                    false),
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, deviceID, false),
        };
        // Trims the full property set down to the requested propList.
        return new CIMInstance(op, retProps).filterProperties(propList);
    }

    /**
     * @see BaseInstrumentation.generateObjectPath(CIMObjectPath,Object...)
     * {@inheritDoc}
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
        // Requires args to hold one PDEVInfoEntry.
        ProviderLibs.validateVARArgs(new Class<?>[]{PDEVInfoEntry.class}, args, "HITACHI_PhysicalDisk");
        PDEVInfoEntry entry = (PDEVInfoEntry) (args[0]);
        // For a storage system named S and an entry with device ID D, the Tag is "S.D", which
        // getInstance later parses back with parseTag.
        String tag = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName() + "." + entry.getDeviceID();
        CIMProperty<?> keys[] = {
            new CIMProperty<>("CreationClassName", CIMDataType.STRING_T, "HITACHI_PhysicalDisk", true),
            new CIMProperty<>("Tag", CIMDataType.STRING_T, tag, true),};
        // Scheme, host, port, namespace and XML schema name are copied from the incoming path;
        // only the class name and keys are replaced.
        return new CIMObjectPath(
                op.getScheme(),
                op.getHost(),
                op.getPort(),
                op.getNamespace(),
                "HITACHI_PhysicalDisk",
                keys,
                op.getXmlSchemaName());
    }

    /**
     * Method that performs the CIM request getInstance {@inheritDoc}
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {
        // This lookup sits outside the try, so anything it throws reaches the caller unwrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
        try {
            CIMProperty<?> cpCCN = op.getKey("CreationClassName");
            String cvCCN = (cpCCN != null) ? (String) cpCCN.getValue() : null;
            // The class name is compared case-sensitively and must be the disk class.
            if ("HITACHI_PhysicalDisk".equals(cvCCN)) {
                CIMProperty<?> cpTag = op.getKey("Tag");
                String cpvTag = (cpTag != null) ? (String) cpTag.getValue() : null;
                if (null != cpvTag) {
                    String[] sysName = new String[1];
                    // parseTag writes the system-name part of the Tag into sysName[0] and returns
                    // the device numbers, or null when it cannot parse them.
                    int[] deviceIDValues = PDEVInfoEntry.parseTag(cpvTag, sysName);
                    String ssName = device.getStorageSystemName();
                    // The system name in the Tag must match the name of the device resolved from
                    // the same Tag; for example, a Tag "S.D" is found only on the device named S.
                    if (null != ssName && ssName.equals(sysName[0]) && null != deviceIDValues) {
                        PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
                        return generateInstance(op, propertyList, infoEntry);
                    }
                }
            }
            // Thrown inside the try, this is caught by the WBEMException clause below and rethrown
            // unchanged.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }
}
