package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Corresponds to the CIM object HITACHI_StoragePoolComponentArrayGroup
 */
public final class StoragePoolComponentArrayGroupInstrumentation 
extends BaseAssocInstrumentation {
	
	/**
	 * A protected constructor. 
	 */
	protected StoragePoolComponentArrayGroupInstrumentation() {
		
		// Reference 1 is the StoragePool (GroupComponent) and reference 2 is the ArrayGroup
		// (PartComponent). Both endpoint instrumentations are looked up once here.
		super(
			"HITACHI_StoragePoolComponentArrayGroup",
			"HITACHI_StoragePool", 
			"GroupComponent",
			getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
			"HITACHI_ArrayGroup",
			"PartComponent",
			getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.ArrayGroupInstrumentation")
		);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(
		final CustomCloseableIterator<?>       iter,
		final CIMObjectPath    op,
		final String[]         propertyList,
		final String           filterQueryLanguage,
		final String           filterQuery,
		final boolean          continueOnError,
		final boolean          isObjectPath,
		final Hashtable<String, Object> expectedValues,
		final ReferenceInfo refInfo) 
	throws WBEMException {
		
		try {		
			Collection<RMIObjectMapping> devices = 
				RMIObjectMapping.getAllRMIObjectMappings();
			if (!devices.isEmpty()) {
				CustomCloseableIterator<?> ant;
				// The temporary iterator's element type must match isObjectPath, because
				// getObjPath and getInstance cast each element to that type.
				if (isObjectPath) {
					ant = new CustomCloseableIterator<CIMObjectPath>();
				}
				else {
					ant = new CustomCloseableIterator<CIMInstance>();
				}
				
				// The pool path carries no keys and expectedValues is null, so every StoragePool
				// is listed.
				getReference1Instrumentation().enumerate(ant, 
					new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), 
						op.getNamespace(), getReference1ClassName(), null), 
					null, filterQueryLanguage, filterQuery, continueOnError,
					isObjectPath, null, null);
				
				// Each pool is expanded into one association per related ArrayGroup.
				if (isObjectPath) {
					getObjPath(ant, continueOnError, op, iter);
				}
				else {
					getInstance(ant, continueOnError, op, propertyList, iter);
				}
			}
			
			// Reached only when every pass completed without error.
			if( null != iter )
				iter.done();
		}
		catch (WBEMException we){
			// The iterator is flagged and closed before rethrowing, so a consumer sees the
			// failure.
			if (null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	
	 /**
	 * Get extrinsic CIMInstances
	 *
     * @param ants antecedent instances to resolve
     * @param continueOnError whether to continue on error
     * @param op the association's CIMObjectPath
     * @param propertyList properties to keep in the instances
     * @param result iterator receiving the association instances
     */
	private void getInstance(
		final CustomCloseableIterator<?> ants, 
		final boolean continueOnError, 
		final CIMObjectPath op,
		final String[] propertyList, 
		final CustomCloseableIterator<?> result) 
	throws Exception {
		// Pools form the outer loop and their related array groups the inner loop. A null
		// generated instance is skipped.
		while (ants.hasNext()) {
			CIMInstance inst = (CIMInstance)ants.next();
			
			CustomCloseableIterator<CIMInstance> deps =
				new CustomCloseableIterator<CIMInstance>();
			
			// Invoke the reference on self to get a list of dependents.
			assocEnumerate(deps, op, inst.getObjectPath(), null, null, null, 
					null, null, null, true, false, false);
			while (deps.hasNext()) {
				CIMInstance dep = (CIMInstance)deps.next();
				
				// Iterate through each dependent and add to list
				CIMInstance ret = generateInstance(op, propertyList,
						inst.getObjectPath(), dep.getObjectPath());
				if (ret != null) {
					result.add(ret);
				}
			}
		}
	}
	
	
	/**
	 * Get extrinsic CIMObjectPaths
	 *
     * @param ants antecedent object paths to resolve
     * @param continueOnError whether to continue on error
     * @param op the association's CIMObjectPath
     * @param result iterator receiving the association object paths
     */
	private void getObjPath(
		final CustomCloseableIterator<?> ants,
		final boolean continueOnError,
		final CIMObjectPath op,
		final CustomCloseableIterator<?> result) throws Exception {
		
		while (ants.hasNext()) {
			CIMObjectPath antObj = (CIMObjectPath)ants.next();
			CustomCloseableIterator<CIMObjectPath> deps = 
				new CustomCloseableIterator<CIMObjectPath>();
				
			// Invoke the reference on self to get a list of dependents.
			assocEnumerate(deps, op, antObj, null, null, null, 
					null, null, null, true, true, false);
			
			while (deps.hasNext()) {
				CIMObjectPath depObj = (CIMObjectPath)deps.next();
				
				// Iterate through each dependent and add to list
				CIMObjectPath retOP = 
					generateObjectPath(op, antObj, depObj);
				// Null paths are skipped rather than added.
				if (retOP != null) {
					result.add(retOP);
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opArrayGrp){
		Hashtable<String,Object> hTable =
			new Hashtable<String, Object>();
		
		// The path must carry DeviceID and SystemName keys. Otherwise getKey returns null and this
		// line throws NullPointerException.
		String devID = (String)opArrayGrp.getKey("DeviceID").getValue();
		String sysName = (String)opArrayGrp.getKey("SystemName").getValue();

		// The array group's DeviceID is searched as InstanceID, together with its SystemName.
		hTable.put("InstanceID", devID);
		hTable.put("SystemName", sysName);
		
		return hTable;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opStorePool){
		
		Hashtable<String,Object> hTable =
			new Hashtable<String, Object>();
		
		// The pool's InstanceID is the only search key.
		String sysName = (null != opStorePool && null != opStorePool.getKey("InstanceID"))?
				(String)opStorePool.getKey("InstanceID").getValue() : null;
				
		hTable.put("InstanceID" , sysName);
		
		return hTable;
	}
}
