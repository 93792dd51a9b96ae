/*
 * Serves the association that links a storage system to its hardware-ID management service.
 * Associator and reference requests resolve the given object path to a managed device and build
 * the opposite endpoint or the association from it. enumerate pairs the two endpoints for every
 * device mapping, and getInstance checks a supplied association path against its device. The
 * iterator-based methods call done() at the end of the try on success. On any failure they store
 * the exception on the iterator, close it and rethrow, wrapping non-WBEM throwables as
 * CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedStorageHardwareIDManagementServiceInstrumentation extends BaseAssocInstrumentation
{

    /**
     * Reference 1 is the storage system in the Antecedent role and reference 2 is the management
     * service in the Dependent role. getInstance reads these role names as the keys of an
     * association path, so this order also fixes which key must hold which endpoint.
     */
    protected HostedStorageHardwareIDManagementServiceInstrumentation()
    {
        super(
             "HITACHI_HostedStorageHardwareIDManagementService",
             "HITACHI_StorageSystem",
             "Antecedent",
             BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
             "HITACHI_StorageHardwareIDManagementService",
             "Dependent",
             BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDManagementServiceInstrumentation"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(com.elbelio.smi.common.
     * CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                               String resultClass, String role, String resultRole, String[] propertyList,
                               String filterQueryLanguage, String filterQuery, boolean continueOnError,
                               boolean isObjectPath) throws WBEMException
    {
        // done() is called inside the try here, so a failure while finishing the iterator is also
        // stored on it and the iterator is closed.
        try
        {
            // A null assocName, or any other association name, leaves the iterator finished with
            // no results.
            if (null != assocName
                && "HITACHI_HostedStorageHardwareIDManagementService".equalsIgnoreCase(assocName.getObjectName()))
            {

                // All four conditions form one test, so a storage-system path whose roles don't
                // match falls through to the else-if, fails its class-name check and adds nothing.
                // A null role or resultRole matches either side.
                if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())
                    && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                    && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))
                    && this.getReference1Instrumentation().instanceExists(objectName))
                {

                    // The storage system's Name key selects the device, and the service
                    // instrumentation uses that device's RMI object to generate the service's path
                    // or instance.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");

                    if (isObjectPath)
                        iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    else
                        iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList,
                                                                                 device.getRMIObject()));
                }
                else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())
                         && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                         && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
                         && this.getReference2Instrumentation().instanceExists(objectName))
                {

                    // From the service side the device is located through the SystemName key, and
                    // the hosting storage system is returned.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                    if (isObjectPath)
                        iter.add(this.getReference1Instrumentation().generateObjectPath(objectName,
                                                                                        device.getRMIObject()));
                    else
                        iter.add(this.getReference1Instrumentation().generateInstance(objectName, propertyList,
                                                                                      device.getRMIObject()));
                }
            }

            if (null != iter)
                iter.done();

        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Any other throwable becomes CIM_ERR_FAILED, carrying the original as its cause, and
            // is reported through the iterator the same way as a WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.
     * CustomCloseableIterator, javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String,
     * boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                          String filterQueryLanguage, String filterQuery, boolean continueOnError,
                          boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {

        // Adds one association per device mapping; an empty collection skips the loop, and the
        // iterator is finished with no results.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try
        {

            for (RMIObjectMapping device : devices)
            {
                CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op,
                                                                                                  device.getRMIObject());

                CIMObjectPath opStorageHardwareIDManagementService = getReference2Instrumentation()
                    .generateObjectPath(op, device.getRMIObject());

                if (isObjectPath)
                    iter.add(this.generateObjectPath(op, opStorageSystem, opStorageHardwareIDManagementService));
                else
                {
                    // The generated instance is passed through filterProperties(propertyList)
                    // before it is added, and refEnumerate does the same.
                    CIMInstance instAssoc = this.generateInstance(op, propertyList, opStorageSystem,
                                                                  opStorageHardwareIDManagementService);
                    iter.add(instAssoc.filterProperties(propertyList));
                }
            }

            if (null != iter)
                iter.done();

        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }

    /**
     * Accepts an association path only when both role keys hold object paths naming the same
     * storage system and that name matches the device found from the Antecedent path. The returned
     * instance is built from freshly generated endpoint paths, not the supplied ones. Example:
     * Antecedent Name "A", Dependent SystemName "A" and a device named "A" return an instance,
     * while a Dependent SystemName of "B" ends in CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        try
        {

            String ssPropName = getReference1PropertyName();
            // A missing role key gives null. A present key whose value is not a CIMObjectPath
            // throws ClassCastException, which the Throwable handler turns into CIM_ERR_FAILED.
            CIMObjectPath opStorageSystem = ((op.getKey(ssPropName) != null) ? (CIMObjectPath) op.getKey(ssPropName)
                .getValue() : null);

            String cpnStorageHardwareIDManagementService = getReference2PropertyName();
            CIMObjectPath opStorageHardwareIDManagementService = ((op.getKey(cpnStorageHardwareIDManagementService) != null) ? (CIMObjectPath) op
                .getKey(cpnStorageHardwareIDManagementService).getValue()
                                                                                                                                                                         : null);

            // If either endpoint is absent, control skips to the CIM_ERR_NOT_FOUND thrown at the
            // end.
            if (null != opStorageHardwareIDManagementService && null != opStorageSystem)
            {

                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");

                // A null key and a null value both yield a null name, which fails the comparison
                // below and leads to CIM_ERR_NOT_FOUND.
                String ssName = (opStorageSystem.getKey("Name") != null)
                                                                        && (opStorageSystem.getKey("Name").getValue() != null) ? (String) opStorageSystem
                    .getKey("Name").getValue()
                                                                                                                          : null;

                String sysNameStorageHardwareIDManagementService = (opStorageHardwareIDManagementService.getKey("SystemName") != null)
                                                                                                                                       && (opStorageHardwareIDManagementService
                                                                                                                                           .getKey("SystemName")
                                                                                                                                           .getValue() != null) ? (String)opStorageHardwareIDManagementService
                    .getKey("SystemName").getValue()
                                                                                                                                                               : null;

                // The null tests come first so that equals is never called on a null name; the
                // last comparison ties the path to the device its Name key resolved to.
                if (null != ssName && null != sysNameStorageHardwareIDManagementService
                    && ssName.equals(sysNameStorageHardwareIDManagementService)
                    && ssName.equals(device.getStorageSystemName()))
                {
                    // Both endpoints are regenerated from the device, replacing the caller's
                    // paths, before the instance is built.
                    opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                    opStorageHardwareIDManagementService = getReference2Instrumentation().generateObjectPath(op,
                                                                                                             device
                                                                                                                 .getRMIObject());
                    CIMInstance ci = this.generateInstance(op, propertyList, opStorageSystem,
                                                           opStorageHardwareIDManagementService);

                    return ci.filterProperties(propertyList);
                }
            }

        }
        catch (final WBEMException we)
        {
            // WBEM errors pass through unchanged; this method has no iterator to notify.
            throw we;
        }
        catch (final Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Thrown when the key checks fail; it sits outside the try, so it is not rewrapped as
        // CIM_ERR_FAILED.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbelio.smi.instrumentation.BaseAssocRefInstrumentation#refEnumerate(com.elbelio.smi.common.
     * CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String[],
     * java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                             String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath) throws WBEMException
    {

        try
        {
            if (null != assocName
                && "HITACHI_HostedStorageHardwareIDManagementService".equalsIgnoreCase(assocName.getObjectName()))
            {

                // Tells which endpoint objectName is and, below, which key property identifies its
                // device.
                boolean isObjectnameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());

                // Only role is tested, because the association itself is returned for either end;
                // a null role accepts both ends.
                if (((isObjectnameRef1 && (null == role || role.equalsIgnoreCase(this.getReference1PropertyName())) && this
                    .getReference1Instrumentation().instanceExists(objectName))
                 || (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                     && (null == role || role.equalsIgnoreCase(this.getReference2PropertyName())) && getReference2Instrumentation()
                        .instanceExists(objectName))))
                {

                    // Name is used for a storage-system path and SystemName for a service path;
                    // both endpoints are then generated from that one device.
                    String pro2Examine = (isObjectnameRef1) ? "Name" : "SystemName";
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, pro2Examine);
                    CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                                      device
                                                                                                          .getRMIObject());
                    CIMObjectPath opStorageHardwareIDManagementService = getReference2Instrumentation()
                        .generateObjectPath(objectName, device.getRMIObject());

                    if (isObjectPath)
                        iter.add(this.generateObjectPath(objectName, opStorageSystem,
                                                         opStorageHardwareIDManagementService));
                    else
                    {
                        CIMInstance instAssoc = this.generateInstance(objectName, propertyList, opStorageSystem,
                                                                      opStorageHardwareIDManagementService);
                        iter.add(instAssoc.filterProperties(propertyList));
                    }
                }
            }
            // Also reached when nothing matched, so the caller receives an empty, finished result.
            if (null != iter)
                iter.done();
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }

}
