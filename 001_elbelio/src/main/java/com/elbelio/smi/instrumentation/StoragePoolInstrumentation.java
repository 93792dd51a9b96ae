/*
 * Serves the storage pool CIM class for the WBEM server, where each ChassisArrayGroup read from a
 * managed device becomes one pool instance or object path, keyed by system name, chassis and array
 * group. enumerate resolves the devices and any association filters, then hands each device to
 * ChassisArrayGroup.getChassisArrayGroup. Those results flow back through CallbackHandler into
 * generateObjectPath or generateInstance and onto the caller's iterator. invokeMethod dispatches
 * the GetSupportedSizes and GetSupportedSizeRange extrinsic methods. processIndicationFilter sets
 * the listen flags and registers this object with CacheUpdater, so cache changes come back through
 * the cacheItem methods as delivered indications.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * Acts as both the instance provider and a CacheUpdateNotifier; the notifier callbacks do work
 * only while isListening() is true, which processIndicationFilter controls.
 */
public class StoragePoolInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Input argument name matched case-insensitively in GetSupportedSizeRange; only the value 3
	 * passes validation there.
	 */
	protected static final String CAN_GETSUPPORTEDSIZERANGE_ELEMENTTYPE = "ElementType";
	/**
	 * Name of the single output argument written by GetSupportedSizes.
	 */
	protected static final String CAN_GETSUPPORTEDSIZERANGE_SIZES = "Sizes";

	/**
	 * Turns one cached ChassisArrayGroup into a creation or deletion indication. A path with the
	 * server host and implementation namespace is built, generateInstance replaces its keys with
	 * the pool's own InstanceID key, and IndicationHelper wraps the instance before delivery
	 * through the shared handle. Only ADD and DELETE are accepted; any other type throws a
	 * WBEMException before anything is delivered.
	 */
	protected static <T extends Serializable> void generateIndication(BaseInstrumentation inst, CacheUpdateType type, T pObj) throws Exception {
		// CIM_InstCreation/CIM_InstDeletion
		java.lang.String pNameSpace = com.ws.wbem.jserver.JServerProperties.getServerHost();
		javax.cim.CIMObjectPath op = new javax.cim.CIMObjectPath(null,
	            pNameSpace,
	            null,
	            ProviderLibs.getImplementationNamespace(),
	            "HITACHI_StoragePool",
	            null,
	            "http://schemas.storage.example/wbem/wsman/1/vsp");
		javax.cim.CIMInstance sourceInstance = inst.generateInstance(op, (String[]) null, pObj);

		com.elbelio.smi.common.IndicationHelper helper = new com.elbelio.smi.common.IndicationHelper(mHandle);
		javax.cim.CIMInstance indication;
		switch (type) {
			case ADD:
				indication = helper.createInstCreationInstance(sourceInstance);
				break;
			case DELETE:
				indication = helper.createInstDeletionInstance(sourceInstance);
				break;
			default:
				// Modification is built in cacheItemModified instead, because it needs both a
				// previous and a current instance.
				throw new WBEMException("Function doe not work with modify");
		}
		mHandle.deliverEvent(indication, null);
	}

        /**
         * Builds the PoolID string, which generateInstance also reuses for Name, Caption,
         * Description and ElementName. Example: system name SYS1, chassis 1 and parity group 2
         * give StoragePool:SYS1.1-2.
         */
        public static String getPoolID(ChassisArrayGroup cag) throws Exception {
		// PoolID = "StoragePool:" + storage system name + "." + chassis + "-" + parity group
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
		String ret="StoragePool:"+device.getStorageSystemName()+"."+cag.getChassis()+"-"+cag.getPg();
		return ret;
        }

	/**
	 * Called by CacheUpdater once registered. Any failure, including a cast failure for an object
	 * that is not a pool, is caught as a Throwable and logged, so nothing propagates back to the
	 * caller.
	 */
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		if (isListening()) {
			try {
				generateIndication(this, CacheUpdateType.ADD, pObj);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StoragePool added indication instance", t);
			}
		}
	}

	/**
	 * Same pattern as cacheItemAdded, producing a deletion indication for the pool that left the
	 * cache.
	 */
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListening()) {
			try {
				generateIndication(this, CacheUpdateType.DELETE, pObj);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StoragePool deleted indication instance", t);
			}
		}
	}

	/**
	 * Builds a modification indication from two instances. The previous one comes from the cached
	 * object passed in, and the current one from a fresh lookup on the device by chassis array ID.
	 * If that lookup finds nothing, only a log entry is written and no indication is sent.
	 */
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListening()) {
			try {
				// Previous
	                        java.lang.String pNameSpace = com.ws.wbem.jserver.JServerProperties.getServerHost();
	                        javax.cim.CIMObjectPath op = new javax.cim.CIMObjectPath(null,
	                                     pNameSpace,
	                                     null,
	                                     ProviderLibs.getImplementationNamespace(),
	                                     "HITACHI_StoragePool",
	                                     null,
	                                     "http://schemas.storage.example/wbem/wsman/1/vsp");
	                    	// Generated from pObj before the lookup, so it reflects the cached
	                    	// state rather than the device's current state.
	                    	javax.cim.CIMInstance prevInstance = generateInstance(op, (String []) null, pObj);

				// New
				ChassisArrayGroup cag = (ChassisArrayGroup) pObj;
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
				ChassisArrayGroup newInst = ChassisArrayGroup.find(device.getRMIObject(), false, cag.getChassisArrayID());
				if (null != newInst) {
					javax.cim.CIMInstance sourceInstance = generateInstance(op, (String []) null, newInst);

					// Notify
					com.elbelio.smi.common.IndicationHelper helper = new com.elbelio.smi.common.IndicationHelper(mHandle);
					// Argument order is the current instance first, then the previous instance.
					javax.cim.CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
					mHandle.deliverEvent(indication, null);
				} else {
					String msg = "Unable to find a CAG that with ID: " + cag.getChassisArrayID();
					mLogger.severe(msg);
				}
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StoragePool modified indication instance", t);
			}
		}
	}

	/**
	 * Fills the three GetSupportedSizeRange output slots with a zero minimum, a zero maximum and
	 * the 1 MB divisor, then returns the given code unchanged. pOutArgs must hold at least three
	 * entries.
	 */
	private UnsignedInteger32 defaultFail(UnsignedInteger32 ret, CIMArgument<?> [] pOutArgs ) {
		pOutArgs[0] = new CIMArgument("MinimumVolumeSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
		pOutArgs[1] = new CIMArgument("MaximumVolumeSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
		pOutArgs[2] = new CIMArgument("VolumeSizeDivisor", CIMDataType.UINT64_T, new UnsignedInteger64("1048576"));
		return ret;
	}

	/**
	 * Streams pool paths or instances into iter. Each filter value starts at -1, meaning no
	 * filter. expectedValues is non-null only for association calls, where it narrows the search
	 * to one device number (fb4, pg, vdev) or to one chassis and array group (fb4, ag). On success
	 * the finally block marks the iterator done, unless an error or a callback has already closed
	 * it.
	 */
	public void enumerate(	CustomCloseableIterator<?> iter,
		CIMObjectPath	op,
		String [] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		java.util.Hashtable<String, Object> expectedValues,
		ReferenceInfo refInfo)  throws  WBEMException {

		try {
			int fb4 = -1;
			int pg = -1;
			int vdev = -1;
			int ag = -1;

			// Get all managed devices (for loop)
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"SystemName", "InstanceID"});

			// If this is an ASSOC call, we know there will only be a single device
			if (null != expectedValues) {
				// An association call must resolve to exactly one device; otherwise the iterator
				// is finished with no results instead of throwing.
				if (1 != devices.size()) {
					// There should have been only one device in the list
					mLogger.log(Level.SEVERE, "{0} called with parameters for an association call, no device info"
						+ "available. expValues: {1}, devices found: {2}", new Object[] {
							"HITACHI_StoragePool", expectedValues, devices.size()});
					if (null != iter) {
						iter.done();
					}
					return;
				}

				String expID = (String)expectedValues.get("DeviceID");
				if (null != expID) {

					// A dotted DeviceID is parsed as chassis and array group, leaving pg and vdev
					// at -1.
					if (expID.contains(".")) {
						// DeviceID holds chassis and array group
						Integer [] ret = ProviderLibs.getChassisAndArrayGroupFromDeviceID(expID);
						fb4 = ret[0];
						ag = ret[1];

					} else {
						// DeviceID names a device number
						DeviceNumber dn = DeviceNumber.find(expID, devices.get(0).getRMIObject());
						// The DN was requested but not found
						if (null == dn) {
							// An unknown device number yields an empty result, not an error.
							if (null != iter) {
								iter.done();
							}
							return;
						}
						// Narrows the search to the pool holding this device number; ag stays -1,
						// so the callback applies no array group filter.
						fb4 = dn.getFb4();
						pg = dn.getPg();
						vdev = dn.getVdev();
					}
				} else {

					// Not a DN, a pool! InstanceID is CAG
					expID = (String)expectedValues.get("InstanceID");
					if (null != expID) {
						// Only the first two parsed integers are used, as chassis and array group.
						Integer [] ret = ProviderLibs.getInstanceIDInts(expID);
						fb4 = ret[0];
						ag = ret[1];
					}
				}
			}

			// One wrapper around iter is shared by the callbacks of every device.
			PassthruIterator<?> deviceIter = new PassthruIterator(iter);

			for (RMIObjectMapping device : devices) {
				// ag is also passed to the callback, which drops any item whose array group
				// differs from it whenever ag is not -1.
				CallbackHandler callback = new CallbackHandler(deviceIter, isObjectPath, refInfo, op, propertyList, ag);

				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, fb4, pg, vdev, ag);
			}

		} catch (javax.wbem.WBEMException we) {

			// WBEM errors are recorded on the iterator and the iterator is closed before the
			// rethrow, so the consumer sees the same failure.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;

		} catch (java.lang.Throwable th) {

			// Any other failure is wrapped as CIM_ERR_FAILED with the cause attached, then handled
			// the same way.
			javax.wbem.WBEMException we = new javax.wbem.WBEMException(javax.wbem.WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;

		} finally {

			if (null != iter && false == iter.isClosed()) {
				iter.done();
			}
		}

	}

	/**
	 * Reports the volume sizes that can be created in a pool through three output arguments:
	 * minimum, maximum and divisor. Every rejected case goes through defaultFail. Primordial pools
	 * get return code 2; every other rejection gets code 0 with zero sizes. A missing InstanceID
	 * key throws invalid parameter, and an unknown pool throws not found.
	 */
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(CIMObjectPath  pOp,
		 CIMArgument<?>[] pInArgs,
		 CIMArgument<?>[] pOutArgs) throws WBEMException {

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "InstanceID");
		CIMObjectPath goal = null;
		CIMProperty<?> cp;
		UnsignedInteger16 elementType = null;
		String opName = null;
		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		UnsignedInteger64 minVolSize = ProviderConstants.UINT64_ZED;
		UnsignedInteger64 maxVolSize = minVolSize;

		// Get the input object path
		opName = pOp.getObjectName();
		if (null == opName) {

			mLogger.severe("GetSupportedSizeRange Objectpath is null!");
			return defaultFail(ret, pOutArgs);
		}

		// Primordial pools are not supported
		if (opName.toLowerCase().contains("Primordial".toLowerCase())) {
			return defaultFail(ProviderConstants.UINT32_TWO, pOutArgs);
		}
		opName = null;

		// Get the arguments
		for (CIMArgument<?> arg : pInArgs) {
			// Goal is optional; when absent it stays null and is passed to checkSettingGoal as
			// null.
			if (arg.getName().equalsIgnoreCase("Goal")) {
			    goal = (CIMObjectPath)arg.getValue();
			} else if (arg.getName().equalsIgnoreCase(CAN_GETSUPPORTEDSIZERANGE_ELEMENTTYPE)) {
				elementType = (UnsignedInteger16)arg.getValue();
			}
		}

		// ElementType Validation
		if (elementType == null) {
			String msg = "ElementType can not be null";
			mLogger.severe("ElementType can not be null");
			return defaultFail(ret, pOutArgs);
		}
		if (3 != elementType.intValue()) {
			String msg = "ElementType must have a value of 3, passed in" + elementType.toString();
			mLogger.severe(msg);
			return defaultFail(ret, pOutArgs);
		}

		//Get the StoragePool Cookie
		//--------------------------
		cp = pOp.getKey("InstanceID");
		if (null == cp) {
			String msg = "StoragePool is null";
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, msg);
		}

		String instID = (String)cp.getValue();
		// Looks up by InstanceID alone, with -1 for the other two filters.
		ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), instID, Integer.valueOf(-1), Integer.valueOf(-1), false);

		if (null != cag) {

			if (cag.isQsVvol()) {
				return(defaultFail(ProviderConstants.UINT32_ZED,pOutArgs));
			}
			
			// We do NOT support AOU StoragePool
			if (cag.isAouVol()) {
			      return(defaultFail(ProviderConstants.UINT32_ZED,pOutArgs));
			}

			// Only pools containing open volumes report a size range
			if (!cag.isContainedDNsOpenVolume()) {
				return(defaultFail(ProviderConstants.UINT32_ZED,pOutArgs));
			}

			if(!ProviderLibs.checkSettingGoal(goal,cag,mHandle)) {
                            return(defaultFail(ret,pOutArgs));
                        }

        		long smallestMaxPoolSize = 0;
			long min = 0;
      			long maxPoolSize = 0;
      			long freeSpace = 0;
      			long blkSize = 0;
	
			// Emulation type of the first contained LDEV, OPEN-V if none
            		String emulationType = null;
            		// The emulation type of the first contained device number sets both the
            		// minimum and the maximum pool size; OPEN-V is assumed when the pool holds
            		// none.
            		List<BaseDeviceNumber> dns = cag.getContainedDNs();
            		if(null != dns && dns.size() > 0) {
                    		BaseDeviceNumber dn = dns.get(0);
                    		emulationType = dn.getEmulationType();
            		} else {
                    		emulationType = "OPEN-V";
            		}

			if (!cag.isAouVol()) {
			  //Set the min size for the pool.
			  min= BaseDeviceNumber.getMinPoolSize(emulationType);
			  minVolSize = new UnsignedInteger64(BigInteger.valueOf(min));
			}

               		maxPoolSize = BaseDeviceNumber.getMaxPoolSize(emulationType);
                	freeSpace = cag.getLargestFreeSpace().longValue();
               		blkSize = cag.getBlockSize().longValue();

                	// The largest free extent is converted from blocks by multiplying by the block
                	// size before it is compared with the emulation maximum.
                	freeSpace *= blkSize;

                	// The maximum is the smaller of the two values. Example: 1000 free blocks of
                	// 512 give 512000; with an emulation maximum of 1000000 the reported maximum
                	// is 512000, and with 300000 it is 300000.
                	if(freeSpace < maxPoolSize) {
                    		smallestMaxPoolSize = freeSpace;
                	} else {
                    		smallestMaxPoolSize = maxPoolSize;
                	}

                	maxVolSize = new UnsignedInteger64(BigInteger.valueOf(smallestMaxPoolSize));

			UnsignedInteger64 volumeSizeDivisor;
			//Check the pool type and adjust the divisor to suit the type
			if (cag.isAouVol()) {
		   	  volumeSizeDivisor= new UnsignedInteger64("44040192");
   			  if (minVolSize.longValue() != 0) {
		     	      minVolSize = ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE;
			  }
			} else {
		    	  // Default divisor of 1MB
		    	  volumeSizeDivisor= new UnsignedInteger64("1048576");
			}

			// Slots 0, 1 and 2 use the same order as defaultFail, so callers see the same layout
			// on success and on failure.
			pOutArgs[0] = new CIMArgument("MinimumVolumeSize", CIMDataType.UINT64_T, minVolSize);
			pOutArgs[1] = new CIMArgument("MaximumVolumeSize", CIMDataType.UINT64_T, maxVolSize);
			pOutArgs[2] = new CIMArgument("VolumeSizeDivisor", CIMDataType.UINT64_T, volumeSizeDivisor);

		} else {
			String msg = "Can not locate the specified StoragePool " + pOp;

			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, msg);
		}

		return(ret);
	}

	/**
	 * Reports no discrete sizes: writes an empty Sizes array to slot 0 and returns 2.
	 */
	protected Object extrinsic_getSupportedSizes(CIMObjectPath pOp,
												 CIMArgument<?>[] pOutArgs) throws WBEMException {
		// Sizes: no discrete sizes are reported, return an empty array
		UnsignedInteger64 [] emptyArray = new UnsignedInteger64[0];
		pOutArgs[0] = new CIMArgument(CAN_GETSUPPORTEDSIZERANGE_SIZES, CIMDataType.UINT64_ARRAY_T, emptyArray);

		UnsignedInteger32 ret = ProviderConstants.UINT32_TWO;
		return(ret);
	}

	/**
	 * Builds the full pool instance from the single ChassisArrayGroup in o[0]. generateObjectPath
	 * runs first and validates the argument list before the cast below. Every failure after that
	 * is rethrown as CIM_ERR_FAILED, and the property list is applied only at the end, by
	 * filterProperties.
	 */
	public CIMInstance generateInstance(CIMObjectPath p, String [] propList, Object ... o) throws Exception {

		CIMObjectPath retOP = generateObjectPath(p, o);
		ChassisArrayGroup cag = (ChassisArrayGroup)o[0];

		try {

			final CIMProperty<?> [] keys = retOP.getKeys();
			CIMProperty<?> cp;
			List<CIMProperty<?>> props = new java.util.ArrayList<CIMProperty<?>>();

			// Add keys to property list
                        String cvPoolID = getPoolID(cag);
			ProviderLibs.addKeysToProperties(keys, props);

                        //Name
                        cp = new CIMProperty<String>("Name", CIMDataType.STRING_T, cvPoolID, false);
                        props.add(cp);

			// ConsistsOf
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
			UnsignedInteger16 value = cag.getConsistsOf(device.getRMIObject());
			cp = new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, value, false);
			props.add(cp);

			// usage: standard pool(2), vVol pool(3) or other(32768)
			UnsignedInteger16 usage = null;

			// Usage follows ConsistsOf: the value 1 maps to 3 for vVol pools and to 2 otherwise,
			// and any other ConsistsOf value gives 32768.
			if(value.intValue() == 1) {
				if (cag.isvVol()) {
					usage = ProviderConstants.UINT16_THREE;
				} else {
					usage = ProviderConstants.UINT16_TWO;
				}
			} else {
				usage = ProviderConstants.UINT16_32768;
			}

			cp = new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, usage, false);
			props.add(cp);

			// Primordial=false
			cp = new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false);
			props.add(cp);

			// TotalManagedSpace
			long numBlk = cag.getNumberOfBlocks().longValue();
			long freeBlk = cag.getTotalNumFreeBlocks().longValue();
			long blkSize = cag.getBlockSize().longValue();
			// Sizes are the block size times the block count, in long arithmetic. Example: 512 per
			// block and 2000 blocks give 1024000.
			BigInteger calc = BigInteger.valueOf(blkSize * numBlk);
			UnsignedInteger64 cvTotalManagedSpace = new UnsignedInteger64(calc);
			cp = new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, cvTotalManagedSpace, false);
			props.add(cp);

			// RemainingManagedSpace
			calc = BigInteger.valueOf(blkSize * freeBlk);
			UnsignedInteger64 cvRemaningManagedSpace = new UnsignedInteger64(calc);
			cp = new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T, cvRemaningManagedSpace, false);
			props.add(cp);

			// PoolID
			cp = new CIMProperty<String>("PoolID", CIMDataType.STRING_T, cvPoolID, false);
			props.add(cp);

			// OperationalStatus
			UnsignedInteger16 [] cvPoolOpStatus = {new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())};
			cp = new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, cvPoolOpStatus, false);
			props.add(cp);

			String [] cvPoolStatusDesc = {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)};
			cp = new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, cvPoolStatusDesc, false);
			props.add(cp);

			UnsignedInteger16 cvHealth = ProviderLibs.getHealthState4CAG(cag.getSerialNumber(), cag.getFb4(), cag.getPg());
			cp = new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, cvHealth, false);
			props.add(cp);

			// Caption
			cp = new CIMProperty<String>("Caption", CIMDataType.STRING_T, cvPoolID, false);
			props.add(cp);

			// Description
			cp = new CIMProperty<String>("Description", CIMDataType.STRING_T, cvPoolID, false);
			props.add(cp);

			// ElementName
			cp = new CIMProperty<String>("ElementName", CIMDataType.STRING_T, cvPoolID, false);
			props.add(cp);

			// SpaceLimitDetermination
			// 2 = fixed
			// 3 = none
			cp = new CIMProperty<UnsignedInteger16>("SpaceLimitDetermination", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false);
			props.add(cp);

			// SpaceLimit
			cp = new CIMProperty<UnsignedInteger64>("SpaceLimit", CIMDataType.UINT64_T, cvTotalManagedSpace, false);
			props.add(cp);

			// ElementsShareSpace
			cp = new CIMProperty<Boolean>("ElementsShareSpace", CIMDataType.BOOLEAN_T, (java.lang.Boolean) Boolean.FALSE, false);
			props.add(cp);

			// ReservedSpace
			cp = new CIMProperty<UnsignedInteger64>("ReservedSpace", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false);
			props.add(cp);

			// Create path, filter by propList, return
			return(new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()])).filterProperties(propList));

		} catch (java.lang.Throwable th_e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th_e.toString(), null, th_e);
		}
	}

	/**
	 * Builds a path that carries only the key. InstanceID joins the system name, chassis and array
	 * group with dots, for example SYS1.1.5, and enumerate reads it back through
	 * getInstanceIDInts. Scheme, host, port, namespace and schema are copied from p. The key uses
	 * the array group, while PoolID uses the parity group with other separators.
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath p, Object ... o) throws Exception {

		// Should only have one parameter, the ChassisArrayGroup to generate the CIMObjectPath for
		ProviderLibs.validateVARArgs(new Class[]{ChassisArrayGroup.class}, o, "HITACHI_StoragePool");

		ChassisArrayGroup cag = (ChassisArrayGroup)o[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());

		try {

			String systemName = device.getStorageSystemName();
			String keyValue = systemName + "." + cag.getChassis() + "." + cag.getArrayGroup();

			final CIMProperty<?> [] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue, true)};

			return(new CIMObjectPath(p.getScheme(),
									 p.getHost(),
									 p.getPort(),
									 p.getNamespace(),
									 "HITACHI_StoragePool",
									 (CIMProperty[])keys,
									 p.getXmlSchemaName()));

		} catch (java.lang.Throwable th_e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th_e.toString(), null, th_e);
		}
	}

	/**
	 * Returns the instance for a path or throws. No matching pool gives not found. Not-found and
	 * failed WBEM errors are rethrown unchanged. Any other WBEM error or throwable becomes
	 * CIM_ERR_FAILED.
	 */
	public CIMInstance getInstance(CIMObjectPath op, String [] propertyList) throws javax.wbem.WBEMException {
		try {
			ChassisArrayGroup data = ProviderLibs.getCAGFromOp(op);
			if (null != data) {
				return(generateInstance(op, propertyList, data));
			}
		} catch (javax.wbem.WBEMException we) {
			if (WBEMException.CIM_ERR_NOT_FOUND != we.getID() && WBEMException.CIM_ERR_FAILED != we.getID()) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
			}
			throw we;
		} catch (java.lang.Throwable th_e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th_e.toString(), null, th_e);
		}
		throw new javax.wbem.WBEMException(javax.wbem.WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Always throws; pool sizes come from generateInstance instead.
	 */
	public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device) throws RemoteException, SANRmiException, WBEMException {
		// Not supported for this class
		throw new WBEMException(WBEMException.CIM_ERR_FAILED, "HITACHI_StoragePool.getTotalManagedSpace should not be called");
	}

        /**
         * Dispatches extrinsic methods by case-insensitive name, and unknown names throw
         * METHOD_NOT_FOUND. A pool whose object name contains Primordial, checked case-sensitively
         * here, gets return code 2 without any output arguments being written.
         */
        public Object invokeMethod(javax.cim.CIMObjectPath pOp,
		String pMethodName,
		javax.cim.CIMArgument<?>[] pInArgs,
		javax.cim.CIMArgument<?>[] pOutArgs) throws javax.wbem.WBEMException {

		Object oRet = null;

		if (("GetSupportedSizes").equalsIgnoreCase(pMethodName)) {

			oRet = extrinsic_getSupportedSizes(pOp,
											   pOutArgs);

		} else if (("GetSupportedSizeRange").equalsIgnoreCase(pMethodName)) {

       			if (pOp.getObjectName().contains("Primordial")) {
       				oRet = ProviderConstants.UINT32_TWO;
       			} else {
       				oRet = extrinsic_GetSupportedSizeRange(pOp,
					pInArgs,
					pOutArgs);
			}

		} else {

			String msg = "StoragePool does not know about the method: " + pMethodName;
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, msg);

		}		

		return(oRet);
	}

	/*
		Matches the whole indication query string and turns listening for the
		matching event on or off.
	*/
	public void processIndicationFilter(String query, boolean startListening) {

		// Are we listening for this provider now?
		boolean oldListenState = isListening();

		// Listening for
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		} else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			} else {
				setListen4InstMod(false);
			}
		} else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace".equalsIgnoreCase(query)) {
			// This variant toggles the same modification flag as the plain modification query, so
			// turning off either one clears listening for both.
			if (startListening) {
				setListen4InstMod(true);
			} else {
				setListen4InstMod(false);
			}
		}

		// Registration with CacheUpdater follows only the change in isListening: the first flag
		// turned on registers and the last flag turned off unregisters, so repeated subscriptions
		// never register twice. A query that matches none of the strings changes no flag and so
		// triggers neither call.
		if ((!oldListenState) && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null);
		} else if (oldListenState && (!isListening())) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null);
		}

	}

	/**
	 * Receives each ChassisArrayGroup found on one device and writes it to the iterator in one
	 * form, by priority: a reference when refInfo is present, else a path when isObjectPath is
	 * set, else a full instance.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E> {

		/**
		 * -1 disables array group filtering.
		 */
		private int arrayGroup = -1;

		private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String [] propertyList, int ag) {
			super(iter, isObjectPath, refInfo, op, propertyList);
			arrayGroup = ag;
		}

		/**
		 * Returns false only when the iterator is already closed; skipped, added and failed items
		 * all return true. A failure is stored on the iterator and closes it, so the next item
		 * returns false.
		 */
		public boolean returnItem(E item) {

			boolean ret = true;

			try {

				if (false == mIter.isClosed()) {

					ChassisArrayGroup cag = (ChassisArrayGroup)item;

					if (-1 != arrayGroup && cag.getArrayGroup() != arrayGroup) {
						return(true);
					}

					// Filter out thin provisioned (AOU) pools
					if (!cag.isAouVol()) {
					    if (mRefInfo != null) {
						mRefInfo.addReference(mIter, generateObjectPath(mOP, cag));
					    }
					    else if (mIsObjectPath) {
						mIter.add(generateObjectPath(mOP, cag));
					    } 
					    else {
						mIter.add(generateInstance(mOP, mPropertyList, cag));
					    }
					}
				}
				else {
					return(false);
				}

			} catch (java.lang.Throwable th_e) {
				javax.wbem.WBEMException we = new javax.wbem.WBEMException(javax.wbem.WBEMException.CIM_ERR_FAILED, th_e.toString(), null, th_e);
				mIter.setException(we);
				mIter.close();
				ret = true;
			}
			return(ret);
		}
	}

}
