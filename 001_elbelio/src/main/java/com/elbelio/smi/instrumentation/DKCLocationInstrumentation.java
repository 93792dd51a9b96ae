/*
 * Publishes HITACHI_DKCLocation CIM instances and object paths, one for each chassis (DKC) ID of
 * each managed storage device. The Name key joins model, serial and chassis ID with the ID
 * separator, and decodeName splits it back into a system-name part and a chassis ID. enumerate
 * either walks all managed devices or, when expected values are given, narrows to the single
 * device and chassis their Name encodes. Each match goes to refInfo or into the iterator as a path
 * or a full instance. getInstance repeats the key checks before delegating to generateInstance,
 * which takes its keys from generateObjectPath.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * instrumentation class for the DKCLocation CIM Model.
 * 
 */
public class DKCLocationInstrumentation extends BaseInstrumentation
{ 

  /*** 
  * create name value for this instance from the model and serial number of the storage and the chassis id
  * 
  * @param chassisID the unit of the instance
  * @param model the model of the storage device
  * @param serial the serial number of the storage device
  * @return string returned
  */
  protected static String createName(String chassisID, String model, String serial) throws WBEMException 
  {
    // Builds model, serial and chassis ID joined by the separator, e.g. model M, serial S, chassis
    // C gives "M<sep>S<sep>C"; a null argument is appended as the text "null".
    StringBuffer ret = new StringBuffer();
    ret.append(model);
    ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
    ret.append(serial);
    ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
    ret.append(chassisID);
    return ret.toString();
  }
  
  
  /**
  * decode the name value
  * 
  * @param nameValue value to decode
  * @return name represented as storage system name and chassis id, or null if nameValue is null
  */
  protected static String[] decodeName(String nameValue)
  {
    String[] ret = null;
    // A null name yields null rather than an array, and every caller treats null as "no usable
    // key".
    if (null != nameValue)
    {
      ret = new String[2];
      // Slot 0 is what enumerate extracts the serial from and what getInstance compares with the
      // device's storage system name.
      ret[0] = ProviderLibs.getAllButEndString(nameValue, ProviderConstants.ID_SEPERATOR_AS_CHAR);
      ret[1] = ProviderLibs.getEndString(nameValue, ProviderConstants.ID_SEPERATOR_AS_CHAR);
    }
    return ret;
  }
  

  
  /* (non-Javadoc)
   * @see com.elbelio.smi.instrumentation.BaseInstrumentation
   */
  @Override
  public void enumerate(
    CustomCloseableIterator<?> iter,
    CIMObjectPath op,
    String[] propertyList,
    String filterQueryLanguage,
    String filterQuery,
    boolean continueOnError,
    boolean isObjectPath,
    Hashtable<String, Object> expectedValues, 
    ReferenceInfo refInfo) throws WBEMException
  {    
    
    // when expected values are provided, enumerate only the ones
    // that match those provided.
    try
    {
      List<RMIObjectMapping> devices = null;
      String expDKCID = null;
      // With expected values, the Name must decode, yield a serial and resolve to a known device;
      // any failure throws rather than producing an empty result.
      if(null != expectedValues)
      {
        String expName = (String)expectedValues.get("Name");
        String[] expNameValues = decodeName(expName);
        if (null == expNameValues || null == expNameValues[0] || null == expNameValues[1])
        {
          throw new WBEMException("Association call did not provide device data");
        }
        String serial = ProviderLibs.getSerialFromString(expNameValues[0]);
        if (null == serial)
        {
          throw new WBEMException("Could not decode Name: "+expName);
        }
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
        if (null == device)
        {
          throw new WBEMException("Could not find managed device, serial: "+serial+", Name: "+expName);
        }        
        devices = new ArrayList<RMIObjectMapping>(1);
        devices.add(device);
        // Restricts the inner loop below to the one chassis named in the expected Name.
        expDKCID = expNameValues[1];
      }
      else
      {
        devices = ProviderLibs.getManagedDevices(op, "Name", expectedValues);
      }

      for(RMIObjectMapping device : devices)
      {
        // Chassis IDs are looked up per device by serial number.
        ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());
                
        String[] chassisIDs = info.getDKCIDs();
        for(String chassisID : chassisIDs)
        {
          boolean matches = true;
          // With no expected chassis ID, every chassis of the device matches.
          if (null != expDKCID)
          {
            if (!expDKCID.equals(chassisID))
            {
              matches = false;                
            }
          }
          if (matches)
          {
            // A reference collector takes precedence over isObjectPath, so association calls
            // always receive object paths.
            if (null != refInfo)
            {
              refInfo.addReference(iter, generateObjectPath(op, chassisID, device.getRMIObject()));
            }
            else
            { 
              if(isObjectPath)
              {
                iter.add(generateObjectPath(op, chassisID, device.getRMIObject()));
              }
              else
              {            
                iter.add(generateInstance(op, propertyList, chassisID, device.getRMIObject()));
              }
            }
          }
        }
      }
      // done is signalled only after every device and chassis has been added.
      if(null != iter)
      {
        iter.done();
      }
    }
    catch(WBEMException we)
    {
      // The iterator records the failure and is closed before rethrowing, so a consumer reading it
      // sees the error instead of a truncated result.
      if(null != iter)
      {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }
    catch(java.lang.Throwable th)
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
  }

