/*
 * Links each storage system to its storage processor systems, with one association for each
 * CHAInfo entry found on the device. enumerate walks every known device mapping. It derives the
 * group end's path through the storage system instrumentation and the part end's path from each
 * CHAInfo, then passes both to the inherited path and instance builders. The two search-property
 * methods map one end's Name key onto the property used to find the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ComponentCSInstrumentation extends BaseAssocInstrumentation
{
    protected ComponentCSInstrumentation()
    {
        super(
            "HITACHI_ComponentCS", 
            "HITACHI_StorageSystem", 
            "GroupComponent",
            BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"), 
            "HITACHI_StorageProcessorSystem", 
            "PartComponent",
            BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation")
        );
    }
    
    /**
     * Ignores op's keys, kbHash, refInfo and the filter. Every device mapping is visited, and each
     * pair is added directly to the iterator as a path or an instance.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> kbHash, ReferenceInfo refInfo) throws WBEMException 
    {
        try
        {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            for (RMIObjectMapping device : devices)
            {
                // The cast requires the first reference instrumentation to be a
                // StorageSystemInstrumentation, which is the class the constructor looks up.
                CIMObjectPath opStorageSystem = ((StorageSystemInstrumentation) getReference1Instrumentation()).generateObjectPath(
                    op, device.getRMIObject());
                CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
                // Collects the device's CHAInfo entries into the callback's list, with -1 passed
                // as the controller ID.
                CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
                LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
                callback = null;
                // poll() drains the list, so each entry is used once and the list is empty
                // afterwards.
                for (CHAInfo chaInfo = chaInfoList.poll(); chaInfo != null; chaInfo = chaInfoList.poll())
                {
                    CIMObjectPath opStorageProcessorSystem = getReference2Instrumentation().generateObjectPath(op, chaInfo);
                    if (isObjectPath)
                    {
                        iter.add(generateObjectPath(op, opStorageSystem, opStorageProcessorSystem));
                    }
                    else
                    {
                        iter.add(generateInstance(op, propertyList, opStorageSystem, opStorageProcessorSystem));
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // A WBEMException keeps its code, while other failures become CIM_ERR_FAILED. In both
            // cases the iterator is closed with the exception before it is rethrown.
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
        // done() is reached only on success, because both catch blocks rethrow.
        if (null != iter)
        {
            iter.done();
        }
    }

    /**
     * Takes the Name key of the given path as the SystemName to search for; the key must be
     * present.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name = (String) opRef2.getKey("Name").getValue();
        hTable.put("SystemName", name);
        return hTable;
    }
    
    /**
     * Takes the Name key of the given path as the ElementName to search for; the key must be
     * present.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String name = (String) opRef1.getKey("Name").getValue();
        hTable.put("ElementName", name);
        return hTable;
    }
}
