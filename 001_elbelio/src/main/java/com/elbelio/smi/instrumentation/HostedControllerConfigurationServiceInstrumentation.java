/*
 * Serves the CIM association linking a HITACHI_StorageSystem (Antecedent) to its
 * HITACHI_ControllerConfigurationService (Dependent). Associator, reference and plain enumeration
 * requests each resolve the device mapping. The two endpoint instrumentations then build the
 * referenced paths or instances, which are added to the caller's iterator. getInstance checks a
 * full association path against the device it names and rebuilds it. Errors are passed to the
 * iterator, which is closed before the exception is rethrown; success marks the iterator done
 * inside the try.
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

public class HostedControllerConfigurationServiceInstrumentation extends BaseAssocInstrumentation {

    /**
     * Reference 1 is the storage system, reference 2 the controller configuration service.
     */
    protected HostedControllerConfigurationServiceInstrumentation() {
        super("HITACHI_HostedControllerConfigurationService",
              "HITACHI_StorageSystem", "Antecedent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
              "HITACHI_ControllerConfigurationService", "Dependent", 
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation"));
    }

    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                               String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
                               String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

        try {
            if (null != assocName
                && ("HITACHI_HostedControllerConfigurationService".equalsIgnoreCase(assocName.getObjectName()))) {
                // Known side is the storage system: role must be empty or Antecedent, resultRole
                // empty or Dependent, and the system must exist before its service is returned.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                    && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                    && (null == resultRole ||resultRole.equalsIgnoreCase(getReference2PropertyName()))
                    && getReference1Instrumentation().instanceExists(objectName)) {
                    // The storage system path's "Name" key selects the device.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                    if (isObjectPath)
                        iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    else {
                        CIMInstance instControllerConfigurationService = getReference2Instrumentation()
                                .generateInstance(objectName, propertyList, device.getRMIObject());
                        // The instance is reduced to the requested properties before it reaches
                        // the caller.
                        iter.add(instControllerConfigurationService.filterProperties(propertyList));
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                         && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                         && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
                         && getReference2Instrumentation().instanceExists(objectName)) {
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                    if (isObjectPath)
                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    else
                        iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
                }
            }
            // done is called only on the success path; every error path closes the iterator
            // instead.
            if (null != iter)
                iter.done();
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures become CIM_ERR_FAILED carrying the original throwable.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                          String filterQueryLanguage, String filterQuery,
                          boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {

        // Fetched outside the try, so a failure here propagates without the iterator receiving the
        // exception or being closed.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for (RMIObjectMapping device : devices) {
                // Both endpoint paths come from the same device object, giving one
                // system-to-service pair per device.
                CIMObjectPath opStorageSystem = getReference1Instrumentation()
                        .generateObjectPath(op, device.getRMIObject());
                CIMObjectPath opControllerConfigurationService = getReference2Instrumentation()
                        .generateObjectPath(op, device.getRMIObject());
                if (isObjectPath)
                    iter.add(generateObjectPath(op, opStorageSystem, opControllerConfigurationService));
                else {
                    // Built from the generated endpoint paths and then filtered to propertyList
                    // before being added.
                    CIMInstance instAssoc = generateInstance(op, propertyList, opStorageSystem, opControllerConfigurationService);
                    iter.add(instAssoc.filterProperties(propertyList));
                }
            }
            if (null != iter)
                iter.done();
        } catch (WBEMException we) {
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
     * The keys are two object paths: the HITACHI_StorageSystem and the HITACHI_ControllerConfigurationService.
     * @param op the ObjectPath
     * @return CIMInstance
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

        try {
            // Each role key holds an embedded object path; a missing key yields null and the
            // request ends as CIM_ERR_NOT_FOUND.
            String ssPropName = getReference1PropertyName();
            CIMObjectPath opStorageSystem = op.getKey(ssPropName) != null ? (CIMObjectPath) op.getKey(ssPropName)
                    .getValue() : null; 
            String cpnControllerConfigurationService = getReference2PropertyName();
            CIMObjectPath opControllerConfigurationService = op
                    .getKey(cpnControllerConfigurationService) != null ? (CIMObjectPath) op 
                    .getKey(cpnControllerConfigurationService).getValue() : null;
            // Both endpoints must be present; otherwise control falls through to the not-found
            // exception.
            if (null != opControllerConfigurationService && null != opStorageSystem) {
                // The device is looked up from the storage system's "Name", so it decides which
                // storage system name is acceptable.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
                // Null when the key is absent or its value is null, so a partial path cannot match
                // below.
                String ssName = (opStorageSystem.getKey("Name") != null) ? 
                                 (null == opStorageSystem.getKey("Name").getValue() ? 
                                   null : (String) opStorageSystem.getKey("Name").getValue()) : null;
                String sysNameControllerConfigurationService = (opControllerConfigurationService.getKey("SystemName") != null) ? 
                        (null == opControllerConfigurationService.getKey("SystemName").getValue() ? 
                         null : (String) opControllerConfigurationService.getKey("SystemName").getValue()) : null;
                // All three names must agree. For example, Name "SS1" with SystemName "SS2" fails,
                // as does a pair whose names match each other but not the device's storage system
                // name; both end as not found.
                if (null != ssName && null != sysNameControllerConfigurationService && ssName.equals(sysNameControllerConfigurationService) &&
                    ssName.equals(device.getStorageSystemName())) {
                    // Endpoint paths are regenerated from the device, replacing the
                    // caller-supplied ones in the returned instance.
                    opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                    opControllerConfigurationService = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
                    CIMInstance ci = generateInstance(op, propertyList, opStorageSystem, opControllerConfigurationService);
                    return ci.filterProperties(propertyList);
                }
            }
        } catch (WBEMException we) {
            // WBEM errors from the lookups pass through unchanged.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached whenever no matching instance was returned, including any missing or mismatched
        // key.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
    
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, 
                             String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

        try {
            // Requests for any other association name add nothing but still mark the iterator
            // done.
            if (null != assocName && "HITACHI_HostedControllerConfigurationService".equalsIgnoreCase(assocName.getObjectName())) {
                // Extract the known side
                boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
                // Either endpoint may be the known side, provided role is empty or names that side
                // and the instance exists.
                if ((isObjectNameRef1 && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && getReference1Instrumentation().instanceExists(objectName)) || 
                    objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&  (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation().instanceExists(objectName)) {
                    // Storage system paths are matched by "Name", service paths by "SystemName".
                    String prop2Examine = isObjectNameRef1 ? "Name" : "SystemName";
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
                    // Both endpoints are rebuilt from the resolved device, not taken from
                    // objectName.
                    CIMObjectPath opStorageSystem = getReference1Instrumentation()
                            .generateObjectPath(objectName, device.getRMIObject());
                    CIMObjectPath opControllerConfigurationService = getReference2Instrumentation()
                            .generateObjectPath(objectName, device.getRMIObject());
                    if (isObjectPath)
                        iter.add(generateObjectPath(objectName, opStorageSystem, opControllerConfigurationService));
                    else {
                        CIMInstance instAssoc = generateInstance(objectName, propertyList, opStorageSystem, 
                                                                 opControllerConfigurationService);
                        iter.add(instAssoc.filterProperties(propertyList));
                    }
                }
            }
            if (null != iter)
                iter.done();
        } catch (WBEMException we) {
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
}
