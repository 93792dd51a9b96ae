/*
 * Exposes snapshot-type thin pools on managed storage devices as HITACHI_SnapshotPool CIM objects
 * and sends creation, deletion and modification indications for them. Enumeration, getInstance and
 * the cache callbacks all pass each ThinPool through generateObjectPath, which builds the
 * InstanceID key from the storage system name, a dot and the pool ID, and then through
 * generateInstance, which fills in the properties. processIndicationFilter sets the listen flags.
 * When the overall listening state changes, it also registers or unregisters this object and a
 * shared nickname listener with CacheUpdater. The cacheItem callbacks act only while listening.
 * invokeMethod serves the two size queries, and modifyInstance accepts only ElementName.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PoolNickChanged;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

import lanvivan.serverux.data.SANRmiException;

/**
 * Inherits the listen flags, mHandle, mLogger and extrinsic_getSupportedSizes from
 * StoragePoolInstrumentation, and receives ThinPool cache events through CacheUpdateNotifier.
 */
public class SnapshotPoolInstrumentation extends StoragePoolInstrumentation //
		implements CacheUpdateNotifier 
{
	/**
	 * Parsed into an UnsignedInteger64 on each GetSupportedSizeRange call and returned unchanged
	 * as VolumeSizeDivisor, even when both size limits are zero.
	 */
	private static final String VOLUMEDIVISORSIZE_VAL = "1048576";
	
	/**
	 * Created lazily by getNicknameListener so that registration and unregistration pass the same
	 * object to CacheUpdater.
	 */
	private PoolNickChanged nickNameListener;

	/**
	 * Adapts ThinPool.getThinPools callbacks to the shared result iterator, turning each pool into
	 * a reference, an object path or a full instance.
	 */
	private class CallbackHandler<E extends ThinPool> extends
			IteratorCallbackIMPL<E> 
	{
		private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, 
									ReferenceInfo refInfo, CIMObjectPath op,
									String[] propertyList) 
		{
			super(iter, isObjectPath, refInfo, op, propertyList);
		}

		@Override
		public boolean returnItem(E item) 
		{
			boolean ret = true;

			// Returns false once the consumer iterator is closed, so the producer can tell that
			// nothing more is accepted.
			if (!mIter.isClosed()) 
			{
				try 
				{
					ThinPool tp = item;
					// A non-null refInfo takes priority: only the path is recorded as a reference,
					// and isObjectPath is ignored.
					if (null != mRefInfo) 
					{
						mRefInfo.addReference(mIter,generateObjectPath(mOP,tp));
					} 
					else if (mIsObjectPath) 
					{
						mIter.add(generateObjectPath(mOP,tp));
					} 
					else 
					{
						mIter.add(generateInstance(mOP, mPropertyList, tp));
					}
				} 
				catch (Throwable thrown) 
				{
					// A failure on one item is stored on the iterator as CIM_ERR_FAILED and closes
					// it, but this call still returns true. The next call sees the closed iterator
					// and returns false.
					WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED, thrown.toString(),
							null, thrown);

					mIter.setException(we);
					mIter.close();
				}
			} 
			else 
			{
				ret = false;
			}

			return ret;
		}
	}

	/**
	 * Sends an instance creation indication, but only while listening and only for snapshot
	 * pools (kinds 1 and 8). Every failure is logged and never passed back to the notifier.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) 
	{
		if (isListening()) 
		{
			try 
			{
				ThinPool tp = (ThinPool) pObj;
				if(tp.isSnapShotPool())
				{
					// Only the host, namespace and class name are set here; generateObjectPath
					// later copies them and adds the InstanceID key.
					CIMObjectPath op = new CIMObjectPath(
							null, 
							JServerProperties.getServerHost(), 
							null, 
							ProviderLibs.getImplementationNamespace(),
							"HITACHI_SnapshotPool", 
							null,
							"http://schemas.vendor.example/wbem/wsman/1/vsp");
					CIMInstance sourceInstance = generateInstance(op, null, tp);
	
					IndicationHelper helper = new IndicationHelper(mHandle);
					// Put the SnapshotPool instance into an instance
					// creation indication
					CIMInstance indication = helper
							.createInstCreationInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} 
			catch (Throwable t) 
			{
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_SnapshotPool added indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) 
	{
		if (isListening()) 
		{
			try 
			{
				// A non-ThinPool payload throws ClassCastException, which the catch below logs.
				ThinPool tp = (ThinPool) pObj;
				if(tp.isSnapShotPool())
				{
					CIMObjectPath op = new CIMObjectPath(
							null, 
							JServerProperties.getServerHost(), 
							null, 
							ProviderLibs.getImplementationNamespace(),
							"HITACHI_SnapshotPool", 
							null,
							"http://schemas.vendor.example/wbem/wsman/1/vsp");
					// The removed pool is described from the cached object itself, because it can
					// no longer be looked up on the device.
					CIMInstance sourceInstance = generateInstance(op, null, pObj);

					IndicationHelper helper = new IndicationHelper(mHandle);
					// Put the SnapshotPool instance into an instance
					// deletion indication
					CIMInstance indication = helper
							.createInstDeletionInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			} 
			catch (Throwable t) 
			{
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_SnapshotPool deleted indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) 
	{
		if (isListening()) 
		{
			try 
			{
				ThinPool tp = (ThinPool) pObj;
				if(tp.isSnapShotPool())
				{
					CIMObjectPath op = new CIMObjectPath(
							null, 
							JServerProperties.getServerHost(), 
							null, 
							ProviderLibs.getImplementationNamespace(),
							"HITACHI_SnapshotPool", 
							null,
							"http://schemas.vendor.example/wbem/wsman/1/vsp");
					// The previous state comes from the cached object passed in, and the new state
					// is read fresh from the device below.
					CIMInstance prevInstance = generateInstance(op, null, pObj);
	
					// The device is resolved through the pool's serial number; a missing mapping
					// makes getRMIObject fail, and the catch logs it.
					ThinPool newInst = ThinPool.find(
							RMIObjectMapping.getRMIObjectMapping(
							tp.getSerialNumber()).getRMIObject(), tp.getPoolID(),
							ThinPool.ThinPoolType.QS);
	
					// If the pool has disappeared between the cache event and this lookup, no
					// indication is sent and only an error is logged.
					if (newInst != null) 
					{
						CIMInstance sourceInstance = generateInstance(op, null, newInst);
						IndicationHelper helper = new IndicationHelper(mHandle);
						// Put the SnapshotPool instance into an instance
						// modification indication
						CIMInstance indication = helper
								.createInstModificationInstance(sourceInstance,
										prevInstance);
						mHandle.deliverEvent(indication, null);
					} 
					else 
					{
						mLogger.severe("Unable to find a SnapShotPool with ID: "
								+ tp.getPoolID());
					}
				}
			} 
			catch (Throwable t) 
			{
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_SnapshotPool modified indication instance", t);
			}
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		// Narrows the devices to those matching the InstanceID and SystemName filters in
		// expectedValues, if any are given.
		List<RMIObjectMapping> devices = // 
		ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
				new String[] { "SystemName", "InstanceID" });

		try {
			// Stays -1 when no InstanceID filter is given; otherwise the text after the last
			// separator is parsed. For example, "ABC.7" gives 7, and a non-numeric tail reaches
			// the Throwable catch as CIM_ERR_FAILED.
			short poolID = -1;
			String expID = null != expectedValues ? (String) expectedValues
					.get("InstanceID") : null;
			if (expID != null) {
				String poolIDStr = ProviderLibs.getEndString(expID);
				poolID = Short.valueOf(poolIDStr);
			}

			// One pass-through wrapper is shared by every device, so results from all devices
			// stream into the same caller iterator in device order.
			PassthruIterator<?> deviceIter = new PassthruIterator(iter);

			for (RMIObjectMapping device : devices) {
				CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(
						deviceIter, isObjectPath, refInfo, op, propertyList);
				ThinPool.getThinPools(device.getRMIObject(), callback, poolID,
						false);
			}
		} catch (WBEMException we) {
			// On failure the caller iterator is closed with the exception before rethrowing, so
			// the finally block skips done().
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} finally {
			if (null != iter) {
				// done() is signalled only after a normal finish, because a closed iterator has
				// already been ended by an error or by the consumer.
				if (!iter.isClosed()) {
					iter.done();
				}
			}
		}
	}

	@Override
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(
			CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		UnsignedInteger64 volumeSizeDivisor = new UnsignedInteger64(
				VOLUMEDIVISORSIZE_VAL);
		UnsignedInteger64 minVolSize, maxVolSize;
		minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;

		CIMObjectPath goal = null;
		UnsignedInteger16 elementType = null;

		// get goal and element type from pInArgs
		for (CIMArgument<?> arg : pInArgs) {
			if (arg.getName().equalsIgnoreCase("Goal")) {
				goal = (CIMObjectPath) arg.getValue();
			} else if (arg.getName().equalsIgnoreCase("ElementType")) {
				elementType = (UnsignedInteger16) arg.getValue();
			}
		}

		// Both branches only log, and the sizes stay zero; the return code is still UINT32_ZED, so
		// callers learn of a bad ElementType only through the zero sizes.
		if (elementType == null) {
			String msg = "ElementType can not be null";
			mLogger.severe("ElementType can not be null");
			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
		} else if (3 != elementType
				.intValue()) {
			String msg = "ElementType must have a value of 3, passed in"// 
					+ elementType;
			mLogger.severe(msg);
			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
		}

		// Checks the Goal setting against the pool addressed by pOp; if there is no pool or the
		// setting does not fit, both sizes are zero.
		if (maxVolSize.longValue() != 0 && goal != null) {
			ThinPool tp = ProviderLibs.getSnapShotPool(pOp);
			if (tp == null
					|| !ProviderLibs.checkSettingGoal(goal, tp, mHandle)) 
			{
				minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
			}
			goal = null;
		}

		// The output array is filled by position and must hold at least three slots.
		pOutArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize",
				CIMDataType.UINT64_T, minVolSize);
		pOutArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize",
				CIMDataType.UINT64_T, maxVolSize);
		pOutArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor",
				CIMDataType.UINT64_T, volumeSizeDivisor);

		return ret;
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception 
	{
		// Builds and validates the path first, so a wrong argument type fails here before any
		// device lookup.
		CIMObjectPath retOP = generateObjectPath(op, o);
		ThinPool tp = (ThinPool) o[0];
		try 
		{
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

			CIMProperty<?>[] keys = retOP.getKeys();
			// Only the first key is copied, which is the single InstanceID key built by
			// generateObjectPath.
			props.add(keys[0]);

			// PoolID, Name, Caption and Description all share this string. For storage system
			// "ABC" and pool 7 it is "SnapshotPool:ABC.7", which differs from the InstanceID
			// "ABC.7".
			StringBuilder poolID = new StringBuilder("SnapshotPool");
			poolID = poolID.append(':');
			poolID = poolID.append(device.getStorageSystemName());
			poolID = poolID.append(".");
			poolID = poolID.append(tp.getPoolID());
			String tpStrID = poolID.toString();

			UnsignedInteger16 consistsOfVal = tp.getConsistsOfAsU16();

			String label = null;
			// A WBEMException while reading the nickname is only logged and leaves label null;
			// other errors fall through to the outer catch.
			try 
			{
				PoolNickname poolLabel = PoolNickname.find(
						device.getRMIObject(), tp.getPoolID());
				if (poolLabel != null) 
				{
					label = poolLabel.getNickname();
				}
			} 
			catch (WBEMException e) 
			{
				mLogger.log(Level.SEVERE,
						"Error trying to get Pool Label: " + e, e);
			}

			props.add(new CIMProperty<String>("Label",
					CIMDataType.STRING_T, label, false));

			props.add(new CIMProperty<UnsignedInteger16>(
					"ConsistsOf", CIMDataType.UINT16_T,
					consistsOfVal, false));

			UnsignedInteger16 usage = tp.getUsage();
			props.add(new CIMProperty<UnsignedInteger16>(
					"Usage", CIMDataType.UINT16_T, usage,
					false));

			// PoolID
			props.add(new CIMProperty<String>("PoolID",
					CIMDataType.STRING_T, tpStrID, false));

			props.add(new CIMProperty<Boolean>(
					"Primordial", CIMDataType.BOOLEAN_T,
					Boolean.valueOf(false), false));

			// Total space comes straight from the pool's byte count, while remaining space is
			// computed by calcCTPRMS4Snapshot with the flag set to true.
			long capacity = tp.getPoolCapaAsBytes();
			BigInteger calc = BigInteger.valueOf(capacity);
			UnsignedInteger64 cvTotalManagedSpace = new UnsignedInteger64(calc);
			props.add(new CIMProperty<UnsignedInteger64>(
					"TotalManagedSpace",
					CIMDataType.UINT64_T, cvTotalManagedSpace, false));

			UnsignedInteger64 cvRemaningManagedSpace = ProviderLibs //
			.calcCTPRMS4Snapshot(tp, true);

			props.add(new CIMProperty<UnsignedInteger64>(
					"RemainingManagedSpace",
					CIMDataType.UINT64_T, cvRemaningManagedSpace, false));
			calc = null;

			props.add(new CIMProperty<String>("Name",
					CIMDataType.STRING_T, tpStrID, false));

			// OperationalStatus, its description and SpaceLimitDetermination are fixed values for
			// every pool; only HealthState comes from the pool.
			props.add(
			new CIMProperty<UnsignedInteger16[]>(
					"OperationalStatus",
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO },
					false));

			String opStatusDesc = ProviderConstants
					.getOpStatusDescription(
					ProviderConstants.OP_STATUS_INDEX.OK);

			props.add(new CIMProperty<String[]>(
					"StatusDescriptions",
					CIMDataType.STRING_ARRAY_T, new String[] { opStatusDesc },
					false));

			props.add(new CIMProperty<UnsignedInteger16>(
					"HealthState", CIMDataType.UINT16_T,
					tp.getHealthState(), false));

			// Start making up some stuff as needed
			props.add(new CIMProperty<String>("Caption",
					CIMDataType.STRING_T, tpStrID, false));

			props.add(new CIMProperty<String>(
					"Description", CIMDataType.STRING_T,
					tpStrID, false));

			// Falls back to the PoolID string when the nickname is null or empty, so ElementName
			// is never null.
			props.add(new CIMProperty<String>(
					"ElementName", CIMDataType.STRING_T,
					(null != label && 0 != label.length()) ? label : tpStrID,
					false));

			props.add(new CIMProperty<UnsignedInteger16>(
					"SpaceLimitDetermination",
					CIMDataType.UINT16_T, //
					ProviderConstants.UINT16_THREE, false));

			// A fixed limit that does not depend on the pool's own capacity.
			props.add(new CIMProperty<UnsignedInteger64>(
					"SpaceLimit",
					CIMDataType.UINT64_T, //
					new UnsignedInteger64(BigInteger.valueOf(4398046511104L)),
					false));

			props.add(new CIMProperty<Boolean>(
					"ElementsShareSpace",
					CIMDataType.BOOLEAN_T, //
					Boolean.valueOf(false), false));

			props.add(new CIMProperty<UnsignedInteger64>(
					"ReservedSpace", CIMDataType.UINT64_T, //
					ProviderConstants.UINT64_ZED, false));

			// Every property is built first and then trimmed to propertyList in a single step.
			CIMInstance result = new CIMInstance(retOP,
					props.toArray(new CIMProperty[props.size()])).filterProperties(propertyList);
			return result;
		} 
		catch (Throwable th) 
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception 
	{
		// Checks that the varargs carry a ThinPool before o[0] is cast below.
		ProviderLibs.validateVARArgs(new Class[] { ThinPool.class }, o, // 
				"HITACHI_SnapshotPool");
		ThinPool tp = (ThinPool) o[0];


		try 
		{
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			String systemName = device.getStorageSystemName();
			// For system "ABC" and pool 7 the key is "ABC.7"; getInstance splits it again at the
			// last separator.
			String keyValue =  systemName + "." + tp.getPoolID();
			CIMProperty<?>[] keys = {
			new CIMProperty<String>(
						"InstanceID",
						CIMDataType.STRING_T, keyValue, true) 
					};
			// Scheme, host, port and namespace are copied from the incoming path, so the result
			// points to the same server as the request.
			return new CIMObjectPath(op.getScheme(), op.getHost(), // 
					op.getPort(), op.getNamespace(), // 
					"HITACHI_SnapshotPool", // 
					(CIMProperty[]) keys, "http://schemas.vendor.example/wbem/wsman/1/vsp");
		} 
		catch (Throwable th) 
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException 
	{
		// Called outside the try, so its exceptions reach the caller without the error-code
		// mapping below.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op,
				"InstanceID");

		try 
		{
			CIMProperty<?> key = op.getKey("InstanceID");
			String value = (String) key.getValue();

			if (null != value) 
			{
				// value = <storage system name>.<pool ID>
				String strModel = ProviderLibs.getAllButEndString(value,'.');
				// The system-name part must match this device ignoring case. A mismatch, a null
				// key value or an unknown pool ID all end in CIM_ERR_NOT_FOUND after the try.
				if (device.getStorageSystemName().equalsIgnoreCase(strModel)) 
				{
					String strID = ProviderLibs.getEndString(value,ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// A non-numeric or out-of-range ID throws NumberFormatException, which is
					// reported as CIM_ERR_FAILED.
					short poolID = Short.parseShort(strID);
					ThinPool data = ThinPool.find(device.getRMIObject(), poolID,ThinPool.ThinPoolType.QS);

					if (data != null) 
					{
						return generateInstance(op, propertyList, data);
					}
				}
			}
		} 
		catch (WBEMException we) 
		{
			// NOT_FOUND and FAILED pass through unchanged; every other WBEM error code is turned
			// into CIM_ERR_FAILED.
			if (WBEMException.CIM_ERR_NOT_FOUND == we.getID() || //
					WBEMException.CIM_ERR_FAILED == we.getID()) 
			{
				throw we;
			} 
			else 
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						we.toString(), null, we);
			}
		} 
		catch (Throwable th) 
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Synchronized so that concurrent filter changes cannot create two listeners and then
	 * unregister a different one from the one registered.
	 */
	private synchronized PoolNickChanged getNicknameListener() {
		if (nickNameListener == null) {
			nickNameListener = new PoolNickChanged(this);
		}

		return nickNameListener;
	}

	@Override
	public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping rmiObj)
			throws RemoteException, SANRmiException, WBEMException {
		// Always zero for this pool type, whatever device is given.
		return ProviderConstants.UINT64_ZED;
	}

	@Override
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName,
			CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException {
		Object oRet = null;

		if ("GetSupportedSizes".equalsIgnoreCase(pMethodName)) {
			oRet = extrinsic_getSupportedSizes(pOp, pOutArgs);
		} else if ("GetSupportedSizeRange".equalsIgnoreCase(pMethodName)) {
			// An object name containing "Primordial" gets zero sizes and return code 2 without
			// reading any arguments.
			if (pOp.getObjectName().contains("Primordial")) {
				pOutArgs[0] = new CIMArgument<UnsignedInteger64>(
						"MinimumVolumeSize", CIMDataType.UINT64_T,
						ProviderConstants.UINT64_ZED);
				pOutArgs[1] = new CIMArgument<UnsignedInteger64>(
						"MaximumVolumeSize", CIMDataType.UINT64_T,
						ProviderConstants.UINT64_ZED);
				pOutArgs[2] = new CIMArgument<UnsignedInteger64>(
						"VolumeSizeDivisor", CIMDataType.UINT64_T,
						ProviderConstants.UINT64_ZED);
				// A primordial pool returns RC 2
				oRet = ProviderConstants.UINT32_TWO;
			} else {
				oRet = extrinsic_GetSupportedSizeRange(pOp, pInArgs, pOutArgs);
			}
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
					"StoragePool does not know about the method: "
							+ pMethodName);
		}

		return oRet;
	}

	@Override
	public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) 
			throws WBEMException {
		// propertyList must be null or hold exactly one entry. A null list then fails the name
		// check below with "can not modify null", so in practice only ["ElementName"] gets
		// through.
		if (null != propertyList && 1 != propertyList.length) {
			throw WBEMOperationErrors.getOtherFailureException(
					modifiedInst.getObjectPath(),// 
					"Can only modify ElementName",
					WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
		}

		String propName = (null == propertyList) ? null : propertyList[0];
		if (!"ElementName".equalsIgnoreCase(propName)) 
		{
			throw WBEMOperationErrors.getOtherFailureException(
					modifiedInst.getObjectPath(),// 
					"can not modify " + propName,// 
					WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
		}

		ThinPool tp = ProviderLibs.getSnapShotPool(modifiedInst.getObjectPath());

		if (tp != null) 
		{
			CIMInstance currentInst;
			try 
			{
				// The current instance is filtered with the same single-entry list, so it carries
				// only the property that is being changed.
				currentInst = generateInstance(modifiedInst.getObjectPath(),
						propertyList, tp);
			} 
			catch (Throwable t) 
			{
				if (t instanceof WBEMException)
					throw (WBEMException) t;
				else
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Error generating instance for modification", null,
							t);
			}

			// The caller's principal and client host come from the provider handle and are passed
			// on with the two association class names.
			ProviderLibs.modifyElementName( 
					currentInst, modifiedInst, tp, // 
					mHandle.getProperty("javax.wbem.provider.Principal"), 
					mHandle.getProperty("javax.wbem.provider.ClientHost"), // 
					"CIM_AffectedJobElement",// 
					"HITACHI_StorageCSOwningJobElement");
		} 
		else 
		{
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					modifiedInst.getObjectPath().toString());
		}
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) 
	{
		// Taken before any flag changes, so that only a real change in the listening state
		// registers or unregisters callbacks below.
		boolean oldListenState = isListening();
		String instCreationQuery = "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool";
		String instCModificationQuery = "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool";
		String instDeletionQuery = "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool";
		String spaceQuery = "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace";

		// Queries must match one of these strings exactly apart from letter case; any other query
		// changes no flag.
		if (instCreationQuery.equalsIgnoreCase(query)) 
		{
			if (startListening) 
			{
				setListen4InstAdd(true);
			}
			else 
			{
				setListen4InstAdd(false);
			}
		}
		else if (instDeletionQuery.equalsIgnoreCase(query)) 
		{
			if (startListening) 
			{
				setListen4InstDel(true);
			} 
			else 
			{
				setListen4InstDel(false);
			}
		} 
		else if (instCModificationQuery.equalsIgnoreCase(query)) 
		{
			if (startListening) 
			{
				setListen4InstMod(true);
			} 
			else 
			{
				setListen4InstMod(false);
			}
		} 
		else if (spaceQuery.equalsIgnoreCase(query)) 
		{
			if (startListening) 
			{
				setListen4InstMod(true);
			} 
			else 
			{
				setListen4InstMod(false);
			}
		}

		// Registers for ThinPool cache events and for nickname changes together, and removes them
		// together.
		if (!oldListenState && isListening()) 
		{
			CacheUpdater
					.registerUpdateCallback(
							CacheUpdater.CallBackType.THINPOOL, this, null);
			CacheUpdater.registerUpdateCallback(
					CacheUpdater.CallBackType.NICKNAME, getNicknameListener(),
					null);
		}
		else if (oldListenState && !isListening()) 
		{
			CacheUpdater
					.unregisterUpdateCallback(
							CacheUpdater.CallBackType.THINPOOL, this, null);
			CacheUpdater.unregisterUpdateCallback(
					CacheUpdater.CallBackType.NICKNAME, getNicknameListener(),
					null);
		}
	}
}
