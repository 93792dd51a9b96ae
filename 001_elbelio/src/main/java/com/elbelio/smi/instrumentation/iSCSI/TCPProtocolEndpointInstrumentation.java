/*
 * Serves CIM instances of the TCP protocol endpoint class for the iSCSI ports of managed storage
 * devices, and turns port cache changes into creation, deletion and modification indications. For
 * each device, enumeration starts a background thread that feeds ISCSIreadAllPortInfo records into
 * a callback iterator. The calling thread drains those records through processTargets, pairs each
 * with its FCPort and turns the pair into an instance with generateInstance. generateObjectPath
 * keys each instance on the FCPort port number and on a system name built from the device's
 * storage system name and the port's control ID. getInstance reverses this lookup from the keys of
 * a given object path.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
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
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * Implements CacheUpdateNotifier so that cache changes to ports become indications; each notifier
 * method does nothing unless isListening() is true.
 */
public class TCPProtocolEndpointInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {
    /**
     * Builds the SystemName key from the device's storage system name, a dot and the port's
     * control ID; e.g. a system named SYS with control ID 2 gives SYS.2. Exceptions from the
     * mapping lookup propagate to the caller.
     */
    protected static String createSystemName(FCPort port) throws Exception {
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
        String ret = device.getStorageSystemName() + "." + port.getControlID();
        return ret;
    }

    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        if (isListening()) {
            try {
                // This path supplies only host, namespace and class name; generateInstance builds
                // the keyed path from it and the cached object.
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_TCPProtocolEndpoint", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

                CIMInstance sourceInstance = generateInstance(op, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            }
            catch(Throwable t) {
                // Throwable is caught and only logged, so a failure to build or deliver the
                // indication never propagates back to the cache that reported the change.
                mLogger.log(Level.SEVERE,  "Caught exception trying to generate a HITACHI_TCPProtocolEndpoint added indication instance", t);
            }
        }
    }
 
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        if (isListening()) {
            try {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_TCPProtocolEndpoint", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

                CIMInstance sourceInstance = generateInstance(op, null, pObj);
                IndicationHelper helper = new IndicationHelper(mHandle);
                // Same steps as cacheItemAdded, except that the instance is wrapped in a deletion
                // indication.
                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                mHandle.deliverEvent(indication, null);
            }
            catch(Throwable t) {
                mLogger.log(Level.SEVERE,  "Caught exception trying to generate a HITACHI_TCPProtocolEndpoint deleted indication instance", t);
            }
        }
    }
 
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
        if (isListening()) {
            try {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_TCPProtocolEndpoint", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
                
                // The object passed in is rendered first as the previous state. The port is then
                // looked up again by WWN on the device to supply the current state for the
                // modification indication.
                CIMInstance prevInstance = generateInstance(op, null, pObj);
                FCPort port = (FCPort)pObj;
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
                FCPort newInst = FCPort.find(port.getPortWWN(), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
                // If the port can no longer be found, no indication is sent and only an error is
                // logged.
                if (null != newInst) {
                    CIMInstance sourceInstance = generateInstance(op, null, newInst);
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
                    mHandle.deliverEvent(indication, null);
                }
                else {
                    mLogger.severe("Unable to find a fort that with WWN of: " + port.getPortWWN());
                }
            }
            catch(Throwable t) {
                mLogger.log(Level.SEVERE,  "Caught exception trying to generate a HITACHI_TCPProtocolEndpoint modified indication instance", t);
            }
        }
    }
 
	@Override
	public void enumerate(CustomCloseableIterator<?> iter,
        				  CIMObjectPath op,
        				  String[] propertyList,
        				  String filterQueryLanguage,
        				  String filterQuery,
        				  boolean continueOnError,
        				  boolean isObjectPath,
        				  Hashtable<String, Object> expectedValues,
        				  ReferenceInfo refInfo) throws WBEMException {

        // The device lookup sits outside the try, so a WBEMException it throws reaches the caller
        // without the client iterator being closed here.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, new String[] { "ElementName", "SystemName"});

        
        try {
            // An expected Name limits processing to the port whose id string matches it; null
            // means every port.
            String expName = (null != expectedValues) ? (String)expectedValues.get("Name") : null;

            for (final RMIObjectMapping device : devices) {
                // Each device is read at most twice: pass 0 asks for cached port info and pass 1
                // for uncached info. A successful pass sets i to 2 to skip the retry. A
                // WBEMException on pass 0 is logged and leads to pass 1, while one on pass 1 is
                // rethrown.
                for (int i = 0; i < 2; i++) {
                    // The callback iterator hands data from the reader thread, which adds records
                    // or reports an exception, to this thread, which consumes them.
                    final ClosableAddableIteratorCB<ISCSIreadAllPortInfo> callback = new ClosableAddableIteratorCB<ISCSIreadAllPortInfo>();
                    final boolean uncached = (i > 0);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mLogger.info("TCPProtocolEndpoint starting");
                                ISCSIreadAllPortInfo.getISCSIAllPortInfo(device.getRMIObject(), callback, -1, uncached);
                            }
                            catch (WBEMException e) {
                                // Errors on the reader thread are passed through the callback,
                                // with non-WBEM ones wrapped as CIM_ERR_FAILED, so the consuming
                                // thread sees them instead of waiting on a thread that died.
                                callback.exceptionOccurred(e);
                            }
                            catch (Throwable e) {
                                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                                callback.exceptionOccurred(we);
                            }
                            finally {
                                mLogger.info("TCPProtocolEndpoint exiting");
                            }
                        }
                    };
    
                    Thread t = new Thread(r);
                    // Marked as a daemon so that a reader blocked on the device does not keep the
                    // JVM alive.
                    t.setDaemon(true);
                    t.setName("TCP ISCSIreadAllPortInfo processor");
                    t.start();
    
                    CloseableIterator<ISCSIreadAllPortInfo> cbIter = callback.getWrappedCloseableAddableIter();
                    CustomCloseableIterator<?> tmpIter = new CustomCloseableIterator<CIMInstance>();
    
                    // If the first hasNext yields nothing, the pass is not marked done, so an
                    // empty cached read falls through to the uncached pass. An empty uncached read
                    // adds nothing for this device.
                    if (cbIter.hasNext()) {
                        try {
                            
                            // Instances are collected in a temporary iterator first, so a failure
                            // partway through a pass adds nothing from that pass to the client
                            // iterator.
                            processTargets(cbIter, op, tmpIter, device, expName, propertyList, uncached);
                        
                            while (tmpIter.hasNext()) {
                                CIMInstance inst = (CIMInstance)tmpIter.next();

                                // Association traversal registers references; otherwise object
                                // paths or full instances go to the client, depending on
                                // isObjectPath.
                                if (null != refInfo) {
                                    refInfo.addReference(iter, inst.getObjectPath());
                                }
                                else if (isObjectPath) {
                                    iter.add(inst.getObjectPath());
                                }
                                else {
                                    iter.add(inst);
                                }
        
                            }
                            
                            i = 2; //all done
                        }
                        catch (WBEMException we) {
                            if (null != tmpIter && !tmpIter.isClosed()) {
                                tmpIter.done();
                            }
                            if (i > 0) {
                                throw we;
                            }
                            mLogger.log(Level.FINEST, "Caught exception trying to get cached ISCSIreadAllPortInfo, will try getting uncached info", we);
                        }
                    }
                }
            }

        }
        catch (WBEMException we) {
            // Any failure is recorded on the client iterator and the iterator is closed before
            // rethrowing, so the consumer sees the error. Anything that is not a WBEMException is
            // first wrapped as CIM_ERR_FAILED.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally {
            // On success the client iterator is finished with done() rather than close(); the
            // check skips iterators that the error paths already closed.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
        
    }


    
	@Override
	public CIMInstance generateInstance(final CIMObjectPath pOP, final String[] propList, final Object... o) throws Exception {
	    // Expects o to hold an FCPort followed by an ISCSIreadAllPortInfo. The keys come from the
	    // FCPort through generateObjectPath, and the remaining properties come from the iSCSI
	    // record.
	    CIMObjectPath retOP = generateObjectPath(pOP, o);
	    final ISCSIreadAllPortInfo port = (ISCSIreadAllPortInfo)o[1];
	    CIMInstance ret = null;
	    try {
    	    if (null != pOP) {

    	    	ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
    	    	
    	    	// Key properties are copied in as ordinary properties too, so the instance carries
    	    	// them as well as its path.
    	    	CIMProperty<?>[] keys = retOP.getKeys();
    			ProviderLibs.addKeysToProperties(keys, props);
    			
       			props.add(new CIMProperty("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(port.getTcpPortNumber()), false));
       			// 4111 = TCP
       			props.add(new CIMProperty("ProtocolIFType", CIMDataType.UINT16_T, new UnsignedInteger16(4111), false));
    			props.add(new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
    			props.add(new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
       			props.add(new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));
       			props.add(new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
       			
       			// Caption and ElementName are the class name, a space and the iSCSI port id; e.g.
       			// id 5 gives the class name followed by " 5".
       			StringBuilder capName = new StringBuilder("HITACHI_TCPProtocolEndpoint");
       			capName = capName.append(" ");
       			capName = capName.append(port.getId());
       			props.add(new CIMProperty("Caption", CIMDataType.STRING_T, capName.toString(), false));
       			props.add(new CIMProperty("ElementName", CIMDataType.STRING_T, capName.toString(), false));
    	    	
        		// filterProperties trims the instance to propList only after every property has
        		// been built.
        		ret = new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propList);
    	    }
    	    
    
            return ret;
	    }
	    catch (Throwable th) {
	        // Failures while building the path or properties surface to the caller as
	        // CIM_ERR_FAILED.
	        throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    }
	}

    @Override
    public CIMObjectPath generateObjectPath(final CIMObjectPath pOP, final Object... o) throws Exception {
        
        // Checks o against the types FCPort then ISCSIreadAllPortInfo before the cast below; only
        // the FCPort is used for the keys.
        ProviderLibs.validateVARArgs(new Class<?>[] {FCPort.class, ISCSIreadAllPortInfo.class}, o, "HITACHI_TCPProtocolEndpoint");

        final FCPort port = (FCPort)o[0];
        CIMObjectPath ret = null;
        
        try {
            String systemName = createSystemName(port);
            // Name is the FCPort port number as a decimal string, e.g. port 3 gives "3";
            // getInstance parses it back with Short.parseShort.
            CIMProperty<?>[] keys = {
                    new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_TCPProtocolEndpoint", true),
                    new CIMProperty<String>("Name", CIMDataType.STRING_T, Short.toString(port.getPort()), true),
                    new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
                    new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),
            };
            
            // Scheme, host, port, namespace and schema name come from the request path; only the
            // class name and keys are replaced.
            ret = new CIMObjectPath(pOP.getScheme(), 
                    					pOP.getHost(), 
                    					pOP.getPort(),
                    					pOP.getNamespace(),
                    					"HITACHI_TCPProtocolEndpoint",
                    					keys,
                    					pOP.getXmlSchemaName());

            return ret;
        }
        catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        
    }
	

	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

        // The device is resolved from SystemName before the try, so any exception from that lookup
        // passes through unwrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try {
	        String ccName = (null != op.getKey("CreationClassName")) ? (String)op.getKey("CreationClassName").getValue() : null;
	        String sccName = (null != op.getKey("SystemCreationClassName")) ? (String)op.getKey("SystemCreationClassName").getValue() : null;
	        String nameKeyVal = (null != op.getKey("Name")) ? (String)op.getKey("Name").getValue() : null;
	        // Only a path with a Name key and both class names matching is looked up; any other
	        // combination falls through to CIM_ERR_NOT_FOUND.
	        if (null != nameKeyVal && null != ccName && ccName.equals("HITACHI_TCPProtocolEndpoint") && null != sccName && sccName.equals("HITACHI_StorageProcessorSystem")) {
	            
	            // A non-numeric Name makes parseShort throw NumberFormatException, which the catch
	            // below turns into CIM_ERR_FAILED rather than not found.
	            FCPort fcPort = FCPort.find(Short.parseShort(nameKeyVal), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
	            if (null != fcPort) {
	                // A port of the wrong type, or one with no iSCSI info, is only logged and also
	                // ends in CIM_ERR_NOT_FOUND.
	                if (!fcPort.isRequestedType(FCPort.PortTypeRequested.iSCSI)) {
	                    mLogger.log(Level.SEVERE, "Requested FCPort is not an iSCSI port: {0}", fcPort);
	                }
	                else {
                        
                        ISCSIreadAllPortInfo iSCSI = ISCSIreadAllPortInfo.find(device.getRMIObject(), fcPort.getPort());
                            
                        if (null != iSCSI) {
                            return generateInstance(op, propertyList, fcPort, iSCSI);
                        }
                        else {
                            mLogger.log(Level.SEVERE, "Requested iSCSI port, {0}, can't be found", fcPort);
                        }
	                }
	            }
            }
	    }
	    catch (WBEMException we) {
	       	// A WBEMException is rethrown unchanged so that its error code is kept.
	       	throw we;
	    }
	    catch (Throwable th) {
	        throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    }
	    
	    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
    
    /**
     * Drains the callback iterator and keeps records whose id matches expName ignoring case, or
     * all records when expName is null. Each kept record is paired with its FCPort using the same
     * cached or uncached choice, and the generated instance is added to clientIter.
     */
    private void processTargets(CloseableIterator<ISCSIreadAllPortInfo> cbIter,
                    CIMObjectPath op,
                    CustomCloseableIterator<?> clientIter,
                    RMIObjectMapping device,
                    String expName,
                    String[] propertyList,
                    boolean uncached) throws Exception {

        try {
            while (cbIter.hasNext()) {
                
                ISCSIreadAllPortInfo port = (ISCSIreadAllPortInfo)cbIter.next();
                // There is no name for iSCSI ports.  Instead use the id (string of id) as the name
                if (null == expName || expName.equalsIgnoreCase(Integer.toString(port.getId()))) {
                    
                    mLogger.log(Level.FINE, "Processing iSCSIPort info with id: {0}", port.getId());
    
                    // The int id is narrowed to short to match the FCPort port number, which is
                    // the same value later used as the Name key.
                    FCPort fcPort = FCPort.find((short)port.getId(), FCPort.PortTypeRequested.iSCSI, device.getRMIObject(), uncached);
                    
                    if (null != fcPort) {
        
                        clientIter.add(generateInstance(op, propertyList, fcPort, port));
                    }
                    else {
                        // A record with no matching FCPort aborts the whole pass; on the first
                        // pass the caller answers this with an uncached retry.
                        throw new WBEMException("ISCSIreadAllPortInfo with ID " + port.getId() + " has no matching FCPort");
                    }
                    
                }
            }
        }
        finally {
            // clientIter is marked done on both success and failure, so reading from it always
            // ends.
            if (null != clientIter) {
                clientIter.done();                
            }
        }
        
    }
 
}
