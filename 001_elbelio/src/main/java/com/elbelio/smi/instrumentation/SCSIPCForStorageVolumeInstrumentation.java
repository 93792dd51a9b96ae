/*
 * Serves one CIM association between protocol-controller objects and storage-volume objects. It
 * answers enumeration, single-instance lookup, associator and reference requests, and sends
 * creation and deletion indications. Every path works out the links from LU path records fetched
 * per managed device. A controller's DeviceID gives a port and host group that filter those
 * records, and each record's DKC, CU and LDEV give the volume's DeviceID through makeUniqueDN.
 * Going the other way, a volume's DeviceID selects its records, from which the controller's
 * DeviceID and ElementName are rebuilt. processIndicationFilter sets listen flags and registers
 * this object with CacheUpdater, whose LU path updates then drive cacheItemAdded and
 * cacheItemDeleted.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class SCSIPCForStorageVolumeInstrumentation extends BaseAssocInstrumentation implements CacheUpdateNotifier
{
    /**
     * Receives each port/host-group record that PortandHostGroupInfo.getPortandHostGroupInfo
     * streams during enumerate(). It turns each record into zero or more association results
     * written to the iterator held in mIter.
     */
    private class CallbackHandler<E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E>
    {
        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath,
            ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList)
        {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }
        
        /**
         * Returns false only when the iterator was already closed before this call, telling the
         * producer to stop. After an exception it closes the iterator but still returns true, so
         * it is the next call that returns false.
         */
        public boolean returnItem(E item)
        {
            boolean ret = true;
            if (!mIter.isClosed())
            {
                try
                {
                    PortandHostGroupInfo hostGroupInfo = (PortandHostGroupInfo) item;
                    short port = hostGroupInfo.getPortID();
                    short hostGroup = hostGroupInfo.getHostgroupID();
                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                    
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
                        hostGroupInfo.getSerialNumber());
                    // Fetches the LU paths of this record's port only. The host-group test in the
                    // loop then keeps the paths that belong to this record.
                    LUPathObject.getLUPaths(device.getRMIObject(), callback, port);
                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                    LUPathObject luPath;
                    // Drops the holder once its list has been taken; luPaths keeps the data alive.
                    callback = null;
                    // poll() removes each entry as it is read, so the list is empty after the loop
                    // and each LU path is handled once.
                    for (luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                    {
                        // TODO:  This is inefficient.  Later, maybe find a way to make the 
                        // LUPs call take in a PortandHostGroupInfo.
                        if (hostGroup == luPath.getSHostGrp())
                        {
                            short ldkc = luPath.getDKC();
                            short cu = luPath.getCU();
                            short ldev = luPath.getLDEV();
                            String lunDN = luPath.getLunString();
                            // Packs DKC, CU and LDEV into one long. Its decimal string is the
                            // DeviceID looked up here and the value getInstance compares against a
                            // volume's DeviceID.
                            long deviceID = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                            DeviceNumber dn = DeviceNumber.find(Long.toString(deviceID),
                                device.getRMIObject());
                            // Both endpoint paths are built by the reference instrumentations from
                            // mOP, so their keys match what those classes return on their own
                            // enumerations.
                            CIMObjectPath opStorageVolume = getReference2Instrumentation().
                                generateObjectPath(mOP, dn);
                            CIMObjectPath opSCSIPC = getReference1Instrumentation().
                                generateObjectPath(mOP, hostGroupInfo);
                            // mIsObjectPath picks between bare association paths and full
                            // instances. Instances also carry the LUN string and are cut down to
                            // mPropertyList.
                            if (mIsObjectPath)
                            {
                                mIter.add(generateObjectPath(mOP, opSCSIPC, opStorageVolume));
                            }
                            else
                            {
                                CIMInstance ci = generateInstance(mOP, opSCSIPC, opStorageVolume,
                                    lunDN);
                                mIter.add(ci.filterProperties(mPropertyList));
                            }
                        }
                    }
                }
                catch (Throwable thrown)
                {
                    // Any failure, including a failed cast or lookup, is stored on the iterator as
                    // CIM_ERR_FAILED before closing it, so the consumer sees the cause rather than
                    // a short result.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                        thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            else
            {
                // A closed iterator means the consumer stopped or an earlier record failed;
                // returning false asks the producer to send no more records.
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Passes the association class name, then the controller class with role Antecedent and its
     * instrumentation, then the volume class with role Dependent and its instrumentation. That
     * order fixes what reference 1 and reference 2 mean in every method here.
     */
    protected SCSIPCForStorageVolumeInstrumentation()
    {
        super("HITACHI_SCSIPCForStorageVolume", "HITACHI_SCSIProtocolController",
            "Antecedent", BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"),
            "HITACHI_StorageVolume", "Dependent", BaseInstrumentation.getInstrumentationInstance(
            "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Returns the far endpoint of the association for objectName, as paths or instances. It writes
     * only when assocName names this association and objectName's class and the roles match one
     * side; otherwise it just calls done() with no results. resultClass, the filter query and
     * continueOnError only reach the nested enumerate call, and are not otherwise checked here.
     */
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
        CIMObjectPath objectName, String resultClass, String role, String resultRole,
        String[] propertyList, String filterQueryLanguage, String filterQuery, 
        boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException
    {
    	try
        {
            String cnSCSIPC = getReference1ClassName();
            String cnStorageVolume = getReference2ClassName();
    	    
            String pnSCSIPC = getReference1PropertyName();
            String pnStorageVolume = getReference2PropertyName();
    	    
    		// intersection of a single reference scheme and the enumeration.
    		if ((null != assocName) &&
    		    ("HITACHI_SCSIPCForStorageVolume".equalsIgnoreCase(assocName.getObjectName())))
    		{
    		    // Controller-to-volume direction: role must be absent or the controller role, and
    		    // resultRole absent or the volume role.
    		    if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC) &&
    		        ((null == role) || role.equalsIgnoreCase(pnSCSIPC)) &&
    		        ((null == resultRole) || resultRole.equalsIgnoreCase(pnStorageVolume)))
    		    {
                    // With shouldTestInst false the existence check is skipped, and the DeviceID
                    // keys alone decide the results.
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName))
                    {
                        // Resolves the managed device from the SystemName key. It is needed for
                        // the LU path query even when the DeviceID below cannot be parsed.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "SystemName");
                        // -1 marks "not parsed". A port or host group that really equals -1
                        // therefore can't be told apart and yields no results.
                        short sPortID = -1;
                        short sHostGroupID = -1;
                        
                        // Pull Port and HostGrp out of DeviceID to optimize.
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID)
                        {
                            String cvDeviceID = (String) cpDeviceID.getValue();
                            // The DeviceID is split at ID_SEPERATOR_AS_CHAR: everything before the
                            // final separator is read as the port, and the last segment as the
                            // host group.
                            String portID = ProviderLibs.getAllButEndString(cvDeviceID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            try
                            {
                                // NumberFormatException is a subclass of IllegalArgumentException,
                                // so a non-numeric part is caught. If only the host group fails,
                                // sPortID is set but sHostGroupID stays -1 and the test below
                                // still skips the lookup.
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);                                
                            }
                            catch (IllegalArgumentException iae)
                            {
                                // In this case, we tried to parse something that wasn't a number.
                            }
                        }
                        
                        // If we specify both of these, we can optimize --
                        // if not, we should fail silently.
                        if (-1 != sPortID && -1 != sHostGroupID)
                        {
                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            // Queried by port only; the host-group comparison in the loop narrows
                            // the paths to this controller.
                            LUPathObject.getLUPaths(device.getRMIObject(), callback, sPortID);
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            LUPathObject luPath;
                            callback = null;
                            for (luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                            {
                                // TODO:  This is inefficient.  Later, maybe find a way to make the 
                                // LUPs call take in a PortandHostGroupInfo.
                                if (sHostGroupID == luPath.getSHostGrp())
                                {
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();
                                    // Same DKC/CU/LDEV packing as the callback handler, so the
                                    // volume found here has the DeviceID the volume class
                                    // publishes.
                                    long bdn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
            
                                    DeviceNumber dn = DeviceNumber.find(Long.toString(bdn),
                                        device.getRMIObject());
                                    // The endpoint here is the volume itself, built by the volume
                                    // instrumentation; propertyList is applied inside its
                                    // generateInstance rather than through filterProperties.
                                    if (isObjectPath)
                                    {
                                        CIMObjectPath op = getReference2Instrumentation().
                                            generateObjectPath(objectName, dn);
                                        iter.add(op);
                                    }
                                    else
                                    {
                                        CIMInstance inst = getReference2Instrumentation().
                                            generateInstance(objectName, propertyList, dn);
                                        iter.add(inst);
                                    }
                                }
                            }
                        }
                    }
    		    }
    		    else if (objectName.getObjectName().equalsIgnoreCase(cnStorageVolume) &&
    		        ((null == role) || role.equalsIgnoreCase(pnStorageVolume)) &&
    		        ((null == resultRole) || resultRole.equalsIgnoreCase(pnSCSIPC)))
    		    {
    		        // Volume-to-controller direction, with the roles mirrored from the branch
    		        // above.
    		        if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))
    		        {
                        // SystemName of the volume path selects which device's LU paths are read.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "SystemName");
                        
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID)
                        {
                            String deviceID = (String) cpDeviceID.getValue();
                            if (null != deviceID)
                            {
                                // Turns the volume DeviceID back into three shorts. A -1 in any
                                // slot means that part could not be recovered, and then nothing is
                                // returned.
                                short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                                if ((-1 != deviceIDValues[0]) &&
                                    (-1 != deviceIDValues[1]) &&
                                    (-1 != deviceIDValues[2]))
                                {
                                    CommonClassAsList<LUPathObject> callback =
                                        new CommonClassAsList<LUPathObject>();
                                    // All three values are passed, so only LU paths of this one
                                    // volume come back, one per port/host-group mapping.
                                    LUPathObject.getLUPaths(device.getRMIObject(), callback,
                                        deviceIDValues[0], deviceIDValues[1], deviceIDValues[2]);
                                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                                    LUPathObject luPath;
                                    for (luPath = luPaths.poll(); luPath != null; 
                                        luPath = luPaths.poll())
                                    {
                                        short portID = luPath.getSPort();
                                        short domainID = luPath.getSHostGrp();
                                        // The controller number is looked up from port and serial
                                        // number. It is needed because the controller's
                                        // ElementName carries it.
                                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(
                                            portID, device.getSerialNumber());
                                        // Rebuilds the controller keys in the same
                                        // "port.hostgroup" and "system.ctr" shapes the controller
                                        // instrumentation is filtered on. For example, port 3,
                                        // host group 5 and controller 1 give DeviceID "3.5" and
                                        // ElementName "<system>.1".
                                        String spcDeviceID = portID + "." + domainID;
                                        String spcSystemName = device.getStorageSystemName() + "." + ctrID;
                                        
                                        // expectedValues makes the controller enumeration return
                                        // only entries whose DeviceID and ElementName equal these
                                        // strings.
                                        Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                        expectedValues.put("DeviceID", spcDeviceID);
                                        expectedValues.put("ElementName", spcSystemName);
                                        
                                        CustomCloseableIterator<?> iterSCSIPC;
                                        // The temporary iterator's element type follows
                                        // isObjectPath, so the casts when copying into iter below
                                        // match what enumerate produced.
                                        if (isObjectPath)
                                            iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                                        else
                                            iterSCSIPC = new CustomCloseableIterator<CIMInstance>();
                                            
                                        // One filtered controller enumeration runs per LU path.
                                        // Its results are copied into iter one at a time as they
                                        // are drained.
                                        getReference1Instrumentation().enumerate(iterSCSIPC, objectName,
                                            propertyList, null, null, continueOnError, isObjectPath, 
                                            expectedValues, null);
                                        
                                        // Drains the temporary iterator fully before the next LU
                                        // path is processed.
                                        while (iterSCSIPC.hasNext())
                                        {
                                            if (isObjectPath)
                                                iter.add((CIMObjectPath) iterSCSIPC.next());
                                            else
                                                iter.add((CIMInstance) iterSCSIPC.next());
                                        }
                                    }
                                }
                            }
                        }
    		        }
    		    }
    		}

            // done() is reached only after both branches finish without an exception, which marks
            // the result set complete for the consumer.
            if (null != iter)
    	        iter.done();
    	    return;
        }
    	catch (WBEMException we)
        {
    	    // On failure iter gets the exception and is closed, and the exception is still
    	    // rethrown, so both the consumer and the caller see it.
    	    if (null != iter)
    	    {
    	        iter.setException(we);
    	        iter.close();
    	    }
    	    throw (we);
        }
    	catch (Throwable th)
        {
    	    // Any non-WBEM failure, including a null objectName or a failed cast, is wrapped as
    	    // CIM_ERR_FAILED with the original as cause.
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
     * Called by CacheUpdater for a new LU path after registration in processIndicationFilter. When
     * the listening flag is set, it builds the matching association instance and delivers a
     * creation indication for it.
     */
    public <T extends Serializable> void cacheItemAdded(T pObj)
    {
        if (isListening())
        {
            try
            {
                // Registration is for the LUPATH callback type, so the item is cast to
                // LUPathObject. Any other type fails here and is only logged.
                LUPathObject luPath = (LUPathObject) pObj;
                DeviceNumber dn = luPath.getDeviceNumber();
                // A path with no DeviceNumber has no volume endpoint, so no indication is sent for
                // it.
                if (null != dn)
                {
                    // The path holds only the implementation namespace. Indication payloads are
                    // therefore not tied to a request path, unlike the enumerate methods, which
                    // build from the caller's path.
                    CIMObjectPath opNamespace = new CIMObjectPath(null,
                        null, null, ProviderLibs.getImplementationNamespace(), "", null);
                    // The controller number and the LU path give the port/host-group record that
                    // the controller instrumentation needs to build its path.
                    short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(),
                        luPath.getSerialNumber());
                    PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);
                    CIMObjectPath opSCSIPC = getReference1Instrumentation().
                        generateObjectPath(opNamespace, pghi);
                    CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().
                        generateObjectPath(opNamespace, dn);
                    // The indication carries the same four-property instance that generateInstance
                    // gives enumeration, including the LUN string.
                    CIMInstance sourceInstance = generateInstance(opNamespace, opSCSIPC,
                        opSCSIArbitraryLU, luPath.getLunString());
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                    // Delivery goes straight through mHandle with no filter argument; matching
                    // against subscriptions is left to the receiver.
                    mHandle.deliverEvent(indication, null);
                }
            }
            catch (Throwable t)
            {
                // Failures are logged, not thrown, so a bad item does not disrupt the cache
                // updater that invoked this callback.
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a " +
                    "HITACHI_SCSIPCForStorageVolume" +
                    " added indication: " + pObj, t);
            }
        }
    }
    
    /**
     * Mirror of cacheItemAdded for a removed LU path. It builds the same association instance from
     * the removed item's data, wrapped in a deletion indication.
     */
    public <T extends Serializable> void cacheItemDeleted(T pObj)
    {
        if (isListening())
        {
            try
            {
                LUPathObject luPath = (LUPathObject) pObj;
                DeviceNumber dn = luPath.getDeviceNumber();
                if (null != dn)
                {
                    CIMObjectPath opNamespace = new CIMObjectPath(null,
                        null, null, ProviderLibs.getImplementationNamespace(), "",
                        null);
                    short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(),
                        luPath.getSerialNumber());
                    PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);
                    CIMObjectPath opSCSIPC = getReference1Instrumentation().
                        generateObjectPath(opNamespace, pghi);
                    CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().
                        generateObjectPath(opNamespace, dn);
                    CIMInstance sourceInstance = generateInstance(opNamespace, opSCSIPC,
                        opSCSIArbitraryLU, luPath.getLunString());
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    // Only the indication type differs from cacheItemAdded; the source instance is
                    // built the same way.
                    CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                    mHandle.deliverEvent(indication, null);
                }
            }
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a " +
                    "HITACHI_SCSIPCForStorageVolume" +
                    " deleted indication: " + pObj, t);
            }
        }
    }
    
    /**
     * A no-op, so even when processIndicationFilter turns on the modification flag, no
     * modification indication is ever sent.
     */
    public <T extends Serializable> void cacheItemModified(T pObj)
    {
        // Modifications are not reported for this association.
    }
    
    /**
     * Lists every association instance across all managed devices. For each device,
     * getPortandHostGroupInfo feeds port/host-group records to a CallbackHandler, which expands
     * them through LU paths into results. Errors inside a handler are recorded on its iterator;
     * errors outside are rethrown after closing iter.
     */
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
        String filterQueryLanguage, String filterQuery, boolean continueOnError,
        boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException
    {
        // Fetched before the try block, so an exception from this call reaches the caller without
        // going through the handlers below.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        
        try
        {
            // Handlers write into deviceIter, built over iter, instead of iter itself; iter is
            // finished only by this method.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            
            for (RMIObjectMapping device : devices)
            {
                String systemName = device.getStorageSystemName();
                // A new handler per device, all sharing deviceIter, so results from every device
                // reach the same consumer.
                CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(
                    deviceIter, isObjectPath, refInfo, op, propertyList);
                // The systemName passed here is the device's storage system name; the two boolean
                // arguments are false and continueOnError.
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), 
                    callback, systemName, false, continueOnError);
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
        finally
        {
            // done() is skipped when iter is already closed, either by the catch blocks above or
            // through a handler's error, so a failed result set is not marked complete.
            if ((null != iter) && (!iter.isClosed()))
                iter.done();
        }
    }
    
    /**
     * Builds the association instance from its two endpoint paths. Its four properties are the two
     * reference keys, DeviceAccess set to DEVICEACCESS, and DeviceNumber set to the LUN string.
     */
    public CIMInstance generateInstance(CIMObjectPath opObjectName, CIMObjectPath opSCSIPC, 
        CIMObjectPath opStorageVolume, String lunDN) throws Exception
    {
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, opSCSIPC, opStorageVolume);
        // The reference properties are read back from the association path's keys rather than
        // built anew, so the instance's properties always equal its key values.
        CIMProperty<?> cpOpSCSIPC = opAssoc.getKey(getReference1PropertyName());
        CIMProperty<?> cpOpStorageVolume = opAssoc.getKey(getReference2PropertyName());

        // The order is controller reference, volume reference, DeviceAccess, DeviceNumber;
        // DeviceNumber may be null if lunDN is null.
        CIMProperty<?>[] props =
        {
            cpOpSCSIPC,
            cpOpStorageVolume,
            new CIMProperty<UnsignedInteger16>("DeviceAccess", 
                CIMDataType.UINT16_T, DEVICEACCESS, false),
            new CIMProperty<String>("DeviceNumber", 
                CIMDataType.STRING_T, lunDN, false)
        };
        return new CIMInstance(opAssoc, (CIMProperty<?>[]) props);        
    }
    
    /**
     * Looks up one association instance from its two reference keys. It confirms both endpoints
     * exist, then searches the controller port's LU paths for one in the same host group whose
     * packed DKC/CU/LDEV equals the volume's DeviceID. Any miss ends in CIM_ERR_NOT_FOUND naming
     * the requested path.
     */
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
        throws WBEMException
    {
        try
        {
            // The operation is fairly complex, so lets do it in steps.  
            // First, get the *_SCSIPC and *_StorageVolume associated with this assoc, and
            // verify that those two exist.
            String pnSCSIPC = getReference1PropertyName();
            // A missing key leaves the path null, and the method then falls through to the
            // NOT_FOUND at the end.
            CIMObjectPath opSCSIPC = (opObjectName.getKey(pnSCSIPC) != null) ?
        	    (CIMObjectPath) opObjectName.getKey(pnSCSIPC).getValue() : null;
            String pnStorageVolume = getReference2PropertyName();
            CIMObjectPath opStorageVolume = (opObjectName.getKey(pnStorageVolume) != null) ?
                   (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue() : null;
                   
            // Both endpoint lookups throw if their object is absent, and the catch below turns a
            // NOT_FOUND from either one into one naming this association path.
            if ((null != opSCSIPC) && (null != opStorageVolume))
            {
                short sPort = -1;
                short sHostGroup = -1;
                
                CIMInstance instSCSIPC = getReference1Instrumentation().getInstance(opSCSIPC, null);
                CIMInstance instStorageVolume = getReference2Instrumentation().
                    getInstance(opStorageVolume, null);

                // If we get here, it means we found both the SPC and the StorageVolume instances
                // that match those in the object path.  Throw if we didn't find either such instance.
                
                //
                // Pull SPID and HostGrp out of the SCSIPC DeviceID
                //
                CIMProperty<?> cpSCSIPCDeviceID = opSCSIPC.getKey("DeviceID");
                // SystemName is read only so the port/host-group parse below can require it. Its
                // value is not used; the device comes from the volume path.
                CIMProperty<?> cpSCSIPCSystemName = opSCSIPC.getKey("SystemName");
                CIMProperty<?> cpStorageVolumeDeviceID = opStorageVolume.getKey("DeviceID");
                String cvStorageVolumeDeviceID = (null != cpStorageVolumeDeviceID) ?
                    (String) cpStorageVolumeDeviceID.getValue() : null;
                
                // With either controller key missing, sPort and sHostGroup stay -1 and the search
                // is skipped.
                if (null != cpSCSIPCDeviceID && null != cpSCSIPCSystemName)
                {
                    String cvSCSIPCDeviceID = (String) cpSCSIPCDeviceID.getValue();
                    String port = ProviderLibs.getAllButEndString(cvSCSIPCDeviceID,
                        ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String hostGroup = ProviderLibs.getEndString(cvSCSIPCDeviceID,
                        ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    
                    try
                    {
                        sPort = Short.parseShort(port);
                        sHostGroup = Short.parseShort(hostGroup);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        // This is OK -- just means we didn't get a valid SPC represented
                        // in our representation.
                    }
                }
                
                // As in assocEnumerate, a failed parse or a real value of -1 leaves the search out
                // and ends in NOT_FOUND.
                if (-1 != sPort && -1 != sHostGroup)
                {
                    // The device is resolved from the volume path's SystemName, though the LU
                    // paths searched are those of the controller's port on that device.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume,
                        "SystemName");
                    
                    // We have a valid SPID/HostGroup format, so use the SPID and the HostGroup
                    // to filter by the passed in LDEV.
                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                    LUPathObject.getLUPaths(device.getRMIObject(), callback, sPort);
                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                    LUPathObject luPath;
                    callback = null;
                    for (luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                    {
                        // TODO:  This is inefficient.  Later, maybe find a way to make the 
                        // LUPs call take in a PortandHostGroupInfo.
                        if (sHostGroup == luPath.getSHostGrp())
                        {
                            short ldkc = luPath.getDKC();
                            short cu = luPath.getCU();
                            short ldev = luPath.getLDEV();
                            String dn = String.valueOf(BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev));
                            // Compares against the volume DeviceID taken from the request path.
                            // For example, LU path values that pack to 4660 match only a DeviceID
                            // of exactly "4660".
                            if (dn.equals(cvStorageVolumeDeviceID))
                            {
                                String lunDN = luPath.getLunString();
                                
                                CIMInstance instAssoc = generateInstance(opObjectName, 
                                    instSCSIPC.getObjectPath(), instStorageVolume.getObjectPath(),
                                    lunDN);
                                // The first matching LU path wins. The references come from the
                                // instances just found, not from the caller's keys, and the result
                                // is reduced to propertyList.
                                return instAssoc.filterProperties(propertyList);
                            }
                        }
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // Any NOT_FOUND, whether from a missing controller or a missing volume, is reported
            // against the association path the caller asked for.
            if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND)
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
            }
            throw (we);
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            throw (we);
        }
        // Reached when a key is missing, the controller DeviceID does not parse, or no LU path
        // matches.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Maps each of six recognised query strings to one of three listen flags, set or cleared by
     * startListening; any other query changes no flag. Afterwards it compares isListening() before
     * and after, registering with CacheUpdater only on a change to listening and unregistering
     * only on a change away from it.
     */
    public void processIndicationFilter(String query, boolean startListening)
    {
        // Captured before any flag changes, so the registration step at the end can detect a
        // transition.
        boolean oldListenState = isListening();

        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit"
            .equalsIgnoreCase(query))
        {
            if (startListening)
                setListen4InstAdd(true);
            else
                setListen4InstAdd(false);
        }
        else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit"
            .equalsIgnoreCase(query))
        {
            if (startListening)
                setListen4InstDel(true);
            else
                setListen4InstDel(false);
        }
        else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit"
            .equalsIgnoreCase(query))
        {
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        }
        else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume"
            .equalsIgnoreCase(query))
        {
            // Vendor-prefixed queries set the same three flags as the generic CIM_ ones above, so
            // either form turns on the same indications.
            if (startListening)
                setListen4InstAdd(true);
            else
                setListen4InstAdd(false);
        }
        else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume"
            .equalsIgnoreCase(query))
        {
            if (startListening)
                setListen4InstDel(true);
            else
                setListen4InstDel(false);
        }
        else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForStorageVolume"
            .equalsIgnoreCase(query))
        {
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        }
        
        // Logic to register for cache updates for indications.
        if (!oldListenState && isListening())
        {
            // Registers for LU path updates. A call that leaves isListening() true, such as
            // enabling deletions after creations, does not register a second time.
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        }
        else if (oldListenState && !isListening())
        {
            // Unregisters only when this call turned the last listening state off.
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        }
    }

    /**
     * Returns the association objects that reference objectName, as paths or instances, for either
     * endpoint class. Unlike assocEnumerate it checks only role, and it checks existence by
     * fetching the endpoint instance. A lookup failure there yields an empty, completed result
     * instead of an error.
     */
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, 
        CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        try
        {
            String cnSCSIPC = getReference1ClassName();
            String cnStorageVolume = getReference2ClassName();
    	    
            String pnSCSIPC = getReference1PropertyName();
            String pnStorageVolume = getReference2PropertyName();
    	    
    		// intersection of a single reference scheme and the enumeration.
    		if ((null != assocName) &&
    		    ("HITACHI_SCSIPCForStorageVolume".equalsIgnoreCase(assocName.getObjectName())))
    		{
    		    // Controller side: the role must be absent or the controller role.
    		    if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC) &&
    		        ((null == role) || role.equalsIgnoreCase(pnSCSIPC)))
    		    {
                    CIMInstance instSCSIPC = null;
                    try
                    {
                        // A WBEMException from the lookup is swallowed, and the null instance then
                        // skips every result.
                        instSCSIPC = getReference1Instrumentation().getInstance(objectName, null);
                    }
                    catch (WBEMException e)
                    {
                        instSCSIPC = null;
                    }
                    
                    if (null != instSCSIPC)
                    {
                        short sPortID = -1;
                        short sHostGroupID = -1;
                        
                        // Pull Port and HostGrp out of DeviceID to optimize.
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        // Parsing follows assocEnumerate: the port comes before the final
                        // separator and the host group after it, and -1 is the not-parsed
                        // sentinel.
                        if (null != cpDeviceID)
                        {
                            String cvDeviceID = (String) cpDeviceID.getValue();
                            String portID = ProviderLibs.getAllButEndString(cvDeviceID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            try
                            {
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);
                            }
                            catch (IllegalArgumentException iae)
                            {
                                // In this case, we tried to parse something that wasn't a number.
                            }
                        }
                        
                        // If we specify both of these, we can optimize --
                        // if not, we should fail silently.
                        if (-1 != sPortID && -1 != sHostGroupID)
                        {
                            // The device is resolved only after the parse succeeds, unlike
                            // assocEnumerate, which resolves it first.
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                                objectName, "SystemName");

                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            LUPathObject.getLUPaths(device.getRMIObject(), callback, sPortID);
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            LUPathObject luPath;
                            callback = null;
                            for (luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll())
                            {
                                // TODO:  This is inefficient.  Later, maybe find a way to make the 
                                // LUPs call take in a PortandHostGroupInfo.
                                if (sHostGroupID == luPath.getSHostGrp())
                                {
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();
                                    long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                                    String lunDN = luPath.getLunString();
            
                                    // Filters the volume enumeration to the one DeviceID packed
                                    // from this LU path and this device's system name.
                                    Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                    String deviceID = String.valueOf(dn);
                                    expectedValues.put("DeviceID", deviceID);
                                    expectedValues.put("SystemName",
                                        device.getStorageSystemName());
                                    
                                    // The volume enumeration is always asked for paths (the true
                                    // argument), since only the volume reference is needed here.
                                    CustomCloseableIterator<CIMObjectPath> iterStorageVolume =
                                        new CustomCloseableIterator<CIMObjectPath>();
                    		        
                    		        getReference2Instrumentation().enumerate(iterStorageVolume, objectName,
                                        null, null, null, continueOnError, true, expectedValues, null);
                                    while (iterStorageVolume.hasNext())
                                    {
                                        // Each association uses instSCSIPC's own path as the
                                        // controller reference, not objectName, so references
                                        // match what the controller class returns.
                                        if (isObjectPath)
                                        {
                                            iter.add(generateObjectPath(objectName, instSCSIPC.getObjectPath(), 
                                                (CIMObjectPath) iterStorageVolume.next()));
                                        }
                                        else
                                        {
                                            CIMInstance instAssoc = generateInstance(objectName,
                                                instSCSIPC.getObjectPath(), (CIMObjectPath) iterStorageVolume.next(),
                                                lunDN);
                                            iter.add(instAssoc.filterProperties(propertyList));
                                        }
                                    }
                                }
                            }
                        }
                    }
    		    }
    		    else if (objectName.getObjectName().equalsIgnoreCase(cnStorageVolume) &&
    		        ((null == role) || role.equalsIgnoreCase(pnStorageVolume)))
    		    {
                    // Volume side; as above, a failed lookup just means no results.
                    CIMInstance instStorageVolume = null;
                    try
                    {
                        instStorageVolume = getReference2Instrumentation().getInstance(objectName, null);
                    }
                    catch (WBEMException e)
                    {
                        instStorageVolume = null;
                    }
                    if (null != instStorageVolume)
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                            objectName, "SystemName");
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID)
                        {
                            String deviceID = (String) cpDeviceID.getValue();
                            if (null != deviceID)
                            {
                                // Same three-value decoding and -1 check as in assocEnumerate's
                                // volume branch.
                                short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                                if ((-1 != deviceIDValues[0]) &&
                                    (-1 != deviceIDValues[1]) &&
                                    (-1 != deviceIDValues[2]))
                                {
                                    CommonClassAsList<LUPathObject> callback =
                                        new CommonClassAsList<LUPathObject>();
                                    LUPathObject.getLUPaths(device.getRMIObject(), callback,
                                        deviceIDValues[0], deviceIDValues[1], deviceIDValues[2]);
                                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                                    LUPathObject luPath;
                                    for (luPath = luPaths.poll(); luPath != null;
                                        luPath = luPaths.poll())
                                    {
                                        short portID = luPath.getSPort();
                                        short domainID = luPath.getSHostGrp();
                                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(
                                            portID, device.getSerialNumber());
                                        String lunDN = luPath.getLunString();
                                    
                                        // Same rebuilt controller keys as in assocEnumerate, so
                                        // only this port and host group's controller on this
                                        // device's controller number matches.
                                        String spcDeviceID = portID + "." + domainID;
                                        String spcSystemName = device.getStorageSystemName() + "." + ctrID;
                                        
                                        Hashtable<String, Object> expectedValues = 
                                            new Hashtable<String, Object>();
                                        expectedValues.put("DeviceID", spcDeviceID);
                                        expectedValues.put("ElementName", spcSystemName);
                    
                                        // Always typed for paths, matching the true argument
                                        // below, so next() needs no cast.
                                        CustomCloseableIterator<CIMObjectPath> iterSCSIPC =
                                            new CustomCloseableIterator<CIMObjectPath>();
                                        
                                        // Passes propertyList into a path-only enumeration. The
                                        // association instance below is filtered separately, so
                                        // this list does not limit the result.
                                        getReference1Instrumentation().enumerate(iterSCSIPC, objectName,
                                            propertyList, null, null, continueOnError, true, 
                                            expectedValues, null);
                                        
                                        while (iterSCSIPC.hasNext())
                                        {
                                            if (isObjectPath)
                                            {
                                                // The LUN string lunDN comes from the current LU
                                                // path, so each controller found carries its own
                                                // path's LUN.
                                                iter.add(generateObjectPath(objectName, iterSCSIPC.next(),
                                                    instStorageVolume.getObjectPath()));
                                            }
                                            else
                                            {
                                                CIMInstance instAssoc = generateInstance(objectName,
                                                    iterSCSIPC.next(), instStorageVolume.getObjectPath(),
                                                    lunDN);
                                                iter.add(instAssoc.filterProperties(propertyList));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
    		    }
    		}

            
            // done() is reached only when no exception escaped, including the cases that produced
            // nothing.
            if (null != iter)
    	        iter.done();
    	    return;
        }
    	catch (WBEMException we)
        {
    	    if (null != iter)
    	    {
    	        iter.setException(we);
    	        iter.close();
    	    }
    	    throw (we);
        }
    	catch (Throwable th)
        {
    	    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    	    // This method also logs unexpected failures at SEVERE before wrapping them, which
    	    // assocEnumerate does not do.
    	    mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
    	    if (null != iter)
            {
    	        iter.setException(we);
                iter.close();
            }
    	    throw we;
        }
    }

    /**
     * The fixed DeviceAccess value placed on every association instance built by generateInstance,
     * including those inside indications.
     */
    public static final UnsignedInteger16 DEVICEACCESS = ProviderConstants.UINT16_TWO;
}
