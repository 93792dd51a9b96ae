/*
 * Publishes the Fibre Channel ports of managed storage devices as CIM SCSI protocol endpoint
 * instances, and turns changes in the port cache into CIM lifecycle indications. enumerate and
 * getInstance find ports through FCPort.getFCPorts with callback handlers. Every instance is built
 * by generateInstance on top of the key set from generateObjectPath, whose SystemName joins the
 * device's storage system name and the port's control ID. processIndicationFilter sets listening
 * flags held in inherited state and registers this object with CacheUpdater for port callbacks
 * when listening turns on, unregistering it when listening turns off. While listening, the
 * cacheItem callbacks deliver creation, deletion or modification indications through mHandle.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageHardwareIDs;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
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
 * Implements CacheUpdateNotifier so that CacheUpdater can call the cacheItem methods once
 * processIndicationFilter has registered this object; isListening and the setListen4 flags come
 * from the base class.
 */
public class SCSIProtocolEndpointInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {
    /**
     * Fixed ConnectionType value written into every generated instance, whatever the port.
     */
    public static final UnsignedInteger16 CPV_CONNECTIONTYPE = ProviderConstants.UINT16_TWO;
    /**
     * Fixed OtherTypeDescription value written into every generated instance.
     */
    public static final String CPV_OTHERTYPEDESCRIPTION = "SCSI";
    public static final UnsignedInteger16 CPV_PROTOCOLIFTYPE = ProviderConstants.UINT16_ONE; // Other

