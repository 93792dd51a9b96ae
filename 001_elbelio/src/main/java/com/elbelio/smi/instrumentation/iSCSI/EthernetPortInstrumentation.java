/*
 * Publishes the iSCSI ports of managed storage devices as HITACHI_EthernetPort CIM instances and
 * turns port cache changes into CIM indications. Enumeration and single-instance lookup fetch
 * FCPort records through a device's RMI object, keep only iSCSI ports, and build each instance
 * with generateInstance, which takes its key properties from generateObjectPath. Indications
 * depend on the listening flags that processIndicationFilter sets. When listening turns on, the
 * class registers with CacheUpdater for PORT callbacks, and the cache then calls the cacheItem
 * methods, which build instances and hand them to mHandle. SystemName joins the device's storage
 * system name and the port's control ID, and DeviceID joins the iSCSI id and the MAC address.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSIreadPortNetworkConditions;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Serves HITACHI_EthernetPort requests from FCPort data and, as a CacheUpdateNotifier, receives
 * port added, deleted and modified callbacks once processIndicationFilter has registered it.
 */
public class EthernetPortInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{
    @Override
    public <T extends java.io.Serializable> void cacheItemAdded(T pObj)
    {
        // Does nothing unless listening is active. Every Throwable is caught and logged, so a
        // failure here never propagates back into the caller that reports the cache change.
        if ( this.isListening() )
        {
            try
            {
                // This path carries only location data and no keys. generateObjectPath copies its
                // scheme, host, port, namespace and XML schema name into the keyed path it builds
                // for the port.
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                                                     ProviderLibs.getImplementationNamespace(), "HITACHI_EthernetPort",
                                                     null, "http://schemas.storage.example/wbem/wsman/1/vsp");
                
                // A null property list is passed, so filterProperties gets null instead of a
                // requested subset.
                CIMInstance sourceInstance = this.generateInstance(op, null, pObj);

                IndicationHelper helper = new IndicationHelper(mHandle);

                // The added port's full instance becomes the SourceInstance of an
                // instance-creation indication.
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                                                                           
                mHandle.deliverEvent(indication, null);
            }
            catch(Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_EthernetPort added indication instance", t);
            }
        }        
    }
    
    
    @Override
    public <T extends java.io.Serializable> void cacheItemDeleted(T pObj)
    {
        // Same guard and catch-all as the added callback, so a deletion failure is logged and not
        // thrown.
        if ( this.isListening() )
        {
            try
            {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                                                     ProviderLibs.getImplementationNamespace(), "HITACHI_EthernetPort",
                                                     null, "http://schemas.storage.example/wbem/wsman/1/vsp");
                
                // The deleted port object is still in hand, so its instance can be built directly
                // without a lookup.
                CIMInstance sourceInstance = this.generateInstance(op, null, pObj);
                
                IndicationHelper helper = new IndicationHelper(mHandle);

                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                                                                             
                mHandle.deliverEvent(indication, null);
            }
            catch(Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_EthernetPort deleted indication instance", t);
            }
        }
    }
    
    /**
     * Called when a cached port has been modified. The passed port is used to
     * build the previous instance, and its WWN is used to look up the current
     * port so that a modification indication carrying both can be delivered.
     *
     * @param pObj the modified port
     */
    @Override
    public <T extends java.io.Serializable> void cacheItemModified(T pObj)
    {
        // Unlike the other callbacks, this one needs a device lookup and a port lookup, and either
        // can fail into the catch-all below.
        if ( this.isListening() )
        {
            try
            {
                // need to create the "previous instance" of the HITACHI_EthernetPort
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                                                     ProviderLibs.getImplementationNamespace(), "HITACHI_EthernetPort",
                                                     null, "http://schemas.storage.example/wbem/wsman/1/vsp");

                // The port passed by the cache is treated as the old state, so it becomes
                // PreviousInstance. The current state is fetched fresh below.
                CIMInstance prevInstance = this.generateInstance(op, null, pObj);
                
                // force the WWN out please
                FCPort port = (FCPort)pObj;

                // The device is resolved from the port's serial number so that FCPort.find can
                // search that device's RMI object for the same WWN, restricted to iSCSI ports. A
                // non-FCPort argument fails the cast above and is only logged.
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());

                // Get the NEW INSTANCE
               FCPort newInst = FCPort.find(port.getPortWWN(), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());

                // If no port with that WWN is found, the event is logged and no modification
                // indication is sent.
                if ( null != newInst )
                {
                    CIMInstance sourceInstance = this.generateInstance(op, null, newInst);

                    IndicationHelper helper = new IndicationHelper(mHandle);

                    // The same location path is used for both instances, so each gets its own keys
                    // from its own port data.
                    CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
         
                    mHandle.deliverEvent(indication, null);
                }
                else
                {
                    mLogger.severe("Unable to find a fort that with WWN of: " + port.getPortWWN());
                }
            }
            catch(Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_EthernetPort modified indication instance", t);
            }
        }
    }

    @Override
    public void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                          String filterQueryLanguage, String filterQuery, boolean continueOnError,
                          boolean isObjectPath, Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo ) throws WBEMException
    {
        // Only devices that match the SystemName in the path or in expectedValues are returned.
        // Without expectedValues, every device in the list is walked.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
        Short port2Match = null;
        String expSysName = null;

        try
        {
            // Non-null expectedValues marks an association call, which must resolve to exactly one
            // device. Otherwise the iterator is finished empty and the method returns.
            if ( null != expectedValues )
            {
                if ( 1 != devices.size() )
                {
                    mLogger.log( Level.SEVERE, "{0} called with parameters for an association call, device info"
                                                + "invalid. expValues: {1}, devices found: {2}",
                                 new Object[] { "HITACHI_EthernetPort", expectedValues, devices.size()});
                    
                    if( null != iter )
                    {
                        iter.done();
                    }
                    return;
                }

                // Grab the System Name and PortID if present
                expSysName = (String)expectedValues.get("SystemName");
                String val = (String)expectedValues.get("PortID");

                // PortID arrives as a string and is narrowed to a short. For example, "12" becomes
                // 12 and a missing value leaves port2Match null. A non-numeric value throws
                // NumberFormatException, which the Throwable handler turns into CIM_ERR_FAILED.
                port2Match = null == val ? null : Short.parseShort(val);
            }

            for ( RMIObjectMapping device : devices )
            {
                // A fresh collector is used for each device, so the ports of one device are
                // drained before the next device is queried.
                ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();

                // The system name and port number from expectedValues are passed on to
                // FCPort.getFCPorts, so any filtering by them happens there.
                FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, expSysName, port2Match);

                CloseableAddableIterator<FCPort> dataIter = callback.getWrappedCloseableAddableIter();

                while( dataIter.hasNext() )
                {
                    FCPort port = dataIter.next();
                    
                    // getFCPorts can return other port types, and only ports of the iSCSI type
                    // become instances.
                    if( port.isRequestedType(FCPort.PortTypeRequested.iSCSI) )
                    {
                        CIMInstance inst = this.generateInstance(op, propertyList, port);
                        
                        // Output form is chosen in this order: references when refInfo is given,
                        // then bare object paths, then full instances.
                        if( null != refInfo )
                        {
                            refInfo.addReference(iter, inst.getObjectPath() );
                        }
                        else if ( isObjectPath )
                        {
                            iter.add( inst.getObjectPath() );
                        }
                        else
                        {
                            iter.add(inst);
                        }
                    }
                }
            }
        }
        catch ( WBEMException we )
        {
            // The error is recorded on the iterator and the iterator is closed before rethrowing,
            // so both the consumer of the iterator and the caller see the failure.
            if ( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch ( Throwable th )
        {
            // Failures other than WBEMException, such as casts or parse errors, are reported as
            // CIM_ERR_FAILED with the original kept as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            if ( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
            // Marks a still-open iterator done on normal completion. The error paths closed it
            // already, and this check skips those.
            if ( null != iter && false == iter.isClosed() )
            {
                iter.done();
            }
        }
    }

    @Override
    public CIMInstance generateInstance( CIMObjectPath pOP, String[] propList, Object ... o )
            throws Exception
    {
        // The path is built first, so the argument type check in generateObjectPath runs before
        // o[0] is cast here.
        CIMObjectPath retOP = this.generateObjectPath(pOP, o);
        FCPort pInfo = (FCPort)o[0];
        CIMInstance ret = null;

        if (  null != pInfo && null != pOP )
        {
            try
            {
                // The instance reuses the path's own key properties, so its keys always equal
                // those of its object path.
                CIMProperty<?>[] keys = retOP.getKeys();

                // Only PermanentAddress (the port WWN) and Caption, ElementName and Description
                // (all three the display name) vary by port. The status and capability fields are
                // fixed constants, and several properties are set to null.
                CIMProperty<?>[] props = new CIMProperty<?>[]
                {
                    keys[0], keys[1], keys[2], keys[3],
                    new CIMProperty("PortType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                    new CIMProperty("PortDiscriminator", CIMDataType.STRING_ARRAY_T,
                                    new String[] { "SNIA:iSCSI" }, false),
                    new CIMProperty("PermanentAddress", CIMDataType.STRING_T, pInfo.getPortWWN(), false),
                    new CIMProperty("NetworkAddresses", CIMDataType.STRING_ARRAY_T, null, false),
                    new CIMProperty("MaxDataSize", CIMDataType.UINT32_T, null, false),
                    new CIMProperty("Capabilities", CIMDataType.UINT16_ARRAY_T,
                                    new UnsignedInteger16[]{ ProviderConstants.UINT16_ZED },false),
                    new CIMProperty("CapabilityDescriptions", CIMDataType.STRING_ARRAY_T, null, false),
                    new CIMProperty("EnabledCapabilities", CIMDataType.UINT16_ARRAY_T,
                                    new UnsignedInteger16[]{ ProviderConstants.UINT16_ZED },false),
                    new CIMProperty("OtherEnabledCapabilities", CIMDataType.STRING_ARRAY_T, null, false),
                    new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
                                    new String[]
                                    {
                                        ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)
                                    }, false),
                    new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
                                    new UnsignedInteger16[]{ ProviderConstants.UINT16_TWO },false),
                    new CIMProperty("PoEPowerEntityType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                    new CIMProperty("PVID", CIMDataType.UINT16_T, null, false),
                    new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty("Caption", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
                    new CIMProperty("ElementName", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
                    new CIMProperty("Description", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false)
                };
                
                // filterProperties narrows the instance to the caller's requested property list.
                ret = new CIMInstance(retOP, props).filterProperties(propList);
            }
            catch ( Throwable th )
            {
                // Errors while building properties are wrapped as CIM_ERR_FAILED.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
        }

        // Null when the port or the path is null.
        return ret;
    }

    @Override
    public CIMObjectPath generateObjectPath( CIMObjectPath op, Object ... o ) throws Exception
    {
        // Validate the argument types
        ProviderLibs.validateVARArgs(new Class[] { FCPort.class }, o, "HITACHI_EthernetPort");

        // Safe to cast because validateVARArgs has checked o against the FCPort class.
        FCPort pInfo = (FCPort)o[0];

        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pInfo.getSerialNumber());
        // Example: for a storage system name "ARRAY" and control ID 1, SystemName is "ARRAY.1".
        String systemName = this.getStorageSystemName(device, pInfo);



        // These four keys identify the port. getInstance later reads DeviceID and SystemName from
        // a path like this one to find the port again.
        CIMProperty<?>[] keys =
        {
            new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_EthernetPort", true),
            new CIMProperty("DeviceID", CIMDataType.STRING_T, this.makeDeviceID(pInfo), true),
            new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
            new CIMProperty("SystemName", CIMDataType.STRING_T, systemName, true)
        };

        // The class name is fixed to HITACHI_EthernetPort whatever class the incoming path names.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_EthernetPort",
                                 (CIMProperty[])keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        // The managed device is chosen from the SystemName key of the requested path.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try
        {
            // getKey is checked for null before getValue so that a path without CreationClassName
            // is accepted instead of failing.
            String ccName = null != op.getKey("CreationClassName") ?
                            (String)op.getKey("CreationClassName").getValue() : null;

            String sccName = (String)op.getKeyValue("SystemCreationClassName");

            String deviceIDKeyVal = (String) op.getKeyValue("DeviceID");
            String sysNameKeyVal = (String) op.getKeyValue("SystemName");

            // DeviceID and SystemName are required. The class name keys may be absent, but when
            // present they must equal the expected names exactly, because equals is case
            // sensitive.
            if ( null != deviceIDKeyVal && null != sysNameKeyVal &&
                 (null == ccName || ccName.equals("HITACHI_EthernetPort")) &&
                 (null == sccName || sccName.equals("HITACHI_StorageProcessorSystem")))
            {

                // What ProviderLibs.getEndString returns for DeviceID and the ID separator becomes
                // the search value for FCPort.find on the chosen device.
                FCPort fcPort = FCPort.find(ProviderLibs.getEndString(deviceIDKeyVal,
                                                                      ProviderConstants.ID_SEPERATOR_AS_CHAR),
                                            FCPort.PortTypeRequested.iSCSI,
                                            device.getRMIObject());

                if ( null != fcPort )
                {
                    // The port type is checked again. A port of another type is logged and falls
                    // through to not found.
                    if ( fcPort.isRequestedType(FCPort.PortTypeRequested.iSCSI) )
                    {
                        return this.generateInstance(op, propertyList, fcPort);
                    }
                    else
                    {
                        mLogger.log(Level.SEVERE, "Requested FCPort is not an iSCSI port: {0}", fcPort);
                    }
                }
            }
        }
        catch ( WBEMException we )
        {
            // WBEM errors pass through unchanged, and anything else becomes CIM_ERR_FAILED.
            throw we;            
        }
        catch ( Throwable th )
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Reached when a key is missing, a class name does not match, or no matching iSCSI port
        // exists.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    private String getStorageSystemName(RMIObjectMapping device, FCPort pInfo ) throws WBEMException
    {
        // Builds "<storage system name>.<control ID>", so ports on different controllers of one
        // array get different SystemName values.
        StringBuilder ret = new StringBuilder(device.getStorageSystemName());

        ret = ret.append(".");

        ret = ret.append(pInfo.getControlID());

        return ret.toString();
    }

    private String makeDeviceID( FCPort pInfo ) throws WBEMException
    {
        // Joins the iSCSI id and the MAC string with the ID separator. For example, id 3 and MAC
        // text M give "3", the separator, then "M".
        ISCSIreadPortNetworkConditions info = pInfo.getISCSIInfo();
        StringBuilder ret = new StringBuilder();

        ret.append(info.getId());
        ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        ret.append( info.getMacAddressAsString());

        return ret.toString();
    }
    
    @Override
    public void processIndicationFilter(String query, boolean startListening)
    {
        // The listening state is captured before any flag changes, so registration below happens
        // only on a transition.
        boolean oldListenState = this.isListening();
        
        // Only these three exact query texts, compared without regard to case, change a flag. Any
        // other query leaves every flag as it was.
        if ( "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_EthernetPort".equalsIgnoreCase(query) )
        {
            if ( startListening )
            {
                // Each branch sets its flag to startListening, turning that indication type on or
                // off.
                this.setListen4InstAdd(true);
            }
            else
            {
                this.setListen4InstAdd(false);
            }
        }
        else if ( "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_Ethernetport".equalsIgnoreCase(query) )
        {
            if ( startListening )
            {
                this.setListen4InstDel(true);
            }
            else
            {
                this.setListen4InstDel(false);
            }
        }
        else if ( "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_EthernetPort AND SourceInstance.CIM_EthernetPort::OperationalStatus <> PreviousInstance.CIM_EthernetPort::OperationalStatus"
                  .equalsIgnoreCase(query) )
        {
            if ( startListening )
            {
                this.setListen4InstMod(true);
            }
            else
            {
                this.setListen4InstMod(false);
            }
        }

        // Registering only when listening goes from off to on, and unregistering only when it goes
        // from on to off, avoids duplicate registrations when several filters are active.
        if ( false == oldListenState && this.isListening() )
        {
            // we were not listening before, but now we are, need to register for callbacks
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        }
        else if ( true == oldListenState && false == this.isListening() )
        {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        }
    }
}
