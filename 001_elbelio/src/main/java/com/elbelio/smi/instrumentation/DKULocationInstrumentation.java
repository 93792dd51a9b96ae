/*
 * Publishes HITACHI_DKULocation objects, one for each DKU chassis location of each managed storage
 * device. enumerate walks the managed devices and, for each device, its chassis location IDs. Each
 * pair of the device's cached RMI object and a DKU ID goes to generateObjectPath, or to
 * generateInstance, which calls generateObjectPath itself. getInstance works the other way: it
 * reads a DKU ID back out of the Name key and confirms the chassis exists before building the
 * instance. Any failure surfaces as a WBEMException, and Throwables other than WBEMException are
 * wrapped as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class DKULocationInstrumentation extends BaseInstrumentation {

    /**
     * Adds a DKU location for every DKU chassis of every managed device to the
     * iterator, as a reference, an object path or an instance. If an expected
     * Name is given, only the matching DKU is returned.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            List<RMIObjectMapping> devices = ProviderLibs
                    .getManagedDevices(op, "Name", expectedValues, new String[] {
                            "SystemName", "Name" });
            String expDKUID = null;
            // expectedValues may be null, or may lack a Name; in either case expDKUID stays null
            // and no DKU filter applies.
            String expName = null != expectedValues ? (String) expectedValues
                    .get("Name") : null;
            if (null != expName) {
                // Only the end portion of the expected Name, split at the provider's ID separator
                // character, is compared with the chassis IDs below.
                expDKUID = ProviderLibs.getEndString(expName,
                        ProviderConstants.ID_SEPERATOR_AS_CHAR);
            }

            for (RMIObjectMapping device : devices) {
                Iterator<String> dkuIter = PDEVInfoEntry
                        .getDKUChassisLocations(device.getSerialNumber());
                while (dkuIter.hasNext()) {
                    String dkuID = dkuIter.next();

                    // Chassis whose ID differs from the requested one are skipped; exact,
                    // case-sensitive comparison.
                    if (null != expDKUID && !expDKUID.equals(dkuID)) {
                        continue;
                    }

                    // refInfo takes precedence over isObjectPath: a caller asking for references
                    // gets paths added through refInfo rather than directly through iter.add.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op,
                                device.getRMIObject(), dkuID));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, device.getRMIObject(),
                                dkuID));
                    } else {
                        iter.add(generateInstance(op, propertyList, device
                                .getRMIObject(), dkuID));
                    }
                }
            }
            // done is called even when no chassis matched, so the consumer sees an empty but
            // finished result.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The exception is recorded on the iterator before it is closed so the consumer can
            // see why results stopped; it is also rethrown to the caller.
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
     * Builds the path first, then reuses its two keys in generateObjectPath's order (Name, then
     * PhysicalPosition). Caption, Description and ElementName all repeat the Name value, and
     * filterProperties drops any property not in propList.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
            Object... o) throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, o);
        try {
            CIMProperty<?>[] keys = retOP.getKeys();
            String name = (String) keys[0].getValue();
            CIMProperty<?>[] retProps = {
                    keys[0],
                    keys[1],
                    new CIMProperty<String>("Caption", CIMDataType.STRING_T,
                            name, false),
                    new CIMProperty<String>("Description",
                            CIMDataType.STRING_T, name, false),
                    new CIMProperty<String>("ElementName",
                            CIMDataType.STRING_T, name, false) };
            return new CIMInstance(retOP, (CIMProperty[]) retProps)
                    .filterProperties(propList);

        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws Exception {
        // The varargs must be exactly an RMIObjectCache followed by a String DKU ID; anything else
        // fails here before any cast.
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class,
                String.class }, o, "HITACHI_DKULocation");
        RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        String dkuID = (String) o[1];
        // For example, storage system name SYS1 and DKU ID 02 give SYS1.02, which becomes the
        // value of both key properties.
        String name = rmiObj.getSMISMappingContainer().getStorageSystemName()
                + "." + dkuID;
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("Name", CIMDataType.STRING_T, name,
                        true),
                new CIMProperty<String>("PhysicalPosition",
                        CIMDataType.STRING_T, name, true) };

        // Scheme, host, port, namespace and XML schema name are copied from the incoming path, so
        // results stay in the namespace they were requested from.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
                .getNamespace(), "HITACHI_DKULocation",
                (CIMProperty[]) keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {
        // The device is resolved outside the try block, so anything this lookup throws reaches the
        // caller unwrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                op, "Name");
        try {
            String positionKeyValue = null != op
                    .getKey("PhysicalPosition") ? (String) op
                    .getKey("PhysicalPosition")
                    .getValue()
                    : null;
            String nameKeyValue = null != op.getKey("Name") ? (String) op
                    .getKey("Name").getValue()
                    : null;
            // Both keys must be present and equal, because generateObjectPath always gives them
            // the same value; a mismatch falls through to CIM_ERR_NOT_FOUND.
            if (null != positionKeyValue && null != nameKeyValue
                    && positionKeyValue.equals(nameKeyValue)) {
                String dkuID = ProviderLibs
                        .getEndString(nameKeyValue,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                // The parsed DKU ID must name a chassis that exists on the device with this serial
                // number.
                if (PDEVInfoEntry.dkuChassExists(device.getSerialNumber(),
                        dkuID)) {
                    return generateInstance(op, propertyList, device
                            .getRMIObject(), dkuID);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
        // Reached when a key is missing, the keys differ, or the chassis does not exist.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

}
