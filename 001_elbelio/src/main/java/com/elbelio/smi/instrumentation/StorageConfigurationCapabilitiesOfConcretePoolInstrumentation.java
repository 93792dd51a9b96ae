package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfConcretePoolInstrumentation extends BaseInstrumentation
{
	/**
	 * Receives ChassisArrayGroup items one at a time and writes each one to the iterator as a
	 * reference, a path or an instance. Returning false stops further delivery.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E>
	{

		/**
		 * -1 means no array group filter, so every delivered item is returned.
		 */
		private int mArrayGroup = -1;

		protected CallbackHandler(final CustomCloseableIterator<?> iter, final boolean isObjectPath, final ReferenceInfo refInfo,
				final CIMObjectPath op, final String[] propertyList, final int ag)
		{
			super(iter, isObjectPath, refInfo, op, propertyList);
			mArrayGroup = ag;
		}

		/**
		 * Return true if the iterator should continue, meaning we want more objects,etc. Return false if the iterator should halt,
		 * meaning we don't want anymore objects, etc.
		 */
		@Override
		public boolean returnItem(final E item)
		{
			boolean ret = true;
			// Once the iterator is closed, whether by an earlier error or by its consumer,
			// delivery stops.
			if (!mIter.isClosed())
			{
				try
				{
					final ChassisArrayGroup cag = item;
					if (mArrayGroup != -1)
					{
						// we're doing an enumeration by ArrayGroup, check that the 
						// found ChassisArrayGroup's arrayGroup is the same as the 
						// arrayGroup that's being searched for if so, we don't need to
						// search anymore because it should be the last one in the 
						// search set.
						if (cag.getArrayGroup() != mArrayGroup)
						{
							ret = true; // continue on
						}
						else
						{
							ret = false; // we found it return the object and that's it
						}
					}
					// With no filter every item is emitted. With a filter, only the matching item
					// is emitted, and because ret is false at that point, delivery stops after it.
					// Items that do not match are skipped and delivery continues.
					if (-1 == mArrayGroup || (mArrayGroup != -1 && false == ret))
					{
						// we're sure we want to send this found item back to the client
						if (null != mRefInfo)
						{
							/* We are returning ASSOC REF OBJECTPATHs */
							mRefInfo.addReference(mIter,
									StorageConfigurationCapabilitiesOfConcretePoolInstrumentation.this.generateObjectPath(mOP, cag));
						}
						else if (mIsObjectPath)
						{
							/* We are returning OBJECTPATHs */
							mIter.add(StorageConfigurationCapabilitiesOfConcretePoolInstrumentation.this.generateObjectPath(mOP, cag));
						}
						else
						{
							/* We are returning INSTANCEs */
							mIter.add(StorageConfigurationCapabilitiesOfConcretePoolInstrumentation.this.generateInstance(mOP,
									mPropertyList, cag));
						}
					}
				}
				catch (final Throwable thrown)
				{
					// Errors are recorded on the iterator, which is then closed, instead of being
					// thrown. The next call sees the closed iterator and returns false.
					final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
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

	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = { ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE,
			ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_SIX };

	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException
	{
		try
		{
			final List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, "InstanceID");
			// Each of these stays -1 unless a hint below sets it.
			int fb4 = -1;
			int pg = -1;
			int vdev = -1;
			int ag = -1;

			if (null != expectedValues)
			{
				// Hints must resolve to exactly one device, because the DeviceID lookup below uses
				// devices.get(0).
				if (1 != devices.size())
					throw new WBEMException("Unable to find managed device: " + expectedValues);

				final String expInstID = (String) expectedValues.get("InstanceID");
				if (expInstID != null)
				{
					// generateObjectPath builds InstanceID from the system name, chassis and array
					// group joined by dots. rets[0] is used as fb4, and rets[1] becomes the array
					// group filter that makes the callback stop at its first match.
					final Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
					fb4 = rets[0];
					ag = rets[1];
				}
				else
				{
					final String deviceID = (String) expectedValues.get("DeviceID");
					if (null != deviceID)
					{
						// found DeviceID in association, if this ChassisArrayGroup CONTAINS that device then return THIS one...
						final DeviceNumber dn = DeviceNumber.find(deviceID, devices.get(0).getRMIObject());
						// A DeviceID not found on the device gives an empty, successfully
						// completed result instead of an error.
						if (dn == null)
						{
							if (null != iter)
								iter.done();
							return;
						}
						fb4 = dn.getFb4();
						pg = dn.getPg();
						vdev = dn.getVdev();
					}
					else
					{
						// do fine-tuned search
						final Integer expFB4 = (Integer) expectedValues.get("fb4");
						// The fb4 and pg hints are each optional. vdev and ag stay -1 on this
						// path.
						if (null != expFB4)
						{
							fb4 = expFB4.intValue();
						}
						final Integer expPG = (Integer) expectedValues.get("pg");
						if (null != expPG)
							pg = expPG.intValue();
					}
				}
			}

			for (final RMIObjectMapping device : devices)
			{
				// A new handler is created per device. All of them share the same iterator and the
				// same array group filter.
				final CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(iter, isObjectPath,
						refInfo, op, propertyList, ag);
				// results are delivered through the callback
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, fb4, pg, vdev, ag);
			}
		}
		catch (final WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (final Throwable th)
		{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() is reached only after every device's search returned without an exception.
		if (null != iter)
			iter.done();
	}

	/**
	 * Create a filtered <code>CIMInstance</code> to return
	 * 
	 * @param op the CIMObjectPath that is for the <code>CIMInstance</code>
	 * @param propList used to filter the returned object
	 * @return the generated instances
	 * @throws Exception if there was a problem creating the instance
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList, final Object... o) throws Exception
	{
		// Only o[0] is forwarded, so any extra varargs are ignored.
		final CIMObjectPath retOP = generateObjectPath(op, o[0]);

		final CIMProperty<?>[] keys = retOP.getKeys();
		// ElementName, Caption and Description become
		// "StorageConfigurationCapabilitiesOfConcretePool", which is the class name without
		// "HITACHI_".
		final String name = "HITACHI_StorageConfigurationCapabilitiesOfConcretePool".substring("HITACHI_".length());
		final CIMProperty[] props =
		{ //
		keys[0], //InstanceID
				new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[0], false), //
				new CIMProperty("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
				new CIMProperty("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
				{ ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_EIGHT }, false),
				new CIMProperty("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
				{ ProviderConstants.UINT16_TWO }, false),
				new CIMProperty("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
				{ ProviderConstants.UINT16_THREE }, false),
				new CIMProperty("ElementName", CIMDataType.STRING_T, name, false), //
				new CIMProperty("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty("Description", CIMDataType.STRING_T, name, false),
				new CIMProperty("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false), //
				new CIMProperty("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false) };

		final CIMInstance ret = new CIMInstance(retOP, (CIMProperty<?>[]) props);
		return ret.filterProperties(propList);
	}

	/**
	 * Create an <code>CIMObjectPath</code>.
	 * 
	 * @param op containing the hostname, port, namespace,
	 * @param o vararg, [0] the <code>ChassisArrayGroup</code>;
	 * @return the <code>CIMObjectPath</code>
	 * @throws Exception
	 */
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... o) throws Exception
	{
		final String ctx = "HITACHI_StorageConfigurationCapabilitiesOfConcretePool";
		final Class<?>[] cls = new Class<?>[]
		{ ChassisArrayGroup.class };
		ProviderLibs.validateVARArgs(cls, o, ctx);
		final ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		// The device is looked up by serial number so the key can use the storage system name.
		// Example: system name S, chassis 1 and array group 3 give "S.1.3".
		final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
		final String instID = device.getStorageSystemName() + "." + cag.getChassis() + "." + cag.getArrayGroup();

		final CIMProperty<?>[] keys =
		{ new CIMProperty("InstanceID", CIMDataType.STRING_T, instID, true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), ctx, (CIMProperty<?>[]) keys,
				op.getXmlSchemaName());
	}

	/**
	 * Get an instance of this <code>CIMObjectPath</code>.
	 * 
	 * @param op CIMObjectPath containing properties used to enumerate instances (class, namespace, keys).
	 * @param propertyList used to filter the generated instances.
	 * @throws WBEMException if anything goes wrong
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList) throws WBEMException
	{
		try
		{
			final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

			final String instID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
			// A missing key and an unmatched array group both fall through to CIM_ERR_NOT_FOUND
			// after the try.
			if (null != instID)
			{
				final ChassisArrayGroup chassisArrayGroup = ChassisArrayGroup.find(device.getRMIObject(), false, instID);
				if (null != chassisArrayGroup)
				{
					return generateInstance(op, propertyList, chassisArrayGroup);
				}
			}
		}
		catch (final WBEMException we)
		{
			throw we; // pass straight along
		}
		catch (final Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
