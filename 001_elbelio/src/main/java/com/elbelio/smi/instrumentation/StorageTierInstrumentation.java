package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.TierInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * This class is used to instrument the HITACHI_StorageTier class
 */
public class StorageTierInstrumentation extends StoragePoolInstrumentation
{
	/**
	 * Implementation of the enumerate method
	 */
    @Override
	public void enumerate(CustomCloseableIterator<?> iter,
			                CIMObjectPath op,
			                String[] propertyList,
			                String filterQueryLanguage,
			                String filterQuery,
			                boolean continueOnError,
			                boolean isObjectPath,
			                Hashtable<String, Object> expectedValues,
			                ReferenceInfo refInfo) throws WBEMException
	{
		CommonClassAsList<ThinPool> callback;
		Collection<RMIObjectMapping> devices;
		LinkedList<ThinPool> thinPools;

	    //retrieve systems in passed in object path
	    devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"InstanceID", "SystemName"});

	    // devices is looked up before the try, so a failure there propagates without closing iter.
	    try
	    {
	         //it is possible that expected values is not set or that it is NULL, this is OK. the parent will be determined based on op.
	        short poolID = (short) -1;
	        // poolID stays -1 unless expectedValues carries a PoolID, and that value is passed as
	        // is to getThinPoolsTierAllocationOn.
	        if (null != expectedValues)
	        {
	            //expected values only works for a single device
	            if (1 != devices.size())
	            {
	                // Zero devices and several devices both fail here, because the expected values
	                // are tied to one system.
	                throw new WBEMException("CIM_SystemSpecificCollection.enumerate called for association but found insf. managed devices. Found devices: " + devices.size() + ", expectedValues: " + expectedValues);
	            }

                //see if expected values includes the pool id this is the parent and we are checking for participation.
                String expPoolID = (String)expectedValues.get("PoolID");
                if (null != expPoolID)
                {
                    try
                    {
                        // The value must fit a short: "12" gives 12, while "40000" or "abc" raises
                        // NumberFormatException and becomes CIM_ERR_FAILED.
                        poolID = Short.parseShort(expPoolID);
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to convert " + expPoolID + " to short", null, nfe);
                    }
                }
	        }

	        for(RMIObjectMapping device : devices)
	        {
	            callback = new CommonClassAsList<ThinPool>();
	            // A fresh callback per device keeps one device's pools from mixing with another's.
	            ThinPool.getThinPoolsTierAllocationOn(device.getRMIObject(), callback, poolID);
	            thinPools = callback.getReturnValue();

	            for(ThinPool thinPool : thinPools)
	            {
	                //run through all the tier info objects of the pool and create an entry for each
	                for(TierInfo tierInfo : thinPool.getTierInfo())
	                {
	                    //a reference info was passed in; hand the object path to it
	                    if (null != refInfo)
	                    {
	                        // With a refInfo, isObjectPath and propertyList are not used here;
	                        // refInfo decides what goes onto iter for each tier path.
	                        refInfo.addReference(iter, this.generateObjectPath(op, tierInfo));
	                    }
	                    else if (isObjectPath)
	                    {
	                        //return path
	                        iter.add(this.generateObjectPath(op, tierInfo));
	                    }
	                    else
	                    {
	                        //return the object
	                        iter.add(this.generateInstance(op, propertyList, tierInfo));
	                    }
	                }
	            }
	        }
	    }
    	catch(WBEMException we)
		{
		    if(null != iter)
		    {
		        iter.setException(we);
		        iter.close();
		    }
		    throw we;
		}
	    catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
	    // Reached only on success; the catch blocks close iter instead.
	    if (null != iter)
	    {
	        iter.done();
	    }
	}

    /**
     * Generates a complete instance of HITACHI_StorageTier with all of the
     * properties populated
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath p, String[] propList, Object... o) throws Exception
	{
		// Thrown outside the try, so this IllegalArgumentException is not wrapped as a
		// WBEMException.
		if(null == o || o.length != 1)
		{
			throw new IllegalArgumentException(new StringBuilder(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT).append(" ").append("CIM_SystemSpecificCollection").toString());
		}

		//Cast the passed in object to a TierInfo
		TierInfo tierInfo = (TierInfo)o[0];


		String caption = tierInfo.getStorageTierInstanceID();
		// UnsignedInteger16 accepts only 0 to 65535. A tier order outside that range throws here,
		// before the try, and is not wrapped.
		UnsignedInteger16 cpvRelativePerformanceOrder = new UnsignedInteger16(tierInfo.getTierOrder());


		try
		{
			CIMObjectPath retOP = this.generateObjectPath(p, tierInfo);
			// keys[0] is InstanceID, the only key generateObjectPath builds.
			CIMProperty<?>[] keys = retOP.getKeys();

			// Caption, Description and ElementName all carry the tier instance ID. State is fixed
			// at UINT16_TWO, and the other properties are null.
			CIMProperty<?>[] retProps = new CIMProperty<?>[]
      				                    {
                                            keys[0],																			//InstanceID

                                            new CIMProperty<Object>("RelativePerformanceOrder", CIMDataType.UINT16_T, cpvRelativePerformanceOrder, false),

                                            new CIMProperty<Object>("StorageObjectType", CIMDataType.UINT16_T, null, false),
                                            new CIMProperty<Object>("Technology", CIMDataType.UINT16_T, null, false),
                                            new CIMProperty<Object>("State", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                                            new CIMProperty<Object>("Dynamic", CIMDataType.BOOLEAN_T, null, false),
                                            new CIMProperty<Object>("DeleteOnEmptyStorageTier", CIMDataType.BOOLEAN_T, null, false),
                                            new CIMProperty<Object>("Percentage", CIMDataType.UINT16_T, null, false),
                                            new CIMProperty<Object>("TotalCapacity", CIMDataType.UINT64_T, null, false),
                                            new CIMProperty<Object>("Caption", CIMDataType.STRING_T, caption, false),
                                            new CIMProperty<Object>("Description", CIMDataType.STRING_T, caption, false),
                                            new CIMProperty<Object>("ElementName", CIMDataType.STRING_T, caption, false),
      				                    };
			CIMInstance ret;

			ret = new CIMInstance(retOP, retProps);


			//filter the returned instance by the requested property list
			return ret.filterProperties(propList);
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

    /**
     * Generate a CIMObjectPath out of the passed object
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... o) throws Exception
    {
        if(null == o || o.length != 1)
		{
			throw new IllegalArgumentException(new StringBuilder(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT).append(" ").append("CIM_SystemSpecificCollection").toString());
		}

        TierInfo tierInfo = (TierInfo)o[0];

		try
        {
            //Generate the CIMObjectPath
			String instanceID = tierInfo.getStorageTierInstanceID();

	        CIMProperty<?>[] keys = new CIMProperty<?>[]{
	        		                                        new CIMProperty<Object>("InstanceID", CIMDataType.STRING_T, instanceID, true),
	        		                                    };

	        // Only scheme, host, port and namespace come from op. The class name is always
	        // HITACHI_StorageTier, so op's own class and keys are dropped.
	        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageTier", (CIMProperty<?>[])keys, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

    }

    /**
     * Handles getInstance
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        RMIObjectMapping device;

        // Outside the try, so an exception from the device lookup propagates unwrapped.
        device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

        try
        {
            //get instance id input from the op's key
            String cpvInstanceID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
            // A missing InstanceID, null ID values, a missing pool or an out-of-range tier order
            // all fall through to CIM_ERR_NOT_FOUND at the end.
            if(null != cpvInstanceID)
            {
            	// Element 0 is the pool ID and element 1 is the tier order.
            	short instanceIDVals[] = TierInfo.getStorageTierInstanceIDValues(cpvInstanceID, null);
            	if (null != instanceIDVals)
            	{
            		short poolID = instanceIDVals[0];
            		//extract pool id and the tier order from the instanceID
            		short tierOrder = instanceIDVals[1];

            		ThinPool thinPool;
            		thinPool = ThinPool.find(device.getRMIObject(), poolID, true);
            		//if the pool that was returned was null it didn't exist on the storage system
            		if(null != thinPool)
            		{
                		TierInfo[] tierInfos = thinPool.getTierInfo();

                		// The tier order indexes the pool's tier array. With 3 tiers, orders 0 to
                		// 2 are found and order 3 falls through to CIM_ERR_NOT_FOUND.
                		if (null != tierInfos && tierInfos.length > tierOrder)
                		{
                            //construct the HITACHI_StorageTier instance based on the input arguments using the generateInstance method
                			return this.generateInstance(op, propertyList, tierInfos[tierOrder]);
                		}
            		}
            	}
            }
        }
        catch(WBEMException we)
        {
        	//if this is a not found/failed exception throw it directly
        	if (WBEMException.CIM_ERR_NOT_FOUND != we.getID() && WBEMException.CIM_ERR_FAILED != we.getID())
        	{
        		// Any other WBEM code is rewrapped, so from inside the try callers only see
        		// CIM_ERR_NOT_FOUND or CIM_ERR_FAILED.
        		throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
        	}
        	else
        	{
        		throw we;
        	}
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        //if we can't find the instance throw a not found exception
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
