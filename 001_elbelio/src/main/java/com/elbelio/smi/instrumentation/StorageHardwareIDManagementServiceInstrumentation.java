package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageHardwareIDs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Exposes one HITACHI_StorageHardwareIDManagementService instance per managed storage system and
 * implements CreateStorageHardwareID and DeleteStorageHardwareID. Method outcomes are return codes
 * (0 success, 4 failed, 5 invalid parameter, 4096, 4097); unexpected errors are thrown as
 * CIM_ERR_FAILED.
 */
public class StorageHardwareIDManagementServiceInstrumentation extends
		BaseInstrumentation {
	

	/** Used by methods  */
	private static final int MRV_ID_ALREADY_CREATED = 4096;
	/** Used by methods */
	private static final int MRV_INVALID_IDTYPE = 4097;
	/** Used by several methods */
	private static final int MRV_INVALID_PARAMETER = 0x05;
	/** Used by methods */
	private static final int MRV_FAILED = 0x04;
	/** Used by several methods */
	private static final int MRV_SUCCESS = 0x00;

	/** This services's name, ONLY this one is supported */
	private static final String SERVICE_NAME = 
		"HITACHI_StorageHardwareIDManagementService".substring(
						"HITACHI_".length());

	

	/** Instrumentation for the StorageHardwareID instances managed by this service */
	private final StorageHardwareIDInstrumentation mStorageHardwareIDInstrumentation;


	/**
	 * A protected constructor. 
	 */
	protected StorageHardwareIDManagementServiceInstrumentation() {

		// Looked up once, so create and delete share the same StorageHardwareID instrumentation
		// for paths, instances and the listener check.
		mStorageHardwareIDInstrumentation = (StorageHardwareIDInstrumentation) 
		getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation");
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath    op,
			String[]         propertyList,
			String           filterQueryLanguage,
			String           filterQuery,
			boolean          continueOnError,
			boolean          isObjectPath,
			Hashtable<String, Object>  expectedValues, ReferenceInfo refInfo)
	throws WBEMException {
		
		//Parse expectedValues for any devices we are trying to enumerate on
		List<RMIObjectMapping> devices = 
			ProviderLibs.getManagedDevices(op, 
					"SystemName", expectedValues);
		try{
			// An empty device list adds nothing and still reaches done().
			for (RMIObjectMapping device : devices){
				// A non-null refInfo takes precedence over isObjectPath; references are routed
				// through it instead of being added directly.
				if (null != refInfo)
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				else if (isObjectPath)
					iter.add(generateObjectPath(op, device.getRMIObject()));
				else
					iter.add(generateInstance(op, propertyList, 
							device.getRMIObject()));
			}
		}
		catch (WBEMException we){
			// The iterator is flagged and closed before rethrowing, so a consumer sees the failure
			// rather than a silently short result.
			if (null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th){
			// Anything other than a WBEMException is wrapped as CIM_ERR_FAILED with the original
			// as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		
		// Reached only when every device was added without error.
		if( null != iter )
			iter.done();
	}


	/**
	 * This extrinsic method creates a StorageHardwareID for the given
	 * StorageID and, if a Setting is passed, associates it with that
	 * client setting.
	 * 
	 * @param   pOp	The virtual CIMObjectPath used to get the mapped rmi object.
	 * @param   pInArgs Array of input parameters for method.
	 * @param   pOutArgs Array of output parameters for method.
	 * 
	 * @return  An integer value representing the status of the call.
	 * 
	 * @exception WBEMException If some error occurs.
	 */
	private UnsignedInteger32 extrinsic_CreateStorageHardwareID(
			final CIMObjectPath        pOp,
			final CIMArgument<?>[] pInArgs,
			final CIMArgument<?>[]     pOutArgs
	)
	throws WBEMException {
		
		//Parse the given CIMObjectPath for the device it maps to.
		RMIObjectMapping device = 
			ProviderLibs.getManagedDeviceFromObjectPath(pOp, 
					"SystemName");
		
		// Arguments are collected first and validated after the loop, so their order in pInArgs
		// does not matter. Any Throwable inside, including a ClassCastException from a wrongly
		// typed argument value, becomes CIM_ERR_FAILED.
		try{
			String  storageID  = null;
			CIMObjectPath                 opSetting  = null;
			// Without an IDType argument the ID is treated as a WWN.
			boolean         isScsi = false;

			// Get the input arguments...
			for (CIMArgument<?> arg : pInArgs){
				// Null entries in pInArgs are skipped.
				if (null == arg)
					continue;
				String argName = arg.getName();
				// Which argument is this?
				if ( "ElementName".equalsIgnoreCase(argName) )
					continue;// no mapping possible
				else if ( "StorageID".equalsIgnoreCase(argName) )
					storageID = (String)arg.getValue();
				else if ( "IDType".equalsIgnoreCase(argName) ){
					// check for WWN
					UnsignedInteger16 iDType = (UnsignedInteger16) arg.getValue();
					// Only the two supported IDType values pass. Any other value, including null,
					// returns 4097 immediately.
					if (StorageHardwareIDs.CPV_IDTYPE.equals(iDType))
						isScsi = false;
					// Check for iSCSI
					else if (StorageHardwareIDs.CPV_iSCSIIDTYPE.equals(iDType))
						isScsi = true;
					else{
						mLogger.log(Level.SEVERE, "{0} value of {1} is not supported. Only supported values are {2} & {3}. Returning {4} (invalid ID Type) ", 
								new Object[] {"IDType", iDType, StorageHardwareIDs.CPV_IDTYPE, 
								StorageHardwareIDs.CPV_iSCSIIDTYPE, MRV_INVALID_IDTYPE});
						return new UnsignedInteger32(MRV_INVALID_IDTYPE);
					}
				}
				else if ( "OtherIDType".equalsIgnoreCase(argName) ){
					// OtherIDType is accepted only when its value is null.
					if(null != arg.getValue()){
						mLogger.info("Non-null \"OtherIDType\" Parameter not supported.\nReturning value of " +
								MRV_INVALID_IDTYPE + " (invalid ID Type) ");
						return new UnsignedInteger32(MRV_INVALID_IDTYPE);
					}
				}
				// Is there a a ClientSetting specified to associate the WWN to?
				else if ( "Setting".equalsIgnoreCase(argName) )
					opSetting = (CIMObjectPath)arg.getValue();
				else{
					// Any argument name not listed above rejects the call with 5.
					mLogger.info ("Parameter "+argName+" is npt a valid "+
							"Parameter for method "+
							"createStorageHardwareID"
							+"\nReturning value of "+MRV_INVALID_PARAMETER+
							" (invalid parameter) ");
					return new UnsignedInteger32(MRV_INVALID_PARAMETER);
				}
			}

			// Check out the storageID
			if (null == storageID){
				// StorageID is the only required argument.
				mLogger.info("Parameter StorageID is required for method "+
						"createStorageHardwareID"+"\n"+
						"Returning value of "+MRV_INVALID_PARAMETER+" (invalid parameter) ");
				return new UnsignedInteger32(MRV_INVALID_PARAMETER);
			}
			if (false == isScsi){
				// WWNs are upper-cased before validation, the duplicate check and storage, so WWNs
				// differing only in letter case count as the same ID. iSCSI names are kept as
				// given.
				storageID = storageID.toUpperCase();
				if (!StorageHardwareIDs.isIDHostWWN(storageID)){
					mLogger.log(Level.SEVERE, "{0} is not a valid Host WWN. Returning value of {1} (invalid parameter)", 
							new Object[] {storageID, MRV_INVALID_PARAMETER});
					return new UnsignedInteger32(MRV_INVALID_PARAMETER);
				}
			}
			// Check out for iSCSi Name
			else if (!StorageHardwareIDs.isIDiSCSIName(storageID)){
				mLogger.log(Level.SEVERE, "{0} is not a valid iSCSI Name. Returning value of {1} (invalid parameter)", 
						new Object[] {storageID, MRV_INVALID_PARAMETER});
				return new UnsignedInteger32(MRV_INVALID_PARAMETER);
			}

			// Does a StorageHardwareID already exist?
			if (StorageHardwareIDs.getStorageHardwareIDs().isIDCreated(
					device, storageID)){
				// An existing ID for this device yields 4096 and changes nothing.
				mLogger.info("Cannot create a StorageHardwareID with StorageID value of " + storageID+ 
						"because one already exists"+"\nReturning value of " + 
						MRV_ID_ALREADY_CREATED + " (ID already created) ");
				return new UnsignedInteger32(MRV_ID_ALREADY_CREATED);
			}
			// Create the Unassociated StorageHardwareID
			CIMObjectPath opStorageHardwareID = 
				mStorageHardwareIDInstrumentation.generateObjectPath(
						pOp, 
						device.getRMIObject(),
						storageID);

			// May need to associate the WWN with an existing ClientSetting
			if (null != opSetting) {
				// Associate
				ElementStorageClientSettingDataStorageHardwareIDInstrumentation assocInst = 
					(ElementStorageClientSettingDataStorageHardwareIDInstrumentation) 
					getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.ElementStorageClientSettingDataStorageHardwareIDInstrumentation");
				// The setting is identified only by its InstanceID key. A path without that key
				// aborts the call as CIM_ERR_FAILED before anything is stored.
				CIMProperty<?> cvValue = opSetting.getKey("InstanceID");
				if (cvValue == null){
					throw new WBEMException(
							"Unable to get ElementStorageClientSettingDataStorageHardwareID instrumentation.");
				}
				String clientSettingID =  (String)cvValue.getValue();
				// The association is recorded before the ID is added to the unassigned list, so a
				// failure here leaves no unassigned ID behind.
				assocInst.addAssociatedHardwareID(device.getRMIObject(), storageID, clientSettingID);
			}

			// Success, assign out parameter
			pOutArgs[0] = new CIMArgument("HardwareID", new CIMDataType("HITACHI_StorageHardwareID"), 
					opStorageHardwareID);
			
			// Add to controller
			StorageHardwareIDs.getStorageHardwareIDs().addUnassignedStorageHardwareID(device.getSerialNumber(), storageID);
			// Built only when the StorageHardwareID instrumentation reports creation listeners,
			// and only after the ID is stored.
			if(mStorageHardwareIDInstrumentation.isListen4InstAdd()){
				CIMInstance sourceInstance = mStorageHardwareIDInstrumentation.generateInstance(opStorageHardwareID, null,device.getRMIObject(), storageID);
				// Deliver an instance creation indication to listeners
				IndicationHelper	helper = new IndicationHelper(mHandle);
				CIMInstance 		indication = helper.createInstCreationInstance(sourceInstance);

				mHandle.deliverEvent(indication, null);
			}
		}
		catch (Throwable th){
			// The out argument may already be set when a later step fails here.
			mLogger.log(Level.SEVERE,"Caught exception trying to invoke method "+
					"createStorageHardwareID", th);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached only when every step above completed.
		return new UnsignedInteger32(MRV_SUCCESS);
	}


	/**
	 * This extrinsic method deletes the specified StorageHardwareID
	 * if it is not mapped.
	 * @param   pOp	The virtual CIMObjectPath used to get the mapped rmi object.
	 * @param   pInArgs Array of input parameters for method.
	 * @param   pOutArgs Array of output parameters for method.
	 * 
	 * @return  An integer value representing the status of the call.
	 */
	private UnsignedInteger32 extrinsic_DeleteStorageHardwareID(
			final CIMObjectPath        pOp,
			final CIMArgument<?>[] pInArgs,
			final CIMArgument<?>[]     pOutArgs
	)
	throws WBEMException {
		
		//Parse the given CIMObjectPath for the device it maps to.
		RMIObjectMapping device = 
			ProviderLibs.getManagedDeviceFromObjectPath(pOp, 
					"SystemName");
		
		try{
			UnsignedInteger32 ret;
			CIMObjectPath opHardwareID = null;
			// Get the input arguments...
			for (CIMArgument<?> arg : pInArgs){
				// Null entries are skipped. Any other argument name returns 5. If HardwareID
				// appears more than once, the last one wins.
				if (null == arg)
					continue;
				// Which argument is this?
				if( ! "HardwareID".equalsIgnoreCase(arg.getName()) ){
					mLogger.log(
							Level.SEVERE, 
							"Invalid argument, {0}, passed to function", 
							arg);
					return ProviderConstants.UINT32_FIVE;
				}
				opHardwareID = (CIMObjectPath)arg.getValue();
			}
			
			if (null != opHardwareID) {
				// InstanceID is expected to be the storage system name, one separator character,
				// then the storage ID.
				String cvInstanceID = (String)opHardwareID.getKeyValue("InstanceID");
				// Does the Storage System name match our storage instance name?
				String sysName = device.getStorageSystemName();
				// A missing InstanceID, or one from another storage system, returns 4096 (instance
				// not found).
				if (null == cvInstanceID || !cvInstanceID.startsWith(sysName)){
					mLogger.log(Level.SEVERE, "StorageHardwareID with instanceID of \"{0}\" cannot be deleted because " +
							"the StorageSystem name of the instanceID does not match the actual name \"{1}\". " +
							"Returning value of {2} (instance not found)", 
						new Object[] {cvInstanceID, sysName, ProviderConstants.UINT32_4096});
					return ProviderConstants.UINT32_4096;
				}
				// check for unassociated storageID
				String id = cvInstanceID.substring(sysName.length()+1);
				// Runs before removal, so a mapped ID stays intact and 4 is returned.
				if (StorageHardwareIDs.getStorageHardwareIDs().isIDAssigned(device, id)){
					mLogger.severe("StorageHardwareID with instanceID of \""+cvInstanceID+"\" "+
							"cannot be deleted because it is mapped."+"\n"+
							"Returning value "+MRV_FAILED+" (Failed)");
					return new UnsignedInteger32(MRV_FAILED);
				}
				// Remove the unassigned ID; fails if it does not exist
				if (!StorageHardwareIDs.getStorageHardwareIDs().
						removeUnassignedStorageHardwareID(device.getSerialNumber(), id)){
					// A failed removal means no such unassigned ID exists. Nothing has been
					// changed at this point.
					mLogger.info("StorageHardwareID with instanceID of \"" +cvInstanceID+"\" "+
							"cannot be deleted because it "+
							"does not exists."+
							"\n" +"Returning value of " + 
							ProviderConstants.UINT32_4096 + " (instance not found) ");
					return ProviderConstants.UINT32_4096;
				}
				ElementStorageClientSettingDataStorageHardwareIDInstrumentation assocInst = 
					(ElementStorageClientSettingDataStorageHardwareIDInstrumentation) 
					getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.ElementStorageClientSettingDataStorageHardwareIDInstrumentation");
				// The association is dropped only after the ID itself was removed.
				assocInst.removeAssociatedHardwareID(id);
				// The deletion indication is sent while a deletion filter is active.
				if(mStorageHardwareIDInstrumentation.isListen4InstDel()){
					CIMInstance sourceInstance = mStorageHardwareIDInstrumentation.generateInstance(pOp, null,device.getRMIObject(),id);
					// Deliver an instance deletion indication to listeners
					IndicationHelper	helper = new IndicationHelper(mHandle);
					CIMInstance 		indication = helper.createInstDeletionInstance(sourceInstance);

					mHandle.deliverEvent(indication, null);
				}
				ret = ProviderConstants.UINT32_ZED;
			}
			else{
				// A call with no HardwareID argument, or only null entries, returns 5 rather than
				// throwing.
				mLogger.log(Level.SEVERE, "{0} parameter missing", "HardwareID");
				ret = ProviderConstants.UINT32_FIVE;
			}
			
			return ret;
		} catch (Throwable th) {
			// Every failure, WBEMException included, is rewrapped as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,th);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public CIMInstance generateInstance(
			final CIMObjectPath       op,
			final String[]        propertyList,
			final Object...        o
	) throws WBEMException {
		
		try{
			// Keys come only from generateObjectPath, so o must start with the device's
			// RMIObjectCache. op contributes only scheme, host, port and namespace.
			CIMObjectPath retOP = generateObjectPath(op, o);

			final ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
			ProviderLibs.addKeysToProperties(retOP.getKeys(), props);

			// The remaining properties are fixed values, identical for every storage system.
			props.add(new CIMProperty<String>("StartMode", 
					CIMDataType.STRING_T, "Automatic", false));
			props.add(new CIMProperty<Boolean>("Started", 
					CIMDataType.BOOLEAN_T, new Boolean(true), false));
			props.add(new CIMProperty<UnsignedInteger16>("EnabledState", 
					CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
			props.add(new CIMProperty<UnsignedInteger16>("RequestedState", 
					CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
			props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", 
					CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
			// OperationalStatus and StatusDescriptions stay paired: the single value 2 goes with
			// the OK description.
			props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", 
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false));
			props.add(new CIMProperty<String[]>("StatusDescriptions", 
					CIMDataType.STRING_ARRAY_T, 
					new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));
			props.add(new CIMProperty<UnsignedInteger16>("HealthState", 
					CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
			// SERVICE_NAME is the class name minus its 8-character "HITACHI_" prefix, i.e.
			// "StorageHardwareIDManagementService". The same string is the Name key.
			props.add(new CIMProperty<String>("Caption", 
					CIMDataType.STRING_T, SERVICE_NAME, false));
			props.add(new CIMProperty<String>("Description", 
					CIMDataType.STRING_T, SERVICE_NAME, false));
			props.add(new CIMProperty<String>("ElementName", 
					CIMDataType.STRING_T, SERVICE_NAME, false));

			CIMInstance ci = new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()]));
			return ci.filterProperties(propertyList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,th);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(
			final CIMObjectPath      pTemplate,
			final Object ... o
	)
	throws Exception{
		
		// The first variadic argument must be the device's RMIObjectCache. It is checked before
		// the cast below.
		ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, o,
				"HITACHI_StorageHardwareIDManagementService");
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];
		
		String name = null;
		// A failed lookup is wrapped as CIM_ERR_FAILED with the original as cause.
		try {
			name = rmiObj.getSMISMappingContainer().getStorageSystemName();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e);
		}

		// Four keys identify the service. Only SystemName varies by storage system; the others are
		// constant.
		CIMProperty<?>[] keys = { 
				new CIMProperty<String>("CreationClassName", 
						CIMDataType.STRING_T, "HITACHI_StorageHardwareIDManagementService", true),
						new CIMProperty<String>("Name",
								CIMDataType.STRING_T, SERVICE_NAME, true),
								new CIMProperty<String>("SystemCreationClassName", 
										CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
										new CIMProperty<String>("SystemName",
												CIMDataType.STRING_T, name, true)
		};

		// Scheme, host, port, namespace and XML schema name come from the template. The class name
		// is always fixed, whatever class the template names.
		return new CIMObjectPath(pTemplate.getScheme(),
				pTemplate.getHost(), pTemplate.getPort(),
				pTemplate.getNamespace(), "HITACHI_StorageHardwareIDManagementService",
				keys, pTemplate.getXmlSchemaName());
	}


	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(
			final CIMObjectPath    op,
			final String[]     propertyList
	) throws WBEMException {
		
		//Parse the given CIMObjectPath for the device it maps to.
		RMIObjectMapping device = 
			ProviderLibs.getManagedDeviceFromObjectPath(op, 
					"SystemName");
		
		// Each key must be present and match exactly (case-sensitive). Any mismatch is
		// CIM_ERR_INVALID_CLASS.
		try {
			String ccName = 
				( null != op.getKey("CreationClassName") ?
						(String) op.getKey("CreationClassName").getValue() : null);
			if (null == ccName || !ccName.equals("HITACHI_StorageHardwareIDManagementService")) 
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, op.toString());
			String sccName = 
				( null != op.getKey("SystemCreationClassName") ?
						(String) op.getKey("SystemCreationClassName").getValue() : null);
			if (null == sccName || !sccName.equals("HITACHI_StorageSystem")) 
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, op.toString());
			String name = 
				( null != op.getKey("Name") ?
						(String) op.getKey("Name").getValue() : null);
			if (null == name || !name.equals(SERVICE_NAME)) 
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, op.toString());
			// SystemName must equal the name of the device the path resolved to.
			String ssName = device.getStorageSystemName();
			String sysNameVal = 
				(null != op.getKey("SystemName") && null != op.getKey("SystemName").getValue() ?
						(String) op.getKey("SystemName").getValue() : null);
			if (null == sysNameVal || !sysNameVal.equals(ssName))
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, op.toString());
			return this.generateInstance(op, propertyList, device.getRMIObject());
		}
		catch (WBEMException we){
			// Rethrown unchanged so the INVALID_CLASS code is not rewrapped as CIM_ERR_FAILED.
			throw we;
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,th);
		}
	}



	/**
	 * All methods within a service's instrumentation class pass through this one.
	 * This method dispatches to the extrinsic method named by pMethodName
	 * and returns its result to the caller. 
	 * 
	 * @param pOp CIMObjectPath of the service the method is invoked on.
	 * @param pMethodName String holding the method name to be invoked.
	 * @param pInArgs CIMArgument array containing all of the in parameters.
	 * @param pOutArgs CIMArgument array containing all of the out parameters. 
	 * 
	 * @return Object return value of the method.
	 * 
	 * @throws WBEMException Error; i.e. no such method, incorrect args and so forth.
	 */
	public Object invokeMethod(
			final CIMObjectPath            pOp,
			final String                   pMethodName,
			final CIMArgument<?>[]         pInArgs,
			final CIMArgument<?>[]         pOutArgs
	) throws WBEMException {
		
		Object oRet = null;

		// Method names match case-insensitively. The extrinsic's return code is passed back as the
		// result.
		if ("createStorageHardwareID".equalsIgnoreCase(pMethodName)) {
			oRet = extrinsic_CreateStorageHardwareID(pOp, pInArgs, pOutArgs);
		}
		else if ("deleteStorageHardwareID".equalsIgnoreCase(pMethodName)) {
			oRet = extrinsic_DeleteStorageHardwareID(pOp, pInArgs, pOutArgs);
		}
		else {
			// Unknown names throw CIM_ERR_METHOD_NOT_FOUND instead of returning a code.
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
					pOp.getObjectName() + " does not support the method: " + pMethodName);
		}
		return oRet;
	}

} // StorageHardwareIDManagementServiceInstrumentation
