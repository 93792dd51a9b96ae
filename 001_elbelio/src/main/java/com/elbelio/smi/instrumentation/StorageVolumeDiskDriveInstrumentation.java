package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 *
 * Association instrumentation for HITACHI_StorageVolumeDiskDrive.
 * Protected Constructor should be used to prevent from being instantiated outside of the package.
 *
 * For each class aggregated by this association, the following are specified:
 *
 *	<ol>
 * 	<li> The reference CIM Class name, property name that represents this reference.</li>
 * 	<li> The Instrumentation classes that provide the Association Enumeration
 *            Operation for these Reference CIM Class.</li>
 *       </ol>
 *
 * NOTE: The Instrumentation Instances of different classes that participate in the aggregation should be
 * instantiated before this instance is instantiated.
 *
 * @see AssociationInstrumentation
 *
 */

public final class StorageVolumeDiskDriveInstrumentation extends BaseAssocInstrumentation {

    protected StorageVolumeDiskDriveInstrumentation() {
	// Reference 1 is HITACHI_DiskDrive in the Antecedent role and reference 2 is
	// HITACHI_StorageVolume in the Dependent role. Every getReference1 and getReference2 call in
	// this class depends on this order.
	super ("HITACHI_StorageVolumeDiskDrive",
               "HITACHI_DiskDrive", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation"),
               "HITACHI_StorageVolume",  "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }


    /**
     * Enumerates instances of an Association Path.
     *
     * @param iter The result will be returned as an iterator which is used to get the results back.
     * @param assocName this association describing the endpoints of the references
     * @param objectName the object path of the source of the reference
     * @param resultClass not used
     * @param role valid PropertyName; consider only references of this role
     * @param resultRole valid PropertyName; consider only references that have this role for the objectName
     * @param propertyList only the properties in this list should be retrieved
     * @param filterQueryLanguage not used
     * @param  filterQuery not used
     * @param continueOnError not used
     * @param isObjectPath True if only objectPaths should be returned, False otherwise
     * @throws WBEMException wrapper of low level exceptions.
     */

    @Override
    public void assocEnumerate(  CustomCloseableIterator<?> iter,
                                 CIMObjectPath assocName,
                                 CIMObjectPath objectName,
                                 String resultClass,
                                 String role, String resultRole, String[] propertyList,
                                 String filterQueryLanguage, String filterQuery,
                                 boolean continueOnError, boolean isObjectPath) throws WBEMException {
	    try {

		    if (  null != assocName &&
			    "HITACHI_StorageVolumeDiskDrive".equalsIgnoreCase(assocName.getObjectName() ) ) {

			    // The managed device is resolved from the SystemName key of the source path, and
			    // all later lookups in both branches run against it.
			    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
			    // This branch runs only when the source path is a DiskDrive, role is null or
			    // Antecedent, resultRole is null or Dependent, and the drive exists. Otherwise
			    // nothing is added.
			    if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()) ) && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) && getReference1Instrumentation().instanceExists(objectName)) {

				    //objectName = DiskDrive

				    CIMProperty<?> deDeviceID = objectName.getKey("DeviceID");
				    if (null != deDeviceID)  {

					    // A DeviceID that cannot be parsed gives null, and the result is then
					    // empty. The two parsed values are the keys for PDEVInfoEntry.find.
					    int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String)deDeviceID.getValue());
					    if (null != deviceIDValues) {
						    PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);

						    // A drive whose entry has Fb4 or Pg equal to -1 yields no volumes
						    // here. refEnumerate does not make this check.
						    if ( null != entry && -1 !=entry.getFb4() && -1 != entry.getPg()) {

							    CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber> ();
							    // Only volumes sharing the drive's Fb4 and Pg are collected.
							    DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, false, null, entry.getFb4(), entry.getPg(), -1);
							    LinkedList<DeviceNumber> dns = callback.getReturnValue();
							    callback = null;

							    CIMObjectPath referenceInstanceCOP;
							    // The generators receive a new path built from the parts of the
							    // source path, not objectName itself.
							    CIMObjectPath newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
								    objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

							    DeviceNumber dn;

							    // poll empties the list. Each DeviceNumber adds one StorageVolume
							    // path or instance.
							    while ( null != (dn=dns.poll())) {

								    if (isObjectPath) {
									    referenceInstanceCOP  = getReference2Instrumentation().generateObjectPath(newOP,dn);
									    iter.add(referenceInstanceCOP);
								    }
								    else {
									    CIMInstance referenceInstance = getReference2Instrumentation().generateInstance(newOP, propertyList ,dn);
									    iter.add(referenceInstance);
								    }
							    }
						    }
					    }
				    }
			    }
			    else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()) ) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) && getReference2Instrumentation().instanceExists(objectName)) {
				    //objectName = StorageVolume

				    String cpvDeviceID = (null != objectName.getKey("DeviceID") ) ? (String) objectName.getKey("DeviceID").getValue() : null;

				    if (null != cpvDeviceID ) {

					    DeviceNumber dn = DeviceNumber.find(cpvDeviceID, device.getRMIObject());
					    if (null != dn) {

						    CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry> ();
						    // All entries of the device are listed here and then narrowed by the
						    // Fb4 and Pg comparison in the loop below.
						    PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
						    LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
						    callback = null;

						    CIMObjectPath referenceInstanceCOP;
						    CIMObjectPath newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
							    objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

						    PDEVInfoEntry pdev;
						    while ( null != (pdev=pdevs.poll())) {
							    // A drive is linked to the volume only when both its Fb4 and its
							    // Pg equal those of the volume's DeviceNumber, so one volume can
							    // yield several drives.
							    if ( dn.getFb4() == pdev.getFb4() && dn.getPg() == pdev.getPg() ) {
								    if (isObjectPath) {
									    referenceInstanceCOP  = getReference1Instrumentation().generateObjectPath(newOP, pdev);
									    iter.add(referenceInstanceCOP);
								    }
								    else {
									    CIMInstance referenceInstance = getReference1Instrumentation().generateInstance(newOP, propertyList ,pdev);
									    iter.add(referenceInstance);
								    }
							    }
						    }
					    }
				    }
			    }
		    }

		    if(null != iter) {
			    iter.done();
		    }
	    }
	    catch (WBEMException we) {
		    //Invoke iter(). Set exception and close the iter.
		    if (null != iter) {
			    // The failure is recorded on the iterator and the iterator is closed so its
			    // consumer sees it. The exception is still rethrown to the caller.
			    iter.setException(we);
			    iter.close();
		    }
		    throw we;
	    }
	    catch(Throwable th) {
		    //Invoke iter(). Set exception and close the iter.
		    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		    if ( null != iter ) {
			    iter.setException(we);
			    iter.close();
		    }
		    throw we;
	    }

	    if(null != iter) {
		    iter.done();
	    }
    }

	@Override
	public void enumerate( CustomCloseableIterator<?> iter,
		CIMObjectPath op,
		String[] propertyList, String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath,
		Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
		throws WBEMException {

		try {

			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			for(RMIObjectMapping device : devices)
			{
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry> ();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
                        	LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback = null;

				PDEVInfoEntry pdev;
				while ( null != (pdev=pdevs.poll())) {
					CIMObjectPath opDiskExtent = getReference1Instrumentation().generateObjectPath(op, pdev);

					CIMObjectPath assocName = new CIMObjectPath("HITACHI_StorageVolumeDiskDrive");
					// A fresh iterator is used per drive, so the volumes of one drive never mix
					// with those of another.
					CustomCloseableIterator<CIMObjectPath> objs = new CustomCloseableIterator<CIMObjectPath>();

					// For each drive, assocEnumerate is called with no role filters to collect
					// object paths only. Each path returned is a volume, which is then paired with
					// the drive.
					assocEnumerate(objs, assocName, opDiskExtent, null, null, null, null,
							null, null, true, true);

					while(objs.hasNext()) {
						CIMObjectPath opSP = (CIMObjectPath) objs.next();
						if (isObjectPath == true)
							iter.add(generateObjectPath(op, opDiskExtent, opSP));
						else
							iter.add (generateInstance( op, propertyList, opDiskExtent, opSP));
					}
				}
			}

		} catch(WBEMException we) {
			// In this method errors are reported only through the iterator and are not rethrown.
			iter.setException(we);
			iter.close();
			return;
		}catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED , "Exception during enum operation: " + th, null, th);
			iter.setException(we);
			iter.close();
			return;
		} finally {
			// Errors close the iterator before finally runs. On success the iterator is marked
			// done exactly once, here.
			if (iter != null && ! iter.isDone() && ! iter.isClosed())
				iter.done();
		}

	}

	 /**
     * This method must be used to get a CIM instance of this association
     * provided that it is supported by all the Reference Instrumentation classes.
     *
     * @param op Object Path of the instance to be returned
     * @param propertyList List of properties to be returned. If null return all properties
     * @return The instance of this Association
     * @throws WBEMException CIM error will be sent if failure occurs.
     * CIM_ERR_NOT_FOUND will be thrown if the instance does not exist for this instrumentation.
     */
        @Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
		throws WBEMException {

		try {
			// The volume and drive paths are read from the keys named by the Dependent and
			// Antecedent role properties. A missing key leaves the path null, which leads to
			// CIM_ERR_NOT_FOUND.
			String svPropName = getReference2PropertyName();
			CIMObjectPath opStorVol = ( null !=  op.getKey(svPropName) ) ? (CIMObjectPath) op.getKey(svPropName).getValue() : null ;

			String dePropName = getReference1PropertyName();
			CIMObjectPath opDiskExtent = ( null != op.getKey(dePropName) ) ? (CIMObjectPath) op.getKey(dePropName).getValue() : null ;
			if( null != opStorVol &&
				null != opDiskExtent &&
				getReference1Instrumentation().instanceExists(opDiskExtent) &&
				getReference2Instrumentation().instanceExists(opStorVol) ) {

				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorVol, "SystemName");
				String deDeviceID = (null != opDiskExtent.getKey("DeviceID")) ? (String)opDiskExtent.getKey("DeviceID").getValue() : null;
				String deSystemName = (null != opDiskExtent.getKey("SystemName") && null != opDiskExtent.getKey("SystemName").getValue()) ? (String)opDiskExtent.getKey("SystemName").getValue() : null;
				String svDeviceID = (null !=  opStorVol.getKey("DeviceID") ) ? (String) opStorVol.getKey("DeviceID").getValue() : null ;

				// The drive's SystemName must equal the storage system name of the device resolved
				// from the volume path, so both ends belong to the same system.
				if (deDeviceID != null && null != svDeviceID && null != deSystemName && deSystemName.equals(device.getStorageSystemName()) ) {
					int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deDeviceID);
					if (null != deviceIDValues)  {
						PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
						if(null != entry) {
							CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber> ();
							DeviceNumber.getDNs(device.getRMIObject(), callback, true , false, null, entry.getFb4(), entry.getPg(), -1);
							LinkedList<DeviceNumber> dns = callback.getReturnValue();
							callback = null;
							CIMInstance inst = null;
							DeviceNumber dn;
							// The pair is an instance only if the volume DeviceID matches,
							// ignoring case, one of the DeviceNumber strings found for the drive's
							// Fb4 and Pg.
							while (null != (dn = dns.poll()) ) {
								String dnVal = dn.getDNAsString();
								if (svDeviceID.equalsIgnoreCase(dnVal)) {
									inst = generateInstance(op, propertyList, opDiskExtent, opStorVol);
									break;
								}
							}

							if( null != inst)
								return inst;
						}

					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Every failed lookup or check above falls through to here, so a missing key, an unknown
		// drive or an unmatched volume all give CIM_ERR_NOT_FOUND.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}


    /**
     * Enumerates references to an instance of an Association Path.
     *
     * @param iter The result will be returned as an iterator which is used to get the results back.
     * @param assocName this association describing the endpoints of the references
     * @param objectName the object path of the source of the reference
     * @param role valid PropertyName; consider only references of this role
     * @param propertyList only the properties in this list should be retrieved
     * @param filterQueryLanguage not used
     * @param  filterQuery not used
     * @param continueOnError not used
     * @param isObjectPath True if only objectPaths should be returned, False otherwise
     * @throws WBEMException wrapper of low level exceptions.
     */
        @Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
		CIMObjectPath assocName,
		CIMObjectPath objectName, String role, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		try {
			// A request for any other association returns no results without an error. The finally
			// block still marks the iterator done.
			if (  null == assocName ||
				! "HITACHI_StorageVolumeDiskDrive".equalsIgnoreCase(assocName.getObjectName() ) ) {
				return;
			}

			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

			// Unlike assocEnumerate, there is no resultRole filter here, since references are
			// returned instead of the far end.
			if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()) ) && getReference1Instrumentation().instanceExists(objectName)) {
				//objectName = DiskDrive

				CIMProperty<?> deDeviceID = objectName.getKey("DeviceID");
				if (null != deDeviceID)  {

					int[] deviceIDValues = PDEVInfoEntry.parseDeviceID((String)deDeviceID.getValue());
					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);

						if ( null != entry) {
							CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber> ();
							DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, false, null, entry.getFb4(), entry.getPg(), -1);
							LinkedList<DeviceNumber> dns = callback.getReturnValue();
							callback = null;

							CIMObjectPath referenceInstanceCOP;
							CIMObjectPath newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
								objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

							DeviceNumber dn;

							while ( null != (dn=dns.poll())) {

								// The association path always takes the drive as Antecedent and
								// the volume as Dependent, whichever end the request started from.
								CIMObjectPath opSV = getReference2Instrumentation().generateObjectPath(newOP, dn);

								if (isObjectPath) {
									referenceInstanceCOP  = generateObjectPath(assocName, newOP, opSV);

									iter.add(referenceInstanceCOP);
								}
								else {
									CIMInstance referenceInstance = generateInstance(assocName, propertyList, newOP, opSV);
									iter.add(referenceInstance);
								}
							}
						}
					}
				}
			}
			else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()) ) && getReference2Instrumentation().instanceExists(objectName)) {
				//objectName = StorageVolume

				String cpvDeviceID =  (String) objectName.getKey("DeviceID").getValue();

				DeviceNumber dn = DeviceNumber.find(cpvDeviceID, device.getRMIObject());
				if (null != dn) {

					CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry> ();
					PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);

					LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
					callback = null;

					CIMObjectPath referenceInstanceCOP;
					CIMObjectPath newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
						objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

					PDEVInfoEntry pdev;
					while ( null != (pdev=pdevs.poll())) {
						if ( dn.getFb4() == pdev.getFb4() && dn.getPg() == pdev.getPg() ) {
							// The drive path for each matching entry is built here, and the volume
							// path stays as the Dependent end.
							CIMObjectPath opDiskExtent = getReference1Instrumentation().generateObjectPath(objectName,pdev);

							if (isObjectPath) {
								referenceInstanceCOP  = generateObjectPath(assocName, opDiskExtent, newOP);
								iter.add(referenceInstanceCOP);
							}
							else {
								CIMInstance referenceInstance = generateInstance(assocName, propertyList, opDiskExtent, newOP);
								iter.add(referenceInstance);

							}
						}
					}
				}
			}

		} catch (WBEMException we) {
			//Invoke iter.setException(we). Set exception and close the iterator
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th) {
			//Generate CIM Error. throw exception
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),null, th);

			//Invoke iter.setException(we). Set exception and close the iterator
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}finally {
			// Because the iterator is checked for closed first, the error paths, which close it,
			// are not then marked done.
			if (null != iter && ! iter.isClosed()) {
				iter.done();
			}
		}
	}
}
