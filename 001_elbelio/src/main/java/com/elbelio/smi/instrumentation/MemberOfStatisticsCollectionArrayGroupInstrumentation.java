/*
 * Serves the association between a per-device statistics collection and its array group block
 * statistics, mostly by handing the work to the member class's enumerate. Queries that start from
 * a collection pass along search properties and leave the member instrumentation to fill the
 * caller's iterator. For reference or full enumeration they also pass a ReferenceInfo naming this
 * association, its roles and the collection path. Queries that start from a member find its device
 * and emit that device's collection directly. The two search-property methods turn a collection
 * path into the SystemName value given to the member enumeration.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MemberOfStatisticsCollectionArrayGroupInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Reference 1 is the statistics collection in the Collection role, and reference 2 is the
	 * array group statistics in the Member role.
	 */
	protected MemberOfStatisticsCollectionArrayGroupInstrumentation() {
		super(	"HITACHI_MemberOfStatisticsCollectionArrayGroup",
				"HITACHI_StatisticsCollection", "Collection",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StatisticsCollectionInstrumentation"),
				"HITACHI_BlockStatisticalDataArrayGroup", "Member",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticalDataArrayGroupInstrumentation"));
	}
	
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Set to false once the iterator has been handed to the member enumerate, so this method
		// does not call done() on an iterator that another enumerate has been given.
		boolean needToCloseIter = true;
		try {			
			if (null != assocName && "HITACHI_MemberOfStatisticsCollectionArrayGroup".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
								&& (null == role || role.equalsIgnoreCase("Collection"))
								&& (null == resultRole || resultRole.equalsIgnoreCase("Member"))) {
					// The collection's InstanceID becomes the SystemName search value; the
					// caller's property list and output mode pass through, with no ReferenceInfo,
					// so plain members are produced.
					Hashtable<String, Object> expectedValues = getReference1SearchProperties(objectName);
					if (getReference1Instrumentation().instanceExists(objectName)) {
						getReference2Instrumentation().enumerate(iter, objectName, propertyList, filterQueryLanguage,
								filterQuery, continueOnError, isObjectPath, expectedValues, null);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
								&& (null == role || role.equalsIgnoreCase("Member"))
								&& (null == resultRole || resultRole.equalsIgnoreCase("Collection"))
								&& getReference2Instrumentation().instanceExists(objectName)) {
					// A member maps back through its InstanceID key to a device, and that device's
					// collection is the only result.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					if (isObjectPath) {
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					} else {
						iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
					}
				}
			}
			//Close iterator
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
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			// Each device's enumeration writes through one PassthruIterator wrapping the caller's
			// iterator; the finally block then calls done() on the outer iterator unless an error
			// has already closed it.
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
			// The member query path carries only the class name and no keys, so narrowing is left
			// to the search properties.
			CIMObjectPath opBlockStats = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), 
					op.getNamespace(), "HITACHI_BlockStatisticalDataArrayGroup", null);
			for (RMIObjectMapping device : devices) {
				CIMObjectPath opStatsCol = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				// Results are requested as object paths, while the ReferenceInfo carries the
				// caller's propertyList and isObjectPath together with this association and both
				// roles.
				ReferenceInfo newRefInfo = new ReferenceInfo(opStatsCol, null, "Collection", "Member", propertyList, isObjectPath, this);
				// Here the search properties come from getReference2SearchProperties, which finds
				// the device's storage system name from the collection path.
				getReference2Instrumentation().enumerate(deviceIter, opBlockStats, null, null, null,
						continueOnError, true, getReference2SearchProperties(opStatsCol), newRefInfo);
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
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}
	
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStatCollection) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// For a collection whose InstanceID is X, the table maps SystemName to X unchanged; a null
		// path or a missing InstanceID key gives an empty table.
		String name = ((null != opStatCollection) && (null != opStatCollection.getKey("InstanceID")))
				? (String) opStatCollection.getKey("InstanceID").getValue()
				: null;
		if (null != name) {
			hTable.put("SystemName", name);
		}
		return hTable;
	}
	
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opBlockStat) {
		Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
		try {
			// If no device matches, the error is logged as SEVERE and an empty table is returned
			// instead of an exception.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opBlockStat, "InstanceID");
			expectedValues.put("SystemName", device.getStorageSystemName());
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Unable to find a managed device using {0}", opBlockStat);
		}
		return expectedValues;
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		boolean needToCloseIter = true;
		try {
			if (null != assocName && "HITACHI_MemberOfStatisticsCollectionArrayGroup".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StatisticsCollection")
								&& (null == role || role.equalsIgnoreCase("Collection"))
								&& getReference1Instrumentation().instanceExists(objectName)) {
					// opStorageProcessorSystem is a keyless query path for the member class, and
					// opRedundancySet copies every part of the given collection path, keys and
					// schema name included, for the ReferenceInfo.
					CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(objectName.getScheme(), 
							objectName.getHost(), objectName.getPort(), objectName.getNamespace(), 
							"HITACHI_BlockStatisticalDataArrayGroup", null);
					CIMObjectPath opRedundancySet = new CIMObjectPath(objectName.getScheme(), 
							objectName.getHost(), objectName.getPort(), objectName.getNamespace(), 
							objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
					ReferenceInfo newRefInfo = new ReferenceInfo(opRedundancySet, null, "Collection", "Member", propertyList, isObjectPath, this);
					// This branch uses the collection's InstanceID directly as SystemName, whereas
					// enumerate looks up the device's storage system name.
					Hashtable<String, Object> expectedValues = getReference1SearchProperties(objectName);
					getReference2Instrumentation().enumerate(iter, opStorageProcessorSystem, null, null, null,
							continueOnError, true, expectedValues, newRefInfo);
					needToCloseIter = false;
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_BlockStatisticalDataArrayGroup")
								&& (null == role || role.equalsIgnoreCase("Member"))
								&& getReference2Instrumentation().instanceExists(objectName)) {
					// From a member, the collection path comes from its device and the member path
					// is a part-by-part copy of the given path, giving exactly one reference.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					CIMObjectPath opRedundancySet = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(objectName.getScheme(), 
							objectName.getHost(), objectName.getPort(), objectName.getNamespace(), 
							objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
					if (isObjectPath) {
						iter.add(generateObjectPath(objectName, opRedundancySet, opStorageProcessorSystem));
					} else {
						iter.add(generateInstance(objectName, propertyList, opRedundancySet, opStorageProcessorSystem));
					}
				}
			}
			//Close iterator
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// As in the other methods, a Throwable that is not a WBEMException is wrapped as
			// CIM_ERR_FAILED before it is recorded on the iterator and rethrown.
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
