/*
 * Serves a CIM association that links a block-statistics manifest collection (reference1, role
 * Collection) to its manifest members (reference2, role Member). Association and reference queries
 * first check the association name, then the class of the given path and the requested roles. From
 * a collection, the work is handed to the member instrumentation's enumerate, narrowed by the
 * collection's InstanceID. From a member, the one collection of the member's device is built. A
 * full enumerate walks every RMIObjectMapping device and runs the collection-side member
 * enumeration for each. On failure every method stores the error on the caller's iterator, closes
 * it and rethrows, wrapping non-WBEM throwables as CIM_ERR_FAILED.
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
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class MemberOfBlockStatisticsManifestCollectionInstrumentation extends BaseAssocInstrumentation
{
    protected MemberOfBlockStatisticsManifestCollectionInstrumentation()
    {
        // The order of arguments fixes which end is Collection and which is Member, and so which
        // instrumentation serves each end; refEnumerate and enumerate repeat both class names as
        // string literals, so renaming a class means changing those places too.
        super("HITACHI_MemberOfBlockStatisticsManifestCollection",
              "HITACHI_BlockStatisticsManifestCollection",
              "Collection",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestCollectionInstrumentation"),
              "HITACHI_BlockStatisticsManifest",
              "Member",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestInstrumentation") );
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
            // Cleared only when the work is handed to an enumerate call that finishes iter itself,
            // so done() is not called a second time here.
            boolean needToCloseIter = true;
            // A null or non-matching association name adds nothing, and iter is simply marked done
            // below, giving an empty result.
            if( null != assocName
                && "HITACHI_MemberOfBlockStatisticsManifestCollection".equalsIgnoreCase(assocName.getObjectName()) )
            {
                // Collection-to-members direction: the input path must be of the collection class,
                // and a given role or resultRole must match case-insensitively, with null meaning
                // any.
                if( objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                    && (null == role || role.equalsIgnoreCase("Collection"))
                    && (null == resultRole || resultRole.equalsIgnoreCase("Member")) )
                {
                    // Given a collection, get the members
                    if( getReference1Instrumentation().instanceExists(objectName) )
                    {
                        // The collection path is passed as op, with a null ReferenceInfo; the
                        // member search is narrowed by the table from
                        // getReference2SearchProperties, built from the collection's InstanceID
                        // key.
                        getReference2Instrumentation().enumerate(
                            iter, objectName, propertyList,
                            filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                            getReference2SearchProperties(objectName), null );
                        needToCloseIter = false;
                    }
                }
                else if( objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                    && (null == role || role.equalsIgnoreCase("Member"))
                    && (null == resultRole || resultRole.equalsIgnoreCase("Collection")) )
                {
                    // Member-to-collection direction: at most one result is added, the collection
                    // of the device found through the member's InstanceID key.
                    if( getReference2Instrumentation().instanceExists(objectName) )
                    {
                        // Find the device that this instance belongs to
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
    
                        // isObjectPath picks between the collection's object path and a full
                        // instance built with the caller's propertyList.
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
                // Also reached when no branch matched or the input instance does not exist, which
                // finishes iter with nothing added.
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
                // The error is stored on iter and iter is closed before the rethrow, so both the
                // iterator and the caller receive the failure.
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            // Any other throwable, such as a NullPointerException from a missing device or a
            // ClassCastException, becomes CIM_ERR_FAILED with its toString() as message and the
            // original kept as cause.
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
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            // Every per-device enumerate call writes through this one PassthruIterator instead of
            // iter itself; iter is finished only once, in the finally block, after all devices are
            // processed.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            for( RMIObjectMapping device : devices )
            {
                // Generate the binding for this device
                CIMObjectPath opRef1 = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());

                // Keyless path naming the member class, using op's scheme, host, port and
                // namespace; it is the op given to the member enumerate.
                CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(
                    op.getScheme(), op.getHost(), op.getPort(),
                    op.getNamespace(), "HITACHI_BlockStatisticsManifest", null);

                // Get the members
                ReferenceInfo newRefInfo = new ReferenceInfo(
                    opRef1, null, "Collection", "Member",
                    propertyList, isObjectPath, this);
                // Members are requested as object paths with an empty property list and no filter,
                // narrowed by the device collection's InstanceID.
                getReference2Instrumentation().enumerate(
                    deviceIter, opStorageProcessorSystem, new String[0],
                    null, null,
                    continueOnError, true,
                    getReference2SearchProperties(opRef1), newRefInfo);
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
        finally
        {
            // Skipped after a catch, where iter is already closed; an empty device collection also
            // ends here, giving a finished empty result.
            if( null != iter && !iter.isClosed() )
            {
                iter.done();
            }
        }
    }

    // For association class, find the reference2 properties that can be used to
    // narrow the search for the reference2 instances
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        // InstanceID is read from the collection path's keys; with no such key or a null value the
        // table stays empty, which is needed because a Hashtable rejects null values.
        CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
        if( null != cpInstID )
        {
            String instID = (String)(cpInstID.getValue());
            if( null != instID )
            {
                // Example: a collection path with InstanceID "S1" gives {SystemName="S1"}; a
                // non-String key value fails the cast with a ClassCastException.
                ret.put("SystemName", instID);
            }
        }

        return ret;
    }

    /**
     * Returns the association objects rather than the far ends: from a collection it hands a
     * member enumeration with a ReferenceInfo to the member instrumentation, and from a member it
     * builds the single association to its device's collection.
     */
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
                && "HITACHI_MemberOfBlockStatisticsManifestCollection".equalsIgnoreCase(assocName.getObjectName()) )
            {
                // Class names here are literals compared case-insensitively, and only role is
                // checked, since reference queries take no resultRole.
                if( objectName.getObjectName().equalsIgnoreCase("HITACHI_BlockStatisticsManifestCollection")
                    && (null == role || role.equalsIgnoreCase("Collection")) )
                {
                    if( getReference1Instrumentation().instanceExists(objectName) )
                    {
                        CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(
                            objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), "HITACHI_BlockStatisticsManifest",
                            null);

                        // Copy of the arg objectName
                        CIMObjectPath opRedundancySet = new CIMObjectPath(
                            objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

                        ReferenceInfo newRefInfo = new ReferenceInfo(
                            opRedundancySet, null, "Collection", "Member",
                            propertyList, isObjectPath, this);
                        // Member paths are requested with an empty property list and no filter,
                        // while the caller's isObjectPath and propertyList are passed in
                        // newRefInfo.
                        getReference2Instrumentation().enumerate(
                            iter, opStorageProcessorSystem, new String[0],
                            null, null,
                            continueOnError, true,
                            getReference2SearchProperties(objectName), newRefInfo);
                        needToCloseIter = false;
                    }
                }
                else if( objectName.getObjectName().equalsIgnoreCase("HITACHI_BlockStatisticsManifest")
                    && (null == role || role.equalsIgnoreCase("Member")) )
                {
                    if( getReference2Instrumentation().instanceExists(objectName) )
                    {
                        // Find the device that this instance belongs to
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        // The collection end is generated for the device found through the
                        // member's InstanceID key, and objectName is copied below to serve as the
                        // Member end.
                        CIMObjectPath opRedundancySet = (getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));

                        // Copy of the arg objectName
                        CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(
                            objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                            objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

                        if( isObjectPath )
                        {
                            // This class's own generators build the association from both ends,
                            // collection first and member second, matching the constructor's
                            // reference order.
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
            if( null != iter )
            {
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
