/*
 * Serves one LUN-mask privilege service instance per managed storage system. enumerate walks the
 * managed devices and, for each one, emits a path, a full instance, or a reference through a
 * ReferenceInfo. generateObjectPath builds the four-key path from the device's storage system
 * name, and generateInstance adds that path's keys to fixed status and display properties.
 * getInstance checks every key of a requested path before rebuilding the instance. Failures other
 * than WBEMException are wrapped as CIM_ERR_FAILED; in enumerate every error is also stored on the
 * iterator, which is then closed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * This class represents the LunMaskPrivilegeService class.
 * 
 */
public class LunMaskPrivilegeServiceInstrumentation extends
        BaseInstrumentation
{
    /**
     * Bare service name made by dropping the class-name prefix, giving "LunMaskPrivilegeService";
     * it is used as the Name key and as Caption, Description and ElementName, and getInstance
     * compares it exactly.
     */
    private static final String mServiceName =
        "HITACHI_LunMaskPrivilegeService".substring("HITACHI_".length());

    /**
     * Lists devices through ProviderLibs.getManagedDevices, matching SystemName against
     * expectedValues, and produces one result per device; done is called on the iterator only when
     * the whole loop succeeds.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
                          CIMObjectPath op,
                          String[] propertyList,
                          String filterQueryLanguage,
                          String filterQuery,
                          boolean continueOnError,
                          boolean isObjectPath,
                          Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException
    {
        try
        {
            List<RMIObjectMapping> devices =
                ProviderLibs.getManagedDevices(op,
                                               "SystemName",
                                               expectedValues);

            for (RMIObjectMapping device : devices)
            {
                // A ReferenceInfo takes precedence over isObjectPath: when a ReferenceInfo is
                // given, each service path goes through addReference instead of iter.add.
                if (null != refInfo)
                {
                    refInfo.addReference(iter, generateObjectPath(op,
                                                                  device.getRMIObject()));
                }
                else if (isObjectPath)
                {
                    iter.add(generateObjectPath(op, device.getRMIObject()));
                }
                else
                {
                    // With no ReferenceInfo and no request for paths, full instances are built and
                    // trimmed to propertyList by generateInstance.
                    iter.add(generateInstance(op,
                                              propertyList,
                                              device.getRMIObject()));
                }
            }
        }
        catch (WBEMException we)
        {
            // The error is stored on the iterator and the iterator is closed before rethrowing, so
            // a consumer reading iter also sees the failure; the null check lets callers pass no
            // iterator.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th)
        {
            // Any other failure, including runtime exceptions from the device lookup, is wrapped
            // as CIM_ERR_FAILED with the original as cause and then handled like a WBEMException.
            WBEMException we =
                new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
                                  th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        // Reached only when no exception escaped the loop; with zero devices the iterator is still
        // ended, with no results.
        if (null != iter)
        {
            iter.done();
        }
    }

    /**
     * Builds the instance from the same path that generateObjectPath returns for o, so its key
     * properties always match the path; the remaining properties are constants that do not depend
     * on the device.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op,
                                        String[] propertyList, Object... o) throws WBEMException
    {
        try
        {
            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
            CIMObjectPath opRet = generateObjectPath(op, o);
            CIMProperty<?>[] keys = opRet.getKeys();

            // Keys are copied into the property list first, so the instance carries them as
            // ordinary properties as well as in its path.
            ProviderLibs.addKeysToProperties(keys, props);

            // From here on every value is fixed: automatic start mode, Started true, UINT16
            // constants from ProviderConstants for the state fields, and a single OK status with
            // its matching description.
            props.add(new CIMProperty("StartMode", CIMDataType.STRING_T,
                                      "Automatic", false));
            props.add(new CIMProperty("Started", CIMDataType.BOOLEAN_T,
                                      new Boolean(true), false));
            props.add(new CIMProperty("EnabledState", CIMDataType.UINT16_T,
                                      ProviderConstants.UINT16_FIVE, false));
            props.add(new CIMProperty("RequestedState", CIMDataType.UINT16_T,
                                      ProviderConstants.UINT16_TWELVE, false));
            props.add(new CIMProperty("EnabledDefault", CIMDataType.UINT16_T,
                                      ProviderConstants.UINT16_TWO, false));
            props.add(new CIMProperty("OperationalStatus",
                                      CIMDataType.UINT16_ARRAY_T,
                                      new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
                                      false));
            props.add(new CIMProperty("StatusDescriptions",
                                      CIMDataType.STRING_ARRAY_T,
                                      new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
                                      false));
            props.add(new CIMProperty("HealthState", CIMDataType.UINT16_T,
                                      ProviderConstants.UINT16_FIVE, false));

            props.add(new CIMProperty("Caption", CIMDataType.STRING_T,
                                      mServiceName, false));
            props.add(new CIMProperty("Description", CIMDataType.STRING_T,
                                      mServiceName, false));
            props.add(new CIMProperty("ElementName", CIMDataType.STRING_T,
                                      mServiceName, false));

            // Trimming to propertyList happens only after all properties have been added.
            return new CIMInstance(opRet, props.toArray(new CIMProperty[props.size()])).filterProperties(propertyList);
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException
    {
        // validateVARArgs checks o against a single expected RMIObjectCache argument before the
        // cast on the next line.
        ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class},
                                     o,
                                     "HITACHI_LunMaskPrivilegeService");

        RMIObjectCache rmiObj = (RMIObjectCache)o[0];

        try
        {
            // The storage system name from the cache's mapping container becomes the SystemName
            // key; the other three keys are constants, so there is one path per storage system.
            String systemName =
                rmiObj.getSMISMappingContainer().getStorageSystemName();

            CIMProperty[] keys =
                new CIMProperty[]{
                    new CIMProperty("CreationClassName",
                                    CIMDataType.STRING_T,
                                    "HITACHI_LunMaskPrivilegeService", true),
                    new CIMProperty("Name",
                                    CIMDataType.STRING_T, mServiceName, true),
                    new CIMProperty("SystemCreationClassName",
                                    CIMDataType.STRING_T,
                                    "HITACHI_StorageSystem", true),
                    new CIMProperty("SystemName",
                                    CIMDataType.STRING_T, systemName, true)};

            // Scheme, host, port, namespace and XML schema name are copied from op, so the path
            // stays addressed to the same server and namespace as the request.
            return new CIMObjectPath(op.getScheme(), op.getHost(),
                                     op.getPort(), op.getNamespace(),
                                     "HITACHI_LunMaskPrivilegeService",
                                     keys, op.getXmlSchemaName());
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.toString(), null, th);
        }
    }

    /**
     * Resolves the device from the path's SystemName. CreationClassName, SystemCreationClassName
     * and Name must then equal their fixed values exactly (case-sensitive), and SystemName must
     * equal the device's storage system name, before the instance is generated.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        // The device lookup sits outside the try, so anything it throws reaches the caller without
        // the CIM_ERR_FAILED wrapping below.
        RMIObjectMapping device =
            ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try
        {
            // A missing key, or a key with a null value, counts as a mismatch rather than an
            // error.
            String ccName =
                null != op.getKey("CreationClassName") ? (String)op.getKey("CreationClassName").getValue() : null;
            if (null != ccName &&
                ccName.equals("HITACHI_LunMaskPrivilegeService"))
            {
                String sccName =
                    null != op.getKey("SystemCreationClassName") ? (String)op.getKey("SystemCreationClassName").getValue() : null;
                if (null != sccName &&
                    sccName.equals("HITACHI_StorageSystem"))
                {
                    String name =
                        null != op.getKey("Name") ? (String)op.getKey("Name").getValue() : null;
                    if (null != name && name.equals(mServiceName))
                    {
                        String ssName = device.getStorageSystemName();
                        String sysNameVal =
                            null != op.getKey("SystemName") &&
                            null !=
                            op.getKey("SystemName").getValue() ?
                            (String)op.getKey("SystemName").getValue() :
                            null;

                        if (null != sysNameVal &&
                            sysNameVal.equals(ssName))

                        {
                            return generateInstance(op, propertyList,
                                                    device.getRMIObject());
                        }

                        // Only a SystemName mismatch gets this message; a wrong class name or Name
                        // falls through to the not-found error below, which carries just the path.
                        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                                                "can not find instance for " + op);
                    }
                }
            }

            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                                    op.toString());
        }
        catch (WBEMException we)
        {
            // Rethrown unchanged so that the CIM_ERR_NOT_FOUND errors above are not rewrapped as
            // CIM_ERR_FAILED by the next handler.
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.toString(), null, th);
        }
    }

    /**
     * Matches the method name ignoring case. AssignAccess and RemoveAccess both return
     * ProviderConstants.UINT32_ONE without reading pInArgs or writing pOutArgs; any other name
     * raises CIM_ERR_METHOD_NOT_FOUND naming the class and the method.
     */
    public Object invokeMethod(CIMObjectPath pOp, String pMethodName,
                               CIMArgument<?>[] pInArgs,
                               CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        Object oRet = null;
        if ("AssignAccess".equalsIgnoreCase(pMethodName))
        {
            oRet = ProviderConstants.UINT32_ONE;
        }
        else if ("RemoveAccess".equalsIgnoreCase(pMethodName))
        {
            oRet = ProviderConstants.UINT32_ONE;
        }
        else
        {
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
                                    pOp.getObjectName() + " does not support the method: " +
                                    pMethodName);
        }

        return oRet;
    }


}
