package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Associates a HITACHI_DiskExtent (reference 1, Antecedent) with the HITACHI_ArrayGroup (reference
 * 2, Dependent) it belongs to. A disk belongs to a group when the disk entry's fb4 and pg equal
 * the pair parsed from the group's DeviceID. A value of -1 in either means the disk has no group.
 */
public final class ArrayGroupBasedOnDiskExtentInstrumentation extends BaseAssocInstrumentation{
	protected ArrayGroupBasedOnDiskExtentInstrumentation(){
		super(
			"HITACHI_ArrayGroupBasedOnDiskExtent",
			"HITACHI_DiskExtent", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"),
			"HITACHI_ArrayGroup", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation")
			);
	}
	
	
	/**
	 * Returns the objects at the other end of the association from objectName. If assocName, class
	 * or roles match neither end, the result is empty but completed, not an error.
	 */
	@Override
	public void assocEnumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath
			) throws WBEMException{
		
		try{
			if(
					null != assocName
					&& "HITACHI_ArrayGroupBasedOnDiskExtent".equalsIgnoreCase(assocName.getObjectName())
			){
				// On the disk extent side, only an existing disk extent is followed. Its disk
				// entry names the single array group it belongs to.
				if(
						objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference1Instrumentation().instanceExists(objectName)
				){
					RMIObjectMapping device =
							ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //System Name is the property name of reference object path.
					
					CIMProperty<?> deDeviceID = objectName.getKey("DeviceID");
					if(null != deDeviceID){
						// If parseDeviceID cannot split the DeviceID it yields null, and there is
						// no result. The two parsed values locate the disk entry.
						int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String)(deDeviceID.getValue()));
						if(null != deviceIDValues){
							PDEVInfoEntry entry = PDEVInfoEntry.find(
								device.getRMIObject(),
								deviceIDValues[0],
								deviceIDValues[1]
								);
							// A disk with -1 for fb4 or pg has no array group, so nothing is
							// associated with it.
							if(
									null != entry
									&& -1 != entry.getFb4()
									&& -1 != entry.getPg()
							){
								ChassisArrayGroup cag = ChassisArrayGroup.find(
									device.getRMIObject(), 
									entry.getFb4(),
									entry.getPg(),
									isObjectPath
									);
								if(null != cag){
									if(isObjectPath){
										iter.add(
											getReference2Instrumentation().generateObjectPath(
													objectName,
													cag
													)
											);
									}else{
										iter.add(
											getReference2Instrumentation().generateInstance(
													objectName,
													propertyList,
													cag
													)
											);
									}
								}
							}
						}
					}
				}else if(
						objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
				){
					//Get the array group instance first.
					CIMInstance instArrayGroup = null;
					
					//call getInstance() with an empty property list.
					try{
						// An empty property list is enough, since only the group's object path is
						// read. CIM_ERR_NOT_FOUND gives an empty result; any other error reaches
						// the outer catch.
						instArrayGroup = getReference2Instrumentation().getInstance(objectName, new String[]{});
					}catch(WBEMException we){
						if(we.getID() == WBEMException.CIM_ERR_NOT_FOUND){
							//instArrayGroup will be null.  Keep going.
						}else{
							//Re-throw the WBEMException.
							throw we;
						}
					}
					
					if(null != instArrayGroup){
						//(1) get the object path for the object mapping names.
						RMIObjectMapping device =
								ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //System Name is the property name of reference object path.
						
						// The DeviceID is read from the returned instance's path, not from
						// objectName.
						CIMObjectPath opArrayGroup = instArrayGroup.getObjectPath();
						
						String cpvDeviceID = null;
						if(null != opArrayGroup.getKey("DeviceID")){
							cpvDeviceID = (String)(opArrayGroup.getKey("DeviceID").getValue());
						}
						
						//(2) Get the FB and parity group from the array group's device ID.
						if(null != cpvDeviceID){
							// Index 0 is fb4 and index 1 is pg. A value of -1 in either means the
							// ID gave no usable pair, and nothing is returned.
							Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
							int fb4 = fbpg[0];
							int pg = fbpg[1];
							
							if(-1 != fb4 && -1 != pg){
								//(3) Generate disk extents for the matching fb and pg.
								//(3.1): Get Disk extent.
								CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
								// The loop below keeps only entries whose fb4 and pg match this
								// group, so one group may yield many disk extents or none.
								PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
								//Get disk information.
								LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
								
								//(3.2):
								//Search all the disk extents.
								PDEVInfoEntry pdev;
								// poll() empties the list as it goes; the loop ends when it
								// returns null.
								while(null != (pdev = pdevs.poll())){
									//(3.3):
									if(fb4 == pdev.getFb4() && pg == pdev.getPg()){
										//(3.4): Add the disk extent.
										if(isObjectPath){
											iter.add(
												getReference1Instrumentation().generateObjectPath(
														objectName,
														pdev
														)
												);
										}else{
											iter.add(
												getReference1Instrumentation().generateInstance(
														objectName,
														propertyList,
														pdev
														)
												);
										}
									}
								}
							}
						}
					}
				}
			}
			if(null != iter){
				iter.done();
			}
		}catch(WBEMException we){
			// The iterator is given the error and closed before the rethrow, so its consumer also
			// sees the failure.
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			// Any other throwable is reported as CIM_ERR_FAILED, with the original kept as the
			// cause.
			WBEMException we = new WBEMException(
						WBEMException.CIM_ERR_FAILED,
						th.toString(),
						null,
						th
					);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if(null != iter){
			iter.done();
		}
	}//assocEnumerate().
	
	
	/**
	 *Enumerates the array group to disk extent associations of every managed storage system.
	 */
	@Override
	public void enumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo
			)throws WBEMException{
		//Get System Name.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
				op,
				"SystemName",  //Specifies System Name as a key name to get system name.
				expectedValues
				);
			// Unlike in assocEnumerate, failures here are handed to the iterator and the method
			// returns normally instead of throwing. The finally block marks the iterator done only
			// when no error has closed it.
			try{
			
				for(RMIObjectMapping device : devices){
					//Get the disk extent information.
					CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
					// Disk entries are fetched once per managed device. Each entry that has an
					// array group becomes one association.
					PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
					//Get disk information.
					LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
					callback = null;
					
					PDEVInfoEntry pdev;
					while(null != (pdev = pdevs.poll())){
						//Skip disks without a valid fb4 and parity group.
						int fb4 = pdev.getFb4();
						int pg = pdev.getPg();
						// -1 marks a disk with no fb4 or parity group, so it cannot belong to an
						// array group.
						if(-1 == fb4 || -1 == pg){continue;}
						
						//Get array group object so that we can get the chassis and 4 bytes of physical id.
						ChassisArrayGroup cag = ChassisArrayGroup.find(
								device.getRMIObject(),
								Integer.valueOf(fb4),
								Integer.valueOf(pg),
								true
							);
						if(null == cag){
							//This device does not have the array group specified by fb4 and pg.
							continue;
						}
						
						//(3.3):
						//Generate the disk extent's object path.
						CIMObjectPath opDiskExtent = getReference1Instrumentation().generateObjectPath(op, pdev);
						
						//(3.4): Create the association for the end result.
						if(isObjectPath){
							iter.add(
									generateObjectPath( //This .generateObjectPath() is a function of BaseAssocInstrumentation, not BaseInstrumentation.
											op,
											opDiskExtent,
											getReference2Instrumentation().generateObjectPath(op, cag)
									)
							);
						}else{
							CIMInstance objInst = generateInstance(
									op,
									propertyList,
									opDiskExtent,
									getReference2Instrumentation().generateObjectPath(op, cag)
								);
							
							iter.add(objInst);
						}
					}
				}
			}catch(WBEMException we){
				iter.setException(we);
				iter.close();
				return;
			}catch(Throwable th){
				WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							"Exception during enum operation: " + th,
							null,
							th
						);
				iter.setException(we);
				iter.close();
				return;
			}finally{
				if(iter != null && !iter.isClosed()){
					iter.done();
				}
			}
	}//enumerate().
		


	
	/**
	 * The extent properties carry the same fixed ProviderConstants values for every association;
	 * nothing here is read from the disk.
	 */
	@Override
	public CIMProperty<?>[] getAdditionalProperties(){
		//Default values for the extent properties of the association.
		CIMProperty<?>[] ret = new CIMProperty<?>[]{
				new CIMProperty(
					"StartingAddress",
					CIMDataType.UINT64_T, 
					ProviderConstants.UINT64_ZED,
					false
				),
				new CIMProperty(
					"EndingAddress",
					CIMDataType.UINT64_T,
					ProviderConstants.UINT64_ZED,
					false
				),
				new CIMProperty(
					"OrderIndex",
					CIMDataType.UINT16_T,
					ProviderConstants.UINT16_ZED,
					false
				)
		};

		return ret;
	}
	
	/**
	 * Checks for the existence of an object, returning the object if it exists, or
	 * an exception if it doesn't.
	 *
	 * @param op	The CIMObjectPath.
	 * @return CIMInstance for the object path
	 * @throws WBEMException	CIM_ERR_NOT_FOUND - no such association<br/>
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException{
		try{
			//Array Group reference.
			String agPropName = getReference2PropertyName();
			CIMObjectPath opArrayGroup = null;
			// The reference key names come from the constructor: Dependent holds the array group
			// path and Antecedent the disk extent path. A path lacking either one ends in
			// CIM_ERR_NOT_FOUND.
			if(null != op.getKey(agPropName)){
				opArrayGroup = (CIMObjectPath)op.getKey(agPropName).getValue();
			}
			
			//Disk extent reference.
			String dePropName = getReference1PropertyName();
			CIMObjectPath opDiskExtent = null;
			if(null != op.getKey(dePropName)){
				opDiskExtent = (CIMObjectPath)op.getKey(dePropName).getValue();
			}
			
			if(null != opArrayGroup && null != opDiskExtent){
				//(1) get the necessary names from the references.
				//	(1.1) Device ID is used to identify the disk and the array group.
				//	(1.2) System name is used to find out which storage the device is related to.
				//	(1.3) The System name for Array Group will be checked with the system name for the disk extent.
				RMIObjectMapping device =
						ProviderLibs.getManagedDeviceFromObjectPath(opArrayGroup, "SystemName"); //System Name is the property name of reference object path.
				
				String deDeviceID =
						(opDiskExtent.getKey("DeviceID") != null) ? (String)((opDiskExtent.getKey("DeviceID")).getValue()) : null;
				String deSystemName =
						(opDiskExtent.getKey("SystemName") != null && opDiskExtent.getKey("SystemName").getValue() != null) ? (String)((opDiskExtent.getKey("SystemName")).getValue()) : null;
				
				String agDeviceID =
						(null != opArrayGroup.getKey("DeviceID")) ? (String)((opArrayGroup.getKey("DeviceID")).getValue()) : null;
				String agSystemName =
						(null != opArrayGroup.getKey("SystemName")) ? (String)((opArrayGroup.getKey("SystemName")).getValue()) : null;
				
				// Both references must carry a DeviceID and the same SystemName. That name must
				// also equal the storage system the array group path resolves to; otherwise the
				// pair is reported as not found.
				if(
						null != deDeviceID
						&& null != agDeviceID
						&& null != deSystemName
						&& null != agSystemName
						&& agSystemName.equals(deSystemName)
						&& deSystemName.equals(device.getStorageSystemName())
				){
					//(2) Get the FB and parity group from the array group's device ID.
					Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(agDeviceID);
					int fb4 = fbpg[0];
					int pg = fbpg[1];
					
					//If we have valid ID for both.
					if(-1 != fb4 && -1 != pg){
						//(3) Find the disk from the disk extent's Device ID and check it belongs to the array group.
						int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deDeviceID);
						
						if(null != deviceIDValues){
							
							PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
							
							// The pair exists only if the disk lies in this array group, meaning
							// its fb4 and pg equal those parsed from the group's DeviceID.
							if(
									null != entry
									&& fb4 == entry.getFb4()
									&& pg == entry.getPg()
							){
								// The instance is built from the caller's two references as given,
								// not from regenerated paths.
								CIMInstance instDiskExtent = generateInstance(op, propertyList, opDiskExtent, opArrayGroup);
								return instDiskExtent;
							}
						}
					}
				}
			}
		}catch(WBEMException we){
			// WBEMExceptions pass through unchanged, so a not-found from a lookup keeps its code.
			throw we;
		}catch(Throwable th){
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th
			);
		}
		
		//Reach here only if ID has not been found.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	

	
	
	/**
	 * Returns the association objects that refer to objectName, not the far-end objects. Only role
	 * is checked here; an unmatched request gives an empty, completed result.
	 */
	@Override
	public void refEnumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath
			) throws WBEMException{
		
		try{
			//(1): Verify the inputs.
			//(1.1): The assoc name should be HITACHI_ArrayGroupBasedOnDiskExtent because that's the name of the class.
			//(1.2): The objectName should match either ArrayGroup or DiskExtent.
			
			if(
					null != assocName
					&& "HITACHI_ArrayGroupBasedOnDiskExtent".equalsIgnoreCase(assocName.getObjectName())
			){
				// On the disk extent side, the association's disk reference is the path of the
				// fetched instance. The array group path is generated from the found group.
				if(
						objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference1Instrumentation().instanceExists(objectName)  //If false, this object path is not valid.
				){
					//(2): Get disk extent.
					CIMInstance instDiskExtent = getReference1Instrumentation().getInstance(objectName, new String[]{});
					
					//(3): Get the array group for the disk extent.
					//(3.1): Get device mapping for the objectName.
					RMIObjectMapping device =
							ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //System Name is the property name of reference object path.
					
					CIMProperty<?> deDeviceID = objectName.getKey("DeviceID");
					if(null != deDeviceID){
						//(3.2): Find the disk of the disk extent's Device ID.
						int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String)(deDeviceID.getValue()));
						if(null != deviceIDValues){
							PDEVInfoEntry entry = PDEVInfoEntry.find(
								device.getRMIObject(),
								deviceIDValues[0],
								deviceIDValues[1]
								);
							if(
									null != entry
									&& -1 != entry.getFb4()
									&& -1 != entry.getPg()
							){
								//(3.3): Get array group.
								ChassisArrayGroup cag = ChassisArrayGroup.find(
									device.getRMIObject(),
									entry.getFb4(),
									entry.getPg(),
									isObjectPath
									);
								if(null != cag){
									//(3.4): Get array group object path.
									CIMObjectPath opArrayGroup = getReference2Instrumentation().generateObjectPath(objectName, cag);
									
									//(3.5): Create array group-based disk extent association.
									if(isObjectPath){
										iter.add(
											generateObjectPath(
													objectName,
													instDiskExtent.getObjectPath(),
													opArrayGroup
											)
										);
									}else{
										iter.add(
											generateInstance(
													objectName,
													propertyList,
													instDiskExtent.getObjectPath(),
													opArrayGroup
											)										
										);
									}
								}
							}
						}
					}
				}else if(
						objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference2Instrumentation().instanceExists(objectName)  //If false, this object path is not valid.
				){
					//(2) Get array group using an empty property list.
					CIMInstance instArrayGroup = getReference2Instrumentation().getInstance(objectName, new String[]{});
					
					if(null != instArrayGroup){
						//(3): get the object path for the object mapping names.
						RMIObjectMapping device =
								ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //System Name is the property name of reference object path.
						
						// Here the DeviceID is read from objectName itself, since instanceExists
						// has already accepted that path.
						String cpvDeviceID = null;
						if(null != objectName.getKey("DeviceID")){
							cpvDeviceID = (String)(objectName.getKey("DeviceID").getValue());
						}
						
						//(4): Get the FB and parity group from the array group's device ID.
						if(null != cpvDeviceID){
							Integer[] fbpg = ProviderLibs.getFBPGFromDeviceID(cpvDeviceID);
							int fb4 = fbpg[0];
							int pg = fbpg[1];
							
							if(-1 != fb4 && -1 != pg){
								//(5): Get disk extents and compare with fb and pg for every disk.
								CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
								PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
								//Get disk information.
								LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
								
								//Search all the disk extents.
								PDEVInfoEntry pdev;
								while(null != (pdev = pdevs.poll())){
									//null means reached the end of list.
									
									if(fb4 == pdev.getFb4() && pg == pdev.getPg()){
										// Each matching disk gets its own association, and all of
										// them share the array group instance's path.
										CIMObjectPath opDiskExtent = getReference1Instrumentation().generateObjectPath(objectName, pdev);
										//Add the pair of object paths to the result.
										if(isObjectPath){
											iter.add(
												generateObjectPath(
														objectName,
														opDiskExtent,
														instArrayGroup.getObjectPath()
												)
											);
										}else{											
											iter.add(
												generateInstance(
														objectName,
														propertyList,
														opDiskExtent,
														instArrayGroup.getObjectPath()
												)										
											);
										}
									}
								}
							}
						}
					}
				}
			}
			// The iterator is completed only after every result has been added. Errors skip this
			// and take the catch blocks below, which close it.
			if(null != iter){
				iter.done();
			}
			return;
		}catch(WBEMException we){
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			WBEMException we = new WBEMException(
						WBEMException.CIM_ERR_FAILED,
						th.toString(),
						null,
						th
					);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
			
}
