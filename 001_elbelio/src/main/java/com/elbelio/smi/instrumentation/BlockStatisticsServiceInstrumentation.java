/*
 * Serves the block statistics service CIM class, with one instance per managed storage system.
 * Every property is fixed except the SystemName key, which comes from the device. enumerate
 * resolves the devices named by the request's SystemName key and builds each instance through
 * generateInstance, which takes its four keys from generateObjectPath. Each result then goes to a
 * reference collector, or to the iterator as a path or an instance. getInstance runs the same
 * build only after checking every key of the requested path against the values generateObjectPath
 * would produce. Failures in enumerate and getInstance reach the caller as WBEMException.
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

public class BlockStatisticsServiceInstrumentation extends BaseInstrumentation
{
    /**
     * Computed once, when the class loads, by cutting the leading prefix and its underscore off
     * the full class name, which gives "BlockStatisticsService". It is used as the Name key and as
     * the Caption, Description and ElementName.
     */
    private static String blockStatisticsServiceName = "HITACHI_BlockStatisticsService".substring("HITACHI_".length());
    
    /**
     * Returns true only when the path's key propName holds a string equal to propVal, and never
     * returns false. A missing key or a different value ends the lookup with CIM_ERR_NOT_FOUND. A
     * key value that is not a String fails the cast instead, which getInstance reports as
     * CIM_ERR_FAILED.
     */
    private boolean checkKeyVal(CIMObjectPath op, String propName, String propVal)
    throws WBEMException
    {
        CIMProperty<?> cpProp = op.getKey(propName);
        String val = (null != cpProp) ? (String) cpProp.getValue() : null;
        if (null != val && val.equals(propVal))
        {
            return true;
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, 
            propName + " does not match " + propVal + ": " + ((op != null) ? op.toString() : null));
    }
    
    /**
     * Lists one service for each device matched by the path's SystemName key. expectedValues, the
     * filter and continueOnError are not read here. A full instance is built even when only paths
     * are wanted, and its path is then taken from it.
     */
    @Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, 
	    boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) 
    throws WBEMException
    {
        try
        {
		    List<RMIObjectMapping> devices = ProviderLibs.getManagedDevicesFromObjectPath(op, "SystemName");
		    for (RMIObjectMapping device : devices)
		    {
			    CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());
                // A reference collector takes precedence over isObjectPath: when refInfo is given,
                // the path goes through refInfo.addReference instead of iter.add.
                if (null != refInfo)
                {
                    refInfo.addReference(iter, ci.getObjectPath());
                }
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
        catch (WBEMException we)
        {
        	// The iterator is closed with the exception attached so the consumer sees the failure.
        	// Because it is now closed, the finally block skips done().
        	if (null != iter) 
	        {
	            iter.setException(we);
	            iter.close();
	        }
	        throw we;
        }
        catch (Throwable th)
        {
            // Any other failure, runtime errors included, is wrapped as CIM_ERR_FAILED with the
            // original as its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) 
	        {
	            iter.setException(we);
	            iter.close();
	        }
            throw we;
        }
        finally 
        {
        	// Marks normal completion; this runs only when no catch block has closed the iterator.
        	if (null != iter && !iter.isClosed()) 
	        {
            	iter.done();
	        }
        }
	}
	
    /**
     * Builds the full instance from the four keys of generateObjectPath plus fixed state, status
     * and text properties, then trims it to propertyList. The positions keys[0] to keys[3] rely on
     * getKeys returning the keys in the order generateObjectPath created them. Failures from
     * generateObjectPath pass through unchanged, while anything thrown after it becomes
     * CIM_ERR_FAILED.
     */
    @Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object ...args) 
    throws WBEMException
	{	
	    CIMObjectPath retOP = generateObjectPath(op, args);
	    try
        {
            CIMProperty<?>[] keys = retOP.getKeys();
            CIMProperty<?>[] props = new CIMProperty[]
            {
                keys[0],  // creation class name
                keys[1],  // name
                keys[2],  // system creation class name
                keys[3],  // system name
                new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false), 
                new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
                new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
                new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2), false),
                new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { new UnsignedInteger16(2) }, false),
                new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, blockStatisticsServiceName, false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, blockStatisticsServiceName, false),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, blockStatisticsServiceName, false)
            };
            return new CIMInstance(retOP, props).filterProperties(propertyList);
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Expects the device's RMIObjectCache as the first argument, which validateVARArgs checks
     * before the cast. Only SystemName is read from the device; the other three keys are
     * constants. Scheme, host, port, namespace and XML schema name are copied from op, so the
     * result points at the same server and namespace as the request.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ...args)
    throws WBEMException
    {
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, args, "HITACHI_BlockStatisticsService");
        RMIObjectCache rmiObj = (RMIObjectCache) args[0];
        String name = null;
        try
        {
            name = rmiObj.getSMISMappingContainer().getStorageSystemName();
        }
        catch (Exception e)
        {
            // If the name cannot be read, the build stops here with CIM_ERR_FAILED, keeping the
            // original exception as its cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e);
        }

        CIMProperty<?>[] keys = new CIMProperty<?>[]
        {
            new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_BlockStatisticsService", true),
            new CIMProperty<String>("Name", CIMDataType.STRING_T, blockStatisticsServiceName, true),
            new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
            new CIMProperty<String>("SystemName", CIMDataType.STRING_T, name, true)
        };
        return new CIMObjectPath(
            op.getScheme(), 
            op.getHost(), 
            op.getPort(), 
            op.getNamespace(),
            "HITACHI_BlockStatisticsService", 
            keys, 
            op.getXmlSchemaName());
    }
    
    /**
     * Resolves the device from SystemName, then checks all four keys. For example, a path whose
     * Name is anything but "BlockStatisticsService" gets CIM_ERR_NOT_FOUND instead of an instance.
     * Only after these checks is the instance built, from the device and not from op's keys.
     */
    @Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) 
    throws WBEMException
	{
	    try
	    {
    	    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
    	    String name = device.getStorageSystemName();
    	    checkKeyVal(op, "SystemName", name);
            checkKeyVal(op, "CreationClassName", "HITACHI_BlockStatisticsService");
            checkKeyVal(op, "Name", blockStatisticsServiceName);
            checkKeyVal(op, "SystemCreationClassName", "HITACHI_StorageSystem");
            
    	    return generateInstance(op, propertyList, device.getRMIObject());
        } 
	    catch (WBEMException we)
        {
            // Rethrown unchanged, so that NOT_FOUND from the key checks is not turned into
            // CIM_ERR_FAILED by the catch below.
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
	}
}
