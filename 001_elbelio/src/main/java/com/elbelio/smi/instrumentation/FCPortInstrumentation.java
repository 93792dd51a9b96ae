/*
 * Publishes Fibre Channel ports as CIM object paths and instances, and turns port cache
 * notifications into CIM creation, deletion and modification indications. enumerate resolves the
 * managed devices from the request and can narrow the result by the PortID or HostWWN expected
 * values. It then streams each device's open ports through a callback into one shared passthru
 * iterator. getInstance checks the four keys and looks the port up by WWN. generateObjectPath and
 * generateInstance serve every path, and processIndicationFilter flips listen flags and registers
 * this object with the cache updater, which is what drives the cacheItem callbacks.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class FCPortInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{
	public FCPortInstrumentation()
	{
		super();
	}
	
	/**
	 * Acts only while a listen flag is set. The template path carries only host, namespace and
	 * class, because generateInstance builds the real keyed path from the cached port. Any failure
	 * is logged and swallowed, so the code that reported the cache change never receives an
	 * exception from this listener.
	 */
	@Override
	public <T extends java.io.Serializable> void cacheItemAdded(final T pObj)
	{
		if(isListening())
		{
			try
			{
				// Calling generateInstance takes one look at what was passed in and generates its own ObjectPath.
				// First generate the CIMObjectPath
				// This cached object is a FcPort
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
						ProviderLibs.getImplementationNamespace(), "HITACHI_FCPort", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				// The op passed here is checked only for null; the keys of the resulting instance
				// come from the port in pObj.
				CIMInstance sourceInstance = generateInstance(op, null, pObj);

				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);

				mHandle.deliverEvent(indication, null);
						
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE,"Caught exception trying to generate a HITACHI_FCPort added indication instance",t);
			}
		}
	}
	
	/**
	 * Works like cacheItemAdded, but emits a deletion indication. The instance is built only from
	 * the cached object as handed over, with no fresh device lookup.
	 */
	@Override
	public <T extends java.io.Serializable> void cacheItemDeleted(final T pObj)
	{
		if(isListening())
		{
			try
			{
				// Calling generateInstance takes one look at what was passed in and generates its own ObjectPath.
				// First generate the CIMObjectPath
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
						ProviderLibs.getImplementationNamespace(), "HITACHI_FCPort", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, null, pObj);

				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);

				mHandle.deliverEvent(indication, null);
						
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE,"Caught exception trying to generate a HITACHI_FCPort deleted indication instance",t);
			}
		}
	}
	
	/**
	 * The passed object stands for the previous state. The current state is fetched from the
	 * device by WWN so the indication carries both before and after instances. If the port can no
	 * longer be found, only a log entry is written and nothing is delivered.
	 */
	@Override
	public <T extends java.io.Serializable> void cacheItemModified(final T pObj)
	{
		if(isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, 
						ProviderLibs.getImplementationNamespace(), "HITACHI_FCPort", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance prevInstance = generateInstance(op, null, pObj);

				// Look up the current state of the port to build the new instance
				FCPort  port = (FCPort) pObj;
				// The cached port's serial number selects the device mapping whose remote object
				// is queried for the fresh port.
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
				
				// ALL port types are searched here, while enumerate and getInstance restrict to
				// OPEN, so a modified port of another type is still found.
				FCPort newInst = FCPort.find(port.getPortWWN(), FCPort.PortTypeRequested.ALL, device.getRMIObject());
				if( null != newInst)
				{
					CIMInstance sourceInstance = generateInstance(op, null, newInst);

					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstModificationInstance(sourceInstance,prevInstance);

					mHandle.deliverEvent(indication, null);
				}
				else
				{
					mLogger.severe("Unable to find a fort that with WWN of: "+port.getPortWWN());
				}
			}
			catch(Throwable t)
			{
				mLogger.log(Level.SEVERE,"Caught exception trying to generate a HITACHI_FCPort modified indication instance",t);
			}
		}
	}
	
	/**
	 * Expected values arrive from association traversal. PortID narrows the result to one port
	 * number and requires exactly one matched device. Otherwise HostWWN narrows by WWN, and with
	 * neither present every open port is returned after a warning. Every device's callback writes
	 * into the same passthru wrapper, so all results reach the caller's single iterator.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, 
			  String filterQueryLanguage, String filterQuery, boolean continueOnError,
			  boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
		List<PassthruIterator<?>> iterators = new ArrayList<PassthruIterator<?>>(devices.size());
		PassthruIterator<?> deviceIter;
		
		try
		{			
			Short expPort = null;
			String expWWN = null;
			if(null != expectedValues)
			{
				String val = (String)expectedValues.get("PortID");
				if(null != val)
				{
					// With zero or several devices matched, the call ends with an empty result
					// instead of querying each device.
					if(1 != devices.size())
					{
						mLogger.log(Level.SEVERE,"{0} called with parameters for an association call, device infoinvalid. expValues: {1}, devices found: {2}",new Object[]{"HITACHI_FCPort",expectedValues,devices.size()});
						if(null != iter)
						{
							iter.done();
						}
						return;
					}
					
					try
					{
						// For example, PortID "12" becomes Short 12, while "abc" or an
						// out-of-range "70000" raises NumberFormatException. That exception is
						// reported as CIM_ERR_FAILED and ends up on the iterator through the catch
						// below.
						expPort = new Short((String)expectedValues.get("PortID"));
					}
					catch(NumberFormatException e)
					{
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Invalid short value for FCPort port Property");
					}
				}
				else
				{
					val = (String)expectedValues.get("HostWWN");
					if(null != val)
					{
						expWWN = val;
					}
					else
					{
						mLogger.warning("ExpectedValues does not contain any recognizable values: "+expectedValues.toString());
					}
				}
			}
			
			// One wrapper is created for all devices, so ports from every device are appended to
			// the same caller iterator.
			deviceIter = new PassthruIterator<>(iter);
			for(RMIObjectMapping device:devices)
			{
				final FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler<FCPort>(deviceIter, isObjectPath, refInfo, op, propertyList, FCPort.PortTypeRequested.OPEN, this);

				// The fourth argument requests full data unless an empty property list was given,
				// and a null list counts as all properties. expWWN and expPort stay null when no
				// filter applies, which leaves the fetch unrestricted.
				FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (null == propertyList || propertyList.length > 0), expWWN, null, expPort);
			}
		}
		catch(WBEMException we)
		{
			// The error is stored on the iterator and the iterator is closed before rethrowing, so
			// a consumer reading it also sees the failure and the finally block skips done.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th)
		{
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED with the original throwable kept as
			// the cause.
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
			// Since we passed in the iter to the callback, only calling "done" in the finally block is not an issue,
			// if it has been closed, "done" is skipped
			if(null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}
	
	/**
	 * Reads only o[0], which generateObjectPath has already checked to be a single FCPort. Returns
	 * null when the port or pOP is null. The WWN fills PermanentAddress and NetworkAddresses, and
	 * the display name fills Name, Caption, ElementName and Description. Most other properties are
	 * fixed constants.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath pOP, String[] propList, Object...o) throws Exception
	{
        // The path is built first, so a wrong argument list fails in validateVARArgs before any
        // property is read.
        CIMObjectPath	retOP 		= generateObjectPath(pOP, o);
        FCPort 			pInfo		= (FCPort)o[0];
        CIMInstance		ret 		= null;
        
		if(null != pInfo && null != pOP)
    	{
    		try
    		{
    			// keys[0] to keys[3] follow the order generateObjectPath declares:
    			// CreationClassName, DeviceID, SystemCreationClassName, SystemName. Fewer keys
    			// would fail the indexing below, which is reported as CIM_ERR_FAILED.
    			CIMProperty<?>[] keys = retOP.getKeys();
    			UnsignedInteger16[] fc4Types;
    			Byte portKind = pInfo.getPortkind();
    			
    			// Port kinds 0x07 and 0x08 get FC4 type 0x1C, and every other kind gets
    			// UINT16_EIGHT. The same array is used for both supported and active types.
    			if(portKind.intValue() == 0x07 || portKind.intValue() == 0x08)
    			{
    				fc4Types = new UnsignedInteger16[]{new UnsignedInteger16(0x1C)};
    			}
    			else
    			{
    				fc4Types = new UnsignedInteger16[]{ProviderConstants.UINT16_EIGHT};
    			}
    			
    			CIMProperty<?>[] props =
    			{
    				keys[0],
    				keys[1],
    				keys[2],
    				keys[3],
    				new CIMProperty<UnsignedInteger16>("PortType", CIMDataType.UINT16_T, pInfo.getPortType(), false),
    				new CIMProperty<String>("OtherPortType", CIMDataType.STRING_T, pInfo.getOtherPortType(), false),
    				new CIMProperty<UnsignedInteger16[]>("SupportedFC4Types", CIMDataType.UINT16_ARRAY_T, fc4Types, false),
    				new CIMProperty<UnsignedInteger16[]>("ActiveFC4Types", CIMDataType.UINT16_ARRAY_T, fc4Types, false),
    				new CIMProperty<UnsignedInteger16[]>("PortDiscriminator", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
    				new CIMProperty<UnsignedInteger64>("Speed", CIMDataType.UINT64_T, pInfo.getByDKCChannelSpeedAsUInt64(), false),
    				new CIMProperty<UnsignedInteger16>("PortNumber", CIMDataType.UINT16_T, new UnsignedInteger16(pInfo.getPort()), false),
    				//Always assume FC.
    				new CIMProperty<UnsignedInteger16>("LinkTechnology", CIMDataType.UINT16_T, ProviderConstants.UINT16_FOUR, false),
    				new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, pInfo.getPortWWN(), false),
    				new CIMProperty<String[]>("NetworkAddresses", CIMDataType.STRING_ARRAY_T, new String[]{pInfo.getPortWWN()}, false),
    				new CIMProperty<UnsignedInteger64>("SupportedMaximumTransmissionUnit", CIMDataType.UINT64_T, new UnsignedInteger64("2112"), false),
    				new CIMProperty<UnsignedInteger64>("MaxSpeed", CIMDataType.UINT64_T, pInfo.getPortSpeed(), false),
    				new CIMProperty<UnsignedInteger16>("UsageRestriction", CIMDataType.UINT16_T, pInfo.getPortRestriction(), false),
    				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
    				new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
    				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
    				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
    				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, 
    						new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false), 
    				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
    				new CIMProperty<String>("Name", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
    				new CIMProperty<String>("Caption", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
    				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
    				new CIMProperty<String>("Description", CIMDataType.STRING_T, pInfo.getStrPortDisplayName(), false),
    			};
    			// Only the properties named in propList are kept, and a null list keeps all of
    			// them.
    			ret = new CIMInstance(retOP, props).filterProperties(propList);
    		}
    		catch(Throwable th)
    		{
				// Any building error surfaces here, for example a null port kind making intValue
				// throw NullPointerException.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    		}
    	}
		return ret;
    }
	
	/**
	 * Validates that o holds one FCPort and keys it by its WWN as DeviceID. SystemName is the
	 * device's storage system name, a dot, then the control ID, so name "S1" with control ID 3
	 * gives "S1.3". Scheme, host, port, namespace and schema name are copied from op.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object...o) throws Exception
    {
		ProviderLibs.validateVARArgs(new Class[]{FCPort.class}, o, "HITACHI_FCPort");
		FCPort pInfo = ((FCPort)o[0]);
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pInfo.getSerialNumber());
		String systemName = device.getStorageSystemName()+"."+pInfo.getControlID();

	    CIMProperty<?>[] keys =
	    {
	        new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_FCPort", true),
	        new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, pInfo.getPortWWN(), true),
	        new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
	        new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),
	    };

	    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_FCPort", (CIMProperty<?>[])keys, op.getXmlSchemaName());
    }
	
    /**
     * All four keys must be present, and both class names must match with case-sensitive equals.
     * DeviceID is then looked up as a WWN among the OPEN ports of the device resolved from
     * SystemName. Any miss, including a port that is not open, ends in CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
		String ccName=null, sccName=null, deviceIDKeyVal=null, sysNameKeyVal=null;
        // Resolved outside the try, so its exceptions propagate without the wrapping below.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try
        {
			ccName = null != op.getKey("CreationClassName") ? (String)op.getKey("CreationClassName").getValue() : null;
			sccName = null != op.getKey("SystemCreationClassName") ? (String)op.getKey("SystemCreationClassName").getValue() : null;
			deviceIDKeyVal = null != op.getKey("DeviceID") ? (String)op.getKey("DeviceID").getValue() : null;
			sysNameKeyVal = null != op.getKey("SystemName") ? (String)op.getKey("SystemName").getValue() : null;

            if( null != deviceIDKeyVal && null != sysNameKeyVal
               && null != ccName && ccName.equals("HITACHI_FCPort") 
               && null != sccName && sccName.equals("HITACHI_StorageProcessorSystem") ) 
            {
            	FCPort fcPort = FCPort.find(deviceIDKeyVal, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
                if(fcPort != null)
            	{
                    return generateInstance(op, propertyList, fcPort);
            	}
            }
        }
        catch(WBEMException we)
        {
        	// Rethrown as is so the original CIM status code is kept instead of being turned into
        	// CIM_ERR_FAILED.
        	throw we;
        }
        catch(Throwable th)
        {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

	/**
	 * Matches the query against four fixed texts. Three are compared case-insensitively, while the
	 * Speed modification query needs an exact match. Both modification queries set the same
	 * modification flag, and unknown queries change nothing. Registration with the cache updater
	 * happens only when the overall listening state changes, so repeated starts do not register
	 * twice.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		// Captured before any flag changes so the transition check below can compare old and new
		// listening states.
		boolean oldListenState = isListening();
		if("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_FCPort".equalsIgnoreCase(query))
		{
			if(startListening)
			{
				setListen4InstAdd(true);
			}
			else
			{
				setListen4InstAdd(false);
			}
		}
		else
		if("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_FCPort".equalsIgnoreCase(query))
		{
			if(startListening)
			{
				setListen4InstDel(true);
			}
			else
			{
				setListen4InstDel(false);
			}
		}
		else
		if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort AND SourceInstance.CIM_FCPort::NetworkAddresses <> PreviousInstance.CIM_FCPort::NetworkAddresses".equalsIgnoreCase(query))
		{
			if(startListening)
			{
				setListen4InstMod(true);
			}
			else
			{
				setListen4InstMod(false);
			}
		}
		else
		if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_FCPort AND SourceInstance.Speed <> PreviousInstance.Speed".equals(query))
		{
			if(startListening)
			{
				setListen4InstMod(true);
			}
			else
			{
				setListen4InstMod(false);
			}
		}
		
		// Now if it just transitioned to/from listening to not listening....inform the provider
		if(!oldListenState && isListening())
		{
			// Any transition to listening=true
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
		}
		else if(oldListenState && !isListening())
		{
			// Must have just gone from listening=true to listening=false
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
		}
	}
}
