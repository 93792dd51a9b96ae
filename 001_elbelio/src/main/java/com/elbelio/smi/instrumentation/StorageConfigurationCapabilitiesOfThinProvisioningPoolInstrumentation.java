/*
 * Serves one constant-valued capabilities instance for each managed storage system. enumerate asks
 * ProviderLibs for the managed devices and, for each one, gives the caller's iterator a reference,
 * an object path or a full instance. getInstance resolves one device from the object path and
 * rebuilds the instance only when the requested key matches. Both routes go through
 * generateObjectPath, whose single InstanceID key comes from createInstanceID using the device's
 * storage system name, so a path produced by enumerate is accepted back by getInstance. Every
 * property except the key has a fixed value.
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

public class StorageConfigurationCapabilitiesOfThinProvisioningPoolInstrumentation extends BaseInstrumentation{
    /**
     * Fixed value for SupportedAsynchronousActions; this one static array is passed to every
     * instance generated.
     */
    private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = {ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_FOUR, ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_SIX};

    /**
     * Creates a string represents the instance id for this plane class.
     *
     * @param rmiObj the deviceInterface on which the plane is to be found.
     */
    private String createInstanceID(final RMIObjectCache rmiObj) throws Exception {
        StringBuilder sb = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
        sb.append(ProviderConstants.ID_SEPERATOR_AS_CHAR).append("ThinProvisioningPool");

        return sb.toString();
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
        try {
            // Devices are filtered against expectedValues on the InstanceID key, with InstanceID
            // and SystemName passed as the property names for the lookup.
            final List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"InstanceID", "SystemName"});
            for (final RMIObjectMapping device : devices) {
                // A non-null refInfo takes priority over isObjectPath, so a reference is recorded
                // even when isObjectPath is false; a full instance is built only when neither
                // applies.
                if(null != refInfo) {
                    refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
                } else if(isObjectPath) {
                    iter.add(generateObjectPath(op, device.getRMIObject()));
                } else {
                    iter.add(generateInstance(op, propertyList, device.getRMIObject()));
                }
            }
        } catch (final WBEMException we) {
            // The error is stored on the iterator and the iterator is closed before rethrowing, so
            // its consumer sees the failure as well as the caller; the null check allows calls
            // without an iterator.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // Any other throwable, unchecked exceptions and errors included, is wrapped with code
            // 1 (CIM_ERR_FAILED) and the original kept as the cause.
            final WBEMException we = new WBEMException(1, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        // done() is reached only after every device was added without error; the failure paths
        // close the iterator instead.
        if(null != iter) {
            iter.done();
        }
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, java.lang.String[],
     *      java.lang.Object[])
     */
    @Override
    public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList, final Object... objects)
                    throws Exception {
        // The key is taken from the regenerated path rather than from op, so the instance carries
        // the InstanceID built from the device even if op held another value.
        CIMObjectPath retOP = generateObjectPath(op, objects);
        CIMProperty<?>[] keys = retOP.getKeys();

        // Removing the leading prefix leaves
        // "StorageConfigurationCapabilitiesOfThinProvisioningPool", which is used for ElementName,
        // Caption and Description.
        String nameVal = "HITACHI_StorageConfigurationCapabilitiesOfThinProvisioningPool".substring("HITACHI_".length());

        // keys[0] is the InstanceID key, the only key generateObjectPath creates; the remaining
        // values do not depend on the device.
        CIMProperty<?>[] props = new CIMProperty<?>[] {keys[0],
         new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_FIVE}, false),
         new CIMProperty<Boolean>("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, false, false),
         new CIMProperty<UnsignedInteger64>("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
         new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
         new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
         new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_SIX}, false),
         new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_THREE}, false),
         new CIMProperty<String>("ElementName", CIMDataType.STRING_T, nameVal, false),
         new CIMProperty<String>("Caption", CIMDataType.STRING_T, nameVal, false),
         new CIMProperty<String>("Description", CIMDataType.STRING_T, nameVal, false),
        };

        CIMInstance ci = new CIMInstance(retOP, props);
        // Properties not named in propList are dropped from the returned instance.
        ci = ci.filterProperties(propList);
        return ci;
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath,
     *      java.lang.Object[])
     */
    @Override
    public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... objects) throws Exception {
        // Checks that objects holds the expected single RMIObjectCache before the cast below; the
        // class name is handed to that check.
        ProviderLibs.validateVARArgs(new Class<?>[] {RMIObjectCache.class}, objects, "HITACHI_StorageConfigurationCapabilitiesOfThinProvisioningPool");
        RMIObjectCache rmiObj = (RMIObjectCache)objects[0];

        String instID = createInstanceID(rmiObj);

        CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true), };
        // Scheme, host, port, namespace and schema name are copied from the request path, so only
        // the class name and key differ from op.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageConfigurationCapabilitiesOfThinProvisioningPool", keys, op
                        .getXmlSchemaName());
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath,
     *      java.lang.String[])
     */
    @Override
    public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList) throws WBEMException {
        CIMInstance instance;
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try {
            // A missing InstanceID key leaves instID null and leads to the not-found error below.
            String instID = null != op.getKey("InstanceID") ? (String)op.getKey("InstanceID").getValue() : null;

            if(null != instID) {
                String idVal = createInstanceID(device.getRMIObject());
                // The comparison is exact and case-sensitive; an ID for another system or in
                // different letter case gives code 6 (CIM_ERR_NOT_FOUND).
                if(instID.equals(idVal)) {
                    instance = generateInstance(op, propertyList, device.getRMIObject());
                }
                else {
                    throw new WBEMException(6, "Could not find instance matching : " + op);
                }
            }
            else {
                throw new WBEMException(6, "Could not find instance matching : " + op);
            }
        } catch (WBEMException we) {
            // WBEM errors, including the not-found errors thrown above, pass through unchanged;
            // any other throwable becomes code 1.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(1, th.toString(), null, th);
        }
        return instance;
    }
    
}
