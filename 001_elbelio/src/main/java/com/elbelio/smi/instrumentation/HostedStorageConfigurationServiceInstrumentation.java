/*
 * Serves the association that links a storage system to its configuration service. It answers
 * associator, full-enumeration and reference requests by mapping a CIM object path to a managed
 * device and asking the two endpoint instrumentations for paths or instances. Each request method
 * writes its results into the supplied iterator and finishes it with done() on success. On failure
 * it stores the exception on the iterator, closes the iterator and rethrows, wrapping non-WBEM
 * throwables as CIM_ERR_FAILED. The endpoint class names, role names and instrumentations are set
 * in the constructor and read back through the base-class getters.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedStorageConfigurationServiceInstrumentation extends BaseAssocInstrumentation
{

    /**
     * Reference 1 is the storage system in the Antecedent role and reference 2 is the
     * configuration service in the Dependent role; the class-name and role checks in every method
     * below read these values through the getters, so they depend on this argument order.
     */
    protected HostedStorageConfigurationServiceInstrumentation()
    {
        super(
             "HITACHI_HostedStorageConfigurationService",
             "HITACHI_StorageSystem",
             "Antecedent",
             BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
             "HITACHI_StorageConfigurationService",
             "Dependent",
             BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation"));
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

        // At most one object is added per call, because the two branches below are exclusive and
        // each adds a single path or instance for the device behind objectName.
        try
        {
            // A null assocName, or any other association name, falls through, and the iterator is
            // finished with no results.
            if (null != assocName
                && "HITACHI_HostedStorageConfigurationService".equalsIgnoreCase(assocName.getObjectName()))
            {

                // objectName is dereferenced without a null check, so a null path surfaces as
                // CIM_ERR_FAILED through the Throwable handler.
                if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()))
                {
                    // A null role or resultRole matches anything, and a given one must match
                    // case-insensitively. For a storage-system path, role "Antecedent" with
                    // resultRole "Dependent" yields its configuration service, while role
                    // "Dependent" yields nothing. The existence check runs only after the string
                    // tests pass.
                    if ((null == role || role.equalsIgnoreCase(this.getReference1PropertyName()))
                        && (null == resultRole || resultRole.equalsIgnoreCase(this.getReference2PropertyName()))
                        && this.getReference1Instrumentation().instanceExists(objectName))
                    {

                        // The storage system's Name key picks the device, and that device's RMI
                        // object is what the service instrumentation uses to build the associated
                        // path or instance.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");

                        if (isObjectPath)
                            iter.add(this.getReference2Instrumentation().generateObjectPath(objectName,
                                                                                            device.getRMIObject()));
                        else
                            iter.add(this.getReference2Instrumentation().generateInstance(objectName, propertyList,
                                                                                          device.getRMIObject()));

                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()))
                {
                    // Mirror of the branch above: from a configuration-service path the roles are
                    // swapped and the result is the hosting storage system.
                    if ((null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))
                        && (null == resultRole || resultRole.equalsIgnoreCase(this.getReference1PropertyName()))
                        && this.getReference2Instrumentation().instanceExists(objectName))
                    {

                        // On the service side the owning device is found through the SystemName
                        // key rather than Name.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                              "SystemName");

                        if (isObjectPath)
                            iter.add(this.getReference1Instrumentation().generateObjectPath(objectName,
                                                                                            device.getRMIObject()));
                        else
                            iter.add(this.getReference1Instrumentation().generateInstance(objectName, propertyList,
                                                                                          device.getRMIObject()));
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // The exception is stored on the iterator before the iterator is closed; a null
            // iterator is skipped and the exception is still rethrown.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Any other throwable is wrapped as CIM_ERR_FAILED, with its toString() as the message
            // and the original as the cause, and is then handled like a WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        // This line is reached only when nothing escaped the try, so this method never calls both
        // done() and close() on the same iterator.
        if (null != iter)
            iter.done();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.
     * CustomCloseableIterator, javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String,
     * boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(	CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                       	String filterQueryLanguage, String filterQuery, boolean continueOnError,
                       	boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo
                       ) throws WBEMException
    {

        // Builds one association per device mapping, generating both endpoint paths from the same
        // device's RMI object so that each storage system is paired with its own service. With no
        // mappings the loop is skipped and the iterator is finished empty.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try
        {
            for (RMIObjectMapping device : devices)
            {
                CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                CIMObjectPath scsOP = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());

                if (isObjectPath)
                    iter.add(this.generateObjectPath(op, ssOP, scsOP));
                else
                    iter.add(this.generateInstance(op, propertyList, ssOP, scsOP));
            }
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

        if (null != iter)
            iter.done();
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
                && "HITACHI_HostedStorageConfigurationService".equalsIgnoreCase(assocName.getObjectName()))
            {

                // Computed once because it also selects the key property used below; when it is
                // false, the second half of the condition decides whether objectName is the
                // service.
                boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());

                // Only role is checked, not a result role, because the association itself is
                // returned from whichever end objectName names.
                if (((isObjectNameRef1 && (null == role || role.equalsIgnoreCase(this.getReference1PropertyName())) && this
                    .getReference1Instrumentation().instanceExists(objectName))
                 || (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                     && (null == role || role.equalsIgnoreCase(this.getReference2PropertyName())) && getReference2Instrumentation()
                        .instanceExists(objectName))))
                {
                    // Name keys a storage-system path and SystemName keys a service path. Both
                    // endpoint paths are then rebuilt from the device, so the association refers
                    // to generated paths rather than to objectName as supplied.
                    String prop2Examine = (isObjectNameRef1) ? "Name" : "SystemName";
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);

                    CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                           device.getRMIObject());
                    CIMObjectPath scsOP = getReference2Instrumentation().generateObjectPath(objectName,
                                                                                            device.getRMIObject());

                    if (isObjectPath)
                        iter.add(this.generateObjectPath(objectName, ssOP, scsOP));
                    else
                        iter.add(this.generateInstance(objectName, propertyList, ssOP, scsOP));
                }
            }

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

        if (null != iter)
            iter.done();
    }

}
