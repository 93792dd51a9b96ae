package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

//Extends BaseAssocInstrumentation Class
public class StorageSystemPackageDKUInstrumentation extends BaseAssocInstrumentation
{
	//Constructor
	protected StorageSystemPackageDKUInstrumentation()
	{
		// Reference 1 is the DKU chassis in the Antecedent role and reference 2 is the storage
		// system in the Dependent role. Every getReference1/getReference2 call below resolves to
		// these.
		super("HITACHI_StorageSystemPackageDKU",
				"HITACHI_DKUChassis",
				"Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"),
				"HITACHI_StorageSystem",
				"Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"));
	}

	@Override
	public void assocEnumerate (CustomCloseableIterator<?> iter,
			CIMObjectPath assocName,
			CIMObjectPath objectName,
			String resultClass,
			String role,
			String resultRole,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		// On any failure the exception is recorded on iter and iter is closed before rethrowing,
		// so the consumer sees the error instead of a shortened result.
		try
		{
			// A null or foreign association name gives an empty, completed result rather than an
			// error.
			if (null == assocName || !"HITACHI_StorageSystemPackageDKU".equalsIgnoreCase(assocName.getObjectName()))
			{
				//wrong assoc class
			}
			else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) && (null == role || role.equalsIgnoreCase("Dependent"))  && (null == resultRole || resultRole.equalsIgnoreCase("Antecedent")) && this.getReference2Instrumentation().instanceExists(objectName))
			{
    		    // Starting from a storage system, its chassis are found by enumerating DKU chassis
    		    // filtered to this system's SystemName. A null role or resultRole accepts either
    		    // value.
    		    RMIObjectMapping device;
				
    		    device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
    		    // refInfo is null here, so chassis go straight onto iter as paths or instances, as
    		    // isObjectPath selects.
    		    this.getReference1Instrumentation().enumerate(iter, objectName, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, createExpectedVals(device), null);
			}
			else if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) && (null == role || role.equalsIgnoreCase("Antecedent"))  && (null == resultRole || resultRole.equalsIgnoreCase("Dependent")) && this.getReference1Instrumentation().instanceExists(objectName))
			{
			    // Starting from a chassis, its system is resolved through the Tag key, and exactly
			    // one result is added.
			    RMIObjectMapping device;

			    //get storage array corresponding to the tag in the element
			    device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");

			    if (isObjectPath)
			    {
			        iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
			    }
			    else
			    {
			        //return the object
			        iter.add(this.getReference2Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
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
			// Non-WBEM failures are reported as CIM_ERR_FAILED, with the original throwable kept
			// as the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		// Reached only on success; the error paths close iter instead of completing it.
		if(null != iter)
		{
			iter.done();
		}
	}

	/**
	 * Single-entry filter, SystemName set to the device's storage system name, that restricts a
	 * chassis enumeration to one system.
	 */
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException
	{
	    Hashtable<String, Object> ret = new Hashtable<String, Object>();

	    ret.put("SystemName", device.getStorageSystemName());

	    return ret;
	}

	/**
	 * Enumerates every instance of the association. For each managed device, its chassis paths are
	 * paired with that device's storage system path through a ReferenceInfo. With no devices the
	 * result is empty but still completed.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
	    //enumerate all storage systems and for each storage system figure out the dkuChassis
	    Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

	    //pass through iterator that wraps the passed one. will allow for call to done to be made on the final iterator.
	    PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
	    try
	    {
    	    for(RMIObjectMapping device : devices)
    	    {
    	        //generate storage system op
    	        CIMObjectPath ssOP = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
    	        //gen new search ops. replace wrong class name w/ correct one since enumerate requires that they match.
    	        CIMObjectPath dkuOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DKUChassis", null);

    	        // The roles, propertyList and isObjectPath here shape the association results. The
    	        // chassis enumeration below asks only for paths with no properties, because only
    	        // chassis paths are needed to build the references.
    	        ReferenceInfo newRefInfo = new ReferenceInfo(null, ssOP, "Antecedent", "Dependent", propertyList, isObjectPath, this);

    	        // deviceIter is reused for every device, so a done inside one chassis enumeration
    	        // does not end the whole result. The finally below completes iter once.
    	        this.getReference1Instrumentation().enumerate(deviceIter, dkuOP, new String[0], null, null, continueOnError, true, createExpectedVals(device), newRefInfo);
    	    }
	    }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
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
            // Runs after both success and failure; the isDone check keeps done from being called
            // on an iterator that is already done.
            if (null != iter && ! iter.isDone())
            {
                iter.done();
            }
        }
	}

	/**
	 * Answers only when both references are present, the chassis tag names the same system as the
	 * storage system's Name (case-insensitive), and the chassis exists. Every other case is
	 * CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		//Variable: Stores CIMObjectPath for DKUChassis Reference
		CIMObjectPath opDKUChassis;

		//Variable: Stores CIMObjectPath for StorageSystem Reference
		CIMObjectPath opStorageSystem;

		try
		{
		    // The Dependent key holds the storage system path and the Antecedent key holds the
		    // chassis path, as set in the constructor.
		    String cpnStorageSystem = this.getReference2PropertyName();
		    opStorageSystem = null != op.getKey(cpnStorageSystem) ? (CIMObjectPath) op.getKey(cpnStorageSystem).getValue() : null;

			//get DKUChassis cop property from CIMObjectPath object
	        String cpnDKUChassis = this.getReference1PropertyName();
	        opDKUChassis = null != op.getKey(cpnDKUChassis) ? (CIMObjectPath) op.getKey(cpnDKUChassis).getValue() : null;

	        //if either of the CIMObjectPaths is missing throw exception
	        if (null == opDKUChassis || null == opStorageSystem)
	        {
	            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	        }

	        //extract system name from the StorageSystem reference
	        String ssName = null != opStorageSystem.getKey("Name") && null != opStorageSystem.getKey("Name").getValue() ? (String) opStorageSystem.getKey("Name").getValue() : null;
	        if (null == ssName)
	        {
	            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	        }

		    //get tag from dkuchassis op. it is of format - StorageSytemName-StorageSystemIdentifier
		    String cvDKUChassisTag = null != opDKUChassis.getKey("Tag") && null != opDKUChassis.getKey("Tag").getValue() ? (String) opDKUChassis.getKey("Tag").getValue() : null;
		    //extract the stor. sys. name. it is all but the last part of the tag
		    String ssNameDKU = null != cvDKUChassisTag ? ProviderLibs.getAllButEndString(cvDKUChassisTag, ProviderConstants.ID_SEPERATOR_AS_CHAR) : null;
		    //check if dkuchassis ref and storage systme ref have same stor. sys. name
		    if (! ssName.equalsIgnoreCase(ssNameDKU))
		    {
		        // A chassis path without a Tag gives a null ssNameDKU, which never equals ssName,
		        // so it also ends here.
		        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		    }

		    //retrieve device
		    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");

		    //assure that the dkuchassis exists
		    if (! this.getReference1Instrumentation().instanceExists(opDKUChassis))
		    {
		        // Checked only after the names match, so a chassis of another system is rejected
		        // without an existence check.
		        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		    }

            //generate dku chassis and storsys refs corresponding to the properties obtained above
            opDKUChassis = this.getReference1Instrumentation().generateObjectPath(opDKUChassis, device.getRMIObject(), ProviderLibs.getEndString(cvDKUChassisTag));
            // Both references are regenerated from the device, the chassis one from the tag's last
            // part. The returned keys are therefore the provider's own, not the caller's as given.
            opStorageSystem = this.getReference2Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());

			return this.generateInstance(op, propertyList, opDKUChassis, opStorageSystem);
		}
		catch (WBEMException we)
		{
			// Rethrown unchanged so that CIM_ERR_NOT_FOUND reaches the caller; anything else
			// becomes CIM_ERR_FAILED.
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String role,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath) throws WBEMException
    {
        CIMObjectPath dkuOP;
        CIMObjectPath ssOP;
        // Cleared only when iter has been handed to the chassis enumeration, which then owns its
        // completion.
        boolean needToCloseIter = true;

        try
        {
            //check that assoc name matches this assoc
            if (null != assocName && "HITACHI_StorageSystemPackageDKU".equalsIgnoreCase(assocName.getObjectName()))
            {
                // Only role is checked here, since references take no resultRole. A null role
                // accepts either end.
                if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") && (null == role || role.equalsIgnoreCase("Dependent")) && this.getReference2Instrumentation().instanceExists(objectName))
                {
                    RMIObjectMapping device;

                    //get storage array corresponding to the name in the element
                    device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                    //create objectpath and dkuchassis and storagesys stubs
                    dkuOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), "HITACHI_DKUChassis", null, objectName.getXmlSchemaName());
                    //set keys the the current storsys objectpath so that later on when we look at the dkuchasis reference we have knowledge of the corresponding storsys
                    ssOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

                    // The reference info carries the caller's propertyList and isObjectPath for
                    // the association results; the chassis enumeration below returns paths only.
                    ReferenceInfo newRefInfo = new ReferenceInfo(null, ssOP, "Antecedent", "Dependent", propertyList, isObjectPath, this);

                    //call enumerate for the dkuchassis class. the assoc will be added to the iter in the refInfo.addRef call.
                    //the final iterator is handed down to enum, so it must not be closed here.

                    this.getReference1Instrumentation().enumerate(iter, dkuOP, new String[0], null, null, continueOnError, true, createExpectedVals(device), newRefInfo);

                    // Set only after enumerate returns normally; on an exception the catch blocks
                    // close iter.
                    needToCloseIter = false;
                }
                else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_DKUChassis") && (null == role || role.equalsIgnoreCase("Antecedent")) && this.getReference1Instrumentation().instanceExists(objectName))
                {
                    RMIObjectMapping device;

                    //get storage array corresponding to the tag in the element
                    device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                    //copy of the dkuchassis ref
                    CIMObjectPath newObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
                    //gen storage sys ref
                    ssOP = this.getReference2Instrumentation().generateObjectPath(newObjectName, device.getRMIObject());

                    // A chassis belongs to one storage system, so exactly one association result
                    // is added.
                    if (isObjectPath)
                    {
                        //return path with the dkuchassis and the generated storagesystem refs
                        iter.add(generateObjectPath(newObjectName, newObjectName, ssOP));
                    }
                    else
                    {
                        //return the object with the dkuchassis and the generated storagesystem refs
                        iter.add(generateInstance(objectName, propertyList, newObjectName, ssOP));
                    }
                }
                else
                {
                    //this is not our parent. requested role and parent are incompatible.
                }
            }
            else
            {
                //wrong assoc class
            }
            // Completes iter for the chassis branch and for every non-matching case, which gives
            // an empty result.
            if (null != iter && needToCloseIter)
            {
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

}
