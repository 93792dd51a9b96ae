/*
 * Implements an association that links a DKC chassis (Antecedent) to a storage system (Dependent)
 * and delegates path and instance building to the two endpoint instrumentations fixed in the
 * constructor. assocEnumerate and refEnumerate start from either endpoint. From a storage system
 * they enumerate the chassis filtered by SystemName. From a chassis they resolve its device
 * through the Tag key and generate the one matching storage system. enumerate repeats the
 * storage-system direction for every known device mapping. getInstance accepts a pair only when
 * the chassis Tag, minus its last segment, names the storage system.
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
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemPackageDKCInstrumentation extends BaseAssocInstrumentation {
    /**
     * Reference 1 is the chassis in the Antecedent role and reference 2 the storage system in the
     * Dependent role. Every getReference1/getReference2 call below relies on this order.
     */
    protected StorageSystemPackageDKCInstrumentation() {
        super("HITACHI_StorageSystemPackageDKC",
        		"HITACHI_DKCChassis","Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"),
                "HITACHI_StorageSystem","Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"));
    }
    
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
            String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError , boolean isObjectPath)
        throws WBEMException{

    	try {
    		// Only this association's own class is answered; any other assocName leaves iter empty
    		// and marks it done.
    		if(null != assocName && "HITACHI_StorageSystemPackageDKC".equalsIgnoreCase(assocName.getObjectName())) {
    			// Storage-system side: a null role or resultRole acts as a wildcard, otherwise
    			// they must be Dependent and Antecedent.
    			if( (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()))
    					 && (null == role || role.equalsIgnoreCase("Dependent"))
    				   	 && (null == resultRole || resultRole.equalsIgnoreCase("Antecedent")) ) {
    					// A storage system that does not exist yields no results rather than an
    					// error.
    					if(this.getReference2Instrumentation().instanceExists(objectName)) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Name");
							// refInfo is null, so the chassis enumeration adds the chassis
							// themselves, limited to this device's SystemName.
							this.getReference1Instrumentation().enumerate(iter, objectName, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, this.createExpectedVals(device), null);

						} 
    			} else if ( (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())) 
    							&& (null == role || role.equalsIgnoreCase("Antecedent"))
    					   		&& (null == resultRole || resultRole.equalsIgnoreCase("Dependent")) ) {
					if(this.getReference1Instrumentation().instanceExists(objectName)) {
						// A chassis is mapped back to its device through its Tag key.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");
						if(isObjectPath) {
							// Each chassis yields exactly one storage system, built from the same
							// device.
							iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						} else {
							iter.add(this.getReference2Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
						}
					}
					
				}
    		} 
    	} catch (WBEMException we) {
			// Recording the error and closing the iterator before rethrowing lets the consumer see
			// the failure instead of waiting.
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(1, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if(null != iter) {
			iter.done();
		}
    }

	/**
	 * Filter given to the chassis enumeration so it returns only the chassis whose SystemName is
	 * this device's storage system name.
	 */
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
		Hashtable<String,Object> ret = new Hashtable<String,Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) 
		throws WBEMException {
		// Every known mapping is visited, producing one storage system path per mapping.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {

			// Nested enumerations write through deviceIter, and the outer iter is finished once in
			// the finally block after all devices.
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
			for(RMIObjectMapping device : devices) {
				CIMObjectPath ssOP = this.getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				// A class-only chassis path with no keys, used as the starting point for the
				// chassis enumeration.
				CIMObjectPath dkcOP = new CIMObjectPath(op.getScheme(),op.getHost(), op.getPort(),op.getNamespace(),"HITACHI_DKCChassis",null );
				// Each chassis path the enumeration produces is paired with ssOP as
				// Antecedent/Dependent. The caller's propertyList and isObjectPath travel here to
				// build the association result.
				ReferenceInfo newRefInfo = new ReferenceInfo(null, ssOP,"Antecedent","Dependent",propertyList,isObjectPath, this);
				// An empty property list and isObjectPath true are passed because only the chassis
				// paths are needed to build the references.
				this.getReference1Instrumentation().enumerate(deviceIter, dkcOP, new String[0], null, null, continueOnError, true, 
						this.createExpectedVals(device), newRefInfo);
			}

		} catch (WBEMException we) {
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(1, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// Runs on success and failure; the isDone check keeps done() from being called a
			// second time.
			if(null != iter && ! iter.isDone()) {
				iter.done();
			}
		}
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)throws WBEMException  {
		try {
			
			String cpnStorageSystem = this.getReference2PropertyName();
			// Both reference keys hold object paths; a missing key leaves the variable null and
			// leads to the not-found error.
			CIMObjectPath opStorageSystem = op.getKey(cpnStorageSystem) != null ? (CIMObjectPath)op.getKey(cpnStorageSystem).getValue(): null;
			String cpnDKCChassis = this.getReference1PropertyName();
			CIMObjectPath opDKCChassis = op.getKey(cpnDKCChassis) != null ? (CIMObjectPath)op.getKey(cpnDKCChassis).getValue(): null;
			if(null != opDKCChassis && null != opStorageSystem) {
				String ssName = opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null ? (String) opStorageSystem.getKey("Name").getValue() : null;
				String cvDKCChassisTag = opDKCChassis.getKey("Tag") != null && opDKCChassis.getKey("Tag").getValue() != null ? (String) opDKCChassis.getKey("Tag").getValue() : null;
				if(null != ssName && null != cvDKCChassisTag) {
					// The Tag is split on the ID separator and its last segment dropped. For
					// example, a Tag of S1, the separator and a trailing part gives S1, which must
					// equal the storage system Name, ignoring case.
					String ssNameDKC = null != cvDKCChassisTag ? ProviderLibs.getAllButEndString(cvDKCChassisTag,ProviderConstants.ID_SEPERATOR_AS_CHAR):null;
					if(ssName.equalsIgnoreCase(ssNameDKC)) 
					{
						if(this.getReference1Instrumentation().instanceExists(opDKCChassis)) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem,"Name");
							// The trailing Tag segment identifies the chassis within the device.
							String tag = ProviderLibs.getEndString(cvDKCChassisTag);
							// Both paths are rebuilt from the device, so the returned instance
							// carries generated keys rather than the caller's.
							opDKCChassis = this.getReference1Instrumentation().generateObjectPath(opDKCChassis, tag, device.getRMIObject());
							opStorageSystem = this.getReference2Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							return this.generateInstance(op, propertyList,opDKCChassis,opStorageSystem);
						} else {
							mLogger.log(Level.SEVERE, "{0} does not exists",opDKCChassis);
						}
					} else {
						mLogger.log(Level.SEVERE, "StorageSystem name {0} != DKCChassis atg {1}",new Object[]{ssName, ssNameDKC});
					}
				} else {
					mLogger.log(Level.SEVERE, "Could not find {0} in property {1}",new Object[]{null == ssName ? "Name" : "Tag" , null == ssName ? opStorageSystem : opDKCChassis});
				}
			} else {
				mLogger.log(Level.SEVERE, "Passed in objectpath({0}) is missing a key.", op);
			}
			// Every mismatch logs its reason above and ends here with code 6, not found.
			throw new WBEMException(6,op.toString());
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable th) {
			throw new WBEMException(1, th.toString(), null, th);
		}
    	
    }
    
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
		            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
        throws WBEMException{
        	try {
        		// Only the storage-system branch hands iter on; every other path must finish it
        		// here.
        		boolean needToCloseIter = true;
        		if(null != assocName && "HITACHI_StorageSystemPackageDKC".equalsIgnoreCase(assocName.getObjectName())) {
        			if( (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem")) 
        				&& (null == role || role.equalsIgnoreCase("Dependent")) 
        				&& (this.getReference2Instrumentation().instanceExists(objectName))) {
    					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Name");
    					// A class-only chassis path in the caller's namespace, used as the
    					// starting point for the filtered chassis enumeration.
    					CIMObjectPath dkcOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(),"HITACHI_DKCChassis",null,objectName.getXmlSchemaName()) ;
    					// A copy of objectName with the same keys; it is the Dependent end of each
    					// reference.
    					CIMObjectPath newObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(),objectName.getObjectName(),objectName.getKeys(),objectName.getXmlSchemaName());
    					ReferenceInfo newRefInfo = new ReferenceInfo(null, newObjectName,"Antecedent","Dependent",propertyList,isObjectPath, this);
    					this.getReference1Instrumentation().enumerate(iter, dkcOP, new String[0], null, null, continueOnError, true,
    							this.createExpectedVals(device), newRefInfo);
    					// The iterator was handed to the nested enumeration, which finishes it.
    					needToCloseIter = false;
        			} else if ( (objectName.getObjectName().equalsIgnoreCase("HITACHI_DKCChassis")) && 
        						(null == role || role.equalsIgnoreCase("Antecedent"))
		        				 && (this.getReference1Instrumentation().instanceExists(objectName)) ) 
		        	{
		        		// The chassis is mapped to its device through the Tag key, as in
		        		// assocEnumerate.
		        		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");
						CIMObjectPath newObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(),objectName.getObjectName(),objectName.getKeys(),objectName.getXmlSchemaName());
						CIMObjectPath ssOP = this.getReference2Instrumentation().generateObjectPath(newObjectName, device.getRMIObject());
						if(isObjectPath) {
							// A single reference is produced per chassis, from the chassis path
							// and its storage system path.
							iter.add(generateObjectPath(newObjectName, newObjectName, ssOP));
						} else {
							iter.add(generateInstance(objectName, propertyList, newObjectName, ssOP));
						}
		        	}
					
        		} 
                // Done is skipped when the nested enumeration owns the iterator, and also on
                // exceptions, which close it instead.
                if(null != iter && needToCloseIter) {
                    iter.done();
                }
        	} catch (WBEMException we) {
    			if(null != iter) {
    				iter.setException(we);
    				iter.close();
    			}
    			throw we;
    		}
    		catch (Throwable th) {
    			WBEMException we = new WBEMException(1, th.toString(), null, th);
    			if(null != iter) {
    				iter.setException(we);
    				iter.close();
    			}
    			throw we;
    		}
    }
}
