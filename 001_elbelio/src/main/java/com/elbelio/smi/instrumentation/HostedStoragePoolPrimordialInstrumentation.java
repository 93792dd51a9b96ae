/*
 * Serves the association that links a storage system to its primordial storage pools, in both
 * directions, over the device mappings held by RMIObjectMapping. Each request starts from one
 * end's object path and finds the matching device through ProviderLibs. It then either adds the
 * opposite end directly or hands the work to the pool instrumentation with a SystemName filter.
 * Full enumeration repeats that hand-off for every device, passing a ReferenceInfo that carries
 * the storage system path and both role names. Each method completes the result iterator unless a
 * delegate is given it; on failure it records the exception on the iterator, closes it and
 * rethrows a WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The StoragePoolPrimordial is reference to the StorageSystem.
 */
public class HostedStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation
{

   /**
    * Class name used to build the keyless pool paths given to the pool instrumentation, and to
    * recognise pool object paths in refEnumerate.
    */
   private static final String CN_STORAGE_POOL_PRIMORDIAL = "HITACHI_StoragePoolPrimordial";

   /**
    * Registers the association name with the StorageSystem class, role GroupComponent and its
    * instrumentation as the first reference, and the primordial pool class, role PartComponent and
    * its instrumentation as the second.
    */
   protected HostedStoragePoolPrimordialInstrumentation()
   {
      super("HITACHI_HostedStoragePoolPrimordial", "HITACHI_StorageSystem", "GroupComponent",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
            CN_STORAGE_POOL_PRIMORDIAL, "PartComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolPrimordialInstrumentation"));
   }

   /**
    * Enumerate the StoragePoolPrimordials for a StorageSystem or a StorageSystem for a
    * StoragePoolPrimordial.
    */
   @Override
   public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole,
         String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
   {

      // Stays true unless the work is handed to the pool enumeration. The finally block uses it to
      // complete iter itself only when nothing else will, such as the early return for a foreign
      // association name or a storage system that does not exist.
      boolean closeIter = true;
      try
      {
         // A null assocName is treated like a foreign one: the method returns, and the finally
         // block completes an empty result.
         if (null == assocName || !"HITACHI_HostedStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName()))
         {
            // nothing to do to do if the assoc name is not HostedStoragePoolPrimordial
            return;
         }

         // Determine whether the ObjectName is the GroupComponent or the PartComponent.
         if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase("GroupComponent"))
               && (null == resultRole || resultRole.equalsIgnoreCase("PartComponent")))
         {
            /*
             * The objectName is for the StorageSystem class (the Hitachi defined class).
             */
            if (getReference1Instrumentation().instanceExists(objectName))
            {
               // The storage system is identified by its Name key; the returned mapping supplies
               // the system name that limits the pool search.
               RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");

               // HostedStoragePoolPrimordial just needs the SystemName from StorageSystem for the search.
               Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
               expectedVals.put("SystemName", device.getStorageSystemName());

               // From here on, iter is passed straight to the pool enumeration, so the finally
               // block must not complete it.
               closeIter = false;
               // Passes the caller's property list, filters and output mode unchanged and a null
               // ReferenceInfo, unlike enumerate and refEnumerate, which pass one.
               getReference2Instrumentation().enumerate(iter, objectName, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, expectedVals, null);
            }
         }
         else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase("PartComponent"))
               && (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")) && getReference2Instrumentation().instanceExists(objectName))
         {
            /*
             * The objectName is for the StoragePoolPrimordial class (the Hitachi defined class).
             */
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");

            // Pool side: the pool's InstanceID key locates its device, and the owning storage
            // system is added as a path or a full instance depending on isObjectPath.
            if (isObjectPath)
            {
               iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
            }
            else
            {
               iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
            }

            if (null != iter)
               iter.done();
         }
      }
      catch (WBEMException we)
      {
         // Records the failure on the iterator and closes it before rethrowing, so the consumer of
         // iter gets the error as well as the caller.
         if (null != iter)
         {
            iter.setException(we);
            iter.close();
         }
         throw (we);
      }
      catch (Throwable th)
      {
         // Any other throwable, such as a NullPointerException from a null objectName, is wrapped
         // as CIM_ERR_FAILED with the original as its cause.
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
         // The isDone check keeps a branch that already completed iter from completing it twice.
         if (closeIter && null != iter && !iter.isDone())
         {
            iter.done();
         }
      }
   }

   @Override
   public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
         boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
   {
      // Walks all device mappings to build every association. With no mappings the loop adds
      // nothing and finally just completes iter. This fetch sits before the try, so a failure here
      // reaches the caller unwrapped and leaves iter untouched.
      Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

      try
      {
         // All per-device pool enumerations write into this one wrapper around iter, not into iter
         // itself. iter is completed once, in finally, after the last device.
         PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

         for (RMIObjectMapping device : devices)
         {
            CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());

            // Keyless path naming only the pool class, in the request's scheme, host, port and
            // namespace; it is the starting point for the pool enumeration.
            CIMObjectPath sppOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                  CN_STORAGE_POOL_PRIMORDIAL, null);
            // Fixes this device's storage system path as the GroupComponent end, together with the
            // caller's property list, isObjectPath and this association.
            ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);

            Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
            expectedVals.put("SystemName", device.getStorageSystemName());
            // The pool query itself asks for object paths with an empty property list. The
            // SystemName filter limits each pass to the current device, so two mappings give two
            // passes, each matching only its own system's pools.
            getReference2Instrumentation().enumerate(deviceIter, sppOP, new String[0], null, null, continueOnError, true, expectedVals, newRefInfo);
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
         if (null != iter && !iter.isDone())
            iter.done();
      }
   }

   @Override
   public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
         String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
   {
      try
      {
         // There is no finally block here, so every exit path must complete iter itself or hand it
         // on.
         if (null == assocName || !"HITACHI_HostedStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName()))
         {
            // nothing to do to do if the assoc name is not HostedStoragePoolPrimordial
            if (null != iter)
               iter.done();
            return;
         }

         // Determine whether the ObjectName is the GroupComponent or the PartComponent
         if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") && (null == role || role.equalsIgnoreCase("GroupComponent"))
               && getReference1Instrumentation().instanceExists(objectName))
         {
            // The incoming obj name is for the StorageSystem class (the Hitachi defined class).
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");

            CIMObjectPath sppOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                  objectName.getPort(), objectName.getNamespace(), CN_STORAGE_POOL_PRIMORDIAL, null);
            // Need to set the ReferenceInfo.
            ReferenceInfo newRefInfo = new ReferenceInfo(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()),
                  null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);

            Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
            expectedVals.put("SystemName", device.getStorageSystemName());
            // No done() follows this call; completing iter is left to the pool enumeration, which
            // receives iter itself rather than a wrapper.
            getReference2Instrumentation().enumerate(iter, sppOP, new String[0], null, null, continueOnError, true, expectedVals, newRefInfo);
         }
         else if (objectName.getObjectName().equalsIgnoreCase(CN_STORAGE_POOL_PRIMORDIAL)
               && (null == role || role.equalsIgnoreCase("PartComponent")) && getReference2Instrumentation().instanceExists(objectName))
         {
            // The incoming obj name is for the StoragePoolPrimordial class (the Hitachi defined class).
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");

            // The pool's device yields the storage system path that forms the GroupComponent end
            // of the single reference returned.
            CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());

            // It must be copied since the originating objectName has to be unharmed.
            CIMObjectPath newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                  objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

            if (isObjectPath)
            {
               // Association path built from the request path plus both ends: the generated
               // storage system path and the copied pool path.
               iter.add(generateObjectPath(objectName, ssOP, newOP));
            }
            else
            {
               iter.add(generateInstance(objectName, propertyList, ssOP, newOP));
            }

            if (null != iter)
               iter.done();
         }
         else
         {
            // Reached when the class or role does not match or the named instance does not exist;
            // the result is empty but completed.
            if (null != iter)
               iter.done();
         }
      }
      catch (WBEMException wex)
      {
         if (null != iter)
         {
            iter.setException(wex);
            iter.close();
         }
         throw wex;
      }
      catch (Throwable th)
      {
         WBEMException wex = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if (null != iter)
         {
            iter.setException(wex);
            iter.close();
         }
         throw wex;
      }
   }

}
