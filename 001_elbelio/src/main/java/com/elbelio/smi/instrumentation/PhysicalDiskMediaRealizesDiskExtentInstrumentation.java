/*
 * Serves the association that links each physical disk media entry to its disk extent. Both ends
 * come from the same PDEVInfoEntry, built by the two reference instrumentations given to the
 * constructor. enumerate walks every known device mapping and lets a CallbackIMPL turn each entry
 * into an association result as it arrives. assocEnumerate and refEnumerate start from one end's
 * path and recover a system name and two ID numbers, from the media Tag or from the extent's
 * DeviceID and SystemName. They look up the entry on that device and return the opposite end or
 * the association. getInstance rebuilds the association only when both reference keys agree on
 * system and IDs. On failure, each streaming method sets the exception on the iterator, closes it
 * and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class PhysicalDiskMediaRealizesDiskExtentInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Receives entries one at a time and returns false once the iterator is closed or building a
	 * result fails, and true otherwise. It uses the iterator, path, property list and isObjectPath
	 * stored by the superclass constructor.
	 */
	public class CallbackIMPL<E extends PDEVInfoEntry> 
			extends IteratorCallbackIMPL<E> {
		
		public CallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, propertyList);			
		}

		@Override
		public boolean returnItem(E item) {
			boolean ret = true;		
			
			// After an earlier item has closed the iterator, later items are skipped.
			if (!mIter.isClosed())
			{
				try {	
					PDEVInfoEntry entry = (PDEVInfoEntry) item;
					
					// Both end paths are built from the same entry, which keeps the pair
					// consistent; Outer.this reaches the enclosing instance's reference
					// instrumentations.
					CIMObjectPath opPhysicalDiskMedia = PhysicalDiskMediaRealizesDiskExtentInstrumentation.this.getReference1Instrumentation().generateObjectPath(mOP, entry);
					CIMObjectPath opDiskExtent = PhysicalDiskMediaRealizesDiskExtentInstrumentation.this.getReference2Instrumentation().generateObjectPath(mOP, entry);
					
					CIMInstance instAssoc = PhysicalDiskMediaRealizesDiskExtentInstrumentation.this.generateInstance(mOP, mPropertyList, opPhysicalDiskMedia, opDiskExtent);
					if (mIsObjectPath)	{
						mIter.add(instAssoc.getObjectPath());
					}
					else	{
						mIter.add(
								(instAssoc)
								.filterProperties(mPropertyList));
					}						
				} catch (Throwable thrown) {
					// Closing the iterator here sends every later item to the else branch below.
					WBEMException we = 
							new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
					ret = false;
				}
			}
			else	{
				ret = false;
			}
			
			return ret;
		}	
		
	}
	
	protected PhysicalDiskMediaRealizesDiskExtentInstrumentation() {
		// Arguments name the association class, then each end's class, role name and
		// instrumentation; the media end is given as Antecedent and the extent end as Dependent.
		super(	
				"HITACHI_PhysicalDiskMediaRealizesDiskExtent",
				"HITACHI_PhysicalDiskMedia",
				"Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskMediaInstrumentation"),
				"HITACHI_DiskExtent",
				"Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try
		{
			// A request naming any other association (compared case-insensitively) adds nothing
			// but still reaches done().
			if 	((null != assocName)
					&& ("HITACHI_PhysicalDiskMediaRealizesDiskExtent".equalsIgnoreCase(assocName.getObjectName())) ) {
				
					int[] deviceIDVals = null;
					String sysName = null;
					boolean returnPhysicalDiskMedia = false;
				
					//test for correct parameters for query 
					
					RMIObjectMapping device = null;
					// Part1: objectName is reference to HITACHI_PhysicalDiskMedia, 
				    //        role is left blank or "Antecedent", 
				    //        and resultRole is left blank or "Dependent"
					if (	objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& 	((null == role) || role.equalsIgnoreCase("Antecedent"))
						&& 	((null == resultRole) || resultRole.equalsIgnoreCase("Dependent")))
						{
						// If the media instance does not exist, device stays null and the final
						// check yields no result.
						if (getReference1Instrumentation().instanceExists(objectName)) {
							device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
							
							CIMProperty<?> cpTag = objectName.getKey("Tag");
							String cvTag = (cpTag != null) ? (String) cpTag.getValue() : null;			
							if (null != cvTag)	{					
								String[] retSysName = new String[1];
								// parseTag returns the two ID numbers and writes the system name
								// into retSysName[0].
								deviceIDVals = PDEVInfoEntry.parseTag(
										cvTag, 
										retSysName);
								sysName = retSysName[0];
							}
						}
					}	
						
						// Part2: objectName is reference to HITACHI_DiskExtent, 
					    //        role is left blank or "Dependent", 
					    //        and resultRole is left blank or "Antecedent"
					else if 
							(	objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
					 		&& 	((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))
					 		&& 	((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName()))
					 		&& 	(getReference2Instrumentation().instanceExists(objectName)) 
							)
						{
							// From the extent end, the device is resolved by SystemName instead of
							// Tag, and DeviceID is parsed into the same two ID numbers.
							device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							
							CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
							CIMProperty<?> cpSystemName = objectName.getKey("SystemName");
							
							String deviceID = (cpDeviceID != null) ? (String) cpDeviceID.getValue() : null;
							
							deviceIDVals = PDEVInfoEntry.parseDeviceID(deviceID);
							sysName = (cpSystemName != null) ? (String) cpSystemName.getValue() : null;
																			 
							//flag to indicate we should get the phys disk media instance
							returnPhysicalDiskMedia = true;						
						}
									
					// The system name taken from the request must match the resolved device;
					// otherwise nothing is added and the iterator still finishes normally.
					if ((null != device) && (null != deviceIDVals) && (null != sysName) && (sysName.equals(device.getStorageSystemName())))	{
						PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
						
						if (infoEntry != null) {
							//return the appropriate object/instance
							if (returnPhysicalDiskMedia)	{
								if (isObjectPath)	{
									iter.add(getReference1Instrumentation().generateObjectPath(objectName, infoEntry));
								}
								else	{							
									CIMInstance instPhysicalDiskMedia = getReference1Instrumentation().generateInstance(objectName, propertyList, infoEntry);
									iter.add(instPhysicalDiskMedia.filterProperties(propertyList));
								}
							}
							else {
								if (isObjectPath)	{
									iter.add(getReference2Instrumentation().generateObjectPath(objectName, infoEntry));
								}
								else	{							
									CIMInstance instDiskExtent = getReference2Instrumentation().generateInstance(objectName, propertyList, infoEntry);
									iter.add(instDiskExtent.filterProperties(propertyList));
								}
							}
						}
					}
			}
			
			// Reached only on success; the handlers below set the exception, close the iterator
			// and also rethrow, so the caller sees the failure too.
			if (null != iter)	{
				iter.done();
			}
		}
		catch(WBEMException we) {
			if (null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;						
		}		
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {


		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try	{
			// The wrapper around iter is shared by one new callback per device, so results from
			// all devices go to the same output.
			PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			
			//get all the PDEV's for all attached systems
			for (RMIObjectMapping device : devices)	{
				
				//get PDEV list from device
				CallbackIMPL<PDEVInfoEntry> callback = 
						new CallbackIMPL<PDEVInfoEntry>(deviceIter, isObjectPath, refInfo, op, propertyList);
				// Each entry of this device is handed to the callback rather than collected into a
				// list.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
			}
		}	
		catch(WBEMException we) {
			if (null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;						
		}
		finally {
			// After a failure the handlers have already closed the iterator, so done() is skipped.
			if ((null != iter) && (!iter.isClosed())) {
				iter.done();
			}
		}				
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		
		try	{
			String pnPhysicalDiskMedia = getReference1PropertyName();
			// Each reference key holds the object path of one end; a missing key leaves that end
			// null and the lookup ends in NOT_FOUND.
			CIMObjectPath opPhysicalDiskMedia = (op.getKey(pnPhysicalDiskMedia) != null) ? (CIMObjectPath) op.getKey(pnPhysicalDiskMedia).getValue() : null;
			String pnDiskExtent = getReference2PropertyName();
			CIMObjectPath opDiskExtent = (op.getKey(pnDiskExtent) != null) ? (CIMObjectPath) op.getKey(pnDiskExtent).getValue() : null;
			
			//verify that the references are correct (so we can use them to generate instances below)
			if ((null != opPhysicalDiskMedia)
					&& (null != opDiskExtent)
					&& getReference1Instrumentation().instanceExists(opPhysicalDiskMedia) 
					&& getReference2Instrumentation().instanceExists(opDiskExtent))	{
				
				// The device is resolved from the extent's SystemName key; the media path's Tag is
				// parsed separately below.
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opDiskExtent, "SystemName");
				
				CIMProperty<?> cpDiskExtentDeviceID = opDiskExtent.getKey("DeviceID");
				int[] diskExtentDeviceIDVals = null;
				if (null != cpDiskExtentDeviceID)	{					
					diskExtentDeviceIDVals = PDEVInfoEntry.parseDeviceID((String) cpDiskExtentDeviceID.getValue());
				} 
				CIMProperty<?> cpDiskExtentSystemName = opDiskExtent.getKey("SystemName");
				String cvDiskExtentSystemName = (null != cpDiskExtentSystemName) ? (String) cpDiskExtentSystemName.getValue() : null;
				
				int[] physicalDiskMediaDeviceVals = null;
				String cvPhysicalDiskMediaSystemName = null;
				CIMProperty<?> cpPhysicalDiskMediaTag = opPhysicalDiskMedia.getKey("Tag");
				String tag = (null != cpPhysicalDiskMediaTag) ? (String) cpPhysicalDiskMediaTag.getValue() : null;
				if (null != tag)	{
					String[] systemName = new String[1];
					physicalDiskMediaDeviceVals = PDEVInfoEntry.parseTag(tag, systemName);
					cvPhysicalDiskMediaSystemName = systemName[0];
				}
				
				// Both ends must name the same system as each other and as the device, and their
				// ID pairs must match element by element; a media Tag parsed to (1,5) against an
				// extent DeviceID parsed to (1,6) ends in NOT_FOUND.
				if ((null != cvPhysicalDiskMediaSystemName) 
						&& (null != cvDiskExtentSystemName) 
						&& (null != physicalDiskMediaDeviceVals)
						&& (null != diskExtentDeviceIDVals)
						&& (cvPhysicalDiskMediaSystemName.equals(cvDiskExtentSystemName))
						&& (cvPhysicalDiskMediaSystemName.equals(device.getStorageSystemName()))
						&& (physicalDiskMediaDeviceVals[0] == diskExtentDeviceIDVals[0])
						&& (physicalDiskMediaDeviceVals[1] == diskExtentDeviceIDVals[1])
						)	{
					
					PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), diskExtentDeviceIDVals[0], diskExtentDeviceIDVals[1]);
					if (infoEntry != null) {
						// The end paths are regenerated from the found entry, so the returned keys
						// come from the entry rather than from the request.
						opPhysicalDiskMedia = getReference1Instrumentation().generateObjectPath(op, infoEntry);
						opDiskExtent = getReference2Instrumentation().generateObjectPath(op, infoEntry);
						
						CIMInstance instAssoc = generateInstance(op, propertyList, opPhysicalDiskMedia, opDiskExtent);
						return instAssoc.filterProperties(propertyList);			
					}
				}
			}						
		} catch(WBEMException we)	{
			throw we;
		} catch(Throwable th)	{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached when any check fails or no entry is found for the ID pair.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try	{
			if (null != assocName)	{
				
				if (("HITACHI_PhysicalDiskMediaRealizesDiskExtent".equalsIgnoreCase(assocName.getObjectName()))) { 
					
					int[] deviceIDVals = null;
					String sysName = null;
					
					RMIObjectMapping device = null;
					// Unlike assocEnumerate there is no resultRole, and the result is the
					// association itself rather than the opposite end.
					if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
							&& ((null == role) || (role.equalsIgnoreCase(getReference1PropertyName())))) {
						if (getReference1Instrumentation().instanceExists(objectName)) {
							device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
							
							CIMProperty<?> cpTag = objectName.getKey("Tag");
							String cvTag = (cpTag != null) ? (String) cpTag.getValue() : null;			
							if (null != cvTag)	{					
								String[] retSysName = new String[1];
								deviceIDVals = PDEVInfoEntry.parseTag(
										cvTag, 
										retSysName);
								sysName = retSysName[0];
							}
						}
							
					} else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) 
							&& ((null == role) || (role.equalsIgnoreCase(getReference2PropertyName())))
							&& (getReference2Instrumentation().instanceExists(objectName)))	{
						device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						
						CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
						CIMProperty<?> cpSystemName = objectName.getKey("SystemName");
						
						String deviceID = (cpDeviceID != null) ? (String) cpDeviceID.getValue() : null;
						
						deviceIDVals = PDEVInfoEntry.parseDeviceID(deviceID);
						sysName = (cpSystemName != null) ? (String) cpSystemName.getValue() : null;
							
					}
					
					// A null device fails the whole call here, for example when the path's class
					// matches neither end, the role does not fit or the media instance does not
					// exist; sysName may still be null in the message.
					if (null == device)	{
						throw new WBEMException("Unable to get Connection to backend for system name: " + sysName);
					}
					
					// Same system name and ID checks as in assocEnumerate; a mismatch or a missing
					// entry adds nothing.
					if ((null != deviceIDVals) && (null != sysName) && (sysName.equals(device.getStorageSystemName())))	{
						PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDVals[0], deviceIDVals[1]);
						if (infoEntry != null) {
							CIMObjectPath opPhysicalDiskMedia = getReference1Instrumentation().generateObjectPath(objectName, infoEntry);
							CIMObjectPath opDiskExtent = getReference2Instrumentation().generateObjectPath(objectName, infoEntry);
							
							CIMInstance instAssoc = generateInstance(objectName, propertyList, opPhysicalDiskMedia, opDiskExtent);
							if (isObjectPath)	{
								iter.add(instAssoc.getObjectPath());
							}
							else	{
								iter.add(instAssoc.filterProperties(propertyList));
							}
						}
					}
				}
			}			
		} catch (WBEMException we)	{
			if (null != iter)	{
				iter.setException(we);
				iter.close();
			}			
			throw we;			
		} catch(Throwable th)	{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)	{
				iter.setException(we);		
				iter.close();		
			}
			throw we;						
		}
		
		// Outside the try block, so done() runs only when no exception was thrown.
		if (null != iter)	{
			iter.done();
		}
	}
}
