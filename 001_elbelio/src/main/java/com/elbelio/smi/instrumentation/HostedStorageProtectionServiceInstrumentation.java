/*
 * Serves the association that pairs each storage system (Antecedent) with a storage protection
 * service (Dependent), one pair per device mapping in RMIObjectMapping. A request may start from
 * either end. The device is found through ProviderLibs by the storage system's Name key or the
 * service's SystemName key, and the other end is generated from that device's object. enumerate
 * adds one association per device, getInstance checks that an association's keys agree with one
 * device, and the association and reference methods answer for a single given end. Each iterator
 * method completes iter, or records the error, closes iter and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This class implements the HostedStorageProtectionService association between the StorageSystem
 * (Antecedent) and the StorageProtectionService (Dependent).
 */
public class HostedStorageProtectionServiceInstrumentation extends BaseAssocInstrumentation
{

   /**
    * Registers the association with the StorageSystem class as Antecedent and the protection
    * service class as Dependent, each with its instrumentation.
    */
   protected HostedStorageProtectionServiceInstrumentation()
   {
      super("HITACHI_HostedStorageProtectionService", "HITACHI_StorageSystem", "Antecedent",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
            "HITACHI_StorageProtectionService", "Dependent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProtectionServiceInstrumentation"));
   }

   /**
    * Enumerate the StorageProtectionService for a StorageSystem or vice-versa.
    */
   @Override
   public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
         String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
         throws WBEMException
   {
      try
      {
         // A null or foreign association name falls through to the completion below with nothing
         // added.
         if (null == assocName || !"HITACHI_HostedStorageProtectionService".equalsIgnoreCase(assocName.getObjectName()))
         {
            // nothing to do to do if the assoc name is not HITACHI_HostedStorageProtectionService
         }
         else
         {
            // Determine whether the ObjectName is the Dependent or Antecedent
            if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                  && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))
                  && getReference1Instrumentation().instanceExists(objectName))
            {
               /*
                * The objectName is for the StorageSystem class (the Hitachi defined class).
                */
               RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");

               // Storage system side, checked with the role names held by the base class: its Name
               // key finds the device, whose protection service is added as a path or a full
               // instance.
               if (isObjectPath)
               {
                  iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
               }
               else
               {
                  iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
               }
            }
            else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                  && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
                  && getReference2Instrumentation().instanceExists(objectName))
            {
               /*
                * The objectName is for the HITACHI_StorageProtectionService class (the Hitachi defined
                * class).
                */
               RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

               // Service side: the device is found by the service's SystemName key, and the owning
               // storage system is added.
               if (isObjectPath)
               {
                  iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
               }
               else
               {
                  iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
               }
            }
         }

         // Reached on every path that does not throw, including when neither branch matched, so
         // the result is completed even when empty.
         if (null != iter)
            iter.done();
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
         // Non-WBEM failures, such as a NullPointerException from a null objectName, are wrapped
         // as CIM_ERR_FAILED.
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if (null != iter)
         {
            iter.setException(we);
            iter.close();
         }
         throw (we);
      }
   }

   @Override
   public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
         String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
   {
      // Fetched before the try, so a failure here bypasses the iterator error handling below.
      Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

      try
      {
         /*
          * Generate this assoc class for each storage system.
          */
         for (RMIObjectMapping device : devices)
         {
            // Both ends come from the same device object, so each device yields one association;
            // three mappings give three results.
            CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
            CIMObjectPath opStorageProtectionService = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());

            if (isObjectPath)
            {
               iter.add(generateObjectPath(op, opStorageSystem, opStorageProtectionService));
            }
            else
            {
               CIMInstance instAssoc = generateInstance(op, propertyList, opStorageSystem, opStorageProtectionService);
               // The generated instance is cut down to the requested properties before it is
               // added.
               iter.add(instAssoc.filterProperties(propertyList));
            }
         }

         // iter is completed only after the whole loop succeeds; on error it is closed instead.
         if (null != iter)
            iter.done();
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
   }

   @Override
   public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
   {
      try
      {
         // Both references are read from the association path's own keys, named by the base role
         // properties; a missing key leaves that reference null.
         String ssPropName = getReference1PropertyName();
         CIMObjectPath opStorageSystem = (null != op.getKey(ssPropName)) ? (CIMObjectPath) op.getKey(ssPropName).getValue() : null;

         String cpnStorageProtectionService = getReference2PropertyName();
         CIMObjectPath opStorageProtectionService = (null != op.getKey(cpnStorageProtectionService)) ? (CIMObjectPath) op.getKey(cpnStorageProtectionService).getValue() : null;

         // A missing end cannot identify a pair, so control drops to the CIM_ERR_NOT_FOUND at the
         // end.
         if (null == opStorageProtectionService || null == opStorageSystem)
         {
            // Skip to the bottom where the instance is not found.
         }
         /*
          * Make sure that the objectPath is for this particular storage system and instance or else skip
          * to the bottom where the instance is not found.
          */
         else
         {
            // The device is located from the storage system end's Name key.
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");

            String ssName = (null != opStorageSystem.getKey("Name") && null != opStorageSystem.getKey("Name").getValue())
                  ? (String) opStorageSystem.getKey("Name").getValue() : null;

            String sysNameStorageProtectionService = (null != opStorageProtectionService.getKey("SystemName") && null != opStorageProtectionService.getKey("SystemName").getValue())
                  ? (String) opStorageProtectionService.getKey("SystemName").getValue() : null;

            /*
             * To get the instance, the other half of the keys must match this storage system and the search
             * keys for the associated StorageProtectionService must be found.
             */
            if (null != ssName && null != sysNameStorageProtectionService && ssName.equals(sysNameStorageProtectionService) && ssName.equals(device.getStorageSystemName()))
            {
               // Reached only when the storage system Name, the service SystemName and the
               // device's system name all match case-sensitively. Name "SS1" with SystemName "SS1"
               // on device "SS1" matches, while SystemName "ss1" or "SS2" ends in
               // CIM_ERR_NOT_FOUND. Both ends are then regenerated from the device rather than
               // taken from the request.
               opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
               opStorageProtectionService = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());

               CIMInstance ci = generateInstance(op, propertyList, opStorageSystem, opStorageProtectionService);
               return ci.filterProperties(propertyList);
            }
         }
      }
      catch (WBEMException we)
      {
         // WBEMExceptions from the lookup pass through unchanged; other failures become
         // CIM_ERR_FAILED. The final not-found error is thrown outside the try, so it is never
         // wrapped.
         throw we;
      }
      catch (Throwable th)
      {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }

      // Not found if we got here
      throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
   }

   @Override
   public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
         String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
   {
      try
      {
         // Nothing is added for a null or foreign association name, but iter is still completed
         // below.
         if (null == assocName || !"HITACHI_HostedStorageProtectionService".equalsIgnoreCase(assocName.getObjectName()))
         {
            // Nothing to do to do if the assoc name is not HITACHI_HostedStorageProtectionService
         }
         else
         {
            // Computed once; it decides both which side's checks apply and which key locates the
            // device.
            boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());

            // Either end qualifies when its class matches, the role is null or equals that end's
            // role name, and the instance exists. There is no result role to check here.
            if ((isObjectNameRef1 && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                  && getReference1Instrumentation().instanceExists(objectName)) || ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                  && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation().instanceExists(objectName))))
            {
               // The objectName is for the StorageSystem class (the Hitachi defined class) or the
               // StorageProtectionService class (the Hitachi defined class).

               String prop2Examine = isObjectNameRef1 ? "Name" : "SystemName";
               // prop2Examine is Name for a storage system path and SystemName for a service path.
               // Starting from a service whose SystemName names a device therefore returns the
               // same association as starting from that device's storage system.
               RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);

               // Both ends are regenerated from the device, so the result does not depend on which
               // end the request named.
               CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
               CIMObjectPath opStorageProtectionService = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());

               if (isObjectPath)
               {
                  iter.add(generateObjectPath(objectName, opStorageSystem, opStorageProtectionService));
               }
               else
               {
                  CIMInstance instAssoc = generateInstance(objectName, propertyList, opStorageSystem, opStorageProtectionService);
                  iter.add(instAssoc.filterProperties(propertyList));
               }
            }
         }

         // Completes iter on every path that does not throw, with one result or none.
         if (null != iter)
            iter.done();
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
         // Same handling as the other methods: record on iter, close it, rethrow as
         // CIM_ERR_FAILED.
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if (null != iter)
         {
            iter.setException(we);
            iter.close();
         }
         throw (we);
      }
   }

}
