/*
 * Serves the association from a storage processor system to its SCSI protocol controllers, one
 * controller per port and host group pair. Enumeration walks every managed device, and
 * PortandHostGroupInfo.getPortandHostGroupInfo pushes each record into an inner callback. The
 * callback looks up the owning controller's CHAInfo, builds both endpoint paths and adds the
 * association path or instance to a PassthruIterator wrapping the caller's iterator. The
 * search-property methods turn a key of one endpoint into search keys for the other.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceSCSIPCInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Callback that receives records one at a time; expDeviceID and expSysName are optional
	 * filters, and null disables each filter.
	 */
	private class CallbackHandler <E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E> {
		String expDeviceID = null;
		private String expSysName = null;
		
		protected CallbackHandler (
				CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, 
				String[] propertyList, String expSysName, String expDeviceID
		){
			super(iter, isObjectPath, refInfo, op, propertyList);
			this.expSysName = expSysName;
			this.expDeviceID = expDeviceID;
		}
		
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					PortandHostGroupInfo phgi = item;
					// The keys are built as "port.hostgroup" and "system.controller"; for example,
					// port 3 with host group 12 gives "3.12". Both comparisons ignore case.
					String spcDeviceID = phgi.getPortID() +"."+ phgi.getHostgroupID();
					String spcSysName = phgi.getSystemName() +"."+ phgi.getCtrlID();
					if (null == expDeviceID || expDeviceID.equalsIgnoreCase(spcDeviceID)) {
						if(null == expSysName || expSysName.equalsIgnoreCase(spcSysName)){
							// The device is looked up by the record's own serial number rather
							// than being passed in from the enumeration loop.
							RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(phgi.getSerialNumber());
							CHAInfo t = CHAInfo.find(phgi.getCtrlID(), device.getRMIObject());
							device = null;
							
							CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(mOP, t);
							t = null;
							CIMObjectPath opSCSIProtocolController = getReference2Instrumentation().generateObjectPath(mOP, phgi);
							
							if (mIsObjectPath) {
								mIter.add(generateObjectPath(mOP, 
										opStorageProcessorSystem, 
										opSCSIProtocolController));
							} else {
								mIter.add(generateInstance(mOP, mPropertyList, 
										opStorageProcessorSystem, 
										opSCSIProtocolController));
							}
						}
					}
				} catch (Throwable thrown) {
					// Per-item errors do not propagate out of the callback; they are recorded on
					// the iterator, which is then closed.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	protected StorageProcessorSystemDeviceSCSIPCInstrumentation() {
		super("HITACHI_StorageProcessorSystemDeviceSCSIPC",
				"HITACHI_StorageProcessorSystem", 
				"GroupComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
				"HITACHI_SCSIProtocolController",
				"PartComponent",
				getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
			String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo)
	throws WBEMException
	{
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// Every per-device callback writes into this one wrapper around iter.
		PassthruIterator<?> deviceIter = new PassthruIterator<>(iter); 
        try {
			for (RMIObjectMapping device : devices) {
				// Both filters are null, so every record from every device is emitted.
				CallbackHandler<PortandHostGroupInfo> callback = 
					new CallbackHandler<PortandHostGroupInfo>(
							deviceIter, isObjectPath, refInfo, op, propertyList,
							null, null
					);
				// continueOnError is forwarded so the producer decides whether a failing record
				// ends the walk.
				PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, device.getStorageSystemName(), false, continueOnError);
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
			// Runs after success and after the catch blocks, but marks the iterator done only if
			// an error has not already closed it.
			if ((null != iter) && (!iter.isClosed())) {				
				iter.done();
			}
		}
	}
	
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opSCSIPC) {
		Hashtable <String, Object> hTable = new Hashtable <String, Object>();			
		String name = ((null != opSCSIPC) && (null != opSCSIPC.getKey("SystemName"))) ? 
				(String) opSCSIPC.getKey("SystemName").getValue() : 
					null;
		// Hashtable rejects null values
		if (null != name) {
			hTable.put("Name", name);
			hTable.put("ElementName", name);
		}
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageProcessorSystem) {
		Hashtable <String, Object> hTable = new Hashtable <String, Object>();		
		String sysName = ((null != opStorageProcessorSystem) && (null != opStorageProcessorSystem.getKey("Name"))) ?
				(String) opStorageProcessorSystem.getKey("Name").getValue() :
					null;
		if (null != sysName) {
			hTable.put("ElementName", sysName);
			hTable.put("SystemName", sysName);
		}
		return hTable;
	}
}
