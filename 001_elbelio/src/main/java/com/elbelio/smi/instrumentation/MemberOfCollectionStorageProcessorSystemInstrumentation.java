/*
 * Answers CIM association, reference and enumeration requests for the membership link between
 * RedundancySet collections (reference1, role Collection) and StorageProcessorSystem members
 * (reference2, role Member). Collection-side requests are forwarded to the member instrumentation
 * with a search table that maps the collection's InstanceID to ElementName. Member-side requests
 * look up the owning device through the member's Name key and build the one matching collection or
 * association. Full enumeration repeats the collection-side work for each RMIObjectMapping device
 * through a shared PassthruIterator. On failure each method stores the error on the iterator,
 * closes it and rethrows, wrapping non-WBEM throwables as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MemberOfCollectionStorageProcessorSystemInstrumentation extends BaseAssocInstrumentation
{
    protected MemberOfCollectionStorageProcessorSystemInstrumentation()
    {
        // Reference order here decides which instrumentation serves the Collection end and which
        // serves the Member end; enumerate and refEnumerate repeat both class names as literals,
        // so they must change together with these arguments.
        super("HITACHI_MemberOfCollectionStorageProcessorSystem",
              "HITACHI_RedundancySet",
              "Collection",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.RedundancySetInstrumentation"),
              "HITACHI_StorageProcessorSystem",
              "Member",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation") );
    }

    // Query for associated instances
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName, CIMObjectPath objectName,
                               String resultClass, String role, String resultRole,
                               String[] propertyList, String filterQueryLanguage,
                               String filterQuery, boolean continueOnError,
                               boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            // Cleared only after the work is handed to the member instrumentation's enumerate,
            // which then finishes iter; otherwise done() below ends the result, even when nothing
            // was added.
            boolean needToCloseIter = true;
            if( null != assocName
                && "HITACHI_MemberOfCollectionStorageProcessorSystem".equalsIgnoreCase(assocName.getObjectName()) )
            {
                // Collection-to-members direction requires the collection class and, when given,
                // role Collection and resultRole Member, compared case-insensitively.
                if( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                    && (null == role || role.equalsIgnoreCase("Collection"))
                    && (null == resultRole || resultRole.equalsIgnoreCase("Member")) )
                {
                    if( getReference1Instrumentation().instanceExists(objectName) )
                    {
                        // Given a collection, get the members
                        Hashtable<String, Object> ref2SearchProps =
                            getReference2SearchProperties(objectName);
    
                        getReference2Instrumentation().enumerate(
                            iter, objectName, propertyList,
                            filterQueryLanguage, filterQuery,
                            continueOnError, isObjectPath,
                            ref2SearchProps, null);
                        needToCloseIter = false;
                    }
                }
                else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                    && (null == role || role.equalsIgnoreCase("Member"))
                    && (null == resultRole || resultRole.equalsIgnoreCase("Collection")) )
                {
                    // A member resolves to its device through the Name key, unlike the InstanceID
                    // lookup in the manifest association, and at most one collection is added.
                    if( getReference2Instrumentation().instanceExists(objectName) )
                    {
                        // Find the device that this instance belongs to
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
    
                        // isObjectPath chooses between the collection's object path and a full
                        // instance built with propertyList.
                        if( isObjectPath )
                        {
                            iter.add( getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()) );
                        }
                        else
                        {
                            iter.add( getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()) );
                        }
                    }
                }
            }
            // Close the source iterator
            // Note: if the enumerate() call succeeded, then the iterator is
            // already closed
            if( null != iter )
            {
                // Also covers a non-matching association name, class or role, and a missing input
                // instance, all of which end with a finished empty result.
                if( needToCloseIter )
                {
                    iter.done();
                }
            }
        }
        catch(WBEMException we)
        {
            if( null != iter )
            {
                // Storing the error before closing lets the iterator report the failure, while the
                // rethrow also reports it to the caller.
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            // Runtime failures, such as a device lookup that yields null, surface as
            // CIM_ERR_FAILED carrying the original throwable as cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    // Query for all instances of this class (referenceNames option)
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
                             String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError,
                             boolean isObjectPath, Hashtable<String, Object> expectedValues,
                             ReferenceInfo refInfo)
        throws WBEMException
    {
        try
        {
            // For each device generate each association
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

            // An empty device collection skips the loop, and iter is then just marked done.
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            for( RMIObjectMapping device : devices )
            {
                // Generate the binding for this device
                CIMObjectPath opRedundancySet = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());

                // Keyless StorageProcessorSystem path in op's scheme, host, port and namespace,
                // used as the op for the member enumerate.
                CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(
                    op.getScheme(), op.getHost(), op.getPort(),
                    op.getNamespace(), "HITACHI_StorageProcessorSystem", null);

                // Get the members
                ReferenceInfo newRefInfo = new ReferenceInfo(
                    opRedundancySet, null, "Collection", "Member",
                    propertyList, isObjectPath, this);
                // Built from the generated collection path, so each device's members are narrowed
                // by that collection's InstanceID under ElementName.
                Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(opRedundancySet);
                // Member paths are requested with no properties and no filter; the caller's
                // choices are carried in newRefInfo.
                getReference2Instrumentation().enumerate(
                    deviceIter, opStorageProcessorSystem, new String[0],
                    null, null,
                    continueOnError, true,
                    ref2SearchProps, newRefInfo);
            }
        }
        catch(WBEMException we)
        {
            if( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        // Not inside a finally block: reached only when the try completes, since both catch blocks
        // close iter and rethrow.
        if( null != iter )
        {
            iter.done();
        }
    }

    // For this association class, find the reference1 properties that can be used to
    // narrow the search for the reference1 instances
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        // The member path's Name key becomes the SystemName search value; for a path with Name
        // "S1" the table is {SystemName="S1"}, and the cast expects a String.
        String sysName = (null == opRef2 || null == opRef2.getKey("Name")) ?
                          null : (String)(opRef2.getKey("Name").getValue());

        ret.put("SystemName", sysName);

        return ret;
    }

    // For association class, find the reference2 properties that can be used to
    // narrow the search for the reference2 instances
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        // Maps the collection's InstanceID to ElementName, the property the member search is
        // narrowed on; InstanceID "S1" gives {ElementName="S1"}.
        String sysName = (null == opRef1 || null == opRef1.getKey("InstanceID")) ?
                          null : (String)(opRef1.getKey("InstanceID").getValue());

        ret.put("ElementName", sysName);

        return ret;
    }

    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                                String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
                                boolean continueOnError, boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            boolean needToCloseIter = true;
            if( null != assocName
                && "HITACHI_MemberOfCollectionStorageProcessorSystem".equalsIgnoreCase(assocName.getObjectName()) )
            {
                // Reference requests carry no resultRole, so only role is checked, against literal
                // class names compared case-insensitively.
                if( objectName.getObjectName().equalsIgnoreCase("HITACHI_RedundancySet")
                    && (null == role || role.equalsIgnoreCase("Collection"))  )
                {
                    if( getReference1Instrumentation().instanceExists(objectName) )
                    {
                        // Keyless path naming the member class in objectName's namespace, used as
                        // the op for the member enumerate.
                        CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(
                            objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), "HITACHI_StorageProcessorSystem",
                            null);

                        // Copy of the arg objectName
                        CIMObjectPath opRedundancySet = new CIMObjectPath(
                            objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
                        ReferenceInfo newRefInfo = new ReferenceInfo(
                            opRedundancySet, null, "Collection", "Member",
                            propertyList, isObjectPath, this);
                        Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(opRedundancySet);

                        // Member paths are requested with an empty property list and no filter,
                        // narrowed by ElementName, while the caller's isObjectPath and
                        // propertyList travel in newRefInfo.
                        getReference2Instrumentation().enumerate(
                            iter, opStorageProcessorSystem, new String[0],
                            null, null,
                            continueOnError, true,
                            ref2SearchProps, newRefInfo); 
                        needToCloseIter = false;
                    }
                }
                else if( objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageProcessorSystem")
                    && (null == role || role.equalsIgnoreCase("Member")) )
                {
                    if( getReference2Instrumentation().instanceExists(objectName) )
                    {
                        // Find the device that this instance belongs to
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                        CIMObjectPath opRedundancySet = (getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));

                        // Copy of the arg objectName
                        CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(
                            objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

                        // Both ends are passed to this class's own generators, collection first
                        // and member second, building either the association's path or its
                        // instance.
                        if( isObjectPath )
                        {
                            iter.add( generateObjectPath(objectName, opRedundancySet, opStorageProcessorSystem) );
                        }
                        else
                        {
                            iter.add( generateInstance(objectName, propertyList, opRedundancySet, opStorageProcessorSystem) );
                        }
                    }
                }
            }
            // Close the source iterator
            // Note: if the enumerate() call succeeded, then the iterator is
            // already closed
            if( null != iter )
            {
                // Skipped after a successful hand-off to the member enumerate, which finishes iter
                // itself; otherwise the result ends here.
                if( needToCloseIter )
                {
                    iter.done();
                }
            }
        }
        catch(WBEMException we)
        {
            if( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            // Wrapping keeps the declared WBEMException contract, with the throwable's toString()
            // as message and CIM_ERR_FAILED as status.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
