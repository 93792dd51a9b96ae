/*
 * Enumerates the association between storage processor systems (Antecedent) and SCSI protocol
 * endpoints (Dependent) by walking the FC ports of every device mapping. For each device,
 * FCPort.getFCPorts calls back into an FCPortCallbackHandler, and all handlers write into one
 * PassthruIterator around the caller's iterator. The two search-property methods turn a key of one
 * end's path into the properties that find the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The HITACHI_HostedStorageProcessorSystemSCSIProtocolEndpoint is an assoc class between
 * StorageProcessorSystem and SCSIProtocolEndpoint. The reference to SCSIProtocolEndpoint comes from
 * the ports under the StorageProcessorSystem.
 */
public class HostedStorageProcessorSystemSCSIProtocolEndpointInstrumentation extends BaseAssocInstrumentation
{

   /**
    * Registers the association with the processor system class as Antecedent and the SCSI endpoint
    * class as Dependent, each with its instrumentation.
    */
   protected HostedStorageProcessorSystemSCSIProtocolEndpointInstrumentation()
   {
      super("HITACHI_HostedStorageProcessorSystemSCSIProtocolEndpoint", "HITACHI_StorageProcessorSystem", "Antecedent",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
            "HITACHI_SCSIProtocolEndpoint", "Dependent", getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
   }

   @Override
   public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
         boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
   {
      try
      {
         Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

         // One wrapper shared by every device's callback; iter itself is completed once, in
         // finally.
         PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

         for (RMIObjectMapping device : devices)
         {
            // A new handler per device, bound to the shared wrapper, the caller's refInfo, op and
            // property list, the OPEN port type and this association.
            @SuppressWarnings({ "unchecked", "rawtypes" })
            FCPortCallbackHandler<FCPort> callback = new FCPortCallbackHandler(deviceIter, isObjectPath, refInfo, op, propertyList, FCPort.PortTypeRequested.OPEN, this);

            // The fourth argument is true only for a non-null, non-empty property list: {"Name"}
            // gives true, while null or an empty array gives false. The last two arguments are
            // passed as null.
            FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (propertyList != null && propertyList.length != 0), null, null);
         }
      }
      catch (WBEMException we)
      {
         if (null != iter)
         {
            iter.setException(we);
            iter.close();
         }
         throw (we);
      }
      catch (Throwable th)
      {
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if (null != iter)
         {
            iter.setException(we);
            iter.close();
         }
         throw (we);
      }
      finally
      {
         // Completes iter after all devices unless it reports itself closed; the error paths above
         // close it before rethrowing.
         if (null != iter && !iter.isClosed())
            iter.done();
      }
   }

   /**
    * Maps an endpoint path to the properties that find its processor system. The endpoint's
    * SystemName key becomes both ElementName and Name, so SystemName "SP-1" gives
    * {ElementName=SP-1, Name=SP-1}. A null path or missing key gives an empty table.
    */
   @Override
   public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opSCSIPE)
   {
      Hashtable<String, Object> hTable = new Hashtable<String, Object>();
      CIMProperty<?> cpSystemName = (null != opSCSIPE) ? opSCSIPE.getKey("SystemName") : null;
      String cvSystemName = (null != cpSystemName) ? (String) cpSystemName.getValue() : null;

      if (null != cvSystemName)
      {
         hTable.put("ElementName", cvSystemName);
         hTable.put("Name", cvSystemName);
      }

      return hTable;
   }

   /**
    * Reverse mapping: the processor system's Name key becomes the SystemName that endpoints are
    * searched by. A null path or missing key gives an empty table.
    */
   @Override
   public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageProcessorSystem)
   {
      Hashtable<String, Object> hTable = new Hashtable<String, Object>();
      CIMProperty<?> cpName = (null != opStorageProcessorSystem) ? opStorageProcessorSystem.getKey("Name") : null;
      String cvName = (null != cpName) ? (String) cpName.getValue() : null;

      if (null != cvName)
      {
         hTable.put("SystemName", cvName);
      }

      return hTable;
   }

}
