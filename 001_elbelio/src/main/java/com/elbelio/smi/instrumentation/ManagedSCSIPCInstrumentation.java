/*
 * Implements the association between each storage system's controller configuration service
 * (Antecedent) and its SCSI protocol controllers (Dependent), pairing them by storage system name.
 * assocEnumerate and refEnumerate start from a path on one end. From a service, they delegate to
 * the controller enumeration with ElementName set to the service's storage system name; from a
 * controller, they build the single service path of that controller's device. enumerate repeats
 * the service-side delegation for every known device, and getInstance validates both references of
 * an association path. Each entry point stores errors on the caller's iterator and closes it
 * before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ManagedSCSIPCInstrumentation extends
        BaseAssocInstrumentation
{

    protected ManagedSCSIPCInstrumentation()
    {

        // Reference 1 is the configuration service, with role Antecedent; reference 2 is the
        // protocol controller, with role Dependent. Both instrumentations are looked up by fully
        // qualified class name.
        super("HITACHI_ManagedSCSIPC",
              "HITACHI_ControllerConfigurationService",
              "Antecedent", // reference1PropertyName
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation"),
              "HITACHI_SCSIProtocolController",
              "Dependent", // reference2PropertyName
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
    }

    /**
     * Returns the objects at the far end of the association from objectName: the matching
     * controllers when objectName is a service, or the single service when it is a controller.
     * role must name objectName's own role and resultRole the other one; either may be null to
     * accept any.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName,
                               CIMObjectPath objectName, String resultClass,
                               String role, String resultRole,
                               String[] propertyList,
                               String filterQueryLanguage, String filterQuery,
                               boolean continueOnError,
                               boolean isObjectPath) throws WBEMException
    {
        try
        {
            // Starts true so that every path that adds nothing (wrong association, class or role
            // mismatch, or a nonexistent objectName) still ends the iterator with an empty result.
            boolean needToCloseIter = true;
            // Association and class names are compared ignoring case.
            if (null != assocName &&
                "HITACHI_ManagedSCSIPC".
                equalsIgnoreCase(assocName.getObjectName()))
            {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    ((null == role) ||
                     role.equalsIgnoreCase(getReference1PropertyName())) &&
                    ((null == resultRole) ||
                     resultRole.equalsIgnoreCase(getReference2PropertyName())))
                {
                    // verify instance exists
                    if (getReference1Instrumentation().
                            instanceExists(objectName))
                    {
                        // get the scsi pcs based on the SystemName
                        CIMProperty<?> cpSysName =
                            objectName.getKey("SystemName");

                        // Controllers are selected by ElementName equal to the service's
                        // SystemName value, so objectName must carry a SystemName key.
                        Hashtable<String, Object> expectedVals =
                            new Hashtable<String, Object>();
                        expectedVals.put("ElementName",
                                         cpSysName.getValue());

                        // The caller's iterator, property list, filters and isObjectPath are
                        // passed through unchanged, with no ReferenceInfo.
                        getReference2Instrumentation().
                            enumerate(iter, objectName, propertyList,
                                      filterQueryLanguage, filterQuery,
                                      continueOnError, isObjectPath,
                                      expectedVals, null);
                        // That enumeration received the iterator directly and is left to end it,
                        // so this method must not call done on it again.
                        needToCloseIter = false;
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                         ((null == role) ||
                          role.equalsIgnoreCase(getReference2PropertyName())) &&
                         ((null == resultRole) ||
                          resultRole.equalsIgnoreCase(getReference1PropertyName())))
                {
                    // verify instance exists
                    if (getReference2Instrumentation().
                            instanceExists(objectName))
                    {
                        // From a controller, the service is found through the device that the
                        // controller path's SystemName resolves to, and exactly one result is
                        // added.
                        RMIObjectMapping device =
                            ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                        "SystemName");
                        if (isObjectPath)
                        {
                            iter.
                            add(getReference1Instrumentation().
                                generateObjectPath(objectName,
                                                   device.getRMIObject()));
                        }
                        else
                        {
                            iter.
                            add(getReference1Instrumentation().
                                generateInstance(objectName,
                                                 propertyList,
                                                 device.getRMIObject()));
                        }
                        // Here this method added the result itself, so it still has to end the
                        // iterator.
                        needToCloseIter = true;
                    }
                }
            }

            // The null check lets callers pass no iterator; done is skipped only after a delegated
            // enumeration.
            if (null != iter && needToCloseIter)
            {
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            // Errors, whether from this method or from the delegated enumeration, are stored on
            // the iterator, and the iterator is closed before rethrowing.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th)
        {
            // Non-CIM failures, such as one raised by a missing SystemName key, are wrapped as
            // CIM_ERR_FAILED with the original as cause.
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
    }

    /**
     * Enumerates every association instance. For each device from
     * RMIObjectMapping.getAllRMIObjectMappings, it builds that device's service path and
     * enumerates the device's controllers with a ReferenceInfo anchored on that path.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
                          String[] propertyList, String filterQueryLanguage,
                          String filterQuery, boolean continueOnError,
                          boolean isObjectPath,
                          Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException
    {
        Collection<RMIObjectMapping> devices =
            RMIObjectMapping.getAllRMIObjectMappings();

        try
        {
            // All devices' enumerations share one PassthruIterator wrapping iter rather than
            // receiving iter directly; iter itself is ended in the finally block below.
            PassthruIterator<?> deviceIter = new PassthruIterator(iter);
            for (RMIObjectMapping device : devices)
            {
                // The service path is derived from the device cache, giving one service per
                // device.
                CIMObjectPath ccsOP =
                    getReference1Instrumentation().generateObjectPath(op,
                                                                      device.getRMIObject());

                // A keyless controller class path in op's namespace is the op argument for the
                // controller enumeration; it carries no XML schema name.
                CIMObjectPath scsipcOP =
                    new CIMObjectPath(op.getScheme(), op.getHost(),
                                      op.getPort(), op.getNamespace(),
                                      getReference2ClassName(), null);

                // The ReferenceInfo carries the service path, both role names, the caller's
                // propertyList and isObjectPath, and this association; its second argument is
                // null.
                ReferenceInfo newRefInfo =
                    new ReferenceInfo(ccsOP, null, getReference1PropertyName(),
                                      getReference2PropertyName(),
                                      propertyList, isObjectPath, this);
                // Controllers are matched by ElementName against this device's storage system
                // name, as assocEnumerate does from a service path.
                Hashtable<String, Object> expectedVals =
                    new Hashtable<String, Object>();
                expectedVals.put("ElementName",
                                 device.getStorageSystemName());
                // Only paths are requested, with an empty property list, while the caller's
                // propertyList and isObjectPath travel in the ReferenceInfo instead.
                getReference2Instrumentation().
                    enumerate(deviceIter, scsipcOP, new String[0], null, null,
                              continueOnError, true, // isObjectPath
                              expectedVals, newRefInfo);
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
        finally
        {
            // Runs on success and after the catch blocks alike; done is called only when isDone
            // reports the iterator unfinished. With no devices, the loop adds nothing and this
            // ends the iterator empty.
            if (null != iter && !iter.isDone())
            {
                iter.done();
            }
        }
    }

    /**
     * Reads the Antecedent (service) and Dependent (controller) references from the association
     * path and rebuilds the association only when both exist and name the same storage system;
     * every other outcome ends in the CIM_ERR_NOT_FOUND at the bottom.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op,
                                   String[] propertyList) throws WBEMException
    {
        try
        {
            String ccsPropName = getReference1PropertyName();
            // Each reference value is cast to CIMObjectPath; a missing key gives null rather than
            // an error.
            CIMObjectPath ccsOP =
                op.getKey(ccsPropName) != null ? (CIMObjectPath)op.
                getKey(ccsPropName).getValue() : null;

            String scsipcPropName = getReference2PropertyName();
            CIMObjectPath scsipcOP =
                op.getKey(scsipcPropName) != null ? (CIMObjectPath)op.
                getKey(scsipcPropName).getValue() : null;
            if (null != scsipcOP && null != ccsOP)
            {
                // A SystemName key that is missing or null yields null, which later leads to
                // not-found.
                String ccsSysName =
                    ccsOP.getKey("SystemName") != null &&
                    ccsOP.getKey("SystemName").getValue() !=
                    null ? (String)ccsOP.
                    getKey("SystemName").getValue() : null;

                String scsipcSysName =
                    scsipcOP.getKey("SystemName") !=
                    null && scsipcOP.getKey("SystemName").
                    getValue() != null ? (String)scsipcOP.
                    getKey("SystemName").
                    getValue() : null;

                // The controller's SystemName is passed through getAllButEndString with the ID
                // separator character before it is compared with the service's SystemName.
                String scsiPCSSName =
                    ProviderLibs.getAllButEndString(scsipcSysName,
                                                    ProviderConstants.
                                                    ID_SEPERATOR_AS_CHAR);

                // The device comes from the service path's SystemName and supplies the third name
                // that the other two must equal.
                RMIObjectMapping device =
                    ProviderLibs.getManagedDeviceFromObjectPath(ccsOP,
                                                                "SystemName");

                // All three names must agree exactly: the service SystemName, the reduced
                // controller SystemName, and the device's storage system name.
                if (null != ccsSysName && null != scsiPCSSName &&
                    ccsSysName.equals(scsiPCSSName) &&
                    ccsSysName.equals(device.getStorageSystemName()))
                {
                    try
                    {
                        // Fetching the controller confirms that it exists. Its returned path
                        // replaces the caller's controller reference, and the service path is
                        // regenerated from the device, so the association is built from paths the
                        // end instrumentations produce.
                        CIMInstance ci =
                            getReference2Instrumentation().
                            getInstance(scsipcOP, new String[0]);
                        scsipcOP = ci.getObjectPath();
                        ccsOP =
                                getReference1Instrumentation().generateObjectPath(op,
                                                                                  device.
                                                                                  getRMIObject());
                        return generateInstance(op, propertyList, ccsOP, scsipcOP);
                    }
                    catch (WBEMException we)
                    {
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // WBEMExceptions thrown outside the inner lookup pass through unchanged; only other
            // throwables become CIM_ERR_FAILED.
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.toString(), null, th);
        }

        // Reached after any mismatch, and also when the controller lookup above fails, because its
        // WBEMException is dropped there; the caller then sees not-found carrying the association
        // path.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Returns the association objects that reference objectName: from a service, one per matching
     * controller, built through a ReferenceInfo; from a controller, the single association to its
     * device's service. Only role is checked here, against objectName's own side.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath assocName,
                             CIMObjectPath objectName, String role,
                             String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError,
                             boolean isObjectPath) throws WBEMException
    {
        try
        {
            // As in assocEnumerate, true means this method must end the iterator itself, including
            // when nothing matched.
            boolean needToCloseIter = true;
            if (null != assocName &&
                "HITACHI_ManagedSCSIPC".
                equalsIgnoreCase(assocName.getObjectName()))
            {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    ((null == role) ||
                     role.equalsIgnoreCase(getReference1PropertyName()))
                   )
                {
                    // verify instance exists
                    if (getReference1Instrumentation().
                            instanceExists(objectName))
                    {
                        // get the scsi pcs based on the SystemName
                        RMIObjectMapping device =
                            ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                        "SystemName");

                        // Keyless controller class path passed to the controller enumeration,
                        // keeping objectName's server, namespace and XML schema name.
                        CIMObjectPath scsipcOP =
                            new CIMObjectPath(objectName.getScheme(),
                                              objectName.getHost(),
                                              objectName.getPort(),
                                              objectName.getNamespace(),
                                              getReference2ClassName(), null,
                                              objectName.getXmlSchemaName());

                        // objectName is rebuilt with its own keys but the association's exact
                        // reference-1 class name, since the class match above ignores case; this
                        // copy is the anchor stored in the ReferenceInfo.
                        CIMObjectPath opObjectName =
                            new CIMObjectPath(objectName.getScheme(),
                                              objectName.getHost(),
                                              objectName.getPort(),
                                              objectName.getNamespace(),
                                              getReference1ClassName(),
                                              objectName.getKeys(),
                                              objectName.getXmlSchemaName());

                        // Carries the anchored service path, both role names, the caller's
                        // propertyList and isObjectPath, and this association into the controller
                        // enumeration, which is itself asked only for paths with an empty property
                        // list.
                        ReferenceInfo newRefInfo =
                            new ReferenceInfo(opObjectName, null,
                                              getReference1PropertyName(),
                                              getReference2PropertyName(),
                                              propertyList, isObjectPath, this);

                        // Controllers are selected by ElementName equal to the storage system name
                        // of the device behind objectName's SystemName.
                        Hashtable<String, Object> expectedVals =
                            new Hashtable<String, Object>();
                        expectedVals.put("ElementName",
                                         device.getStorageSystemName());
                        getReference2Instrumentation().
                            enumerate(iter, scsipcOP, new String[0], null,
                                      null, continueOnError,
                                      true, // isObjectPath
                                      expectedVals, newRefInfo);
                        // The delegated enumeration received iter directly, so ending it is left
                        // to that call.
                        needToCloseIter = false;
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                         ((null == role) ||
                          role.equalsIgnoreCase(getReference2PropertyName())))
                {
                    // verify instance exists

                    if (getReference2Instrumentation().
                            instanceExists(objectName))
                    {
                        // From a controller, the device behind its SystemName gives the one
                        // service path; the controller path is then rebuilt with the exact
                        // reference-2 class name, for the same case reason as above.
                        RMIObjectMapping device =
                            ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                        "SystemName");
                        CIMObjectPath ccsOP =
                            getReference1Instrumentation().generateObjectPath(objectName,
                                                                              device.getRMIObject());
                        CIMObjectPath opObjectName =
                            new CIMObjectPath(objectName.getScheme(),
                                              objectName.getHost(),
                                              objectName.getPort(),
                                              objectName.getNamespace(),
                                              getReference2ClassName(),
                                              objectName.getKeys(),
                                              objectName.getXmlSchemaName());

                        // Paths and instances come from this association's own generateObjectPath
                        // and generateInstance, with the service and controller paths as the
                        // reference values.
                        if (isObjectPath)
                        {
                            iter.add(generateObjectPath(objectName, ccsOP,
                                                        opObjectName));
                        }
                        else
                        {
                            iter.add(generateInstance(objectName,
                                                      propertyList,
                                                      ccsOP, opObjectName));
                        }
                        // Exactly one association was added here, so the iterator is still ended
                        // below.
                        needToCloseIter = true;
                    }
                }
            }

            // done is skipped only when the service-side branch delegated the iterator.
            if (null != iter && needToCloseIter)
            {
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            // Failures are stored on the iterator and it is closed before rethrowing, matching the
            // other entry points.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th)
        {
            // Other throwables become CIM_ERR_FAILED with the original as cause.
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
    }
}