	/**
	 * Looks up the device mapping by the port's serial number and appends the control ID after a
	 * dot, so storage system name "ARRAY1" with control ID 3 gives "ARRAY1.3"; getInstance
	 * rebuilds the same form by hand, so both places must change together.
	 */
	protected static String createSystemName(FCPort port) throws Exception {	
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
		
		// "<storage system name>.<control ID>"
		String ret = device.getStorageSystemName() + '.' + port.getControlID();
		return ret;
	}

    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        // Checked on each call, so cache events that arrive while no indication filter is active
        // are dropped without building anything.
        if (isListening()) {
            try {
                // Template path with no keys; generateObjectPath copies only its scheme, host,
                // port, namespace and schema name into the real path.
                final CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
                        null, ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIProtocolEndpoint",
                        null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
                // No property list is passed, so every property is set on the source instance of
                // the indication.
                CIMInstance sourceInstance = generateInstance(op, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            }
            catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolEndpoint added indication instance", t);
            }
        }
    }

    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        if (isListening()) {
            try {
                final CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
                        null, ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIProtocolEndpoint",
                        null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance sourceInstance = generateInstance(op, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            }
            catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolEndpoint deleted indication instance", t);
            }
        }
    }

    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
        if (isListening()) {
            try {
                final CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
                        null, ProviderLibs.getImplementationNamespace(), "HITACHI_SCSIProtocolEndpoint",
                        null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
                // The previous state comes from the cached object, and the current state is
                // fetched again from the live device by WWN below.
                CIMInstance prevInstance = generateInstance(op, null, pObj);

                // Assumes the cache only delivers FCPort objects here; a ClassCastException would
                // be caught and logged by the Throwable handler.
                FCPort port = (FCPort) pObj;
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
                FCPort newInst = FCPort.find(port.getPortWWN(), FCPort.PortTypeRequested.OPEN, device.getRMIObject());
                // If the port can no longer be found by its WWN, no modification indication is
                // sent and only a log entry is written.
                if (null != newInst) {
                    CIMInstance sourceInstance = generateInstance(op, null, newInst);
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    // The new instance goes first and the previous one second, matching the source
                    // and previous instances of the indication.
                    CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
                    mHandle.deliverEvent(indication, null);
                }
                else {
                    mLogger.severe("Unable to find a fort that with WWN of: " + port.getPortWWN());
                }
            }
            catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolEndpoint modified indication instance", t);
            }
        }
    }

    /**
     * Streams matching open ports into iter, one FCPortCallbackHandler per managed device. Any
     * failure is recorded on iter and closes it before being rethrown. An early return skips the
     * device loop, and the finally block still marks iter done.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        
        // Check for op that matches our namespace, list of allowed keys is: ElementName, SystemName
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
                "SystemName", expectedValues, new String[]{"ElementName","SystemName"});
        
        // Raw wrapper around the caller's iterator, so the callback handlers push results straight
        // into it.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        PassthruIterator<?> deviceIter = new PassthruIterator(iter);
        
        try {
            String expSysName = null;
            String expName = null;
            Short portID = null;

            // Differentiate between Instances call and Associations call based on expectedValues
            if(null != expectedValues) {
                // An association call with expected values must resolve to exactly one device;
                // otherwise nothing is returned and the iterator is only marked done.
                if (1 != devices.size()) {
                    mLogger.log(
                        Level.SEVERE,
                        "{0} called with parameters for an association call, no device info" + "available. expValues: {1}, devices found: {2}",
                        new Object[] { "HITACHI_SCSIProtocolEndpoint", expectedValues, devices.size() });
                    return;
                }
                expSysName = (String) expectedValues.get("SystemName");
                expName = (String) expectedValues.get("Name");
                // A Name that is not a host WWN is split at the separator, and its leading part
                // becomes the port ID filter; a host WWN is kept as the name filter.
                if((null != expName) && (!StorageHardwareIDs.isIDHostWWN(expName))) {
                    // Not a host WWN: the part before the separator is taken as the port ID
                    int idx = expName.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    // A Name without the separator cannot yield a port ID, so the call ends with
                    // no results.
                    if(idx < 0) {
                        mLogger.log(
                            Level.SEVERE,
                            "{0} called with parameters for an association call, but 'name' information is in an unexpected format: {1}",
                            new Object[] { "HITACHI_SCSIProtocolEndpoint", expName});
                        return;
                    }
                    String portStr = expName.substring(0, idx);
                    // For a Name of "12" followed by the separator and more text, portID becomes
                    // 12; a non-numeric prefix throws NumberFormatException, which the Throwable
                    // handler reports as CIM_ERR_FAILED.
                    portID = new Short(portStr);
                    // Cleared so that ports are matched by port ID instead of by the raw Name
                    // string.
                    expName = null;
                }
            }
                
            // Without expected values all three filters stay null, so every open port of every
            // device found is enumerated.
            for (RMIObjectMapping device : devices) {
                // The handler gets this instrumentation and the requested property list so it can
                // build paths or instances per port.
                FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler<FCPort>(deviceIter, isObjectPath, refInfo, op, propertyList, FCPort.PortTypeRequested.OPEN, this);
                FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, true, expName, expSysName, portID);
            }
        }
        catch(WBEMException we) {
            // The error is stored on the iterator and the iterator is closed before the rethrow,
            // so the consumer sees the failure.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th) {
            // Any other failure is wrapped as CIM_ERR_FAILED and keeps the original throwable as
            // its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally {
            // Completion is signalled only if the iterator was not already closed by an error
            // handler; this also runs after the early returns.
            if((null != iter) && (!(iter.isClosed()))) {
                iter.done();
            }
        }        
    }

    /**
     * Builds the full instance for one FCPort: the key properties of the computed path first, then
     * the per-port Role and the WWN-based text properties, and fixed status values. The result is
     * trimmed to propList.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, String[] propList, Object... o) throws Exception {
        // Computed first, so the argument validation in generateObjectPath runs before the cast on
        // the next line.
        CIMObjectPath retOP = generateObjectPath(pOP, o);

        FCPort port = (FCPort) o[0];

        CIMInstance ret = null;
        try {
            if (null != pOP) {
                // The port WWN text is reused for Description, Caption and ElementName.
                String portWWNStr = new String(port.getPortWWN());

                ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

                CIMProperty<?>[] keys = retOP.getKeys();
                // Copies the path keys into the property list so the instance carries the same key
                // values as its object path.
                ProviderLibs.addKeysToProperties(keys, props);

                props.add(new CIMProperty<UnsignedInteger16>("ConnectionType", CIMDataType.UINT16_T,
                        CPV_CONNECTIONTYPE, false));

                // Role is the only property besides the WWN-based text and the keys that is read
                // from the port; the status and state values below are constants.
                UnsignedInteger16 role = port.getPortRole();
                props.add(new CIMProperty<UnsignedInteger16>("Role", CIMDataType.UINT16_T, role, false));

                props.add(new CIMProperty<String>("Description",
                        CIMDataType.STRING_T, portWWNStr, false));

                props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
                props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_FIVE, false));
                props.add(new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "WWN", false));

                props.add(new CIMProperty<UnsignedInteger16>("ProtocolType", CIMDataType.UINT16_T, new UnsignedInteger16(18), false));
                props.add(new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, CPV_PROTOCOLIFTYPE, false));
                props.add(new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, CPV_OTHERTYPEDESCRIPTION, false));
                props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_TWELVE, false));
                props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
                props.add(new CIMProperty<String[]>("StatusDescriptions",
                        CIMDataType.STRING_ARRAY_T, new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));
                props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_FIVE, false));
                
                props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, portWWNStr, false));
                props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, portWWNStr, false));
                
                // Builds the instance from the path and the collected properties, then trims it to
                // propList.
                ret = new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()])).filterProperties(propList);
            }
            return ret;
        }
        catch (Throwable th) {
            // Any failure, including a failed system name lookup, surfaces as CIM_ERR_FAILED with
            // the cause attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Builds the four-key path for one FCPort. Its Name is the port WWN and its SystemName comes
     * from createSystemName.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath pOP, Object... o) throws Exception {
        // Checks the varargs against the expected argument types before the cast below; this check
        // sits outside the try, so its exceptions are not wrapped.
        ProviderLibs.validateVARArgs(new Class<?>[] { FCPort.class }, o,
                "HITACHI_SCSIProtocolEndpoint");

        FCPort port = (FCPort) o[0];

        CIMObjectPath ret = null;
        try {
            String portWWN = port.getPortWWN();

            String systemName = createSystemName(port);
            
            // The class names in these keys are the same ones getInstance requires, so a path
            // built here is accepted there.
            CIMProperty<?>[] keys = new CIMProperty<?>[] {
                    new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,
                            "HITACHI_SCSIProtocolEndpoint", true),
                    new CIMProperty<String>("Name", CIMDataType.STRING_T, portWWN, true),
                    new CIMProperty<String>("SystemCreationClassName",
                            CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
                    new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true) };
            // Keeps the transport parts and namespace of the incoming path so the result addresses
            // the same server and namespace.
            ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    "HITACHI_SCSIProtocolEndpoint",
                    (CIMProperty<?>[]) keys, pOP.getXmlSchemaName());
            
            return ret;
        }
        catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Resolves a single path to a port. It checks all four keys, asks FCPort.getFCPorts for a
     * match on Name and SystemName, and then compares both again against the port found. Every
     * miss ends in CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // Check for op that matches our namespace, list of allowed keys is: SystemName
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try {
            // Each key is read only when present, so a missing key yields null instead of an
            // exception.
            String ccName = (null != op.getKey("CreationClassName")) ? ((String) op.getKey(
                    "CreationClassName").getValue()) : null;
            String sccName = (null != op.getKey("SystemCreationClassName")) ? ((String) op.getKey(
                    "SystemCreationClassName").getValue()) : null;
            String nameKeyVal = (null != op.getKey("Name")) ? ((String) op.getKey("Name").getValue()) : null;
            String sysNameKeyVal = (null != op.getKey("SystemName")) ? ((String) op.getKey(
                    "SystemName").getValue()) : null;

            // A missing key or an unexpected class name means the path cannot name an instance of
            // this class, so it is reported as not found rather than failed.
            if ((null == nameKeyVal) || (null == sysNameKeyVal) || (null == ccName)
                    || (!ccName.equals("HITACHI_SCSIProtocolEndpoint")) || (null == sccName)
                    || (!sccName.equals("HITACHI_StorageProcessorSystem"))) {

                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }

            // Same prefix that createSystemName builds, needed to rebuild the full system name of
            // the matched port.
            String partialSysName = device.getStorageSystemName() + ".";
            // Raw handler that keeps the single port matched by the lookup.
            @SuppressWarnings({ "unchecked", "rawtypes" })
            FindMethodCallbackHandler<FCPort> callback = new FindMethodCallbackHandler();
            // Checks both Name and SystemName against what we found
            FCPort.getFCPorts(device.getRMIObject(), callback, false, true, nameKeyVal, sysNameKeyVal);
            // Null when no port matched the Name and SystemName filters.
            FCPort port = callback.getReturnValue();

            // Only a port on this device with this WWN and control ID passes: keys Name W and
            // SystemName "S.2" match WWN W and control ID 2 on device S.
            if (null != port) {
                String systemName = partialSysName + port.getControlID();

                if (nameKeyVal.equals(port.getPortWWN()) && sysNameKeyVal.equals(systemName)) {
                    return generateInstance(op, propertyList, port);
                }
            }
        }
        catch (WBEMException we) {
            // Rethrown unchanged, so a NOT_FOUND raised above is not turned into CIM_ERR_FAILED
            // below.
            throw we;
        }
        catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Reached when no port matched or the found port failed the key comparison.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Sets one listening flag per recognised filter query, then registers or unregisters the cache
     * callback only when the overall listening state changes.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening) {
        // Taken before any flag changes so that the transition in the overall state can be
        // detected afterwards.
        boolean oldListenState = isListening();

        // Queries are compared as whole strings, ignoring case; any other query changes no flag,
        // and the transition check then finds no change.
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint".equalsIgnoreCase(query)) {
            // create instance indications
            if (startListening) {
                setListen4InstAdd(true);
            }
            else {
                setListen4InstAdd(false);
            }
        }
        else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint".equalsIgnoreCase(query)) {
            // delete instance indications
            if (startListening) {
                setListen4InstDel(true);
            }
            else {
                setListen4InstDel(false);
            }
        }
        else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus".equalsIgnoreCase(query)) {
            // modification of instance indications
            if (startListening) {
                setListen4InstMod(true);
            }
            else {
                setListen4InstMod(false);
            }
        }
        else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint AND SourceInstance.CIM_SCSIProtocolEndpoint::OperationalStatus <> PreviousInstance.CIM_SCSIProtocolEndpoint::OperationalStatus".equalsIgnoreCase(query)) {
            // modification of instance indications
            if (startListening) {
                // A second spelling of the modification filter, with qualified property names,
                // drives the same flag, so stopping either spelling turns modification indications
                // off.
                setListen4InstMod(true);
            }
            else {
                setListen4InstMod(false);
            }
        }

        // Registers once, on the switch from not listening to listening, so repeated subscriptions
        // do not add duplicate port callbacks.
        if (!oldListenState && isListening()) {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        }
        else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
        }
    }
}
