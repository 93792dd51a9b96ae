/*
 * Builds the CIM instance that describes the provider's own server system, one for each managed
 * storage device. `enumerate` selects devices by the "Name" key, builds an instance for each with
 * `generateInstance`, and hands the iterator a reference, an object path or a full instance.
 * `generateInstance` first calls `generateObjectPath`. That method makes the two keys,
 * CreationClassName and Name, and takes Name from `createNameValue`. `getInstance` rebuilds the
 * expected key values for the device it finds and returns NOT_FOUND unless the request matches
 * them exactly. On failure, each public method wraps any non-WBEM throwable as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.providers.constants.hitachi.HITACHI_WBEMServerSystemConstants;
import com.ws.wbem.jserver.JServerProperties;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * A class used to instrument {@code HITACHI_WBEMServerSystem}.
 */
public class WBEMServerSystemInstrumentation extends BaseInstrumentation {

        /** 
         * Creates a String for the Name of singleton instance of 
         * {@code HITACHI_WBEMServerSystem}.<br>
         * The scheme is Serial_#.getServerHost()
         * 
         * @param op The request object path 
         * 
         * @param rmiObj The RMIObject to create the name of
         * 
         * @return The String Name in which to use for this device.
         * 
         * @throws WBEMException Any errors encountered.
         */
        private String createNameValue(CIMObjectPath op, RMIObjectCache rmiObj) 
        throws WBEMException {            
                // The name joins the device mapping's storage system name, the separator character
                // and the host from JServerProperties. For example, storage name "S1" and host
                // "h1" give "S1", the separator, then "h1". Because the host is part of the key,
                // the same device gets a different Name when the provider runs on another host.
                StringBuilder name = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
                name = name.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
                name = name.append(JServerProperties.getServerHost());
                return name.toString();     
        }        
        
