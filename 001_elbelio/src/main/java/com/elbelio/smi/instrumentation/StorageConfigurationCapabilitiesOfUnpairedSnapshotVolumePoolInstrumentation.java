/*
 * Serves one fixed capabilities instance for each managed storage system, with every capability
 * array empty and both reserve settings fixed. enumerate filters devices by SystemName and builds
 * the full instance for each one, reading the object path back from it when only paths or
 * references are wanted. getInstance locates the device from the path and regenerates the instance
 * when the key matches. generateObjectPath and getInstance both build the InstanceID with
 * createInstanceID from the device's mapping, so the two sides derive the ID the same way.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation extends BaseInstrumentation {
    /**
     * Class name without its leading prefix,
     * "StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool"; it is the ID suffix and the
     * ElementName, Caption and Description value.
     */
    private final String mPlaneClzName = "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool".substring("HITACHI_".length());

    /**
     * Creates a string represents the instance id for this plane class. 
     *
     * @param rmiObj the deviceInterface on which the plane is to be found.
     */
    private String createInstanceID(final RMIObjectMapping rmiObj) throws Exception {
        StringBuilder ret = new StringBuilder(rmiObj.getStorageSystemName()).append(ProviderConstants.ID_SEPERATOR_AS_CHAR)
                                    .append(mPlaneClzName);
        return ret.toString();
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath,
     *      java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList,
                    final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
                    final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
                    throws WBEMException {
        // Devices are filtered by SystemName against expectedValues; this lookup runs before the
        // try, so anything it throws leaves the method without being set on the iterator.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
        try {
            for(final RMIObjectMapping device : devices) {
                // A full instance is built in every mode and its path is read back when only a
                // path or reference is needed.
                CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());
                if(null != refInfo) {
                    refInfo.addReference(iter, ci.getObjectPath());
                } else if(isObjectPath) {
                    iter.add(ci.getObjectPath());
                } else {
                    iter.add(ci);
                }
            }
        } catch (final WBEMException we) {
            // The error is stored on the iterator and the iterator is closed before rethrowing, so
            // its consumer also sees the failure.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            final WBEMException we = new WBEMException(1, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // Reached only after every device was added without error.
        if(null != iter) {
            iter.done();
        }
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, java.lang.String[], java.lang.Object[])
     */
    @Override
    public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList, final Object... objects)
                    throws Exception {
        try {
            // The key comes from the regenerated path, not from op.
            CIMObjectPath retOP = generateObjectPath(op, objects);
            CIMProperty<?>[] keys = retOP.getKeys();
            // Apart from the key, no value depends on the device: the reserve is not
            // client-settable, the default reserve is zero, and every action, element-type and
            // feature array is empty.
            CIMProperty<?>[] props = new CIMProperty<?>[] {keys[0],
                new CIMProperty<Boolean>("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, false, false),
                new CIMProperty<UnsignedInteger64>("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
                new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
                new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
                new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
                new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, mPlaneClzName, false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, mPlaneClzName, false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, mPlaneClzName, false),
            };
            CIMInstance ci = new CIMInstance(retOP, props);
            // Keeps only the properties named in propList.
            ci = ci.filterProperties(propList);
            return ci;
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Any throwable that is not a WBEMException, unchecked ones included, is wrapped as
            // code 1 with the original as its cause.
            throw new WBEMException(1, th.toString(), null, th);
        }
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
     */
    @Override
    public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... objects)
                    throws Exception {
        // Validation runs before the try, so whatever it throws propagates without being wrapped
        // here.
        ProviderLibs.validateVARArgs(new Class<?>[] {RMIObjectCache.class}, objects, "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool");
        try {
            RMIObjectCache objCache = (RMIObjectCache)objects[0];
            // The cache's mapping container supplies the storage system name for the ID.
            String instID = createInstanceID(objCache.getSMISMappingContainer());

            CIMProperty<?>[] keys = new CIMProperty<?>[] {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true),};

            CIMObjectPath cop =
                new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool",
                                        keys, op.getXmlSchemaName());
            return cop;
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(1, th.toString(), null, th);
        }
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
     */
    @Override
    public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList) throws WBEMException {
        CIMInstance instance;
        // The device is resolved from op's InstanceID before any key comparison.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

        try {
            String instID = createInstanceID(device);
            CIMProperty<?> cpInstID = op.getKey("InstanceID");
            String nameVal = null != cpInstID ? (String)cpInstID.getValue() : null;
            // Matching ignores case, so a key that differs only in letter case still matches; a
            // missing key or any other value gives code 6 (CIM_ERR_NOT_FOUND) with op's text as
            // the message.
            if(null != nameVal && nameVal.equalsIgnoreCase(instID)) {
                instance = generateInstance(op, propertyList, device.getRMIObject());
            } else {
                throw new WBEMException(6, ((null != op) ? op.toString() : null));
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Any other throwable becomes code 1, with the original kept as the cause.
            throw new WBEMException(1, th.toString(), null, th);
        }
        return instance;
    }
}
