/*
 * Reports each managed storage system's cache memory as a single CIM extent. Its only varying
 * property is the operational status, read from the controller status information. enumerate
 * resolves devices from SystemName and the key-binding table. It then emits either bare paths from
 * generateObjectPath or full instances from generateInstance, so the status query runs only when
 * instances are requested. getInstance rebuilds the instance for the device named in the request
 * and returns it only if the built path matches the requested one.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DKStatusInfo;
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;

public class CacheMemoryInstrumentation extends BaseInstrumentation
{
    /**
     * Used both as the DeviceID key and as Name, Caption, Description and ElementName. Because of
     * this, each storage system has exactly one cache memory path.
     */
    public static final String CV_NAME = "DKC Cache Memory";

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> kbHash, ReferenceInfo refInfo)
    throws WBEMException 
    {
        // Resolved before the try, so a lookup failure propagates without the iterator being
        // closed or given the exception.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", kbHash);
        try
        {
            for (RMIObjectMapping device : devices)
            {
                // Reference and path requests stop at generateObjectPath and skip the controller
                // status query that generateInstance makes.
                if (null != refInfo)
                {
                    CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject());
                    refInfo.addReference(iter, retOP);
                }
                else if (isObjectPath)
                {
                    CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject());
                    iter.add(retOP);
                }
                else
                {
                    CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());
                    iter.add(ci);
                }
            }
        }
        catch (Throwable th)
        {
            // Every failure in the loop, a WBEMException included, is rewrapped as CIM_ERR_FAILED,
            // and the iterator is closed with it.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // Reached only when the loop finished without throwing.
        if (null != iter)
        {
            iter.done();
        }
    }

    /**
     * Calling generateObjectPath first validates args, which is what makes the cast of args[0]
     * below hold. The extent values are fixed: block size UINT64_ONE, block counts UINT64_ZED, and
     * not primordial. The result is trimmed to propList.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) 
    throws Exception
    {
        CIMObjectPath opInstance = generateObjectPath(op, args);
        RMIObjectCache rmiObj = (RMIObjectCache) args[0];

        String cvCacheMemoryName = CV_NAME;
        UnsignedInteger16 cvStatus = null;
        String[] cvDescription = new String[1];

        // Queries controller status through the device's cache. The hardware cache field then
        // drives OperationalStatus and StatusDescriptions.
        DKStatusInfo dkInf = DKStatusInfo.getDKStatusInfo(rmiObj);
        Robj_interface_DISKgetDKCStatusInfo info = dkInf.getDKCStatusInfo();
        int status = info.getNDKCHWCache();
        // Each status code maps to one operational status, described by getOpStatusDescription for
        // that same number. For example, code 3 gives OperationalStatus {5} and the description
        // from getOpStatusDescription(5). A code outside 1 to 5 matches no case, so the status
        // element and the description stay null.
        switch (status)
        {
        case 1:
            cvStatus = ProviderConstants.UINT16_TWO;
            cvDescription[0] = ProviderConstants.getOpStatusDescription(2);
            break;
        case 2:
            cvStatus = ProviderConstants.UINT16_SIX;
            cvDescription[0] = ProviderConstants.getOpStatusDescription(6);
            break;
        case 3:
            cvStatus = ProviderConstants.UINT16_FIVE;
            cvDescription[0] = ProviderConstants.getOpStatusDescription(5);
            break;
        case 4:
            cvStatus = ProviderConstants.UINT16_FOUR;
            cvDescription[0] = ProviderConstants.getOpStatusDescription(4);
            break;
        case 5:
            cvStatus = new UnsignedInteger16(11);
            cvDescription[0] = ProviderConstants.getOpStatusDescription(11);
            break;
        }

        // Keys are fetched by name, so this list does not depend on the order in which
        // generateObjectPath created them.
        CIMProperty<?> props[] = new CIMProperty[]
        {
            opInstance.getKey("SystemName"),
            opInstance.getKey("SystemCreationClassName"),
            opInstance.getKey("CreationClassName"),
            opInstance.getKey("DeviceID"),
            new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_ONE, false),
            new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
            new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
            new CIMProperty<UnsignedInteger16[]>("ExtentStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { 
                new UnsignedInteger16(6) }, 
                false),
            new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
            new CIMProperty<String>("Name", CIMDataType.STRING_T, cvCacheMemoryName, false),
            new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
            new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
            new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2), false),
            new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { 
                cvStatus }, false),
            new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, cvDescription, false),
            new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, cvCacheMemoryName, false),
            new CIMProperty<String>("Description", CIMDataType.STRING_T, cvCacheMemoryName, false),
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, cvCacheMemoryName, false),
            new CIMProperty<String[]>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, new String[] { "HITACHI:CacheMemory" }, false)
        };

        return new CIMInstance(opInstance, props).filterProperties(propList);
    }

    /**
     * DeviceID is the constant name and SystemName comes from the device cache, giving one path
     * per storage system. Location parts are copied from op. A failure while reading the name is
     * thrown to the caller unchanged.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ...args)
    throws Exception
    {
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, args, "HITACHI_CacheMemory");
        RMIObjectCache rmiObj = (RMIObjectCache) args[0];

        CIMProperty<?> keys[] = new CIMProperty[]
        {
            new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, CV_NAME, true),
            new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_CacheMemory", true),
            new CIMProperty<String>("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true),
            new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true)
        };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_CacheMemory",
            keys, op.getXmlSchemaName());
    }

    /**
     * The device lookup is outside the try, so its own WBEMException reaches the caller unchanged.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
    throws WBEMException
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try
        {
            CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());
            // Compares the requested path with the built one as model paths. For example, a
            // request whose DeviceID differs from CV_NAME falls through to NOT_FOUND.
            if (op.equalsModelPath(ci.getObjectPath()))
            {
                return ci;
            }
        }   
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Placed outside the try so the not-found result is not rewrapped as CIM_ERR_FAILED.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