        /*
         * (non-Javadoc)
         * 
         * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator,
         *      javax.cim.CIMObjectPath, java.lang.String[], java.lang.String,
         *      java.lang.String, boolean, boolean, java.util.Hashtable,
         *      com.elbelio.smi.common.ReferenceInfo)
         */
        @Override
        public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
                Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException            
        {    
            // Only mappings that agree with any "Name" value in expectedValues are returned, and
            // each one gives exactly one instance.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Name", expectedValues);
            CIMInstance ci;
            try
            {
                // An empty device list adds nothing; control goes straight to the done() call
                // after the try block.
                for(RMIObjectMapping device: devices)
                {
                    // Create our instances
                    ci = generateInstance(op, propertyList, device.getRMIObject());
                    
                    // Add the reference
                    if (null != refInfo)
                    {
                        // Reference mode is checked first and wins over isObjectPath; only the
                        // object path is recorded through refInfo, and nothing is added to iter
                        // directly.
                        refInfo.addReference(iter, ci.getObjectPath());
                    }
                    // Add our instance to the iterator.
                    else if (isObjectPath)
                    {
                        iter.add(ci.getObjectPath());
                    }
                    else
                    {
                        iter.add(ci);
                    }
                }                   
            }
            catch(WBEMException we)
            {
                // The iterator is closed with the exception attached so its consumer sees the
                // failure instead of waiting for more items; the exception is then rethrown to the
                // caller too.
                if(null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }                
                throw we;
            }
            catch(Throwable th)
            {
                // Any other throwable, such as a runtime error from a device lookup, becomes
                // CIM_ERR_FAILED with the original kept as the cause.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                if(null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }                
                throw we;
            }
            // We are done, so tell the consumer there are no more instances.
            if(null != iter)
            {
                // This is reached only when the loop finishes, because both catch blocks rethrow;
                // done() is therefore never called after close().
                iter.done();
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath,
         *      java.lang.String[], java.lang.Object[])
         */
        @Override
        public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) 
        throws Exception 
        {
            // Generate our Object Path
            CIMObjectPath retOP = generateObjectPath(op, args);
                
            // The object path is built before this try, so errors from argument validation in
            // `generateObjectPath` pass out unwrapped.
            try
            {
                // Translate necessary properties
                String name = "HITACHI SMI-S Provider";
                // The install date may be null; the InstallDate property then carries a null value
                // rather than being left out.
                String installdate = JServerProperties.getInstallDate();
                CIMDateTimeAbsolute dtInstallDate = null;
                if(null != installdate)
                {
                    // A string that CIMDateTimeAbsolute cannot parse throws here and is wrapped as
                    // CIM_ERR_FAILED by the catch below.
                    dtInstallDate = new CIMDateTimeAbsolute(installdate);
                }
            
                // Build instance
                CIMProperty<?> [] keys = retOP.getKeys();
                
                // keys[0] and keys[1] are the two key properties of retOP, so the instance's keys
                // always match its object path. The rest are fixed status and description values
                // that do not depend on the device.
                CIMProperty<?> [] props =
                {
                    // Key properties
                    keys[0],
                    keys[1],
                    new CIMProperty("NameFormat", CIMDataType.STRING_T, "Other", false),
                    // MIF manditory properties                     
                    new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),                    
                    new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
                    new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2), false),      
                    new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
                                    new UnsignedInteger16[] {new UnsignedInteger16(2)}, false),
                    new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
                                    new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
                    new CIMProperty("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
                    new CIMProperty("Caption", CIMDataType.STRING_T, "HITACHI SMI-S Provider", false),
                    new CIMProperty("Description", CIMDataType.STRING_T, "HITACHI SMI-S Provider", false),
                    new CIMProperty("ElementName", CIMDataType.STRING_T, "HITACHI SMI-S Provider", false),
                    new CIMProperty("InstallDate", CIMDataType.DATETIME_T, dtInstallDate, false),
                    new CIMProperty("Dedicated", CIMDataType.UINT16_ARRAY_T,
                                    new UnsignedInteger16[] {new UnsignedInteger16(28)}, false),
                };
                
                // Create our instance.
                return new CIMInstance(retOP, props).filterProperties(propList);                        
            }
            catch(Throwable th)
            {
                // Wrapping keeps the declared WBEMException contract even for runtime failures
                // while building properties.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath,
         *      java.lang.Object[])
         */
        @SuppressWarnings("unchecked")
        @Override
        public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
                throws Exception 
        {
            /**
                 * We expect the following argument set:<br>
                 * args[0] = RMIObjectCache for the device of interest
                 */
            
            // Always good to make sure we were called appropriately
            ProviderLibs.validateVARArgs(new Class[] {RMIObjectCache.class}, args, "CIM_ComputerSystem");
            
            // Break out our args
            RMIObjectCache rmiObj = (RMIObjectCache)args[0];
            
            // Build the keys
            CIMProperty<?>[] keys = 
            {
                new CIMProperty("CreationClassName", CIMDataType.STRING_T, 
                                HITACHI_WBEMServerSystemConstants.CCN_HITACHI_COMPUTERSYSTEM, true),
                new CIMProperty("Name", CIMDataType.STRING_T, createNameValue(op, rmiObj), true)
            };

            // All done - Build and return the Object Path
            return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), 
                                     op.getNamespace(), 
                                     HITACHI_WBEMServerSystemConstants.CCN_HITACHI_COMPUTERSYSTEM, 
                                     keys, op.getXmlSchemaName());                    
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath,
         *      java.lang.String[])
         */
        @Override
        public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
                throws WBEMException 
        {
            // Get our RMI object cache
            try
            {
                // The device is found from the request path's "Name" key. The checks that follow
                // confirm that both keys are exactly what `generateObjectPath` would produce for
                // that device.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name");
                    
                CIMProperty<?> cpCCN = op.getKey("CreationClassName");
                // A missing CreationClassName key gives null, which the next test treats as not
                // found.
                String ccName = (null != cpCCN ? (String)cpCCN.getValue() : null);
                if (null == ccName || !ccName.equals(HITACHI_WBEMServerSystemConstants.CCN_HITACHI_COMPUTERSYSTEM))
                {
                    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
                }   
                // The expected Name is recomputed from the current server host. A request naming
                // another host, for example "S1", separator, "h2" while this host is "h1", fails
                // the comparison and gets NOT_FOUND.
                String name = createNameValue(op, device.getRMIObject());
                CIMProperty<?> cpName = op.getKey("Name");
                String nameVal = (null != cpName ? (String)cpName.getValue() : null);
                    if (null == nameVal || !nameVal.equals(name))
                    {
                        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
                    }
                    
                // The returned instance gets its object path from the device, not from op, but the
                // two agree here because of the key checks above.
                return generateInstance(op, propertyList, device.getRMIObject());
            }
            catch(WBEMException we)
            {
                // Rethrown unchanged so that NOT_FOUND from the key checks is not turned into
                // CIM_ERR_FAILED below.
                throw we;
            }
            catch(Throwable th)
            {
                // Any other failure, such as a lookup or a cast on a key value, is reported as
                // CIM_ERR_FAILED.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
        }
}
