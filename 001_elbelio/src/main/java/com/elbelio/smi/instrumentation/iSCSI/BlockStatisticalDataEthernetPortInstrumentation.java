/*
 * Produces statistics instances for iSCSI ports, one per port that has both a statistics record
 * and an iSCSI port entry. `enumerate` walks each managed device matching "SystemName" and
 * collects its per-port statistics. It maps each record's port ID to an iSCSI `FCPort` and passes
 * the pair, in the order port then statistics, to `generateInstance`. `generateObjectPath` makes a
 * single InstanceID key from the device's storage system name and the port WWN. `getInstance` goes
 * the other way: it splits the InstanceID into serial and WWN, finds the port, and scans the
 * device's statistics for the matching port number. Failures close the caller's iterator with the
 * exception and rethrow.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.PortStats;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * A class used to instrument and enumerate 
 * {@code HITACHI_BlockStatisticalDataEthernetPort}.
 */
public class BlockStatisticalDataEthernetPortInstrumentation 
extends BaseInstrumentation {

    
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
                String filterQueryLanguage, String filterQuery, boolean continueOnError, 
                boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) 
        throws WBEMException            
        {
            // Device selection sits inside the try, so a failed lookup also closes the caller's
            // iterator instead of leaving it open.
            try
            {
                // Devices are filtered by any "SystemName" value in expectedValues; with no match
                // the loop does nothing and the finally block marks the iterator done.
                List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
                for(RMIObjectMapping device: devices)
                {
                    // Now get the statistics of all ports
                    CloseableAddableIterator<PortStats> psIter = new CloseableAddableIterator<PortStats>();
                    // Fills psIter with the device's individual port statistics, which are then
                    // read with hasNext/next.
                    PortStats.getIndividualPortStats(device, psIter);                
                    while(psIter.hasNext())
                    {
                        PortStats portStats = psIter.next();
                        // Looks up the iSCSI port with this statistics record's port ID on the
                        // same device; null means no iSCSI port has that ID.
                        FCPort fcPort = FCPort.find(portStats.getPortID(), 
                                                    FCPort.PortTypeRequested.iSCSI, 
                                                    device.getRMIObject());
                        
                        if(null != fcPort)
                        {
                            // The argument order FCPort then PortStats must match the classes
                            // checked by `validateVARArgs` in `generateObjectPath`.
                            CIMInstance inst = generateInstance(op, propertyList, fcPort, portStats);
                        
                            // Add the reference
                            if (null != refInfo)
                            {
                                // With refInfo set, only the object path is recorded; otherwise
                                // the full instance goes to iter.
                                refInfo.addReference(iter, inst.getObjectPath());
                            }
                            else
                            {
                                iter.add(inst);
                            }
                        }
                        else
                        {
                            // A statistics record with no matching iSCSI port is logged and
                            // skipped, and enumeration goes on with the next record.
                            mLogger.log(Level.SEVERE, "No FCPort associated to {0}", portStats);
                        }
                    }
                }
            }
            catch(WBEMException we)
            {
                if(null != iter)
                {
                    // The exception is attached before close() so the consumer sees why the stream
                    // ended.
                    iter.setException(we);
                    iter.close();
                }
                
                throw we;
            }
            catch(Throwable th)
            {
                // Any other throwable is wrapped as CIM_ERR_FAILED with the original as its cause.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                if(null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            finally
            {
                // We are done, so tell the consumer there are no more instances.
                if(null != iter && !iter.isClosed())
                {
                    // The finally block runs after the catch blocks as well. The isClosed() test
                    // keeps done() from being called on an iterator that a catch block has already
                    // closed, so done() is called only after a normal finish.
                    iter.done();
                }            
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath,
         *      java.lang.String[], java.lang.Object[])
         */
        @Override
        public CIMInstance generateInstance(CIMObjectPath pOP, String[] propList, Object... args)
                throws Exception 
        {
            // Get our Object Path
            CIMObjectPath retOP = generateObjectPath(pOP, args);
            
            // Break out our arguments
            FCPort pInfo = (FCPort)args[0];
            // These casts are safe only because `generateObjectPath`, called just above, has
            // already checked the argument types.
            PortStats stats = (PortStats)args[1];    
            
            CIMInstance ret = null;
            
            try
            {
                // Build our instance
                CIMProperty<?>[] keys = retOP.getKeys();
                // keys[0] is the single InstanceID key. The counters come from PortStats and the
                // element type from the port. SampleInterval is a fixed interval literal, and
                // Caption, ElementName and Description are fixed to the class name.
                CIMProperty<?>[] props = {
                    // Key Properties
                    keys[0],
                    // MIF Manditory Properties
                    new CIMProperty("ElementType", CIMDataType.UINT16_T, pInfo.getElementType(), false),
                    new CIMProperty("TotalIOs", CIMDataType.UINT64_T, stats.getIOs(), false),
                    new CIMProperty("KBytesTransferred", CIMDataType.UINT64_T, stats.getTransRate(), false),
                    new CIMProperty("StatisticTime", CIMDataType.DATETIME_T, stats.getTargetTime(), false),
                    new CIMProperty("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false),
                    new CIMProperty("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataEthernetPort", false),
                    new CIMProperty("ElementName", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataEthernetPort", false),
                    new CIMProperty("Description", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataEthernetPort", false),                
                    // MIF Optional Properties
                    new CIMProperty("IOTimeCounter", CIMDataType.UINT64_T, stats.getTotalIOTime(), false)
                };
               
                // Generate the instance and return it.
                ret = new CIMInstance(retOP, props).filterProperties(propList);
                
                // The returned instance holds only the properties that filterProperties kept for
                // propList.
                return ret;
            }
            catch(Throwable th)
            {
                // Failures while reading port or statistics values are reported as CIM_ERR_FAILED.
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
             * args[0] = FCPort object
             * args[1] = PortStats object {@link PortStats}
             */

            // Always good to make sure we were called appropriately
            ProviderLibs.validateVARArgs(new Class[] {FCPort.class, PortStats.class}, 
                                         args, 
                                         "HITACHI_BlockStatisticalDataEthernetPort");

            // Break out the arguments
            FCPort pInfo = (FCPort)args[0];
            // The device mapping is found by the port's serial number. Its storage system name
            // begins the InstanceID, so storage name "S1" and WWN "W1" give "S1.W1".
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pInfo.getSerialNumber());
            
            // Build the instanceID
            String instanceID = device.getStorageSystemName() + "." + pInfo.getPortWWN();
            
            // Now build the keys
            CIMProperty<?>[] keys = {
                new CIMProperty("InstanceID", CIMDataType.STRING_T, instanceID, true)
            };
            
            // Create the object path
            return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), 
                                     op.getNamespace(), 
                                     "HITACHI_BlockStatisticalDataEthernetPort", 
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
            try
            {
                // A missing InstanceID key gives null; portWWN is then null too and the method
                // falls through to NOT_FOUND.
                String instID = (null != op.getKey("InstanceID") ? (String)op.getKey("InstanceID").getValue() : null);
                // The WWN is the trailing part of the InstanceID as returned by `getEndString`
                // with the separator character.
                String portWWN = (null == instID ? null : 
                                  ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
                
                if(null != portWWN)
                {
                    // The serial is taken from the same InstanceID string; if no device mapping
                    // exists for it, the result is NOT_FOUND.
                    String serial = ProviderLibs.getSerialFromString(instID);
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
                    if(null != device)
                    {
                        // The same iSCSI port lookup as in `enumerate`, but here by WWN.
                        FCPort fcPort = FCPort.find(portWWN, FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
                        if(fcPort != null)
                        {
                            CloseableAddableIterator<PortStats> statIter = new CloseableAddableIterator<PortStats>();
                            // All of the device's port statistics are collected and then searched
                            // one by one for this port.
                            PortStats.getIndividualPortStats(device, statIter);
                            
                            CIMInstance inst = null;
                            // The loop stops at the first match because inst is no longer null.
                            // done() is called on statIter at that point, and any records not yet
                            // read are left.
                            while(null == inst && statIter.hasNext())
                            {
                                PortStats stats = statIter.next();
                                // A record matches when its port ID equals the port number of the
                                // iSCSI port found above.
                                if(stats.getPortID() == fcPort.getPort())
                                {
                                    inst = generateInstance(op, propertyList, fcPort, stats);
                                    statIter.done();
                                }
                            }
                            
                            // If no statistics record matched, inst stays null and control falls
                            // through to NOT_FOUND.
                            if(null != inst)
                            {
                                return inst;
                            }
                        }
                    }
                }
            }
            catch(WBEMException we)
            {
                // Rethrown unchanged so WBEM errors raised inside keep their own status codes.
                throw we;
            }
            catch(Throwable th)
            {
                // Any other throwable is wrapped as CIM_ERR_FAILED.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
            
            // Reached whenever the key, the device, the port or a matching statistics record is
            // missing.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        }
        
}
