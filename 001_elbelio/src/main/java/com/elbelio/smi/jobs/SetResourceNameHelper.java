/*
 * Builds the RMI input objects for naming storage resources on one device. Each helper holds that
 * device's RMIObjectCache and uses it as the factory for new RMI objects. getResourceNameRMIobject
 * creates a single name entry from an ElementNameData. The getRMISetResourceInput overloads take
 * one entry, a list or an array and wrap them into a set-resource-name input. Failures are
 * converted to WBEMException.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.List;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;
import lanvivan.serverux.data.SANRmiException;

public class SetResourceNameHelper {
  /**
   * Maps each resource kind to the integer given in its constant, returned by getValue.
   */
  public enum ResourceType {
    LDEV(1), POOL(2);
    
    private final int typeVal;

    ResourceType(int val) {
      typeVal = val;
    }
    
    public int getValue() {
      return typeVal;
    }
  }
  final RMIObjectCache rmiObj;

  /**
   * 
   * @param serialNumber int
   * @throws WBEMException
   */
  public SetResourceNameHelper(int serialNumber) throws WBEMException {
    // The device mapping is looked up by the serial as a decimal string.
    this(RMIObjectMapping.getRMIObjectMapping(Integer.toString(serialNumber)).getRMIObject());
    
  }

  /**
   * 
   * @param rmiObj RMIObjectCache
   * @throws WBEMException
   */
  public SetResourceNameHelper(RMIObjectCache rmiObj) throws WBEMException {
    // Null is rejected here so the other methods can use rmiObj without checks.
    if (null != rmiObj) {
      this.rmiObj = rmiObj;
    } else {
      throw new WBEMException("RMI Object can not be null");
    }
  }

  /**
   * 
   * @param data ElementNameData
   * @return Robj_interface_RJiResourceName
   * @throws WBEMException
   */
  public Robj_interface_RJiResourceName getResourceNameRMIobject(ElementNameData data) throws WBEMException {
    try {
      // A new RMI object is created on each call and filled with the name, type and number from
      // data. A SANRmiException keeps its English message; any other throwable is wrapped.
      final Robj_interface_RJiResourceName resourceName = (Robj_interface_RJiResourceName) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RESOURCENAME);

      resourceName.setName(data.getElementName());
      resourceName.setType(data.getElementType());
      resourceName.setNumber(data.getElementID());
      return resourceName;
    } catch (SANRmiException sri) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, sri.getErrMsgEn(), null, sri);
    } catch (Throwable t) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred building RMI Objects: " + t, null, t);
    }
  }

  /**
   * 
   * @return RMIObjectCache
   */
  public RMIObjectCache getRMIObject() {
    return rmiObj;
  }

  /**
   * 
   * @param resourceNames List
   * @return Robj_interface_RJiSetResourceName_IN
   * @throws WBEMException
   */
  public Robj_interface_RJiSetResourceName_IN getRMISetResourceInput(List<Robj_interface_RJiResourceName> resourceNames) throws WBEMException {
    // The list becomes an array of exactly its size, in list order.
    return getRMISetResourceInput(resourceNames.toArray(new Robj_interface_RJiResourceName[resourceNames.size()]));
  }

  /**
   * 
   * @param resourceName Robj_interface_RJiResourceName
   * @return Robj_interface_RJiSetResourceName_IN
   * @throws WBEMException
   */
  public Robj_interface_RJiSetResourceName_IN getRMISetResourceInput(Robj_interface_RJiResourceName resourceName) throws WBEMException {
    // Wraps a single entry in a one-element array.
    return getRMISetResourceInput(new Robj_interface_RJiResourceName[] { resourceName });
  }

  /**
   * 
   * @param resourceNames Robj_interface_RJiResourceName[]
   * @return Robj_interface_RJiSetResourceName_IN
   * @throws WBEMException
   */
  public Robj_interface_RJiSetResourceName_IN getRMISetResourceInput(Robj_interface_RJiResourceName[] resourceNames) throws WBEMException {
    Robj_interface_RJiSetResourceName_IN setResourceNameIn;
    try {
      // Only RemoteException and SANRmiException are converted here. Unlike
      // getResourceNameRMIobject, other runtime exceptions pass through to the caller.
      setResourceNameIn = (Robj_interface_RJiSetResourceName_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETRESOURCENAME_IN);
    } catch (RemoteException e) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
    } catch (SANRmiException e) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
    }
    // The array is passed as given, so an empty array gives an input with no names.
    setResourceNameIn.setResourceName(resourceNames);

    return setResourceNameIn;
  }
}
