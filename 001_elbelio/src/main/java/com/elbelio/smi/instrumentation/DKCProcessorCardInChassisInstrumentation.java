/*
 * Serves the CIM association that links DKC chassis instances to storage processor card instances
 * on each managed device. Both directions go through a per-device table, built once per serial
 * number from the model name, that maps a card key "displayName - chaNum" to a chassis ID; cards
 * whose key has no entry are skipped. assocEnumerate returns the objects at the other end of one
 * given object, refEnumerate returns the association objects for that object, and enumerate
 * returns every association on all devices. Failures are recorded on the result iterator, which is
 * then closed, and are rethrown as WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This class represents HITACHI_DKCProcessorCardInChassis instrumentation
 */
public class DKCProcessorCardInChassisInstrumentation extends BaseAssocInstrumentation {
    
    /**
	 * Cache per device serial number of the mapping from CHB entry ("display name - chaNum", like "CHB-1A - 0") to its DKC chassis ID
	 */
	private final static Map<String, Map<String, String>> deviceMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	
	/**
	 * The two chassis IDs that a given chassis Tag may end with; any other ending yields no
	 * association.
	 */
	private final String ID_DKC0 = "DKC-0";
	private final String ID_DKC1 = "DKC-1";
	
	/**
	 * Constructor
	 */
	protected DKCProcessorCardInChassisInstrumentation() {
		// Reference 1 is the chassis side (GroupComponent) and reference 2 is the processor card
		// side (PartComponent), each with the instrumentation that checks, builds and fills its
		// paths and instances.
		super("HITACHI_DKCProcessorCardInChassis", "HITACHI_DKCChassis", "GroupComponent", 
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"), 
                "HITACHI_StorageProcessorCard", "PartComponent", 
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorCardInstrumentation"));
	}
    
	/**
	 * Returns the objects associated with objectName: for a chassis, the processor cards whose
	 * table entry names that chassis; for a processor card, its chassis. Any other association
	 * name, class, role or a nonexistent instance adds nothing, but the iterator is still marked
	 * done, so the caller gets an empty result.
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, 
			final CIMObjectPath assocName, 
			final CIMObjectPath objectName, 
			final String resultClass, 
			final String role, 
			final String resultRole, 
			final String[] propertyList,
			final String filterQueryLanguage,
			final String filterQuery,
			final boolean continueOnError,
			final boolean isObjectPath) throws WBEMException {
		
		try {
			//Sanity check of arguments are not null
			//List is empty if no assoc specifies. Return back empty iterator
			if (null != assocName && "HITACHI_DKCProcessorCardInChassis".equalsIgnoreCase(assocName.getObjectName())) {
				
				// Three states: null means no association applies, false means a chassis was
				// given, true means a processor card was given.
				Boolean retDKC = null;
				String searchVal = "";
				RMIObjectMapping device = null;
				
				//check if the objectName is HITACHI_DKCChassis
				if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) 
						&& (null == role || role.equalsIgnoreCase("GroupComponent")) 
							&& (null == resultRole || resultRole.equalsIgnoreCase("PartComponent")) 
							&& this.getReference1Instrumentation().instanceExists(objectName)) {
					
					// Resolves the managed device from the Tag key, and that device supplies both
					// the lookup table and the CHAInfo list.
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey("Tag").getValue() : null;
					// For a chassis this ending is compared against the table's chassis IDs, so it
					// must be exactly "DKC-0" or "DKC-1" (case-sensitive here) for retDKC to be
					// set.
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					
					// searchVal would be "DKC-0" or DKC-1" anything else==> no association
					if (searchVal.equals(ID_DKC0) || searchVal.equals(ID_DKC1)) {
						retDKC = false;
					}
					//Else Unknown
				}
				else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) 
						&& (null == role || role.equalsIgnoreCase("PartComponent")) 
							&& (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")) 
							&& this.getReference2Instrumentation().instanceExists(objectName)) {
					
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey("Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					
					// For a processor card the Tag ending is not checked here; it is later
					// compared with each CHAInfo controller ID.
					retDKC = true;
				}
			
				//Unknown case, nothing to return
				if (null != retDKC && searchVal.length()>0) {
					
					//Get Map of searchVal and DKC Value
					final Map<String,String> dkcHash = getDKCHash(device);
					
					
					// CHAInfo records come back through a callback list; the reference is nulled
					// once the list has been taken.
					CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
					CHAInfo.getCHAInfoByChaNum(device.getRMIObject(), callback, (short) -1);
					final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
					callback = null;
					
					//CHAInfo Object
					CHAInfo chaInfo = chaInfoList.poll();
                    //For when these is no chaInfo 
		    		if(chaInfo == null)
		    		{
		    			//Do nothing.. 
		    		}
		    		else
		    		{
						do {
							
							final String ctrID= String.valueOf(chaInfo.getCtrID());
                            // Builds the table key, for example display name "CHB-1B" with chaNum
                            // 1 gives "CHB-1B - 1".
                            String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
							
							String chassisID = dkcHash.get(pcInfo);
							//NullCHeck
							if (null == chassisID) {
	                            // when chassisID is null .. chaInfo record should be skipped.
	                            chaInfo = chaInfoList.poll();
	                            // In a do-while, continue jumps straight to the while test, so the
	                            // next record must be polled first; without it the same record
	                            // would be tested again forever.
	                            continue;
	                         }
							
							// When DKCChassis is given
							if (Boolean.TRUE == retDKC) {
								// Card given: the first record whose controller ID matches the Tag
								// ending decides the chassis, and break stops after that one
								// result.
								if (searchVal.equalsIgnoreCase(ctrID)) {
									if (isObjectPath) {
										iter.add(getReference1Instrumentation().generateObjectPath(objectName, chassisID, device.getRMIObject()));
									}
									else {
										iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, chassisID, device.getRMIObject()));
									}
									break;
								}
									
							}
							else {	//when ProcessorCard is given
								// Chassis given: every record mapped to this chassis ID yields a
								// card, so there is no break.
								if (searchVal.equalsIgnoreCase(chassisID)) {
									if (isObjectPath) {
										iter.add(getReference2Instrumentation().generateObjectPath(objectName, chaInfo));
									}
									else {
										iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, chaInfo));
									}
								}
							}
							
							chaInfo = chaInfoList.poll();
							
						} while (null != chaInfo);
		    		}
				}
			}
			
			if (null != iter) {
				iter.done();
			}
		}
		catch (WBEMException we) {
			// A WBEMException is recorded on the iterator, which is then closed, and is rethrown
			// unchanged.
			if(null!=iter)
			{
			  iter.setException(we);
			  iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED, keeping the original as the cause
			// and its text as the message.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null!=iter)
			{
			  iter.setException(we);
			  iter.close();
			}
			throw we;
		}
		
	}
	
	/**
	 * Lists every chassis-to-card association on every known device, building both reference paths
	 * and then one association path or instance per CHAInfo record that has a table entry.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter,
            final CIMObjectPath op,
            final String[] propertyList,
            final String filterQueryLanguage,
            final String filterQuery,
            final boolean continueOnError,
            final boolean isObjectPath,
            final Hashtable<String, Object> expectedValues,
            final ReferenceInfo refInfo) throws WBEMException {
		
			final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			
			try {
				for (RMIObjectMapping device : devices) {
					
					CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
					// Unlike assocEnumerate, this fetches the records through getCHAInfoByCtrID.
					CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
					final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
					callback = null;
					//Get Map of searchVal and DKC Value
					final Map<String,String> dkcHash = getDKCHash(device);
					
					CHAInfo chaInfo = null;
					while (null != (chaInfo = chaInfoList.poll())) {

                                                String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
				
						String chassisID = dkcHash.get(pcInfo);
						//NullCHeck	
						if (null == chassisID) {
							// Records without a table entry, which includes every record on a
							// device whose model was not recognized, produce no association.
							continue;
						}
						
						// The chassis path comes from the chassis ID string plus the device, and
						// the card path from the CHAInfo record itself.
						final CIMObjectPath opDKCChassis = getReference1Instrumentation().generateObjectPath(op, chassisID, device.getRMIObject());
						final CIMObjectPath opProcessorCard = getReference2Instrumentation().generateObjectPath(op, chaInfo);
						
						if (isObjectPath) {
							iter.add(generateObjectPath(op, opDKCChassis, opProcessorCard));
						}
						else {
							iter.add(generateInstance(op, propertyList, opDKCChassis, opProcessorCard));
						}
					}
				}
				
				if (null != iter) {
					iter.done();
				}
			}
			catch (WBEMException we) {
				if(null!=iter)
				{
				  iter.setException(we);
				  iter.close();
				}
				throw we;
			}
			catch (Throwable th) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				if(null!=iter)
				{
				  iter.setException(we);
				  iter.close();
				}
				throw we;
			}
	}
	
	/**
	 * Returns the cached card-key-to-chassis-ID table for the device's serial number, building it
	 * from the model name on first use. Double-checked locking ensures that concurrent callers for
	 * the same serial number build it only once.
	 */
	private final Map<String, String> getDKCHash(final RMIObjectMapping device) throws WBEMException {
		// Lock-free fast path; the synchronized map makes this single get consistent.
		Map<String, String> dkcHash = deviceMap.get(device.getSerialNumber());
		if (null == dkcHash) {
			// Collections.synchronizedMap locks on the map itself, so this block shares the
			// monitor that guards the map's own operations; the repeated get inside stops a second
			// thread from building the same table twice.
			synchronized(deviceMap) {
				//re-check under the lock
				dkcHash = deviceMap.get(device.getSerialNumber());
				if (null == dkcHash) {
					dkcHash = new HashMap<String, String>();
					//The mapping is hardcoded per model
					final String modelName = device.getRMIObject().getSMIHm8XXModelName();
					// Models are matched by substring in this order, and the first branch that
					// matches wins, so a name containing "100" takes this branch even if it also
					// contains a later pattern.
					if (modelName.contains("100") || modelName.contains("200")) {
						dkcHash.put("CHB-1A - 0", ID_DKC0);
						dkcHash.put("CHB-1B - 1", ID_DKC0);
						dkcHash.put("CHB-2A - 2", ID_DKC0);
	               		dkcHash.put("CHB-2B - 3", ID_DKC0); 					
					}
					else if (modelName.contains("400") || modelName.contains("600")) {
						dkcHash.put("CHB-1A - 0", ID_DKC0);
						dkcHash.put("CHB-1B - 1", ID_DKC0);
						dkcHash.put("CHB-1C - 2", ID_DKC0);
						dkcHash.put("CHB-1D - 3", ID_DKC0);
						dkcHash.put("CHB-1E - 4", ID_DKC0);
						dkcHash.put("CHB-1F - 5", ID_DKC0);
						dkcHash.put("CHB-1G - 6", ID_DKC0);
						dkcHash.put("CHB-1H - 7", ID_DKC0);
	               		dkcHash.put("CHB-2A - 8", ID_DKC0); 		
	               		dkcHash.put("CHB-2B - 9", ID_DKC0); 		
	               		dkcHash.put("CHB-2C - 10", ID_DKC0); 		
	               		dkcHash.put("CHB-2D - 11", ID_DKC0); 		
	               		dkcHash.put("CHB-2E - 12", ID_DKC0); 		
	               		dkcHash.put("CHB-2F - 13", ID_DKC0); 		
	               		dkcHash.put("CHB-2G - 14", ID_DKC0); 		
	               		dkcHash.put("CHB-2H - 15", ID_DKC0); 		
					}
				   else if (modelName.contains("800") ) {
					   	dkcHash.put("CHB-1A - 0", ID_DKC0);
					   	dkcHash.put("CHB-1B - 1", ID_DKC0);
					   	dkcHash.put("CHB-1C - 2", ID_DKC0);
					   	dkcHash.put("CHB-1D - 3", ID_DKC0);
					   	dkcHash.put("CHB-1E - 4", ID_DKC0);
					   	dkcHash.put("CHB-1F - 5", ID_DKC0);
					   	dkcHash.put("CHB-1G - 6", ID_DKC0);
					   	dkcHash.put("CHB-1H - 7", ID_DKC0);
						dkcHash.put("CHB-1J - 8", ID_DKC0); 		
						dkcHash.put("CHB-1K - 9", ID_DKC0);
					   	dkcHash.put("CHB-1L - 10", ID_DKC0);
					   	dkcHash.put("CHB-1M - 11", ID_DKC0);
					   	dkcHash.put("CHB-1N - 12", ID_DKC0);
					   	dkcHash.put("CHB-1P - 13", ID_DKC0);
					   	dkcHash.put("CHB-1Q - 14", ID_DKC0);
					   	dkcHash.put("CHB-1R - 15", ID_DKC0);
					   	dkcHash.put("CHB-2A - 16", ID_DKC0); 		
						dkcHash.put("CHB-2B - 17", ID_DKC0);  		
						dkcHash.put("CHB-2C - 18", ID_DKC0); 		
						dkcHash.put("CHB-2D - 19", ID_DKC0); 		
						dkcHash.put("CHB-2E - 20", ID_DKC0); 		
						dkcHash.put("CHB-2F - 21", ID_DKC0); 		
						dkcHash.put("CHB-2G - 22", ID_DKC0); 		
						dkcHash.put("CHB-2H - 23", ID_DKC0); 		
						dkcHash.put("CHB-2J - 24", ID_DKC0); 		
						dkcHash.put("CHB-2K - 25", ID_DKC0); 		
					   	dkcHash.put("CHB-2L - 26", ID_DKC0);
					   	dkcHash.put("CHB-2M - 27", ID_DKC0);
					   	dkcHash.put("CHB-2N - 28", ID_DKC0);
					   	dkcHash.put("CHB-2P - 29", ID_DKC0);
					   	dkcHash.put("CHB-2Q - 30", ID_DKC0);
					   	dkcHash.put("CHB-2R - 31", ID_DKC0); 		
	            }		
				   else if  (modelName.contains("130") ) {
					
				   	dkcHash.put("CHB-1A - 0", ID_DKC0);
				   	dkcHash.put("CHB-2A - 1", ID_DKC0); 		
				}
				else
					if(modelName.contains("350") || modelName.contains("150") ) {
	               		
	               		dkcHash.put("CHB-1A - 0", ID_DKC0);
	               		dkcHash.put("CHB-1B - 1", ID_DKC0);
	               		dkcHash.put("CHB-2A - 2", ID_DKC0); 		
	               		dkcHash.put("CHB-2B - 3", ID_DKC0); 					
	               		
					}
				   else  if (modelName.contains("370") ) {
					   	dkcHash.put("CHB-1A - 0", ID_DKC0);
					   	dkcHash.put("CHB-1B - 1", ID_DKC0);
					   	// On this model the second-row cards use chaNum 16 and 17, so card
					   	// "CHB-2A" with chaNum 16 gives key "CHB-2A - 16"; a card reporting chaNum
					   	// 2 would find no entry.
					   	dkcHash.put("CHB-2A - 16", ID_DKC0); 		
					   	dkcHash.put("CHB-2B - 17", ID_DKC0); 		
					} 
				    else if (modelName.contains("700")) {
					// This model's table leaves chaNum 12 to 15 and CHB-1N onward unmapped, so
					// such cards are skipped.
					dkcHash.put("CHB-1A - 0", ID_DKC0);
					dkcHash.put("CHB-1B - 1", ID_DKC0);
					dkcHash.put("CHB-1C - 2", ID_DKC0);
					dkcHash.put("CHB-1D - 3", ID_DKC0);
					dkcHash.put("CHB-1E - 4", ID_DKC0);
					dkcHash.put("CHB-1F - 5", ID_DKC0);
					dkcHash.put("CHB-1G - 6", ID_DKC0);
					dkcHash.put("CHB-1H - 7", ID_DKC0);
					dkcHash.put("CHB-1J - 8", ID_DKC0); 		
					dkcHash.put("CHB-2A - 16", ID_DKC0); 		
					dkcHash.put("CHB-2B - 17", ID_DKC0);  		
					dkcHash.put("CHB-2C - 18", ID_DKC0); 		
					dkcHash.put("CHB-2D - 19", ID_DKC0); 		
					dkcHash.put("CHB-2E - 20", ID_DKC0); 		
					dkcHash.put("CHB-2F - 21", ID_DKC0); 		
					dkcHash.put("CHB-2G - 22", ID_DKC0); 		
					dkcHash.put("CHB-2H - 23", ID_DKC0); 		
					dkcHash.put("CHB-2J - 24", ID_DKC0); 		
					dkcHash.put("CHB-1K - 9", ID_DKC0);
					dkcHash.put("CHB-1L - 10", ID_DKC0);
					dkcHash.put("CHB-1M - 11", ID_DKC0);
					dkcHash.put("CHB-2K - 25", ID_DKC0);
					dkcHash.put("CHB-2L - 26", ID_DKC0);
					dkcHash.put("CHB-2M - 27", ID_DKC0);
				}
				    else if (modelName.contains("700")) {
					dkcHash.put("CHB-1A - 0", ID_DKC0);
					dkcHash.put("CHB-1B - 1", ID_DKC0);
					dkcHash.put("CHB-1C - 2", ID_DKC0);
					dkcHash.put("CHB-1D - 3", ID_DKC0);
					dkcHash.put("CHB-1E - 4", ID_DKC0);
					dkcHash.put("CHB-1F - 5", ID_DKC0);
					dkcHash.put("CHB-1G - 6", ID_DKC0);
					dkcHash.put("CHB-1H - 7", ID_DKC0);
					dkcHash.put("CHB-1J - 8", ID_DKC0); 		
					dkcHash.put("CHB-1K - 9", ID_DKC0);
					dkcHash.put("CHB-1L - 10", ID_DKC0);
					dkcHash.put("CHB-1M - 11", ID_DKC0);
					dkcHash.put("CHB-2A - 16", ID_DKC0); 		
					dkcHash.put("CHB-2B - 17", ID_DKC0);  		
					dkcHash.put("CHB-2C - 18", ID_DKC0); 		
					dkcHash.put("CHB-2D - 19", ID_DKC0); 		
					dkcHash.put("CHB-2E - 20", ID_DKC0); 		
					dkcHash.put("CHB-2F - 21", ID_DKC0); 		
					dkcHash.put("CHB-2G - 22", ID_DKC0); 		
					dkcHash.put("CHB-2H - 23", ID_DKC0); 		
					dkcHash.put("CHB-2J - 24", ID_DKC0); 		
					dkcHash.put("CHB-2K - 25", ID_DKC0); 		
					dkcHash.put("CHB-2L - 26", ID_DKC0);
					dkcHash.put("CHB-2M - 27", ID_DKC0);
				}
				   else 
				   mLogger.log(Level.SEVERE, "Unrecognized model {0}", device.getRMIObject().getSMIHm8XXModelName());
	               		
					// The table is cached even when empty after an unrecognized model, so the
					// SEVERE log appears once per serial number and later lookups find no entries.
					deviceMap.put(device.getSerialNumber(), dkcHash);
				}
			}
		}
		
		// Callers only read the returned table; it is shared by every later call for the same
		// serial number.
		return dkcHash;
	}
	
	/**
	 * Returns the association objects that reference objectName, in the same two directions as
	 * assocEnumerate but without a resultRole test; each result pairs a chassis path with a
	 * processor card path.
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, 
			final CIMObjectPath assocName, 
			final CIMObjectPath objectName, 
			final String role, 
			final String[] propertyList, 
			final String filterQueryLanguage,
			final String filterQuery,
			final boolean continueOnError,
			final boolean isObjectPath) throws WBEMException {
		try {
			//Sanity check of arguments are not null
			//List is empty if no assoc specifies. Return back empty iterator
			if (null != assocName && "HITACHI_DKCProcessorCardInChassis".equalsIgnoreCase(assocName.getObjectName())) {
				
				Boolean retDKC = null;
				String searchVal = "";
				RMIObjectMapping device = null;
				//check if the objectName is HITACHI_DKCChassis
				if (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) 
						&& (null == role || role.equalsIgnoreCase("GroupComponent")) 
						&& this.getReference1Instrumentation().instanceExists(objectName)) {
					
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey("Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					
					// searchVal would be "DKC-0" or DKC-1" anything else==> no association
					if ((searchVal.equals(ID_DKC0) ||searchVal.equals(ID_DKC1))) {
						retDKC = false;
					}
					//Else Unknown
				}
				else if (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase("PartComponent")) && 
						this.getReference2Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey("Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					retDKC = true;
				}
                               //Unknown case, nothing to return
				if (null != retDKC && searchVal.length()>0) {
					//Get Map of searchVal and DKC Value
					final Map<String,String> dkcHash = getDKCHash(device);
					
					//Get all CHAInfo entries
					CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
					// Records are fetched through getCHAInfoByCtrID, as in enumerate.
					CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
					LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
					callback = null;
					CHAInfo chaInfo =null;
					//Run Through all the ChaInfo Objects
					while (null != (chaInfo = chaInfoList.poll())) {
						
						// Stops as soon as the consumer closes the iterator; the remaining records
						// are dropped and done() is not called on this path.
						if (iter.isClosed()) {
							chaInfoList.clear();
							return;
						}
						
                                               String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
							
						String chassisID = dkcHash.get(pcInfo);
						final String ctrID= String.valueOf(chaInfo.getCtrID());
						
						//NullCheck
						if (null == chassisID) {
							continue;
						}
						
						if (Boolean.TRUE == retDKC) {
							if (searchVal.equalsIgnoreCase(ctrID)) {
								// Card given: the card path reuses the given object's scheme,
								// host, port, namespace, keys and schema under the processor card
								// class, and the matching record supplies the chassis path. Only
								// the first match is returned.
								final CIMObjectPath opProcessorCard = new CIMObjectPath(objectName.getScheme(),
										objectName.getHost(),
										objectName.getPort(),
										objectName.getNamespace(),
										"HITACHI_StorageProcessorCard",
										objectName.getKeys(),
										objectName.getXmlSchemaName());
									
									final CIMObjectPath opDKCChassis = getReference1Instrumentation().generateObjectPath(objectName, chassisID, device.getRMIObject());
								if (isObjectPath) {
									iter.add(generateObjectPath(objectName, opDKCChassis, opProcessorCard));
									break;
								}
								else {
									iter.add(generateInstance(objectName, propertyList, opDKCChassis, opProcessorCard));
									break;
								}
							}
						}
						else {
							if (searchVal.equalsIgnoreCase(chassisID)) {
								// Chassis given: the chassis path is rebuilt from the given
								// object's parts under the chassis class, and each record mapped
								// to this chassis adds one association.
								final CIMObjectPath opDKCChassis = new CIMObjectPath(objectName.getScheme(),
										objectName.getHost(),
										objectName.getPort(),
										objectName.getNamespace(),
										"HITACHI_DKCChassis",
										objectName.getKeys(),
										objectName.getXmlSchemaName());
								
								// The card side is generated from the record, so each result names
								// a different card while sharing the same chassis path.
								final CIMObjectPath opProcessorCard = this.getReference2Instrumentation().generateObjectPath(objectName, chaInfo);	
								
								if (isObjectPath) {
									iter.add(generateObjectPath(objectName, opDKCChassis, opProcessorCard));
								}
								else {
									iter.add(generateInstance(objectName, propertyList, opDKCChassis, opProcessorCard));
								}
							}
						}
					}
				}
			}
			
			if (null != iter) {
				iter.done();
			}
		}
		catch (WBEMException we) {
			if(null!=iter)
			{
			  iter.setException(we);
			  iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null!=iter)
			{
			  iter.setException(we);
			  iter.close();
			}
			throw we;
		}
		
	}
	
}
