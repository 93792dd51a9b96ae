/*
 * Serves HITACHI_DKUChassis objects, one per DKU chassis location reported for a managed storage
 * device. Object paths carry CreationClassName and a Tag that is built from the chassis ID, model
 * and serial by DKCChassisInstrumentation.createTag. getInstance reverses that tag with decodeTag
 * to validate a request. enumerate lists the chassis of each device and can be narrowed by an
 * expected Tag. It emits references, paths or full instances, and generateInstance builds each
 * instance on top of the path produced by generateObjectPath.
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
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * A Instrumentation provider for the HITACHI_DKUChassis class.
 */
public class DKUChassisInstrumentation extends BaseInstrumentation {

    /**
     * {@inheritDoc}
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // Devices are narrowed by the Tag in expectedValues when one is given; the tag's last
        // segment after the ID separator then names the chassis.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues, new String[]{"SystemName", "Tag"});
        try {
            String expChassisID = null;
            String expTag = (null != expectedValues) ? (String) expectedValues.get("Tag") : null;
            if (null != expTag) {
                // A tag must identify exactly one device. For example, 0 or 2 matching devices end
                // the enumeration empty after logging.
                if (1 != devices.size()) {
                    mLogger.log(Level.SEVERE, "Tag, {0}, results in Insf. managed devices - {1}", new Object[]{expTag, devices.size()});
                    iter.done();
                    return;
                }
                expChassisID = ProviderLibs.getEndString(expTag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            }
            for (RMIObjectMapping device : devices) {
                Iterator<String> iterDKUChassis = PDEVInfoEntry.getDKUChassisLocations(device.getSerialNumber());
                while (iterDKUChassis.hasNext()) {
                    String chassisID = iterDKUChassis.next();
                    // With an expected tag, only the matching chassis ID is emitted; without one,
                    // every DKU chassis location of every device is emitted.
                    if (null != expChassisID && !expChassisID.equals(chassisID)) {
                        continue;
                    }
                    // A non-null refInfo takes precedence and receives only the object path,
                    // whatever the value of isObjectPath.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject(), chassisID));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, device.getRMIObject(), chassisID));
                    } else {
                        iter.add(generateInstance(op, propertyList, device.getRMIObject(), chassisID));
                    }
                }
            }
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // As elsewhere in the provider, the error is recorded on the iterator before the
            // iterator is closed, and then rethrown.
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
     * Expects the same arguments as generateObjectPath: the device cache object and the chassis
     * ID. The key properties are reused so the instance and its path agree.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, o);
        RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        String dkuID = (String) o[1];
        try {
            String model = rmiObj.getSMISMappingContainer().getModel();
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            String tag = DKCChassisInstrumentation.createTag(dkuID, model, serialNum);
            CIMProperty<?>[] keys = retOP.getKeys();
            // keys[0] and keys[1] are CreationClassName and Tag in the order generateObjectPath
            // creates them. Description, ElementName, Name and Caption all repeat the tag.
            CIMProperty<?>[] retProps = {
                keys[0],
                keys[1],
                new CIMProperty("ChassisTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(18)}, false),
                new CIMProperty("Description", CIMDataType.STRING_T, tag, false),
                new CIMProperty("ElementName", CIMDataType.STRING_T, tag, false),
                new CIMProperty("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
                new CIMProperty("Model", CIMDataType.STRING_T, model, false),
                new CIMProperty("SerialNumber", CIMDataType.STRING_T, serialNum, false),
                new CIMProperty("Name", CIMDataType.STRING_T, tag, false),
                new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{
                    new UnsignedInteger16(2)}, false),
                new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{
                    ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
                new CIMProperty("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
                new CIMProperty("Caption", CIMDataType.STRING_T, tag, false),};
            // Properties outside propList are dropped from the result by filterProperties.
            return (new CIMInstance(retOP, retProps)).filterProperties(propList);
        } catch (Throwable th) {
            // Any failure, including a wrong argument type, surfaces as CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Construct an object path given the passed in params.
     *
     * @param op    The template op.
     * @param o     An array of params. The following fields are expected.<br>
     *              <ol start="0">
     *                <li><b>RMIObjectCache</b>: The RMIObjectCache for this object.</li>
     *                <li><b>String</b>: The DKU chassis ID.</li>
     *              </ol>
     * @return The generated object path.
     * @throws Exception    If an exception occurs, an exception is thrown.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        // Rejects argument lists that do not match the expected types before the casts below.
        ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class, String.class}, o, "HITACHI_DKUChassis");
        RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        String dkuID = (String) o[1];
        String model = rmiObj.getSMISMappingContainer().getModel();
        String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
        String tag = DKCChassisInstrumentation.createTag(dkuID, model, serialNum);
        // The Tag is the only key that identifies a chassis; the same chassis ID on the same
        // device always yields the same path.
        CIMProperty<?>[] keys = {
            new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_DKUChassis", true),
            new CIMProperty("Tag", CIMDataType.STRING_T, tag, true),};
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DKUChassis", keys, op.getXmlSchemaName());
    }

    /**
     * The method to be used with getInstance.
     * {@inheritDoc}
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // The device is resolved from the Tag key before the key values are checked.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
        try {
            String ccName = (null != op.getKey("CreationClassName")) ? (String) op.getKey("CreationClassName").getValue() : null;
            String tagKeyValue = (null != op.getKey("Tag")) ? (String) op.getKey("Tag").getValue() : null;
            // CreationClassName must match exactly, case included, and Tag must be present;
            // otherwise the result is not found.
            if ((null == ccName) || (!ccName.equals("HITACHI_DKUChassis")) || (null == tagKeyValue)) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
            // decodeTag gives the storage system name first and the chassis ID second.
            String[] vals = DKCChassisInstrumentation.decodeTag(tagKeyValue);
            String ssKeyValue = vals[0];
            String dkuID = vals[1];
            // The chassis must exist on the device, and the system name decoded from the tag must
            // equal the device's storage system name.
            if (PDEVInfoEntry.dkuChassExists(device.getSerialNumber(), dkuID)) {
                String ssName = device.getStorageSystemName();
                if (null != ssKeyValue && ssKeyValue.equals(ssName)) {
                    return generateInstance(op, propertyList, device.getRMIObject(), dkuID);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Every failed check ends here as CIM_ERR_NOT_FOUND.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
