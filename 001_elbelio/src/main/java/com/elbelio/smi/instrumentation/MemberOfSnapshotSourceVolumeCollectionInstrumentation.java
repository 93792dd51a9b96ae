package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Set;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * This class represents the HDS Association class MemberOfSnapshotSourceVolumeCollection.
 */
public class MemberOfSnapshotSourceVolumeCollectionInstrumentation extends BaseAssocInstrumentation
{
    /**
     * This is the default constructor to build an instance of MemberOfSnapshotSourceVolumeCollectionInstrumentation.
     */
    protected MemberOfSnapshotSourceVolumeCollectionInstrumentation()
    {
        //Note: These names are as per the CIM Schema
        super(
                "HITACHI_MemberOfSnapshotSourceVolumeCollection",
                "HITACHI_AllocatedSnapshotSourceResources",
                "Collection",
                BaseInstrumentation.getInstrumentationInstance(
                    "com.elbelio.smi.instrumentation.AllocatedSnapshotSourceResourcesInstrumentation"),
                "HITACHI_StorageVolume",
                "Member",
                BaseInstrumentation.getInstrumentationInstance(
                    "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Method to handle the assocEnumerate request
     *
     * @param iter The CustomCloseableIteratorImpl object to be filled by the implementation
     * @param assocName The CIM Objectpath of the association class.
     * @param objectName The objectpath of the class which is an end of the association.  Return only
     * references to this instance.
     * @param resultClass if specified, it must be either reference class.  If not specified, both reference
     * classes should be checked.
     * @param role if specified, it must be either of the reference names.  If not specified, both reference names
     * should be checked.
     * @param resultRole if specified, the role that returned object should have in the association.
     * @param propertyList is the list of properties specified by the client.
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @param isObjectPath indicates whether to generate object path list or instance list.
     * @throws WBEMException
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role,
            String resultRole, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError,
            boolean isObjectPath) throws WBEMException
    {
        try
        {
            if (null != assocName &&
            		"HITACHI_MemberOfSnapshotSourceVolumeCollection".equalsIgnoreCase(
                    assocName.getObjectName()))
            {
                // A null role or resultRole matches either end. The names are compared ignoring
                // case.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                		(null==role || role.equalsIgnoreCase("Collection")) &&
                		(null==resultRole || resultRole.equalsIgnoreCase("Member")))
                {
                    // If the collection does not exist, nothing is added, and the request still
                    // completes with an empty result.
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                        // The collection path identifies its device through InstanceID, while a
                        // volume path does so through SystemName.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                objectName, "InstanceID");

                        // A device can hold several snapshot pairs with the same source volume.
                        // The set of P-VOL device numbers makes each source volume appear once per
                        // collection: for example, pairs with P-VOLs A, A and B produce two
                        // results, not three.
                        Set<String> sourceSet = new HashSet<String>();
                        CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();

                        SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback);

                        Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
                        SnapshotInfo2 pairData;

                        // poll() drains the queue, and the loop stops at the first null. A device
                        // with no pairs adds nothing.
                        while ((pairData = pairDataList.poll()) != null)
                        {
                        	DeviceNumber pVolDN = pairData.getPVol();
                            if (!sourceSet.contains(pVolDN.getDNAsString()))
                            {
                                sourceSet.add(pVolDN.getDNAsString());

                                if(isObjectPath)    //generate objectpath
                                {
                                    // assocEnumerate returns the objects at the other end, here
                                    // the source volumes, not association instances.
                                    iter.add(getReference2Instrumentation().generateObjectPath(objectName,
                                            pVolDN));
                                }
                                else	//generate instance
                                {
                                    iter.add(getReference2Instrumentation().generateInstance(
                                            objectName, propertyList, pVolDN));
                                }
                            }
                        }
                    }
                }
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                		(null==role || role.equalsIgnoreCase("Member")) &&
                		(null==resultRole || resultRole.equalsIgnoreCase("Collection")) &&
                		(getReference2Instrumentation().instanceExists(objectName)))
                {
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                    		objectName, "SystemName");
                    // A volume path without a DeviceID key produces no result.
                    CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");

                    if(null!=cpDeviceID)
                    {
                        String deviceNum = (String ) cpDeviceID.getValue();
                        CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();

                        // The pairs are looked up for this one volume. The result is only tested
                        // for emptiness: any pair means the volume is a snapshot source and so
                        // belongs to the collection.
                        SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(),
                                callback,  deviceNum, Boolean.TRUE);

                        Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
                        if (!pairDataList.isEmpty())
                        {
                            pairDataList=null;

                            if (isObjectPath)
                            {
                            	// Each device has one snapshot source collection, so this branch
                            	// adds at most one result.
                            	iter.add(getReference1Instrumentation().generateObjectPath(objectName,
                        				device.getRMIObject()));
                            }
                            else    //generate instance
                            {
                            	iter.add(getReference1Instrumentation().generateInstance(objectName,
                            			propertyList, device.getRMIObject()));
                            }
                        }
                    }
                }
            }

            // This is reached even when the association name, class or roles do not match. In that
            // case the caller gets an empty but completed result.
            if (null!=iter) iter.done(); //return the data to caller
        }
        catch (WBEMException we)
        {
            if(null!=iter)
            {
                // The exception is stored on the iterator and the iterator is closed before
                // rethrowing. This way both the consumer of iter and the direct caller see the
                // failure, and done() is never called on this path.
                iter.setException(we);
                iter.close();
            }
            throw (we);
        }
        catch (final Throwable th)
        {
            // Anything other than a WBEMException, including runtime errors, is reported as
            // CIM_ERR_FAILED, with the original throwable kept as the cause.
            WBEMException we =  new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null!=iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw (we);
        }
    }

    /**
     * Method to provide Instances for the CIM association
     *
     * @param iter - the instance of CustomCloseableIterator
     * @param op - the CIM Objectpath for the association class
     * @param propertyList
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @param isObjectPath - 'true' - if expects ObjectPaths, else expects Instances
     * @param expectedValues
     * @param refInfo - the ReferenceInfo instance to be used to find the reference names and classes
     * @throws WBEMException
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException
    {
        // This call is outside the try block. An exception from it reaches the caller without iter
        // being given the exception or closed.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try
        {
            for(RMIObjectMapping device:devices)
            {
                // The collection end depends only on the device, so it is built once and shared by
                // every reference produced for that device.
                CIMObjectPath opSnapShotSourceResource = getReference1Instrumentation().generateObjectPath(op,
                        device.getRMIObject());
                // This set is rebuilt for each device, so duplicates are only removed within one
                // storage system.
                Set<String> sourceSet = new HashSet<String>();
                CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();

                SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback);

                Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
                SnapshotInfo2 pairData;

                while ((pairData = pairDataList.poll()) != null)
                {
                    DeviceNumber pVolDN = pairData.getPVol();
                    if (!sourceSet.contains(pVolDN.getDNAsString()))
                    {
                        sourceSet.add(pVolDN.getDNAsString());

                        CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op,
                                pVolDN);

                        if(isObjectPath)
                        	iter.add(generateObjectPath(op, opSnapShotSourceResource, opStorageVolume));
                        else
                        	iter.add(generateInstance(op, propertyList, opSnapShotSourceResource, opStorageVolume));
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            if(null!=iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw (we);
        }
        catch (final Throwable th)
        {
            WBEMException we =  new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null!=iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw (we);
        }

        // done() is called only after every device has been processed without error. The catch
        // blocks rethrow, so they never reach this line.
        if (null != iter)
        	 iter.done(); //return the data to caller
    }

    /**
     * This is a method to get an instance of this association class.
     *
     * @param opObjectName CIM object path.
     * @param propertyList Property List.
     * @return CIMInstance is the association object.
     * @throws WBEMException
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
            throws WBEMException
    {
        try
        {
            String pnStorageVolume = getReference2PropertyName();
            // A missing key leaves the path null. The lookups below then fail, and the method ends
            // in CIM_ERR_NOT_FOUND.
            CIMObjectPath opStorageVolume = (null != opObjectName.getKey(pnStorageVolume)) ?
                    (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue() : null;

            RMIObjectMapping device = ProviderLibs.
                       getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");

            CIMInstance instStorageVolume = null;

            // A failure to load either end is treated as "no such association" rather than an
            // error. Control falls through to the CIM_ERR_NOT_FOUND at the end.
            try
            {
                instStorageVolume = getReference2Instrumentation().
                        getInstance(opStorageVolume, null);
            }
            catch (WBEMException we)
            {
            }

            if (null != instStorageVolume)
            {
                String pnSnapshotSourceResource =
                    getReference1PropertyName();
                CIMObjectPath opSnapshotSourceResource =
                    (null != opObjectName.getKey(pnSnapshotSourceResource)) ? (CIMObjectPath)opObjectName.getKey(
                        pnSnapshotSourceResource).getValue() : null;

                CIMInstance instSnapshotSourceResource = null;

                try
                {
                    // An empty property list is enough here, because only the object path of the
                    // collection is used.
                    instSnapshotSourceResource =
                        getReference1Instrumentation().getInstance(opSnapshotSourceResource,
                            new String[0]);
                }
                catch (WBEMException we)
                {
                }

                if (null != instSnapshotSourceResource)
                {
                    // The returned association refers to the path of the loaded volume rather than
                    // the path supplied by the client.
                    opStorageVolume = instStorageVolume.getObjectPath();

                    String cpvDeviceID =
                        (String)instStorageVolume.getPropertyValue("DeviceID");

                    CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();

                    SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(),
                        callback, cpvDeviceID, Boolean.TRUE);

                    Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
                    // An empty result means the volume is not the source of any pair, so no
                    // association exists. The method ends in CIM_ERR_NOT_FOUND.
                    if (!pairDataList.isEmpty())
                    {
                        return generateInstance(opObjectName, propertyList,
                            instSnapshotSourceResource.getObjectPath(), opStorageVolume);
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            throw (we);
        }
        catch (final Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // This is reached when either end is missing or the volume has no snapshot pair.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Method to handles the refEnumerate request
     *
     * @param iter The CustomCloseableIteratorImpl object to be filled by the implementation
     * @param assocName name of the association.
     * @param objectName is the CIM Objectpath
     * @param role is the Name of the Reference in the association class to return results for.  If NULL, all non-NULL references
     *         in this association class for this target object name should be returned
     * @param propertyList list of fields explicitly mentioned by the client
     * @param filterQueryLanguage
     * @param filterQuery
     * @param continueOnError
     * @param isObjectPath indicates whether to generate object path list or instance list.
     * @throws WBEMException
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String role, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            if (null != assocName &&
            		"HITACHI_MemberOfSnapshotSourceVolumeCollection".equalsIgnoreCase(
                    assocName.getObjectName()))
            {
                // With a null role, a collection path is handled here, and a volume path falls to
                // the next branch.
                if(objectName.getObjectName().equalsIgnoreCase("HITACHI_AllocatedSnapshotSourceResources") &&
                		(null==role || role.equalsIgnoreCase("Collection")) && getReference1Instrumentation().instanceExists(objectName))
                {
                    RMIObjectMapping device = ProviderLibs.
                    	    getManagedDeviceFromObjectPath(objectName, "InstanceID");

                    CIMObjectPath opSnapshotSourceResource = getReference1Instrumentation().generateObjectPath(objectName,
                            device.getRMIObject());
                    // This set keeps each source volume to one reference, even when it is the
                    // P-VOL of several pairs.
                    Set<String> sourceSet = new HashSet<String>();
                    CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();

                    SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback);

                    Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
                    SnapshotInfo2 pairData;

                    while ((pairData = pairDataList.poll()) != null)
                    {
                        DeviceNumber pvolDN = pairData.getPVol();
                        if (!sourceSet.contains(pvolDN.getDNAsString()))
                        {
                            sourceSet.add(pvolDN.getDNAsString());

                            CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName,
                                    pvolDN);

                            if(isObjectPath)
                                iter.add(generateObjectPath(objectName, opSnapshotSourceResource, opStorageVolume));
                            else
                                iter.add(generateInstance(objectName, propertyList, opSnapshotSourceResource, opStorageVolume));
                        }
                    }
                }
                else if(objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume") && (null==role || role.equalsIgnoreCase("Member")) &&
                    		getReference2Instrumentation().instanceExists(objectName))
                {
                    // The device owning the volume is found from its SystemName key. The same
                    // device supplies the collection end of the reference.
                    RMIObjectMapping map = ProviderLibs.
                               getManagedDeviceFromObjectPath(objectName, "SystemName");
                    CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");

                    if(null!=cpDeviceID)
                    {
    	                String deviceNum = (String ) cpDeviceID.getValue();
    	                CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();

    	                SnapshotInfo2.getSnapshotInfo2(map.getRMIObject(),
    	        				callback, deviceNum, Boolean.TRUE);
    	                Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
    	                if (!pairDataList.isEmpty())
    	                {
    	                	// Only the first returned pair is used, so this branch adds at most
    	                	// one reference. Its volume end is built from that pair's P-VOL, not
    	                	// from objectName.
    	                	DeviceNumber dn = pairDataList.poll().getPVol();

                            pairDataList=null;

    	                    CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
    	                    CIMObjectPath opSnapshotSourceResource = getReference1Instrumentation().
                            generateObjectPath(objectName, map.getRMIObject());

                            if(isObjectPath)
                                iter.add(generateObjectPath(objectName, opSnapshotSourceResource, opStorageVolume));
                            else
                                iter.add(generateInstance(objectName, propertyList, opSnapshotSourceResource, opStorageVolume));
                        }
    	            }
                }
            }

            if (null!=iter)
            	iter.done(); //return the data to caller
        }
        catch (WBEMException we)
        {
            if(null!=iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw (we);
        }
        catch (final Throwable th)
        {
            WBEMException we =  new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null!=iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw (we);
        }
    }
}
