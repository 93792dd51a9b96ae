/*
 * Turns cache changes to host groups and iSCSI ports into CIM creation and deletion indications
 * for HITACHI_AuthorizedSubject, one for each host WWN or remote iSCSI name involved.
 * processIndicationFilter sets the add and delete listening flags from subscription queries. It
 * registers this object with CacheUpdater for PORTHOSTGROUP callbacks when listening starts and
 * unregisters it when listening stops. The cache then calls cacheItemAdded, cacheItemDeleted or
 * cacheItemModified. Each gathers the affected names (for a modification, the difference between
 * the old object and a freshly looked-up one) and hands them to processIndication, which builds
 * both reference paths, wraps the association instance as an indication and delivers it through
 * mHandle.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/** 
 *  This class is the Instrumentation class for the HITACHI_AuthorizedSubject class
 * 
 */
public class AuthorizedSubjectInstrumentation extends BaseAssocInstrumentation implements CacheUpdateNotifier 
{


	/** 
	 * A protected constructor. This instrumentation class should only be
	 * instantiated by the class {@link BaseInstrumentation}. From there the
	 * singleton instantiation will take place.
	 **/
	protected AuthorizedSubjectInstrumentation()
	{
		// Reference 1 is HITACHI_AuthorizedPrivilege, reached through the Privilege property, and
		// reference 2 is HITACHI_StorageHardwareID, reached through PrivilegedElement; each class
		// and property pair is followed by the instrumentation looked up by its class name.
		super(      "HITACHI_AuthorizedSubject"        //Implementation Class
		 ,"HITACHI_AuthorizedPrivilege"     //Reference1Class
		 ,"Privilege"                       //Reference1ImplParentPropName
		 ,BaseInstrumentation.getInstrumentationInstance(
				 "com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"
		 )
				 ,"HITACHI_StorageHardwareID"            //Reference2Class
				 ,"PrivilegedElement"               //Reference2ImplChildPropName
				 ,BaseInstrumentation.getInstrumentationInstance(
						 "com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"
				 )
		);
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// With listening off, the call returns without touching the cache object.
		if( isListening() )
		{
			try 
			{
				
				// Any object that is not a PortandHostGroupInfo is cast to ISCSITargetPort below;
				// a failed cast or lookup is caught and logged by the catch at the end, so no
				// exception reaches the cache.
				AbstractBaseCommonObject theObj = (AbstractBaseCommonObject)pObj; 
				String serialNum = theObj.getSerialNumber();
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
				 //generate the objectpath, do not include host info
		        CIMObjectPath opNamespace = new CIMObjectPath(null, null, null,
		                ProviderLibs.getImplementationNamespace(), "", null);
		        IndicationHelper helper = new IndicationHelper(mHandle);
				
		        if( theObj instanceof PortandHostGroupInfo )
		        {
		        	String[] hostORiscsiNames = ((PortandHostGroupInfo)theObj).getHostWWNs();
		        	processIndication(device.getRMIObject(),
		        			theObj, 
		        			new HashSet<String>(Arrays.asList(hostORiscsiNames)),
		        			opNamespace, 
		        			helper, 
		        			true);
		        }
		        else
		        {	
		        	List<ISCSITargetPort.ISCSITarget> targets = ((ISCSITargetPort)theObj).getTargets();
		        	Set<String> rNames = new HashSet<String>();
		        	
		        	for (ISCSITargetPort.ISCSITarget target : targets) 
		        	{
		        		//do this so we can process all the iSCSI_connection_info individually
		        		for(ISCSITargetPort.RemoteiSCSIName rName : target.getRemoteNames())
		        			rNames.add(rName.getName());
		        		
						processIndication(device.getRMIObject(), 
								target,
								rNames,
								opNamespace,
								helper,
								true);
						// Cleared after each target so one target's names are not reported again
						// with the next one; e.g. targets T1 {a} and T2 {b} give two calls, with
						// {a} and then with {b}.
						rNames.clear();
					}
		        }
				
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_AuthorizedSubject added indication instance", t);
			}
		}

	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if( isListening() )
		{
			try 
			{
				
				AbstractBaseCommonObject theObj = (AbstractBaseCommonObject)pObj; 
				String serialNum = theObj.getSerialNumber();
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
		        // Unlike the add and modify paths, the deletion path carries the server host and
		        // the HITACHI_AuthorizedSubject class name.
		        CIMObjectPath opNamespace = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
		                ProviderLibs.getImplementationNamespace(), "HITACHI_AuthorizedSubject", null);
		        IndicationHelper helper = new IndicationHelper(mHandle);
				
		        if( theObj instanceof PortandHostGroupInfo )
		        {
		        	String[] hostORiscsiNames = ((PortandHostGroupInfo)theObj).getHostWWNs();
		        	processIndication(device.getRMIObject(),
		        			theObj, 
		        			new HashSet<String>(Arrays.asList(hostORiscsiNames)),
		        			opNamespace, 
		        			helper, 
		        			false);
		        }
		        else
		        {	
		        	List<ISCSITargetPort.ISCSITarget> targets = ((ISCSITargetPort)theObj).getTargets();
		        	Set<String> rNames = new HashSet<String>();
		        	
		        	for (ISCSITargetPort.ISCSITarget target : targets) 
		        	{
		        		//do this so we can process all the iSCSI_connection_info individually
		        		for(ISCSITargetPort.RemoteiSCSIName rName : target.getRemoteNames())
		        			rNames.add(rName.getName());
		        		
						processIndication(device.getRMIObject(), 
								target,
								rNames,
								opNamespace,
								helper,
								false);
						// As in cacheItemAdded, the set is emptied so each target is reported only
						// with its own remote names.
						rNames.clear();
					}
		        }
				
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_AuthorizedSubject deleted indication instance", t);
			}
		}

	}

	@Override
	/**
	 * We will handle modification events by looking for changes in the "ConnectionInfos" 
	 * on an iSCSI port or on changes in Host or iSCSI names on the host storage group or 
	 * Port storage group.
	 */
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if( isListening() )
		{
			try 
			{

		        CIMObjectPath opNamespace = new CIMObjectPath(null, null, null,
		                ProviderLibs.getImplementationNamespace(), "", null);
		        IndicationHelper helper = new IndicationHelper(mHandle);
				Set<String> prevWWNSet = new HashSet<String>();
				Set<String> newWWNSet = new HashSet<String>();
				
				// pObj is taken as the state before the change; the current state is fetched again
				// below, and indications come only from the difference between the two.
				AbstractBaseCommonObject theOldObj = (AbstractBaseCommonObject) pObj;
				String serialNum = theOldObj.getSerialNumber();
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
				if( theOldObj instanceof PortandHostGroupInfo )
				{	
					PortandHostGroupInfo phgiPrev = (PortandHostGroupInfo) theOldObj;
					List<String> tmpList = Arrays.asList(phgiPrev.getHostWWNs());
					prevWWNSet.addAll(tmpList);

					PortandHostGroupInfo phgiNew = PortandHostGroupInfo.find(serialNum,
							phgiPrev.getSystemName(),
							String.valueOf(phgiPrev.getCtrlID()),
							String.valueOf(phgiPrev.getPortID()),
							String.valueOf(phgiPrev.getHostgroupID()), null, false, null);
					
					// If the host group is no longer found, newWWNSet stays empty, so every
					// previous WWN is reported as deleted and the creation step, which would pass
					// the null phgiNew, is skipped because its set is empty.
					if( phgiNew != null )
					{
						String[] newHostWWNs = phgiNew.getHostWWNs();
						newWWNSet.addAll(Arrays.asList(newHostWWNs));
					}
					
					
					//create instances for all the new HW identifiers added
					Set<String> tmp = new HashSet<String>(newWWNSet);
					// Example: previous {A,B} and current {B,C} leave {C} here for a creation
					// indication, and the step below leaves {A} for a deletion; B is unchanged and
					// produces nothing.
					tmp.removeAll(prevWWNSet);
					if( !tmp.isEmpty() )
					{
						processIndication(device.getRMIObject(), 
								phgiNew,
								tmp,
								opNamespace,
								helper,
								true);
					}
					
					//delete instances for all the hw identifiers deleted
					tmp.clear();
					// Deletions are built from the old object and creations from the new one, so
					// each name's reference path comes from the object that holds it.
					tmp.addAll(prevWWNSet);
					tmp.removeAll(newWWNSet);
					if( !tmp.isEmpty() )
					{
						processIndication(device.getRMIObject(), 
								phgiPrev,
								tmp,
								opNamespace,
								helper,
								false);
					}
					
					
				}
				else
				{	
					
					ISCSITargetPort oldPort = (ISCSITargetPort) theOldObj;
					// The port is looked up again by its id on the same device; null means the
					// port is gone.
					ISCSITargetPort newPort = ISCSITargetPort.find(
							device.getRMIObject(),
							oldPort.getPortId());
					
					List<ISCSITargetPort.ISCSITarget> targets = oldPort.getTargets();
					// Only the old port's targets are walked, each matched to the new port by
					// target id; a target present only on the new port is not visited here.
					for (ISCSITargetPort.ISCSITarget target : targets) 
					{
						// Both sets are reused across targets, so they are emptied first to keep
						// each comparison to a single target.
						prevWWNSet.clear();
						newWWNSet.clear();
						for(ISCSITargetPort.RemoteiSCSIName rName : target.getRemoteNames())
							prevWWNSet.add(rName.getName());
						
						// A missing port or target leaves newWWNSet empty, so all old names are
						// reported deleted and no creation is attempted with the null newTarget.
						ISCSITargetPort.ISCSITarget newTarget = newPort != null ? newPort.getTarget(target.getId()) : null;
						if( newTarget != null )
						{
							for(ISCSITargetPort.RemoteiSCSIName rName : newTarget.getRemoteNames())
								newWWNSet.add(rName.getName());
						}
						
						Set<String> tmp = new HashSet<String>(newWWNSet);
						tmp.removeAll(prevWWNSet);
						if( !tmp.isEmpty() )
						{
							processIndication(device.getRMIObject(), 
									newTarget,
									tmp,
									opNamespace,
									helper,
									true);
						}
						
						//delete instances for all the hw identifiers deleted
						tmp.clear();
						tmp.addAll(prevWWNSet);
						tmp.removeAll(newWWNSet);
						if( !tmp.isEmpty() )
						{
							processIndication(device.getRMIObject(), 
									target,
									tmp,
									opNamespace,
									helper,
									false);
						}
					}
				}
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_AuthorizedSubject modified indication instance", t);
			}
		}

	}

	/**
	 * Builds the search properties from the StorageHardwareID InstanceID:
	 * ElementName and the WWN (HostWWN property) taken from its end.
	 **/
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opStorageHardwareID)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpInstanceID 
		= opStorageHardwareID.getKey("InstanceID");
		String cvInstanceID = null != cpInstanceID 
		? (String)cpInstanceID.getValue() 
				: null;

				// Without an InstanceID key the table stays empty.
				if ( null != cvInstanceID )
				{
					//HITACHI_AuthorizedPrivilege.InstanceID
					hTable.put("ElementName", cvInstanceID);
					
					// HostWWN is the part of InstanceID after the system name ("<model>.<serial>"); an
					// iSCSI name holds separators of its own.
					String[] parts = cvInstanceID.split("\\.", 3);
					// Split into at most three pieces, so dots after the second stay in the last
					// piece: "A.B.C.D" gives ["A","B","C.D"] and HostWWN "C.D"; an id with no dot
					// yields the whole id.
					String hostWWN = parts[parts.length - 1];
					//CIM_StorageHardwareID.HostWWN
					hTable.put("HostWWN", hostWWN);
				}

				return hTable;
	}//getReference1SearchProperties(CIMObjectPath)

	/**
	 * Creates a hTable with two key values, mapped to their appropriate base property names
	 * based on the passed in {@link CIMObjectPath}.
	 * @param opAuthorizedPrivilege 
	 * @return a populated {@link Hashtable}
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opAuthorizedPrivilege)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpInstanceID 
		= opAuthorizedPrivilege.getKey("InstanceID");
		String cvInstanceID = null != cpInstanceID 
		? (String)cpInstanceID.getValue() 
				: null;

				// Without an InstanceID key the table stays empty.
				if ( null != cvInstanceID )
				{
					//HITACHI_AuthorizedPrivilege.InstanceID
					hTable.put("SystemName", cvInstanceID);
					
					//CIM_StorageHardwareID.HostWWN: the host ID after the protocol controller's IDs
					String[] parts = cvInstanceID.split("\\.", 6);
					// Split into at most six pieces, the sixth keeping any further dots:
					// "a.b.c.d.e.f.g" gives HostWWN "f.g"; with fewer than five dots the text
					// after the last dot is used.
					String hostWWN = parts[parts.length - 1];
					//get WWN from InstanceID
					hTable.put("HostWWN", hostWWN);
				}

				return hTable;
	}//getReference2SearchProperties(CIMObjectPath) 


	/**
	 * Delivers a creation or deletion indication of HITACHI_AuthorizedSubject
	 * for each hardware identifier in the given set.
	 */
	private void processIndication(RMIObjectCache rmiObj,
			AbstractBaseCommonObject commonObj,
			Set<String> set2Process,
			CIMObjectPath opNamespace,
			IndicationHelper helper,
			boolean isCreateInd )
	{
		// An empty set delivers nothing.
		for(String item2Process : set2Process)
		{
			// The try sits inside the loop so a failure on one name is logged and the remaining
			// names are still delivered.
			try {
				
				// Both references are built from the same name, so each delivered association
				// joins a privilege and a hardware ID for that one WWN or iSCSI name.
				CIMObjectPath opAuthorizedPrivilege = 
					getReference1Instrumentation().generateObjectPath(opNamespace, commonObj, item2Process);
				CIMObjectPath opStorageHardwareID = 
					getReference2Instrumentation().generateObjectPath(opNamespace, rmiObj, item2Process);
				CIMInstance instAuthorizedSubject = generateInstance(opNamespace,
						null,
						opAuthorizedPrivilege,
						opStorageHardwareID);
				CIMInstance indication;
				
				if (isCreateInd)
				{
					indication = helper.createInstCreationInstance(instAuthorizedSubject);
				}

				else
				{
					indication = helper.createInstDeletionInstance(instAuthorizedSubject);
				}
				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable th) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate an HITACHI_AuthorizedSubject deleted indication instance", th);
			}
		}			

	}

	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		// The state before the change is kept so that only a transition, not every filter call,
		// registers or unregisters the callback.
		boolean oldListenState = isListening();
		// Queries are compared whole and ignoring case; any other query leaves both flags
		// unchanged, and the transition check below then does nothing.
		if( "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_AuthorizedSubject".equalsIgnoreCase(query) )
		{
			if( startListening )
			{
				setListen4InstAdd(true);
			}
			else 
			{	
				setListen4InstAdd(false);
			}
		}
		else if( "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_AuthorizedSubject".equalsIgnoreCase(query) )
		{
			if( startListening ) 
			{
				setListen4InstDel(true);
			}
			else 
			{
				setListen4InstDel(false);	
			}
		}
		// Registering only on the change from not listening to listening keeps this object from
		// being registered twice when both filters are activated; it is unregistered only once
		// isListening turns false.
		if ( !oldListenState && isListening() )
		{
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}
		else if ( oldListenState && !isListening() )
		{
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);			
		}

	}

	

}//class
