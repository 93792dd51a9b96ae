/*
 * Provides the CIM association from a storage system (GroupComponent) to its volume views
 * (PartComponent), relying on the storage system and volume view instrumentations given to the
 * constructor. assocEnumerate walks the association to the other end in either direction.
 * enumerate and refEnumerate yield the association objects themselves, which the volume view
 * instrumentation builds from a ReferenceInfo pointing back at this class. getInstance accepts a
 * path only when the storage system's Name matches the volume view's SVSystemName and the volume
 * view exists. The iterator is finished exactly once by whichever method fills it; on error it
 * gets the exception and is closed before the exception is rethrown.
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

//----------------------------------------------------------------------------
//----- StorageSystemDeviceViewVolumeViewInstrumentation -----------------------
//----------------------------------------------------------------------------

public class StorageSystemDeviceViewVolumeViewInstrumentation extends BaseAssocInstrumentation
{
	//------------------------------------------------------------------------
	//----- Functions ------------------------------------------------------
	//------------------------------------------------------------------------
	
	protected StorageSystemDeviceViewVolumeViewInstrumentation()
	{
        // Arguments give the association class, then for each end its class name, its role
        // property and its instrumentation; the getReference1 and getReference2 accessors used
        // below return these.
        super("HITACHI_StorageSystemDeviceViewVolumeView",
                          "HITACHI_StorageSystem",
                          "GroupComponent",
                          getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
                          "HITACHI_VolumeView",
                          "PartComponent",
                          getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation")
		);
	}
    
	/**
	 * Handle StorageSystem ==> ASSOC ==> VolumeView.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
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
		// iter being filled here (concrete iterator is based on isObjectPath
		// value; make sure correct method is called, instance or path...
		try {
			// decide who is calling against repository, and whether we need to
			// return the iterator after this method is called; assume yes...
			boolean needToCloseIter = true;
			// A null or unrelated association class skips both branches, so the caller receives a
			// finished, empty iterator.
			if (null != assocName &&
				"HITACHI_StorageSystemDeviceViewVolumeView".equalsIgnoreCase(assocName.getObjectName())) {
				// Turns out querying on the HITACHI_StorageSystem is the same as
				// querying on the HITACHI_VolumeView for this instrumentation.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
		            (null == role || role.equalsIgnoreCase("GroupComponent")) &&
		            (null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))) {
					// Ensure the paths components provided do exist...
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// The device is found through the storage system path's "Name" key.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
  					    		objectName, "Name");
						// The caller's arguments are forwarded unchanged, with a SystemName filter
						// added and no ReferenceInfo, so iter receives volume views in the form
						// the caller asked for.
						getReference2Instrumentation().enumerate(iter,
											                  objectName,
											                  propertyList,
											                  filterQueryLanguage,
											                  filterQuery,
											                  continueOnError,
											                  isObjectPath,
											                  createExpectedVals(device),
											                  null);
						// The delegate finishes iter, so it must not be marked done again here.
						needToCloseIter = false;
					}
				}
				// Handle looking for HITACHI_StorageSystem when query is on HITACHI_VolumeView.
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
		               (null == role || role.equalsIgnoreCase("PartComponent")) &&
		               (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))) {
					// Ensure the paths components provided do exist...
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// Volume views name their owning system in the "SVSystemName" key, and
						// that key locates the device.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "SVSystemName");
						// Only one storage system can own a volume view, so at most one object is
						// added.
						if (isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						}
						else {
                            iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
						}
					}
				}
			}
			// The iterator is finished here on every path that did not delegate, including the
			// cases where no branch matched or an instance did not exist.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		}
		catch (WBEMException we) {
			// The failure is recorded in iter before it is closed so that the consumer reading the
			// iterator sees it, and it is also thrown to the direct caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			// Non-CIM throwables are turned into CIM_ERR_FAILED, keeping the original as the
			// cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * The returned table holds one entry, SystemName mapped to the device's storage system name,
	 * and acts as the match condition for volume view enumeration.
	 */
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException
	{
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}

	/**
	 * Enumerate StorageSystemDeviceViewVolumeView.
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
	                      ReferenceInfo refInfo)
	                          throws WBEMException
	{
		// Awful lot of code here to perform just a single query to the device 
		// for all possible VolumeViews.  The way it is done is to create a new
		// iterator for each StorageSystem, and perform a query using that
		// as the reference...
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		// One shared wrapper around iter collects the output of every device's enumeration.
		PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
		try {
			// An empty device collection adds nothing, and the finally block still completes iter.
			for (RMIObjectMapping device : devices) {
				CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				// A volume view class path with no keys in op's namespace, so each delegate call
				// covers all volume views of one device.
				CIMObjectPath opLDEVExtent = new CIMObjectPath(op.getScheme(),
													           op.getHost(),
													           op.getPort(),
													           op.getNamespace(),
													           "HITACHI_VolumeView",
													           null);
				// The caller's property list and isObjectPath go into the ReferenceInfo, while the
				// delegate itself is asked for paths with no property list or filter.
				ReferenceInfo newRefInfo =
					new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);
				getReference2Instrumentation().enumerate(deviceIter,
				                                         opLDEVExtent,
				                                         new String[0],
				                                         null,
				                                         null,
				                                         continueOnError,
				                                         true,
	                                                     createExpectedVals(device),
	                                                     newRefInfo);
			}
		}
		catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally {
			// The finally block completes iter after every device has been handled, unless it is
			// already done.
			if (null != iter && !iter.isDone()) {
				iter.done();
			}
		}
	}

	/**
	 * GetInstance for StorageSystemDeviceViewVolumeView.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		// Both reference keys are read from op; if either is missing, the lookup ends in NOT_FOUND
		// below.
		try {
			// Look up components of this instance...
			String cpnStorageSystem = getReference1PropertyName();
   		    CIMObjectPath opStorageSystem = 
	    		op.getKey(cpnStorageSystem)!=null ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
      		String cpnVolumeView = getReference2PropertyName();
            CIMObjectPath opVolumeView = 
            	op.getKey(cpnVolumeView)!=null ? (CIMObjectPath)op.getKey(cpnVolumeView).getValue() : null;
            if (null != opVolumeView && null != opStorageSystem) {
				// Validate key values of check.
				String ssName = (opStorageSystem.getKey("Name")!=null&&
  				    		    opStorageSystem.getKey("Name").getValue()!=null) ?
  				    		    (String)opStorageSystem.getKey("Name").getValue() : null;
			    // A storage system path with no Name value cannot be matched and ends in
			    // NOT_FOUND.
			    if (null != ssName) {
				    // Validate key values of component.
				    String ssVolumeView = (opVolumeView.getKey("SVSystemName") != null &&
				    		                opVolumeView.getKey("SVSystemName").getValue() != null) ?
				    		                (String)opVolumeView.getKey("SVSystemName").getValue() : null;
			        // The check ignores case, for example Name "ARR1" against SVSystemName "arr1"
			        // passes. A missing SVSystemName gives null, which never matches.
			        if (ssName.equalsIgnoreCase(ssVolumeView)) {
			    	    CIMInstance instVolumeView = null;
				        try {
				            // Only NOT_FOUND is tolerated; it leaves instVolumeView null so that
				            // this association path is reported as not found.
				            instVolumeView = getReference2Instrumentation().getInstance(opVolumeView, null);
				        }
			            catch (WBEMException we) {
			        	    // If failure is anything other than not found, handle it...
			        	    if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
			        		    throw we;
			     	        }
			            }
			            if (null != instVolumeView) {
			            	// This would be just the original StorageSystem op, but we
		        		    // want to ensure it is the fully expanded CIMObjectPath.
			            	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                            		opStorageSystem, "Name");
					    	// The storage system reference is replaced with a path regenerated
					    	// from the device, so the instance carries a fully keyed path.
					    	opStorageSystem = getReference1Instrumentation().generateObjectPath(opStorageSystem,
							                                                                    device.getRMIObject());
			            	return generateInstance(op,
					    	                        propertyList,
        							                opStorageSystem,
        							                instVolumeView.getObjectPath());
			            }
			        }
			    }
			}
		}
		catch (WBEMException we) {
            // CIM exceptions pass through with their original error ID.
            throw we;
        }
		catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
		// Every case that did not return an instance arrives here.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Handle StorageSystemDeviceViewVolumeView reference enumeration.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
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
		// iter being filled here (concrete iterator is based on isObjectPath
		// value; make sure correct method is called, instance or path...
		try {
			// decide who is calling against repository, and whether we need to
			// return the iterator after this method is called; assume yes...
			boolean needToCloseIter = true;
			if (null != assocName &&
				"HITACHI_StorageSystemDeviceViewVolumeView".equalsIgnoreCase(assocName.getObjectName())) {
				// The existence check sits inside the condition, so a missing storage system
				// matches neither branch and yields an empty, finished iterator.
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") &&
				    (null == role || role.equalsIgnoreCase("GroupComponent")) &&
					getReference1Instrumentation().instanceExists(objectName)) {
					// Enumerating all the volume views for this device!
					RMIObjectMapping device =
						ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
					// A keyless volume view class path: the delegate scans that class and the
					// expected values restrict it to this device.
					CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(),
														           objectName.getHost(),
														           objectName.getPort(),
														           objectName.getNamespace(),
							                                       "HITACHI_VolumeView",
							                                       null);
					// A copy of the caller's storage system path, keeping its keys and XML schema
					// name, used as the GroupComponent reference.
					CIMObjectPath opStorageSystem = new CIMObjectPath(objectName.getScheme(),
														              objectName.getHost(),
														              objectName.getPort(),
														              objectName.getNamespace(),
														              objectName.getObjectName(),
							                                          objectName.getKeys(),
							                                          objectName.getXmlSchemaName());
					ReferenceInfo newRefInfo =
						new ReferenceInfo(opStorageSystem, null, "GroupComponent", "PartComponent", propertyList, isObjectPath, this);
					// isObjectPath true and an empty property list go to the delegate, while
					// ReferenceInfo carries the caller's settings so that association objects come
					// back.
					getReference2Instrumentation().enumerate(iter,
					                                         opLDEVExtent,
													         new String[0],
													         null,
													         null,
													         continueOnError,
													         true,
				                                             createExpectedVals(device),
				                                             newRefInfo);
					// No need to close iter; getReference2Instrumentation().enumerate will close it.
					needToCloseIter = false;
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_VolumeView") &&
				           (null == role || role.equalsIgnoreCase("PartComponent")) &&
						   getReference2Instrumentation().instanceExists(objectName)) {
					// Here coming from component side, so enumerating back to the "parent."
					RMIObjectMapping device =
						ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SVSystemName");
					// The owning storage system path is regenerated from the device resolved
					// through SVSystemName.
					CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath opLDEVExtent = new CIMObjectPath(objectName.getScheme(),
															   objectName.getHost(),
															   objectName.getPort(),
															   objectName.getNamespace(),
															   objectName.getObjectName(),
															   objectName.getKeys(),
															   objectName.getXmlSchemaName());
					if (isObjectPath) {
						// The copied volume view path serves both as the base path and as the
						// PartComponent reference of the single association added.
						iter.add(generateObjectPath(opLDEVExtent, opStorageSystem, opLDEVExtent));
					}
					else {
						iter.add(generateInstance(opLDEVExtent, propertyList, opStorageSystem, opLDEVExtent));
					}
				}
			}
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		}
		catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			// Non-CIM failures become CIM_ERR_FAILED; the exception is stored in iter, iter is
			// closed, and the exception is rethrown.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
