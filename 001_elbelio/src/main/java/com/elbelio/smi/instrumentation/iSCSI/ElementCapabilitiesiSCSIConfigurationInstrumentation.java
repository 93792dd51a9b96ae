/*
 * Builds the association that links each processor system of a storage device to that device's
 * iSCSI configuration capabilities. The constructor names the association class, the two
 * referenced classes and their roles, and gets the instrumentation for each end by class name.
 * `enumerate` visits every device mapping. It makes one capabilities path per device from the
 * storage system name, then pairs that path with a processor-system path for each CHA record of
 * the device. The two search-property methods turn a path from one end into key values for finding
 * the other end.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * A class used to instrument and enumerate 
 * {@code HITACHI_ElementCapabilitiesiSCSIConfiguration}.
 */
public class ElementCapabilitiesiSCSIConfigurationInstrumentation 
extends BaseAssocInstrumentation {

        /**
         * Specifies how to instrument 
         * {@code HITACHI_ElementCapabilitiesiSCSIConfiguration}.
         */
        public ElementCapabilitiesiSCSIConfigurationInstrumentation()
        {
            // Argument order is the association class, then the first reference's class, role and
            // instrumentation, then the second reference's class, role and instrumentation.
            super("HITACHI_ElementCapabilitiesiSCSIConfiguration",
                  "HITACHI_StorageProcessorSystem", "ManagedElement",
                  BaseInstrumentation.getInstrumentationInstance(
                                     "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
                  "HITACHI_iSCSIConfigurationCapabilities", 
                  "Capabilities",
                  BaseInstrumentation.getInstrumentationInstance(
                                     "com.elbelio.smi.instrumentation.iSCSI.iSCSIConfigurationCapabilitiesInstrumentation"));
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
                String filterQueryLanguage, String filterQuery, boolean continueOnError,
                boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException            
        {
            try
            {
                // Every registered device mapping is visited; the request's expectedValues are not
                // used to narrow the set here.
                Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
                for(RMIObjectMapping device: devices)
                {
                    // One capabilities path per device, built from its storage system name and
                    // shared by all of that device's processor systems.
                    CIMObjectPath opISCSIonfig = 
                        getReference2Instrumentation().generateObjectPath(op, device.getStorageSystemName());
                    
                    CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
                    // Fills the callback's list with the device's CHA records, which are read from
                    // it just below.
                    CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
                    
                    LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
                    // The reference to the callback is dropped; the list it returned stays in use.
                    callback = null;
                    
                    // poll() removes and returns the head of the list, or null when it is empty,
                    // so a device with no CHA records adds no associations.
                    CHAInfo chaInfo = chaInfoList.poll();
                    while (null != chaInfo)
                    {
                        CIMObjectPath opStorageProcessorSystem = 
                            getReference1Instrumentation().generateObjectPath(op, chaInfo);

                        // Either way, the processor-system path is passed first and the
                        // capabilities path second, which is the order of the two references.
                        if (isObjectPath)
                        {
                            iter.add(generateObjectPath(op, opStorageProcessorSystem, opISCSIonfig));
                        }
                        else
                        {
                            iter.add(generateInstance(op, propertyList, opStorageProcessorSystem, opISCSIonfig));
                        }
                        chaInfo = chaInfoList.poll();
                    }
                }
            }
            catch(WBEMException we)
            {
                if(null != iter)
                {
                    // The iterator is closed with the error so its consumer does not wait for more
                    // associations.
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            catch(Throwable th)
            {
                // Any other throwable is wrapped as CIM_ERR_FAILED with the original kept as its
                // cause.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                if(null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            // We are done, so tell the consumer there are no more instances.
            finally
            {
                // This finally block also runs after a catch has closed the iterator; only the
                // isDone() state stops a second done().
                if(null != iter && !iter.isDone())
                {
                    iter.done();
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax.cim.CIMObjectPath)
         */
        @Override
        public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
                // Build hashtable
                Hashtable<String, Object> hTable = new Hashtable<String, Object>();           
                
        // Add the keys
        String name = (String)opRef2.getKey("InstanceID").getValue();

        // Create our hashtable
        hTable.put("ElementName", name);

        // The lookup from a capabilities path to processor systems searches ElementName for the
        // value of the capabilities InstanceID.
        return hTable;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
         */
        @Override
        public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
            // Build hashtable
            Hashtable<String, Object> hTable = new Hashtable<String, Object>();           
            
            // The capabilities InstanceID is the part of the processor system's Name that
            // `getAllButEndString` returns with the separator. It should match the
            // storage-system-based path built in `enumerate`.
            String name = (String)opRef1.getKey("Name").getValue();
            hTable.put("InstanceID", ProviderLibs.getAllButEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR));
            return hTable;
        }

}
