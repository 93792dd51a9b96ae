/*
 * Serves an association whose GroupComponent end is a storage system and whose PartComponent end
 * is a disk extent, using the storage system and disk extent instrumentations given to the base
 * constructor. Associator and reference queries first check which end the given path names and
 * whether the requested roles fit. They then either hand the iterator to the disk extent
 * enumeration, filtered by the storage system's name, or add one result built from the managed
 * device found through the disk extent's SystemName key. Full enumeration repeats the filtered
 * disk extent walk for every managed device, and failures are recorded on the iterator, which is
 * closed, and rethrown as WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceDiskExtentInstrumentation extends BaseAssocInstrumentation 
{
	/**
	 * constructor
	 */
	protected StorageSystemDeviceDiskExtentInstrumentation() 
	{
		// The first triple (storage system class, GroupComponent role, storage system
		// instrumentation) and the second (disk extent class, PartComponent role, disk extent
		// instrumentation) describe the two ends; both instrumentations are looked up by fully
		// qualified class name.
		super("HITACHI_StorageSystemDeviceDiskExtent",
			  "HITACHI_StorageSystem",
			  "GroupComponent",
			  getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
			  "HITACHI_DiskExtent",
			  "PartComponent",
			  getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}
	
	/**
	 * @param iter
	 * @param assocName
	 * @param objectName
	 * @param resultClass
	 * @param role
	 * @param resultRole
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath
	 */
	@Override
	public void assocEnumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath assocName,
		CIMObjectPath objectName,
		String resultClass,
		String role,
		String resultRole,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath)
		throws WBEMException
	{
		// From a storage system the results are its disk extents, and from a disk extent the one
		// owning storage system; any other association name or class gives no results and the
		// iterator is simply finished.
		try
		{
			// Set to false only when the iterator has been handed to the disk extent enumeration,
			// so this method does not finish it as well.
			boolean needToCloseIter = true;
			
			if(    (null != assocName)
				&& ("HITACHI_StorageSystemDeviceDiskExtent".equalsIgnoreCase(assocName.getObjectName())) )
			{
				// A null role or resultRole accepts this end; a given one must name the matching
				// role, compared without case, so a role of "groupcomponent" still matches.
				if(    (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
					&& ((null == role) || (role.equalsIgnoreCase("GroupComponent")))
					&& ((null == resultRole) || (resultRole.equalsIgnoreCase("PartComponent"))) )
				{
					// A storage system path that does not resolve to an existing instance yields
					// no results, and the iterator is still finished below.
					if(getReference1Instrumentation().instanceExists(objectName))
					{
						// The managed device is located from the storage system path's Name key.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						
						// The disk extent enumeration writes into the caller's iterator, and its
						// expected values limit it to extents whose SystemName equals this
						// device's storage system name.
						getReference2Instrumentation().enumerate(	iter,
								 									objectName,
								 									propertyList,
								 									filterQueryLanguage,
								 									filterQuery,
								 									continueOnError,
								 									isObjectPath,
								 									createExpectedVals(device),
								 									null);						
						needToCloseIter = false;
					}
				}
				else if(    (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
						 && ((null == role) || (role.equalsIgnoreCase("PartComponent")))
						 && ((null == resultRole) || (resultRole.equalsIgnoreCase("GroupComponent"))) 
	
					   	 && (getReference2Instrumentation().instanceExists(objectName)))
				{
					// From the disk extent side the device comes from the extent's SystemName key,
					// and exactly one storage system result is added.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					
					// isObjectPath chooses between a bare path and a full instance built with
					// propertyList.
					if(isObjectPath)
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					else
						iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
				}
			} 
			
			if((null != iter) && (needToCloseIter))
				iter.done();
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
			// Anything other than a WBEMException, such as a runtime failure in a lookup, is
			// reported as CIM_ERR_FAILED with the original as cause, so this method throws nothing
			// but WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
												 th.toString(),
												 null,
												 th);
			
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
	}

	/**
	 * @param device
	 * @return Hashtable<String,Object>
	 * @throws WBEMException
	 */
	private Hashtable<String,Object> createExpectedVals(RMIObjectMapping device)
		throws WBEMException
	{
		// Builds the one-entry expected values map for the disk extent enumeration, e.g. a device
		// whose storage system name is SS1 gives {SystemName=SS1}.
		Hashtable<String,Object> ret = new Hashtable<String,Object>();
		
		ret.put("SystemName", device.getStorageSystemName());
		
		return ret;
	}

	/**
	 * enumerates the association by walking the disk extents of every
	 *   managed storage system
	 * @param iter
	 * @param op
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath
	 * @param expectedValues
	 * @param refInfo
	 * @throws WBEMException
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
			Hashtable<String,Object> expectedValues,
			ReferenceInfo refInfo)
			throws WBEMException 
	{
		//for each storage system, get all the devices
		Collection<RMIObjectMapping> devices =
			RMIObjectMapping.getAllRMIObjectMappings();
		
		// Lists association results by running the disk extent enumeration once for each managed
		// device; the device list is read before the try, so a failure there leaves the iterator
		// untouched.
		try
		{
			// All devices' results go through one wrapper around iter rather than iter itself, and
			// the outer iterator is finished once, in the finally block.
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
			
			for(RMIObjectMapping device : devices)
			{
				CIMObjectPath opStorageSystem = getReference1Instrumentation()
												.generateObjectPath(op, device.getRMIObject());

				// A keyless disk extent class path in the request's namespace, so the enumeration
				// is not tied to a single extent.
				CIMObjectPath opDiskExtent =
					new CIMObjectPath(op.getScheme(),
									  op.getHost(),
									  op.getPort(),
									  op.getNamespace(),
									  "HITACHI_DiskExtent",
									  null);
				
				// The reference info carries the storage system path, the two role names and the
				// caller's propertyList and isObjectPath, while the delegate itself is asked for
				// bare paths with no property list or filter.
				ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);
				
				getReference2Instrumentation().enumerate(	deviceIter,
														 	opDiskExtent,
														 	new String[0],
														 	null,
														 	null,
														 	continueOnError,
														 	true,
														 	createExpectedVals(device),
														 	newRefInfo);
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
												 th.toString(),
												 null,
												 th);
			
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
		finally
		{
			// Runs after success and after either catch; the isDone check keeps done from being
			// called on a finished iterator, and with no managed devices the iterator is just
			// finished empty.
			if((null != iter) && (!iter.isDone()))
				iter.done();
		}
	}	
	
	/**
	 * @param op
	 * @param propertyList
	 * @return CIMInstance
	 * @throws WBEMException
	 */
	@Override
	public CIMInstance getInstance(
		CIMObjectPath op,
		String[] propertyList)
		throws WBEMException
	{
		// Returns the association only when both reference keys are present, the storage system's
		// Name and the disk extent's SystemName agree ignoring case, and the disk extent still
		// exists; every other outcome ends in CIM_ERR_NOT_FOUND.
		try
		{
			String cpnStorageSystem = getReference1PropertyName();
			
			CIMObjectPath opStorageSystem =
				(null != op.getKey(cpnStorageSystem))
				? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue()
				: null;
					
			String cpnDiskExtent = getReference2PropertyName();
				
			CIMObjectPath opDiskExtent =
				(null != op.getKey(cpnDiskExtent))
				? (CIMObjectPath)op.getKey(cpnDiskExtent).getValue()
				: null;
				
			if((null != opDiskExtent) && (null != opStorageSystem))
			{
				//check the SystemName
				String ssName =
					((null != opStorageSystem.getKey("Name"))
					 && (null != opStorageSystem.getKey("Name").getValue()))
					 ? (String)opStorageSystem.getKey("Name").getValue()
					 : null;
			
				if(null != ssName)
				{
					String ssNameDiskExtent =
						((null != opDiskExtent.getKey("SystemName"))
						 && (null != opDiskExtent.getKey("SystemName").getValue()))
						 ? (String)opDiskExtent.getKey("SystemName").getValue()
						 : null;
					
					// Name "SS1" and SystemName "ss1" match; a missing SystemName gives null and
					// fails the test.
					if(ssName.equalsIgnoreCase(ssNameDiskExtent))
					{
						CIMInstance instDiskExtent = null;
						try
						{
							instDiskExtent = getReference2Instrumentation().getInstance(opDiskExtent, null);
						}
						catch(WBEMException we)
						{
							// A not-found from the disk extent lookup falls through to the general
							// not-found at the end; other errors propagate.
							if(we.getID() != WBEMException.CIM_ERR_NOT_FOUND)
								throw we;
						}
						
						if(null != instDiskExtent)
						{
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
						
							// The storage system reference is regenerated from the managed device
							// and the disk extent reference comes from the instance just read,
							// rather than both being copied from op.
							opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
						
							return generateInstance(op, propertyList, opStorageSystem, instDiskExtent.getObjectPath());
						}
					}
				}
			}
		}
		catch(WBEMException we)
		{
			// Rethrown unchanged so the Throwable clause below does not wrap it.
			throw we;
		}
		catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
									th.toString(),
									null,
									th);
		}
		
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
								op.toString());
	}

	/**
	 * @param iter
	 * @param assocName
	 * @param objectName
	 * @param role
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath
	 * @throws WBEMException
	 */
	@Override
	public void refEnumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, 
			CIMObjectPath objectName,
			String role, 
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath)
			throws WBEMException 
	{
		// Reference queries return association objects themselves, not the object at the other
		// end.
		try
		{
			boolean needToCloseIter = true;
			
			if(    (null != assocName)
				&& ("HITACHI_StorageSystemDeviceDiskExtent".equalsIgnoreCase(assocName.getObjectName())))
			{
				// Class names are compared as literals here, and with no resultRole parameter only
				// role is checked.
				if(    (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem"))
					&& ((null == role) || (role.equalsIgnoreCase("GroupComponent")))
			   
				   	&& (getReference1Instrumentation().instanceExists(objectName)))
				{
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
					
					//construct path that a HITACHI_DiskExtent would have
					CIMObjectPath opDiskExtent =
						new CIMObjectPath(objectName.getScheme(),
									  	  objectName.getHost(),
									  	  objectName.getPort(),
									  	  objectName.getNamespace(),
									  	  "HITACHI_DiskExtent",
									  	  null);
					
					//need the correct keyed version of the HITACHI_StorageSystem so that 
					//  the created instance contains the same key property values as in 
					//  the 'ref' arguments
					CIMObjectPath opStorageSystem =
						new CIMObjectPath(objectName.getScheme(),
									  	  objectName.getHost(),
									  	  objectName.getPort(),
									  	  objectName.getNamespace(),
									  	  objectName.getObjectName(),
									  	  objectName.getKeys(),
									  	  objectName.getXmlSchemaName());
					
					ReferenceInfo newRefInfo = new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);
					
					// The caller's iterator is passed directly, with no wrapper, and the reference
					// info carries the caller's propertyList and isObjectPath along with the
					// copied storage system path.
					getReference2Instrumentation().enumerate(
						iter,
						opDiskExtent,
					 	new String[0],
					 	null,
					 	null,
					 	continueOnError,
					 	true,
					 	createExpectedVals(device),
					 	newRefInfo);
					
					needToCloseIter = false;
				}
				else if(    (objectName.getObjectName().equalsIgnoreCase("HITACHI_DiskExtent"))
						 && ((null == role) || (role.equalsIgnoreCase("PartComponent")))
	
					   	 && (getReference2Instrumentation().instanceExists(objectName)))
				{
					// The owning device is found through the disk extent's SystemName key and
					// turned into a storage system path.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					
					//get a path to the HITACHI_StorageSystem that represents the managed device
					CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());

					//create new object path that has the same key properties as the original
					CIMObjectPath opDiskExtent =
						new CIMObjectPath(objectName.getScheme(),
									  	  objectName.getHost(),
									  	  objectName.getPort(),
									  	  objectName.getNamespace(),
									  	  objectName.getObjectName(),
									  	  objectName.getKeys(),
									  	  objectName.getXmlSchemaName());
					
					// The association is built here from the generated storage system path and the
					// copied disk extent path, with isObjectPath choosing path or instance.
					if(isObjectPath)
						iter.add(generateObjectPath(objectName, opStorageSystem, opDiskExtent));
					else
						iter.add(generateInstance(objectName, propertyList, opStorageSystem, opDiskExtent));
				}
			} 
			
			if((null != iter) && (needToCloseIter))
				iter.done();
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
												 th.toString(),
												 null,
												 th);
			
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
	}
}
