/*
 * Exposes one collection per managed storage system that stands for snapshot target volumes. It is
 * keyed by an InstanceID built from the system name, a separator and "SnapshotTarget". enumerate
 * yields one object per selected device. generateInstance builds on generateObjectPath, so both
 * share one key. getInstance recomputes the expected ID from the device named by the path and
 * answers only on a case-insensitive match.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class AllocatedSnapshotTargetResourcesInstrumentation extends
        BaseInstrumentation {
    
    public AllocatedSnapshotTargetResourcesInstrumentation() {
    }


    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        // Devices are selected by ProviderLibs.getManagedDevices from op and expectedValues.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", 
                    expectedValues, new String[]{"SystemName", "InstanceID"});        
        try {
            for (RMIObjectMapping device : devices) {                
                // Bare paths are emitted only without refInfo. With refInfo, the built instance's
                // path goes to refInfo rather than to the iterator.
                if(null == refInfo && isObjectPath) {                                            
                    iter.add(generateObjectPath(op, device.getRMIObject()));                        
                }else {
                    CIMInstance theInst = generateInstance(op, propertyList, device.getRMIObject());
                    if (null != refInfo) {                    
                        refInfo.addReference(iter, theInst.getObjectPath());
                    }else {
                        iter.add(theInst);
                    }
                }
            }
        } catch (WBEMException we) {
            // The error is attached to the iterator and the iterator is closed before rethrowing,
            // so the consumer sees the failure.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any non-WBEM throwable becomes CIM_ERR_FAILED, with the original kept as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // done() is skipped when the iterator already reports done.
            if (null != iter && !iter.isDone()) {
                iter.done();
            }
        }
    }
    
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
            Object... o) throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, o);
        @SuppressWarnings("unchecked")
        CIMProperty<String>[] keys = (CIMProperty<String>[]) retOP.getKeys();
        // The prefix is removed from the class name, giving "AllocatedSnapshotTargetResources" for
        // the name, caption and description.
        final String caption = "HITACHI_AllocatedSnapshotTargetResources".substring("HITACHI_".length());
        @SuppressWarnings("rawtypes")
        CIMProperty<?>[] props = new CIMProperty[]{
            keys[0], // inherit key
            new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
            new CIMProperty<String[]>("CollectionDiscriminator", CIMDataType.STRING_ARRAY_T, new String[]{"SNIA:Target Volumes"}, false),  
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, caption, false),
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, caption, false),
            new CIMProperty<String>("Description", CIMDataType.STRING_T, caption, false)
        };
        // Properties are trimmed to the requested list only after the full set is built.
        return new CIMInstance(retOP, props).filterProperties(propList);
    }
    
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws Exception {
        // Exactly one RMIObjectCache argument is required, checked before the cast below.
        ProviderLibs.validateVARArgs(new Class<?>[]{
                  RMIObjectCache.class},
                  o, "HITACHI_AllocatedSnapshotTargetResources");
        RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        // The ID comes from the cache's mapping container, the same kind of object getInstance
        // passes directly, so both methods compute the same ID.
        final String instID = getInstanceID(rmiObj.getSMISMappingContainer());
        CIMProperty<?>[] keys = new CIMProperty<?>[]{
            new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)
        };
        // Addressing fields are copied from op; only the class name and key are set here.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_AllocatedSnapshotTargetResources", keys, op.getXmlSchemaName());
    }
    
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {
        // Resolved outside try, so a failure to find the device is not wrapped as CIM_ERR_FAILED.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try {            
            final String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
            if(null != instID) {
                final String thisInstID = getInstanceID(device);
                if(thisInstID.equalsIgnoreCase(instID)) {
                    CIMInstance inst = generateInstance(op, propertyList, device.getRMIObject());
                    return inst;
                }
            }
            // Reached when the InstanceID key is missing or names another device's collection.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            throw we;
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }
    
    
    //-------------------PRIVATE METHODS----------------//
    private String getInstanceID(RMIObjectMapping device) throws Exception {
        // Example: for a system named S1, the ID is S1, then
        // ProviderConstants.ID_SEPERATOR_AS_CHAR, then SnapshotTarget.
        StringBuilder instID = new StringBuilder(device.getStorageSystemName());
        instID.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        instID.append("SnapshotTarget");
        return instID.toString();
    }
}
