/*
 * Publishes snapshot pool setting CIM objects, one per thin pool on each managed device. enumerate
 * resolves the devices and an optional pool ID from the expected key values, then asks ThinPool to
 * report pools to a CallbackHandler. The handler turns each pool into a reference, an object path
 * or a full instance, all written to one PassthruIterator that wraps the caller's iterator.
 * generateObjectPath builds the InstanceID key from the pool's device and pool ID;
 * generateInstance adds fixed setting values to that key; getInstance goes back from an InstanceID
 * to a single pool.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class SnapshotPoolSettingInstrumentation extends BaseInstrumentation
{
	/**
	 * Receives pools one at a time from ThinPool.getThinPools and writes each into the shared
	 * iterator in the form the request asked for.
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E>
	{

		protected CallbackHandler(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				String[] propertyList)
		{
			super(iter, isObjectPath, refInfo, op, propertyList);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(java.lang.
		 * Object)
		 */
		@Override
		public boolean returnItem(E obj)
		{
			// Returns false once the iterator has been closed, whether by the consumer or by an
			// earlier failure in this handler.
			boolean ret = true;

			if (!mIter.isClosed())
			{

				try
				{
					ThinPool tp = (ThinPool) obj;
					// A reference request takes precedence over isObjectPath; only when neither is
					// set is a full instance with the requested properties built.
					if (null != mRefInfo)
						mRefInfo.addReference(
								mIter,
								generateObjectPath(mOP,
										(ThinPool) tp));
					else if (mIsObjectPath)
						mIter.add(generateObjectPath(mOP, tp));
					else
						mIter.add(generateInstance(mOP, mPropertyList,
								(ThinPool) tp));
				}
				catch (Throwable thrown)
				{
					// A failure on one pool is stored on the iterator and closes it, so every
					// later pool hits the closed branch and yields false.
					WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED, thrown.toString(),
							null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			else
				ret = false;

			return ret;
		}

	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException
	{
		// Devices are matched on the object path's InstanceID key or the expected Name value,
		// split at "." with 2 as the count argument.
		List<RMIObjectMapping> devices = ProviderLibs
				.getManagedDevices(op,
						"InstanceID",
						".",
						2,
						expectedValues, "Name",
						".",
						2);

		try
		{
			// Stays -1 unless an InstanceID value is expected; that value is handed to
			// getThinPools unchanged.
			short poolID = -1;

			if (expectedValues != null)
			{
				String expVal = (String) expectedValues.get("InstanceID");
				if (expVal != null)
				{
					String pool = ProviderLibs.getEndString(expVal,
							ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// Only the text after the last separator is parsed, so a tail of "5" selects
					// pool 5, while "70000" is out of short range and throws, which the Throwable
					// catch reports as CIM_ERR_FAILED.
					poolID = Short.parseShort(pool);
				}
			}

			// One wrapper is shared by all devices, so pools from every device end up in the same
			// result stream.
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

			// call thinpool enumerate for PassthruIterator
			for (RMIObjectMapping device : devices)
			{
				CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(
						deviceIter, isObjectPath, refInfo, op, propertyList);

				ThinPool.getThinPools(device.getRMIObject(), callback, poolID,
						false);
			}
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Any non-WBEM error, including a NumberFormatException from the pool ID, is wrapped
			// so callers only see WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);

			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			// done is skipped when an error path has already closed the iterator, so the consumer
			// sees either the stored exception or normal completion, never both.
			if (null != iter && !iter.isClosed())
				iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
			Object... o) throws Exception
	{

		// keys[0] is the single InstanceID key built by generateObjectPath, so the instance
		// carries the same identity as its path.
		CIMObjectPath retOP = generateObjectPath(op, o);
		CIMProperty<?>[] keys = retOP.getKeys();
		// Apart from the key, every value is a constant or null and does not depend on the pool
		// passed in.
		CIMProperty<?>[] props = new CIMProperty<?>[]
				{
						keys[0],
						new CIMProperty<UnsignedInteger16>(
								"DataOrganization",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_TWO, false),

						new CIMProperty<String>("CUImage", CIMDataType.STRING_T, null, false),
						new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, null, false),
						new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, null, false),

						new CIMProperty<UnsignedInteger16>(
								"ExtentType",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_TWO, false),
						new CIMProperty<Boolean>(
								"NoSinglePointOfFailure",
								CIMDataType.BOOLEAN_T,
								Boolean.valueOf(false), false),
						new CIMProperty<UnsignedInteger16>(
								"DataRedundancyMax",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_ONE, false),
						new CIMProperty<UnsignedInteger16>(
								"DataRedundancyMin",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_ONE, false),
						new CIMProperty<UnsignedInteger16>(
								"DataRedundancyGoal",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_ONE, false),
						new CIMProperty<UnsignedInteger16>(
								"PackageRedundancyMax",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_ZED, false),
						new CIMProperty<UnsignedInteger16>(
								"PackageRedundancyMin",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_ZED, false),
						new CIMProperty<UnsignedInteger16>(
								"PackageRedundancyGoal",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_ZED, false),
						new CIMProperty<UnsignedInteger8>(
								"DeltaReservationMax",
								CIMDataType.UINT8_T,
								ProviderConstants.UINT8_100, false),
						new CIMProperty<UnsignedInteger8>(
								"DeltaReservationMin",
								CIMDataType.UINT8_T,
								ProviderConstants.UINT8_100, false),
						new CIMProperty<UnsignedInteger8>(
								"DeltaReservationGoal",
								CIMDataType.UINT8_T,
								ProviderConstants.UINT8_100, false),
						new CIMProperty<UnsignedInteger16>(
								"ChangeableType",
								CIMDataType.UINT16_T,
								ProviderConstants.UINT16_ZED, false),

						new CIMProperty<UnsignedInteger16>("ExtentStripeLength", CIMDataType.UINT16_T, null, false),
						new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax", CIMDataType.UINT16_T, null, false),
						new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin", CIMDataType.UINT16_T, null, false),
						new CIMProperty<UnsignedInteger16>("ParityLayout", CIMDataType.UINT16_T, null, false),

						new CIMProperty<String>( "ElementName", CIMDataType.STRING_T, "UNKNOWN", false),
						new CIMProperty<String>( "Caption", CIMDataType.STRING_T, "UNKNOWN", false),
						new CIMProperty<String>( "Description", CIMDataType.STRING_T, "UNKNOWN", false) };

		// Properties not named in propList are dropped from the instance.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception
	{
		// Rejects calls unless the arguments hold a ThinPool, so the cast below cannot fail.
		ProviderLibs.validateVARArgs(new Class<?>[]
		{ ThinPool.class }, o, "HITACHI_SnapshotPoolSetting");

		ThinPool tp = (ThinPool) o[0];
		// The owning device is found through the pool's serial number, not through the incoming
		// path.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp
				.getSerialNumber());

		// The pool ID becomes the last segment of the key, which is what enumerate and getInstance
		// later parse back with getEndString.
		String keyValue = ProviderLibs.createInstanceID(
				"HITACHI_SnapshotPoolSetting", device.getStorageSystemName(),
				null, BigInteger.valueOf(tp.getPoolID()), null);

		CIMProperty<?>[] keys = new CIMProperty<?>[]
		{ new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue,
				true) };

		// Scheme, host, port, namespace and schema come from the request path; only the class name
		// and keys are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_SnapshotPoolSetting",
				(CIMProperty<?>[]) keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException
	{
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "InstanceID",
				".",
				2);
		
		try
		{
			// A path without an InstanceID key is treated as not found rather than as a malformed
			// request.
			String instID = null != op.getKey("InstanceID") ? (String) op
					.getKey("InstanceID").getValue() : null;

			if (null == instID)
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						op.toString());

			String strPoolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			// Short.valueOf throws on a non-numeric or out-of-range tail, which surfaces as
			// CIM_ERR_FAILED.
			short poolID = Short.valueOf(strPoolID);
			ThinPool data = ThinPool
					.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.QS);

			// A null result falls through to the not-found exception after the try block.
			if (data != null)
				return generateInstance(op, propertyList, data);
		}
		catch (WBEMException we)
		{
			// Rethrown unchanged so that the NOT_FOUND thrown above is not rewrapped as
			// CIM_ERR_FAILED.
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
} // SnapshotPoolSettingInstrumentation