  /* (non-Javadoc)
  * @see com.elbelio.smi.instrumentation.BaseInstrumentation
  */
  @Override  
  public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) throws Exception 
  {
    // Builds and validates the keys first; args must be the chassis ID and the RMI object, as
    // generateObjectPath requires.
    CIMObjectPath retOP = generateObjectPath(op, args);
    try 
    {
      // DKCLocation key properties
      // Name
      // PhysicalPosition
      String dkcID = (String)args[0];
      CIMProperty<?>[] keys = retOP.getKeys();
      // Index 0 is Name because generateObjectPath puts it first; Description carries that
      // composed name, while Caption and ElementName carry the chassis ID.
      String name = (String)keys[0].getValue();
      CIMProperty<?>[] retProps = {keys[0], keys[1],
        new CIMProperty<String>("Caption", CIMDataType.STRING_T, dkcID, false),
        new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false),
        new CIMProperty<String>("ElementName", CIMDataType.STRING_T, dkcID, false)
      };

      // Properties not in propList are dropped from the returned instance.
      return new CIMInstance(retOP, retProps).filterProperties(propList);
    }
    catch(java.lang.Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
  }
  
  
  /* (non-Javadoc)
  * @see com.elbelio.smi.instrumentation.BaseInstrumentation
  */
  @Override
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception 
  {
    // Rejects argument lists whose types are not String followed by RMIObjectCache.
    ProviderLibs.validateVARArgs(new Class<?>[]{String.class, RMIObjectCache.class}, args, "HITACHI_DKCLocation");
    
    String chassisID = (String)args[0];    
    RMIObjectCache rmiObj = (RMIObjectCache)args[1];
    RMIObjectMapping device = rmiObj.getSMISMappingContainer();
    
    String name = createName(chassisID, device.getModel(), device.getSerialNumber());
    
    // Key order matters: generateInstance reads Name at index 0 and PhysicalPosition at index 1.
    @SuppressWarnings("unchecked") CIMProperty<?>[] keys = {
      new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true),
      new CIMProperty<String>("PhysicalPosition", CIMDataType.STRING_T, chassisID, true)
    };

    // Scheme, host, port, namespace and schema come from the request path, so the result stays
    // addressable on the same server.
    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
        "HITACHI_DKCLocation", keys, op.getXmlSchemaName()); 
  }

  
  /* (non-Javadoc)
  * @see com.elbelio.smi.instrumentation.BaseInstrumentation
  */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException 
  {
    try
    {
      RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name");
      // A missing key becomes null, which skips the match below and ends in CIM_ERR_NOT_FOUND.
      String positionKeyValue = (null != op.getKey("PhysicalPosition") ? (String)op.getKey("PhysicalPosition").getValue() : null);
      String nameKeyValue = (null != op.getKey("Name") ? (String)op.getKey("Name").getValue() : null);
      String[] nameValues = decodeName(nameKeyValue);
      
      if(null != positionKeyValue && null != nameValues)
      {
        String systemName = nameValues[0];
        String chassisID = nameValues[1];
        ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());

        // The chassis ID in Name must equal PhysicalPosition, be valid for this device, and the
        // name's system part must equal the device's storage system name.
        if(null != chassisID && chassisID.equals(positionKeyValue) &&
            info.isValidDKCLocation(chassisID) && device.getStorageSystemName().equals(systemName))
        {
          return generateInstance(op, propertyList, chassisID, device.getRMIObject());
        }
      }
    }
    catch(WBEMException we)
    {
      // Rethrown unchanged to keep its own status code rather than being rewrapped as
      // CIM_ERR_FAILED.
      throw we;
    }
    catch(java.lang.Throwable th)
    {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
    // Reached when a key is absent or any check above fails.
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
  }

}
