/*
 * Serves an association between primordial-pool capabilities objects (reference1, Antecedent) and
 * primordial-pool disk-layout setting objects (reference2, Dependent) for enumerate,
 * assocEnumerate, refEnumerate and getInstance. The sides are linked through InstanceID strings.
 * From reference1, its whole InstanceID becomes the search value for reference2's enumerate. From
 * reference2, the managed device is found from its InstanceID and the reference1 path is generated
 * from that device. Results go to the caller's CustomCloseableIterator, which is marked done, or
 * given the error and closed. When the iterator itself is handed to the reference2 enumerate,
 * marking it done is left to that call.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * <b>Function:</b> To enumerate HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool
 * 					instances.
 *
 */
public class StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPoolInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Binds reference1 and reference2 to the primordial-pool capabilities and setting classes and
	 * to their instrumentation objects, with role names Antecedent and Dependent.
	 */
	protected StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPoolInstrumentation() {
		super("HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool",
				"HITACHI_StorageCapabilitiesOfPrimordialPool", "Antecedent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfPrimordialPoolInstrumentation"),
				"HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool", "Dependent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutOfPrimordialPoolInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			// Starts true, so a request for another association, another source class or an
			// unfitting role still finishes iter with no elements.
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool"
					.equalsIgnoreCase(assocName.getObjectName())) {
		        if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
		            (null == role || role.equalsIgnoreCase("Antecedent")) &&
		            (null == resultRole || resultRole.equalsIgnoreCase("Dependent"))) {
		        	// Nothing is returned for a reference1 path that its instrumentation reports
		        	// as absent.
		        	if (getReference1Instrumentation().instanceExists(objectName)) {

		        		Hashtable<String, Object> searchProps = getReference2SearchProperties(objectName);
		        		// Cleared before the call, so iter is not marked done here; if the call
		        		// throws, the catch blocks still close iter.
		        		needToCloseIter = false;

                    	getReference2Instrumentation().enumerate(iter, objectName,
                                propertyList, filterQueryLanguage, filterQuery,
                                continueOnError, isObjectPath, searchProps, null);
		        	}
		        } else
		        if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
		        	(null == role || role.equalsIgnoreCase("Dependent")) &&
		        	(null == resultRole || resultRole.equalsIgnoreCase("Antecedent"))) {
		        	if (getReference2Instrumentation().instanceExists(objectName)) {
		        		// The device is resolved from the reference2 InstanceID using "." and 2.
		        		// One reference1 path or instance generated from it is added, in the form
		        		// isObjectPath asks for.
		        		RMIObjectMapping device =
		        				ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID", ".", 2);
		        		if (isObjectPath) {
			        		iter.add(getReference1Instrumentation().generateObjectPath(objectName,
			        				device.getRMIObject()));
		        		} else {
		        			iter.add(getReference1Instrumentation().generateInstance(objectName,
		        					propertyList, device.getRMIObject()));
		        		}
		        	}
		        }
			}
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
                iter.setException(we);
                iter.close();
            }
			throw we;
		} catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		//get all storage systems from Resource Manager
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			// Every device's reference2 enumeration writes through this one wrapper around iter;
			// iter itself is finished once, in the finally block.
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
			// One pass per device mapping; with no devices nothing is added and iter is only
			// marked done.
			for (RMIObjectMapping device : devices) {

				//generate a ref1 object path
				CIMObjectPath opSCPP = getReference1Instrumentation().
						generateObjectPath(op, device.getRMIObject());

				//generate a ref2 object path
				CIMObjectPath opSSWDLPP =
					new CIMObjectPath(op.getScheme(),
							op.getHost(),
							op.getPort(),
							op.getNamespace(),
							"HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool",
							null);

				// ReferenceInfo carries the generated reference1 path, both role names, the
				// caller's property list and isObjectPath flag, and this association. The
				// reference2 enumerate is asked for paths with an empty property list, filtered by
				// the reference1 InstanceID.
				ReferenceInfo newRefInfo =
					new ReferenceInfo(opSCPP, null,
							"Antecedent", "Dependent", propertyList,
							isObjectPath, this);

				Hashtable<String, Object> searchProps = getReference2SearchProperties(opSCPP);
				getReference2Instrumentation().enumerate(deviceIter,
						opSSWDLPP, new String[0], null, null, continueOnError, true, searchProps, newRefInfo);
			}
		} catch (WBEMException we) {
			if (null != iter) {
                iter.setException(we);
                iter.close();
            }
			throw we;
		} catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
		} finally {
			// Runs after success and after the catch blocks, and marks iter done unless it already
			// reports done.
			if (null != iter && !iter.isDone()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMProperty<?>[] getAdditionalProperties() {
        // Adds one extra property, DefaultSetting, with the value false.
        return new CIMProperty<?>[] {
           	new CIMProperty<Boolean>(
           		"DefaultSetting", CIMDataType.BOOLEAN_T, Boolean.FALSE, false)};
    }

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
        try {
        	// Both reference keys are read under the property names the base class reports; if
        	// either is absent, control reaches the final CIM_ERR_NOT_FOUND.
        	String cpnStorageCapabilities = getReference1PropertyName();
        	CIMObjectPath opStorageCapabilities = ((null != op.getKey(cpnStorageCapabilities)) ?
        			(CIMObjectPath) op.getKey(cpnStorageCapabilities).getValue() : null);
        	String cpnSSWithDiskLayout = getReference2PropertyName();
        	CIMObjectPath opSSWithDiskLayout = ((null != op.getKey(cpnSSWithDiskLayout)) ?
        			(CIMObjectPath) op.getKey(cpnSSWithDiskLayout).getValue() : null);
        	if ((null != opSSWithDiskLayout) && (null != opStorageCapabilities)) {

                if (getReference1Instrumentation().instanceExists(opStorageCapabilities)) {

                	// The device is taken from the reference1 InstanceID and later used to
                	// regenerate the reference1 path.
                	RMIObjectMapping device =
                			ProviderLibs.getManagedDeviceFromObjectPath(opStorageCapabilities, "InstanceID");

                	String StorageCapabilitesInstanceID =  (null != opStorageCapabilities.getKey("InstanceID") &&
    						null != opStorageCapabilities.getKey("InstanceID").getValue()) ?
    						(String) opStorageCapabilities.getKey("InstanceID").getValue() : null;
    				// The getAllButEndString result for the reference1 InstanceID must equal,
    				// ignoring case, tokens 1 to 2 of the reference2 InstanceID split on "."; a
    				// null on either side fails the match.
    				String ssNameStorageCapabilities = ProviderLibs.getAllButEndString(StorageCapabilitesInstanceID,
    						ProviderConstants.ID_SEPERATOR_AS_CHAR);
                	//1st check to see if they belong to the same resource manager
                	if (null != ssNameStorageCapabilities) {
                    	String instanceIDSSWithDiskLayout = (null != opSSWithDiskLayout.getKey("InstanceID") &&
	    						null != opSSWithDiskLayout.getKey("InstanceID").getValue()) ?
	    						(String) opSSWithDiskLayout.getKey("InstanceID").getValue() : null;
                    	if (null != instanceIDSSWithDiskLayout) {
                    		String ssNameSSWithDiskLayout =
                    			ProviderLibs.getTokenString(instanceIDSSWithDiskLayout, ".", 1, 2);

                    		//2nd check to see if they belong to the same resource manager
                    		if (ssNameStorageCapabilities.equalsIgnoreCase(ssNameSSWithDiskLayout)) {

                        		CIMInstance instSSWithDiskLayout;
	    						// A reference2 object that is not found yields no association
	    						// rather than an error here; other WBEM errors are rethrown.
	    						try {
	    							instSSWithDiskLayout = getReference2Instrumentation().
											getInstance(opSSWithDiskLayout, null);
	    						} catch (WBEMException we) {
	    							if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
	    								//if it is not found, we will just set it to null.
	    								instSSWithDiskLayout = null;
	    							} else {
	    								throw we;
	    							}
	    						}
	    						if (null != instSSWithDiskLayout) {
	    							// The reference1 path is rebuilt from the device, and the
	    							// reference2 path comes from the fetched instance rather than
	    							// from op.
	    							opStorageCapabilities = getReference1Instrumentation().generateObjectPath(
	                                        opStorageCapabilities, device.getRMIObject());
	    							return generateInstance(op, propertyList, opStorageCapabilities,
	    									instSSWithDiskLayout.getObjectPath());
	    						}
                    		}
                    	}
                	}
                }
        	}

        } catch (WBEMException we) {
        	// WBEM errors pass through unchanged; other throwables become CIM_ERR_FAILED.
        	throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        //if we get to here then the references do not form a valid association
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opRef2) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        // Keeps the text after the first ".", so "a.b.c" gives "b.c"; without a ".", indexOf
        // returns -1 and substring(0) keeps the whole ID. InstanceID must be present.
        String name = (String) opRef2.getKeyValue("InstanceID");

        hTable.put("InstanceID", name.substring(name.indexOf(".") + 1));

        return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opRef1) {
    	Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Passes reference1's full InstanceID as the search value, or null when the path or its
        // key is missing.
        String name = (null != opRef1 && null != opRef1.getKey("InstanceID")) ?
        				(String) opRef1.getKey("InstanceID").getValue() : null;

        hTable.put("InstanceID", name);

        return hTable;

	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			// Requests that match neither branch finish iter empty; refEnumerate has no
			// resultRole, so only role is checked.
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool"
					.equalsIgnoreCase(assocName.getObjectName())) {
		        if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
		            (null == role || role.equalsIgnoreCase("Antecedent"))) {
		        	if (getReference1Instrumentation().instanceExists(objectName)) {

		        		// A keyless reference2 class path is the enumeration path, while a copy of
		        		// objectName with its keys and XML schema name goes into ReferenceInfo as
		        		// the reference1 side.
		        		CIMObjectPath opDiskExtent = new CIMObjectPath(
		        				objectName.getScheme(), objectName.getHost(),
		        				objectName.getPort(), objectName.getNamespace(),
		        				"HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool", null);
		        		//copy the reference1 object path
		        		CIMObjectPath opStorageSystem = new CIMObjectPath(
		        				objectName.getScheme(), objectName.getHost(),
		        				objectName.getPort(), objectName.getNamespace(),
		        				objectName.getObjectName(),
		        				objectName.getKeys(), objectName.getXmlSchemaName());
		        		ReferenceInfo newRefInfo =
		        			new ReferenceInfo(opStorageSystem, null,
		        					"Antecedent", "Dependent", propertyList,
		        					isObjectPath, this);

		        		Hashtable<String, Object> searchProps = getReference2SearchProperties(objectName);
                		getReference2Instrumentation().enumerate(iter, opDiskExtent, new String[0], null, null,
                				continueOnError, true, searchProps, newRefInfo);
                		// Set only after the call returns; if it throws, the catch blocks close
                		// iter.
                		needToCloseIter = false;
		        	}
		        } else
	        	if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool") &&
	            	(null == role || role.equalsIgnoreCase("Dependent"))) {
		        	// For an existing reference2 path, the device is resolved from its InstanceID
		        	// with "." and 2, and the reference1 path is generated from it.
		        	if (getReference2Instrumentation().instanceExists(objectName)) {
		        		RMIObjectMapping device =
		        				ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID", ".", 2);
		        		CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(
		        				objectName, device.getRMIObject());
		                //copy the reference2 object path
                		CIMObjectPath opDiskExtent = new CIMObjectPath(
		        				objectName.getScheme(), objectName.getHost(),
		        				objectName.getPort(), objectName.getNamespace(),
		        				objectName.getObjectName(),
		        				objectName.getKeys(), objectName.getXmlSchemaName());
		        		// One association is added, built from the generated reference1 path and a
		        		// copy of objectName, as a path or an instance per isObjectPath.
		        		if (isObjectPath) {
			        		iter.add(generateObjectPath(objectName, opStorageSystem, opDiskExtent));
		        		} else {
		        			iter.add(generateInstance(objectName, propertyList, opStorageSystem,
                        			opDiskExtent));
		        		}
		        	}
		        }
			}
			// Marks iter done except when it was handed to the reference2 enumerate above.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The error is stored on iter and iter is closed before rethrowing; non-WBEM
			// throwables are first wrapped as CIM_ERR_FAILED.
			if (null != iter) {
                iter.setException(we);
                iter.close();
            }
			throw we;
		} catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
		}
	}

}
