/*
 * Builds the association that links each processor system of a storage device to that device's
 * iSCSI capabilities. The constructor names the association, both referenced classes with their
 * roles, and the instrumentation for each end, got by class name. `enumerate` walks all device
 * mappings. It makes one capabilities path per device from its storage system name and emits an
 * association for each CHA record of the device. The search-property methods map the keys of one
 * end to a lookup on the other.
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
 * {@code HITACHI_ElementCapabilitiesiSCSI}.
 */
public class ElementCapabilitiesiSCSIInstrumentation extends
                BaseAssocInstrumentation {

        /**
         * Specifies how to instrument 
         * {@code HITACHI_ElementCapabilitiesiSCSI}.
         */
        public ElementCapabilitiesiSCSIInstrumentation()
        {
            // The first reference is the processor system in role ManagedElement; the second is
            // the iSCSI capabilities in role Capabilities.
            super("HITACHI_ElementCapabilitiesiSCSI",
                  "HITACHI_StorageProcessorSystem", "ManagedElement",
                  BaseInstrumentation.getInstrumentationInstance(
                                     "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
                  "HITACHI_iSCSICapabilities", 
                  "Capabilities",
                  BaseInstrumentation.getInstrumentationInstance(
                                     "com.elbelio.smi.instrumentation.iSCSI.iSCSICapabilitiesInstrumentation"));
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
                boolean isObjectPath, Hashtable<String, Object> expectedValues, 
                ReferenceInfo refInfo) throws WBEMException            
        {
            try
            {
                // All device mappings are used, whatever the request's expectedValues hold.
                Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
                for(RMIObjectMapping device: devices)
                {
                    // The capabilities path depends only on the device's storage system name, so
                    // it is built once per device and reused for every CHA record.
                    CIMObjectPath opiSCSICapabilities = 
                        getReference2Instrumentation().generateObjectPath(op, device.getStorageSystemName());
                    
                    CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
                    // Loads the device's CHA records into the callback list.
                    CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
                    
                    LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
                    // Only the list is needed from here on, so the callback reference is cleared.
                    callback = null;
                    
                    // poll() empties the list as it goes and returns null at the end, which ends
                    // the loop; an empty list adds nothing.
                    CHAInfo chaInfo = chaInfoList.poll();
                    while (null != chaInfo)
                    {
                        CIMObjectPath opStorageProcessorSystem = 
                            getReference1Instrumentation().generateObjectPath(op, chaInfo);

                        // Path mode adds the association path; otherwise a full instance is built,
                        // with the processor-system path before the capabilities path in both
                        // cases.
                        if (isObjectPath)
                        {
                            iter.add(generateObjectPath(op, opStorageProcessorSystem, opiSCSICapabilities));
                        }
                        else
                        {
                            iter.add(generateInstance(op, propertyList, opStorageProcessorSystem, opiSCSICapabilities));
                        }
                        chaInfo = chaInfoList.poll();
                    }
                }
            }
            catch(WBEMException we)
            {
                if(null != iter)
                {
                    // Attaching the error before close() lets the consumer see why the results
                    // stopped.
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            catch(Throwable th)
            {
                // Any other throwable is wrapped as CIM_ERR_FAILED.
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
                // This also runs after a catch has closed the iterator; done() is skipped only
                // when the iterator already reports done.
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

        // From a capabilities path, processor systems are searched with ElementName equal to its
        // InstanceID.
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
            
            // The processor system's Name is reduced by `getAllButEndString` with the separator to
            // get the capabilities InstanceID that is looked up.
            String name = (String)opRef1.getKey("Name").getValue();
            hTable.put("InstanceID", ProviderLibs.getAllButEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR));
                    
            return hTable;
        }
}
