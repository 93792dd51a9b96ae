/*
 * Serves the association between a storage processor system and its SCSI protocol endpoints.
 * Enumeration gives each managed device's OPEN-type FC ports to an FCPortCallbackHandler, which
 * also receives this instrumentation and emits results into a PassthruIterator wrapping the
 * caller's iterator. Errors close the iterator and are rethrown; the finally block marks the
 * iterator done only if it is still open. The search-property methods map a key of one endpoint
 * onto keys of the other.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCPortCallbackHandler;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceSCSIPEInstrumentation extends BaseAssocInstrumentation {

	protected StorageProcessorSystemDeviceSCSIPEInstrumentation() {
		super("HITACHI_StorageProcessorSystemDeviceSCSIProtocolEndpoint",
				"HITACHI_StorageProcessorSystem", 
				"GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
				"HITACHI_SCSIProtocolEndpoint",
				"PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo)
	throws WBEMException	
	{
        try {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            for (RMIObjectMapping device : devices) {
                // A new handler per device shares the one wrapped iterator and requests only OPEN
                // ports.
                FCPortCallbackHandler<FCPort> callback = 
                    new FCPortCallbackHandler<FCPort>(deviceIter, isObjectPath, refInfo, op, propertyList, FCPort.PortTypeRequested.OPEN, this);
                // The fourth argument is true only for a non-empty property list; a null list and
                // an empty list both give false.
                FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, !((null == propertyList) || (0 == propertyList.length)), null, null);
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
			// Skips done() when an error path has already closed the iterator.
			if ((null != iter) && (!iter.isClosed())) {
				iter.done();
			}
		}
	}
	
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opSCSIPE) {
		Hashtable <String, Object> hTable = new Hashtable <String, Object>();
		
		CIMProperty<?> cpSystemName = (null != opSCSIPE) ? opSCSIPE.getKey("SystemName") : null;
		String cvSystemName = (null != cpSystemName)? 
				(String) cpSystemName.getValue() : 
					null;
		
		if(null != cvSystemName){
			hTable.put("Name", cvSystemName);
			hTable.put("SystemName", cvSystemName);
		}
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageProcessorSystem) {
		Hashtable <String, Object> hTable = new Hashtable <String, Object>();
		
		CIMProperty<?> cpName = (null != opStorageProcessorSystem)? opStorageProcessorSystem.getKey("Name") : null;
		String cvName = ((null != cpName)) ? 
				(String) cpName.getValue() : 
					null;
		
		if(null != cvName){
			hTable.put("SystemName", cvName);
		}
		
		return hTable;		
	}
}
