/*
 * Turns storage-system host WWNs and iSCSI remote names into HITACHI_StorageHardwareID CIM
 * instances and object paths, and sends creation and deletion indications when the cache reports
 * port, host-group or iSCSI-port changes. enumerate and getInstance serve client requests by
 * reading IDs from the shared StorageHardwareIDs registry, and both build their results through
 * generateObjectPath and generateInstance. processIndicationFilter sets the listen flags from
 * subscription queries and registers this object for cache callbacks only while it is listening.
 * The three cache callbacks then compare names against the registry's unassigned set, which
 * decides whether an indication is sent or the unassigned entry is dropped.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ISCSITargetPort.ISCSITarget;
import com.elbelio.smi.common.ISCSITargetPort.RemoteiSCSIName;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageHardwareIDs;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageHardwareIDInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier{

	/**
	 * Registry shared by every instance of this class; enumeration, lookup and the cache callbacks
	 * all read or update the same unassigned-ID sets through it.
	 */
	private static StorageHardwareIDs ids = StorageHardwareIDs.getStorageHardwareIDs();

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#BaseInstrumentation()
	 */
	protected StorageHardwareIDInstrumentation(){
		super();
	}

	/**
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemAdded(java.io.Serializable)
	 */
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Nothing is built unless a subscription is active, so a cache change with no subscribers
		// costs no CIM work.
		if(isListening()){
			try{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
							"HITACHI_StorageHardwareID", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");

				String serialNum = null;
				RMIObjectMapping device = null;
				String[] hostORiscsiNames = null;
				AbstractBaseCommonObject theObj = ((AbstractBaseCommonObject)pObj);
				serialNum = theObj.getSerialNumber();
				device = RMIObjectMapping.getRMIObjectMapping(serialNum);
				// A host-group object gives its WWNs directly; any other object is cast to an
				// iSCSI port, and the remote names of all its targets are collected.
				if(theObj instanceof PortandHostGroupInfo){
					hostORiscsiNames = ((PortandHostGroupInfo)theObj).getHostWWNs();
				}else{
					List<ISCSITarget> targets = ((ISCSITargetPort)theObj).getTargets();
					// A set merges a remote name that appears under several targets, so one
					// indication is sent per distinct name.
					Set<String> rNames = new HashSet<String>();
					for(ISCSITarget target: targets){
						for(RemoteiSCSIName rName: target.getRemoteNames()){
							rNames.add(rName.getName());
						}
					}
					hostORiscsiNames = rNames.toArray(new String[rNames.size()]);
				}
				boolean isContained;
				for(String name: hostORiscsiNames){
					// The unassigned set is fetched again on each pass, so a removal made for an
					// earlier name is already seen here.
					Set<String> idList = ids.getUnasignedStorageHardwareIDs(serialNum);
					if(null != idList){
						isContained = idList.contains(name);
					}else{
						isContained = false;
					}

					// A name already held as unassigned is only removed from that set, and no
					// creation indication is sent for it; any other name gets an InstCreation
					// indication.
					if(isContained){
						ids.removeUnassignedStorageHardwareID(serialNum, name);
					}else{
						CIMInstance sourceInstance = generateInstance(op, null, device.getRMIObject(), name);

						IndicationHelper helper = new IndicationHelper(mHandle);
						CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
						mHandle.deliverEvent(indication, null);
					}
				}
			}
			catch(Throwable t){
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageHardwareID added indication instance", t);
			}
		}
	}

	/**
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemDeleted(java.io.Serializable)
	 */
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if(isListening()){
			try{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
						"HITACHI_StorageHardwareID", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");

				String serialNum;
				RMIObjectMapping device;
				String[] hostORiscsiNames= null;
				AbstractBaseCommonObject theObj = ((AbstractBaseCommonObject)pObj);
				serialNum = theObj.getSerialNumber();
				device = RMIObjectMapping.getRMIObjectMapping(serialNum);

				// Names are gathered the same way as in cacheItemAdded, but each one gets a
				// deletion indication without any check against the unassigned set.
				if(theObj instanceof PortandHostGroupInfo){
					hostORiscsiNames = ((PortandHostGroupInfo)theObj).getHostWWNs();
				}else{
					List<ISCSITarget> targets = ((ISCSITargetPort)theObj).getTargets();
					Set<String> rNames = new HashSet<String>();
					for(ISCSITarget target: targets){
						for(RemoteiSCSIName rName: target.getRemoteNames()){
							rNames.add(rName.getName());
						}
					}
					hostORiscsiNames = rNames.toArray(new String[rNames.size()]);
				}

				for(String name: hostORiscsiNames){
					CIMInstance sourceInstance = generateInstance(op, null, device.getRMIObject(), name);

					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
				}
				catch(Throwable t){
					mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageHardwareID added indication instance", t);
				}
			}
	}

	/**
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemModified(java.io.Serializable)
	 */
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if(isListening()){
			try{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
						"HITACHI_StorageHardwareID", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");

				// pObj is the state before the change; the new state is fetched again below, and
				// the two name sets are compared.
				Set<String> prevWWNSet = new HashSet<String>();
				Set<String> newWWNSet = new HashSet<String>();

				String serialNum;
				RMIObjectMapping device;
				AbstractBaseCommonObject theObj = ((AbstractBaseCommonObject)pObj);
				serialNum = theObj.getSerialNumber();
				device = RMIObjectMapping.getRMIObjectMapping(serialNum);
				if(theObj instanceof PortandHostGroupInfo){
					PortandHostGroupInfo phgiPrev = (PortandHostGroupInfo)theObj;
					List<String> tmpList = Arrays.asList(phgiPrev.getHostWWNs());
					prevWWNSet.addAll(tmpList);

					// Looks up the current host group by the old object's controller, port and
					// host-group IDs; if it is gone, newWWNSet stays empty and every previous WWN
					// is treated as removed.
					PortandHostGroupInfo phgiNew = PortandHostGroupInfo.find(serialNum, phgiPrev.getSystemName()
												,String.valueOf(phgiPrev.getCtrlID()), String.valueOf(phgiPrev.getPortID())
												, String.valueOf(phgiPrev.getHostgroupID()),null, false, phgiPrev.getClientType());
					if(phgiNew != null){
						String[] newHostWWNs = phgiNew.getHostWWNs();
						newWWNSet.addAll(Arrays.asList(newHostWWNs));
					}
				}else{

					ISCSITargetPort oldPort = ((ISCSITargetPort)theObj);
					List<ISCSITarget> targets = oldPort.getTargets();
					for(ISCSITarget target: targets){
						for(RemoteiSCSIName rName: target.getRemoteNames()){
							prevWWNSet.add(rName.getName());
						}
					}

					// The iSCSI port is looked up again by its port ID to get its current targets
					// and remote names.
					ISCSITargetPort newPort = ISCSITargetPort.find(device.getRMIObject(), ((ISCSITargetPort)theObj).getPortId());
					targets = newPort.getTargets();
					for(ISCSITarget target: targets){
						for(RemoteiSCSIName rName: target.getRemoteNames()){
							newWWNSet.add(rName.getName());
						}
					}
				}

				// Example: previous {A,B} and new {B,C} give a deletion for A (unless A is
				// unassigned, which only drops it from that set) and a creation for C; B produces
				// nothing.
				if(isListen4InstDel()){
					Iterator<String> iterPrevWWNs = prevWWNSet.iterator();
					Set<String> idList = ids.getUnasignedStorageHardwareIDs(serialNum);
					while(iterPrevWWNs.hasNext()){
						String hostWWN = iterPrevWWNs.next();
						// Only names that left the set are handled; the continue skips the
						// indication for a name that was merely unassigned.
						if(!newWWNSet.contains(hostWWN)){
							if(null != idList && idList.contains(hostWWN)){
								ids.removeUnassignedStorageHardwareID(serialNum, hostWWN);
								continue;
							}else{
								CIMInstance sourceInstance = generateInstance(op, null, device.getRMIObject(), hostWWN);

								IndicationHelper helper = new IndicationHelper(mHandle);
								CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
								mHandle.deliverEvent(indication, null);
							}
						}
					}
				}

				if(isListen4InstAdd()){
					Iterator<String> iterNewWWNs = newWWNSet.iterator();
					while(iterNewWWNs.hasNext()){
						String hostWWN = iterNewWWNs.next();
						// Added names are not checked against the unassigned set, unlike in
						// cacheItemAdded.
						if(!prevWWNSet.contains(hostWWN)){
							CIMInstance sourceInstance = generateInstance(op, null, device.getRMIObject(), hostWWN);

							IndicationHelper helper = new IndicationHelper(mHandle);
							CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
							mHandle.deliverEvent(indication, null);
						}
					}
				}
			}
			catch(Throwable t){
				mLogger.log(Level.SEVERE, "Caught exception trying to process a HITACHI_StorageHardwareID cache item modified", t);
			}
		}
	}

	/**
	 * Enumerates the storage hardware IDs of the managed devices, adding object paths,
	 * instances or references to the given iterator.
	 *
	 * @throws WBEMException
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException{

		// Devices are narrowed by the InstanceID and SystemName values in expectedValues before
		// any IDs are read.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
				new String[]{"SystemName","InstanceID"});

		try
		{
			String expClientType = null;
			String expHostWWN = null;
			String expCtrID = null;
			String expPortID = null;
			String expDomainID = null;
			ArrayList<String> expIncluded = null;
			ArrayList<String> expExcluded = null;

			// Each filter stays null when expectedValues is null or lacks that key, and the null
			// is passed to getAllStorageHardwareIDs.
			if(null != expectedValues)
			{
				expCtrID = (String)expectedValues.get("CtrID");
				expPortID = (String)expectedValues.get("PortID");
				expDomainID = (String)expectedValues.get("DomainID");
				expClientType = (String)expectedValues.get("ClientType");
				expHostWWN = (String)expectedValues.get("HostWWN");
				expIncluded = (ArrayList<String>)expectedValues.get("Included");
				expExcluded = (ArrayList<String>)expectedValues.get("Excluded");
			}

			for(RMIObjectMapping device: devices)
			{
				Set<String> storageHardwareIDs = ids.getAllStorageHardwareIDs(device,expCtrID,expPortID,expDomainID,expHostWWN,expClientType,expIncluded,expExcluded);
				Iterator<String> idIter = storageHardwareIDs.iterator();
				while(idIter.hasNext()){
					String id = idIter.next();
					// A reference request takes priority over an object-path request; otherwise
					// full instances, trimmed to propertyList, are added.
					if(null != refInfo)
					{
						refInfo.addReference(iter, generateObjectPath(op,device.getRMIObject(), id));
					}
					else if(isObjectPath)
					{
						iter.add(generateObjectPath(op, device.getRMIObject(), id));
					}
					else
					{
						iter.add(generateInstance(op, propertyList, device.getRMIObject(), id));
					}
				}
			}

			// done() is reached only when every device was enumerated without error.
			if(null != iter)
			{
				iter.done();
			}
		}
		catch(WBEMException we)
		{
			// On failure the iterator is given the exception and closed before rethrowing, so its
			// consumer sees the error.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(Throwable th)
		{
			// Non-WBEM failures are wrapped with status code 1 and keep the original cause.
			WBEMException we = new WBEMException(1, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, java.lang.String[], java.lang.Object[])
	 */
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args)throws Exception {
		// Builds the path first, so the varargs are checked there; args must be an RMIObjectCache
		// followed by the ID string.
		CIMObjectPath retOP = generateObjectPath(op, args);
		String theID = (String)args[1];
		CIMProperty<?>[] keys = retOP.getKeys();
		// keys[0] is the single InstanceID key made by generateObjectPath; the ID string also
		// fills StorageID, Caption, Description and ElementName.
		CIMProperty<?>[] props =  {keys[0],
			new CIMProperty<String>("StorageID", CIMDataType.STRING_T, theID, false),
			new CIMProperty<Object>("IDType", CIMDataType.UINT16_T, (StorageHardwareIDs.isIDHostWWN(theID)?StorageHardwareIDs.CPV_IDTYPE:StorageHardwareIDs.CPV_iSCSIIDTYPE), false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, theID, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, theID, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, theID, false)
			};

		return (new CIMInstance(retOP, (CIMProperty<?>[])props)).filterProperties(propList);
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class, String.class}, args, "HITACHI_StorageHardwareID");
		RMIObjectCache rmiObj = (RMIObjectCache)args[0];
		String theID = (String)args[1];

		// InstanceID is the storage-system name, a dot and the ID; for example system "SYS1" and
		// ID "H1" give "SYS1.H1".
		String instanceID = rmiObj.getSMISMappingContainer().getStorageSystemName() + "." + theID;
		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true)
		};

		// Scheme, host, port, namespace and schema come from the request path; only the class name
		// and key are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageHardwareID", (CIMProperty<?>[])keys, op.getXmlSchemaName());
	}

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
	 */
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
		throws WBEMException{

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

		try{
			String instanceID = (String)op.getKeyValue("InstanceID");

			if(null != instanceID){
				// Undoes generateObjectPath: for "SYS1.H1" with ssName "SYS1", substring(4+1)
				// drops the name and the dot and leaves "H1".
				String ssName = device.getStorageSystemName();
				if(instanceID.startsWith(ssName)){
					String hostIDValue = instanceID.substring(ssName.length()+1);
					// The ID must also be known to the registry for this device; otherwise control
					// falls through to the NOT_FOUND error below.
					if(ids.isIDCreated(device, hostIDValue)){
					return generateInstance(op, propertyList, device.getRMIObject(), hostIDValue);
					}
				}
			}
		}
		catch(WBEMException we){
			throw we;
		}
		catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Could not find " + op);
	}

	/**
	 * Updates the listening state for the given indication filter query and
	 * registers or unregisters the cache update callback accordingly.
	 */
	public void processIndicationFilter(String query, boolean startListening) {

		// The earlier state is saved so the callback is registered or unregistered only when the
		// overall listening state actually changes.
		boolean oldListenState = isListening();

		// Creation queries turn on both add and modify listening; when they stop, modify listening
		// is kept on if deletion listening is still active.
		if("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageHardwareID".equalsIgnoreCase(query)){
			if(startListening){
				setListen4InstAdd(true);
				setListen4InstMod(true);
			}else{
				setListen4InstAdd(false);
				if(!isListen4InstDel()){
					setListen4InstMod(false);
				}
			}
		}else if("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageHardwareID".equalsIgnoreCase(query)){
			if(startListening){
				setListen4InstDel(true);
				setListen4InstMod(true);
			}else{
				setListen4InstDel(false);
				if(!isListen4InstAdd()){
					setListen4InstMod(false);
				}
			}
		}else if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID AND SourceInstance.IDType <> PreviousInstance.IDType".equalsIgnoreCase(query)
				||"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID AND SourceInstance.CIM_StorageHardwareID::IDType <> PreviousInstance.CIM_StorageHardwareID::IDType".equals(query)
				||"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID AND SourceInstance.StorageID <> PreviousInstance.StorageID".equals(query)
				||"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageHardwareID AND SourceInstance.CIM_StorageHardwareID::StorageID <> PreviousInstance.CIM_StorageHardwareID::StorageID".equals(query)){
			// modification queries need no change of the listening state
		}

		// Registering on the first transition and unregistering on the last keeps at most one
		// PORTHOSTGROUP callback for this object.
		if(!oldListenState
				&& isListening()){
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}else if(oldListenState
				&& !isListening()){
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}
	}

}
