/*
 * Serves the CIM association linking a HITACHI_StorageSystem (Antecedent) to its
 * HITACHI_BlockStatisticsService (Dependent), with the class names, role names and the two
 * endpoint instrumentations handed to the base class by the constructor. Each operation validates
 * the request and resolves the device mapping from a key of the given path. It then asks the
 * endpoint instrumentations to build paths or instances and adds the results to the caller's
 * iterator. On success the iterator is marked done; on any error it first receives the exception,
 * is closed, and the error is rethrown.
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

public class HostedBlockStatisticsServiceInstrumentation extends BaseAssocInstrumentation {

    /**
     * Reference 1 is always the storage system side and reference 2 the statistics service side;
     * the getReference1/2 accessors used below return these values.
     */
    protected HostedBlockStatisticsServiceInstrumentation() {
        super("HITACHI_HostedBlockStatisticsService", 
              "HITACHI_StorageSystem", "Antecedent", 
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
              "HITACHI_BlockStatisticsService", "Dependent", 
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsServiceInstrumentation"));
    }

    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role,
                               String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, 
                               boolean continueOnError, boolean isObjectPath) throws WBEMException {

        try {
            // Verify assocName
            if (null != assocName && ("HITACHI_HostedBlockStatisticsService".equalsIgnoreCase(assocName.getObjectName()))) {
                // Storage system side is known: role must be empty or Antecedent, resultRole empty
                // or Dependent, and the system must exist before the service is returned. For
                // example, role "Dependent" on a storage system path fails here and in the next
                // branch, so nothing is added.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))
                   && getReference1Instrumentation().instanceExists(objectName)) {
                    // The storage system's own "Name" key identifies the device; the service side
                    // below uses its "SystemName" key instead.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                    if(isObjectPath)
                       iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    else
                       iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
                } else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
                          && getReference2Instrumentation().instanceExists(objectName)) {
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                    if(isObjectPath)
                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                    else
                        iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
                }
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any non-WBEM failure, including a null objectName dereference above, is reported as
            // CIM_ERR_FAILED with the original throwable as cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // The finally block also runs after a catch; the isClosed check stops done from being
            // called on an iterator just closed for an error.
            if (null != iter && !iter.isClosed())
                iter.done();
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                          String filterQueryLanguage, String filterQuery,
                          boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {

        try {
            // One association is emitted per known device mapping; with no mappings the iterator
            // is simply marked done.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

            for (RMIObjectMapping device : devices) {
                // Both endpoint paths derive from the same device object, so each emitted
                // association pairs a system with its own service.
                CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                CIMObjectPath ecsOP = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());

                if(isObjectPath)
                    iter.add(generateObjectPath(op, ssOP, ecsOP));
                else
                    iter.add(generateInstance(op, propertyList, ssOP, ecsOP));

            }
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
        // Reached only without an exception, because both catch blocks rethrow.
        if (null != iter) {
            iter.done();
        }


    }

    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList,
                             String filterQueryLanguage, String filterQuery, boolean continueOnError, 
                             boolean isObjectPath) throws WBEMException {

        try {
            // Verify assocName
            if (null != assocName && ("HITACHI_HostedBlockStatisticsService".equalsIgnoreCase(assocName.getObjectName()))) {
                // Computed once so the branch taken below also decides which key locates the
                // device.
                boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
                if((isObjectNameRef1 && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && getReference1Instrumentation().instanceExists(objectName)) ||
                   objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation().instanceExists(objectName)) {
                    // For example, a HITACHI_BlockStatisticsService path gives isObjectNameRef1
                    // false, so the device is looked up by "SystemName".
                    String prop2Examine = (isObjectNameRef1 ? "Name" : "SystemName");
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
                    // Both endpoints are rebuilt from the device rather than copying objectName,
                    // so the association carries normalized paths on both sides.
                    CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    CIMObjectPath ecsOP = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    if(isObjectPath)
                        iter.add(generateObjectPath(objectName, ssOP, ecsOP));
                    else
                        iter.add(generateInstance(objectName, propertyList, ssOP, ecsOP));

                }
            }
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
        if (null != iter) {
            iter.done();
        }
    }
}
