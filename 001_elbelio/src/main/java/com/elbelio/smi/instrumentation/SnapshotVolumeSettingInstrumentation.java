/*
 * Answers CIM enumeration and lookup requests for setting objects of QSV-type volumes. enumerate
 * chooses either all QSV volumes, optionally within one pool taken from an InstanceID, or one
 * device number taken from a DeviceID. The matching volumes go to DeviceNumber.getDNs through an
 * inner callback, which returns a reference, a path or a full instance for each QSV volume.
 * generateObjectPath keys each setting by an InstanceID built from the system name and the numeric
 * device number, and getInstance reverses this to find the volume. Errors are stored on the shared
 * iterator and close it, and done() is called only on an iterator that is still open.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class SnapshotVolumeSettingInstrumentation extends BaseInstrumentation {

	/**
	 * Inner callback that turns each reported device number into output on the shared iterator. It
	 * uses the outer instance's generateObjectPath and generateInstance.
	 */
	private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

		protected CallbackHandler(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo,
				CIMObjectPath op, String[] propertyList, String sysName) {
			super(iter, isObjectPath, refInfo, op, propertyList);

		}

		/**
		 * Items that are not QSV volumes are skipped. The output depends on the request mode: a
		 * reference when refInfo is set, otherwise a path or a full instance. Once the iterator is
		 * closed, later items are ignored.
		 */
		@Override
		public boolean returnItem(E item) {
		boolean ret = true;
		if (!mIter.isClosed()) {
			try {
				DeviceNumber dn = (DeviceNumber)item;
				if(dn.isQSVvol()) {
					CIMObjectPath retOP  = SnapshotVolumeSettingInstrumentation.this.generateObjectPath(mOP, dn);
					if (null != mRefInfo) {
						//we want references only
						mRefInfo.addReference(mIter, retOP);
					} else if (mIsObjectPath) {
						//add path only
						mIter.add(retOP);
					} else {
						mIter.add(SnapshotVolumeSettingInstrumentation.this.generateInstance(mOP, mPropertyList, dn));
					}
				 }
			} catch (WBEMException we) {
				// A failure on one item is stored on the iterator and closes it. No exception
				// propagates out of the callback, and the method still returns true.
				mIter.setException(we);
				mIter.close();
			} catch (Throwable thrown) {
				WBEMException we = new WBEMException(
						WBEMException.CIM_ERR_FAILED, thrown.toString(),
						null, thrown);
				mIter.setException(we);
				mIter.close();
			}
		}
		return ret;
	   }
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		// This lookup runs before the try, so its exceptions leave the method without being stored
		// on the iterator and without the finally block calling done().
		List<RMIObjectMapping> devices =
				ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
						new String[] { "SystemName", "InstanceID"} );
		try {
			// -1 means that no pool was specified.
			short poolID = -1;
			String devNum = null;
			if (expectedValues != null) {
				// An association call was made, so expect only a single managed device.
				if (1 != devices.size()) {
					throw new WBEMException(
							"Asscoiation request made but incorrect # of managed devices: "
									+ devices.size() + " expectedVals: "
									+ expectedValues);
				}
					
			   // InstanceID takes priority. Only the end segment after the separator is used, and
			   // it is parsed as the pool id. For example, an end segment of "7" gives poolID 7. A
			   // non-numeric segment makes parseShort throw, which ends as CIM_ERR_FAILED.
			   String instID = (String)expectedValues.get("InstanceID");
			   if (instID != null) {
				 // Note that the pool id is returned.
				  instID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				  // If no end segment is found, poolID stays -1 and devNum stays null, so the pool
				  // branch below runs without a pool filter.
				  if (null != instID) {
					   poolID = Short.parseShort(instID);
				  }
			   } else {
				   devNum = (String) expectedValues.get("DeviceID");
			   }
			}

			// One iterator wrapper is shared by the callbacks for all devices.
			PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			for (RMIObjectMapping device : devices) {
				CallbackHandler<DeviceNumber> callback = new CallbackHandler<DeviceNumber>(
                        deviceIter, isObjectPath, refInfo, op, propertyList, device.getStorageSystemName());
				// If the device number is passed in, this is an association call
				// and we need only the virtual device number of the specified device.
				if (poolID == -1 && devNum != null) {
					// Lookup by a single device number, used when only DeviceID was supplied.
					DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, true, devNum);
				} else {
					// Lookup of QSV volumes filtered by poolID. A poolID of -1 means no pool was
					// named.
					DeviceNumber.getDNs(device.getRMIObject(), callback, poolID, false, VolumeTypeEnum.QSVVOL);
				}
			}

		} catch (WBEMException we) {
			//well, we have an exception of some type, so use error handler
			if (null != iter) {
				// Closing after storing the exception keeps the finally block from calling done(),
				// so the client sees the error instead of a normal end of results.
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			//well, we have an exception of some type, so use error handler
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter && !iter.isClosed()) {
				//all operations finished. inform client that this is the final iteration
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o)
			throws Exception {
		CIMObjectPath newOP = generateObjectPath(op, o);
		DeviceNumber dn = (DeviceNumber)o[0];
		// The properties are built in full and then trimmed to propList. Keys come first, taken
		// from the newly generated path.
		CIMProperty<?>[] props = getProperties(propList, newOP.getKeys(), dn);
		CIMInstance ci = new CIMInstance(newOP, (CIMProperty<?>[]) props);
		return ci.filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {

		// Exactly one DeviceNumber argument is accepted.
		ProviderLibs.validateVARArgs(new Class[] { DeviceNumber.class }, o,
				"HITACHI_SnapshotVolumeSetting");
		DeviceNumber dn = (DeviceNumber) o[0];
		String sysName;

		try {
			sysName = RMIObjectMapping.getRMIObjectMapping(
					dn.getSerialNumber()).getStorageSystemName();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.toString(), null, e);
		}
		// The single key combines the class name, the storage system name and the device number as
		// a BigInteger. getInstance later recovers the device number from the end of this value.
		String keyValue = ProviderLibs.createInstanceID("HITACHI_SnapshotVolumeSetting", sysName, null, BigInteger.valueOf(dn.getDn()), null);
		CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty<String>(
				"InstanceID", CIMDataType.STRING_T, keyValue, true) };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_SnapshotVolumeSetting", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		// The device is resolved from the InstanceID key before the try block, so failures here
		// reach the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, "InstanceID", ".", 2);
		String instID = null;
		try {
			instID = (null != op.getKey("InstanceID")) ? (String) op
					.getKey("InstanceID").getValue() : null;

			if (null == instID) {
				throw new WBEMException(
						WBEMException.CIM_ERR_NOT_FOUND,
						op.toString());
			}

			// The end of the InstanceID is taken as the device number string that
			// generateObjectPath put there.
			String ret = ProviderLibs.getEndString(instID);
			DeviceNumber dn = DeviceNumber.find(ret, device.getRMIObject());
			// A volume that exists but is not a QSV volume is treated the same as a missing one:
			// control falls through to the NOT_FOUND at the end.
			if ( ( dn != null) && (dn.isQSVvol())) {
				return generateInstance(op, propertyList, dn);
			}

		} catch (WBEMException we) {
			// NOT_FOUND and other WBEMExceptions keep their code. Any other throwable becomes
			// CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	private CIMProperty<?>[] getProperties(String[] propertyList,
			CIMProperty<?>[] keys, DeviceNumber dn) throws Exception {

		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// Keys are added first, so every instance starts with its InstanceID key, followed by
		// fixed setting values.
		ProviderLibs.addKeysToProperties(keys, props);
		props.add(new CIMProperty<UnsignedInteger16>("DataOrganization",
				CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
		// These properties are sent with null values: present in the instance but with no value.
		props.add(new CIMProperty<String>("CUImage", CIMDataType.STRING_T,
				null, false));
		props.add(new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T,
				null, false));
		props.add(new CIMProperty<String>("EmulatedDevice",
				CIMDataType.STRING_T, null, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"ThinProvisionedPoolType", CIMDataType.UINT16_T, null, false));
		props.add(new CIMProperty<UnsignedInteger64>(
				"ThinProvisionedInitialReserve", CIMDataType.UINT64_T, null,
				false));
		props.add(new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T,
				Boolean.valueOf(false), false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"DataRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"PackageRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED,
				false));
		props.add(new CIMProperty<UnsignedInteger8>(
				"DeltaReservationMax", CIMDataType.UINT8_T,
				ProviderConstants.UINT8_100, false));
		props.add(new CIMProperty<UnsignedInteger8>(
				"DeltaReservationMin", CIMDataType.UINT8_T,
				ProviderConstants.UINT8_100, false));
		props.add(new CIMProperty<UnsignedInteger8>(
				"DeltaReservationGoal", CIMDataType.UINT8_T,
				ProviderConstants.UINT8_100, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));
		// One null value is shared by the three stripe length properties, so all three are
		// reported without a value.
		UnsignedInteger16 cvExtentStripeLn = null;
		props.add(new CIMProperty<UnsignedInteger16>(
				"ExtentStripeLength", CIMDataType.UINT16_T, cvExtentStripeLn,
				false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"ExtentStripeLengthMax", CIMDataType.UINT16_T,
				cvExtentStripeLn, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"ExtentStripeLengthMin", CIMDataType.UINT16_T,
				cvExtentStripeLn, false));
		props.add(new CIMProperty<UnsignedInteger16>(
				"ParityLayout", CIMDataType.UINT16_T, null, false));
		props.add(new CIMProperty<UnsignedInteger64>(
				"UserDataStripeDepth", CIMDataType.UINT64_T, null, false));
		props.add(new CIMProperty<UnsignedInteger64>(
				"UserDataStripeDepthMin", CIMDataType.UINT64_T, null,
				false));
		props.add(new CIMProperty<UnsignedInteger64>(
				"UserDataStripeDepthMax", CIMDataType.UINT64_T, null,
				false));
		props.add(new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, "UNKNOWN", false));

		// The system name lookup can throw, and the exception reaches generateInstance's caller.
		// For system name SYS and device number string D, Caption and Description are both
		// "SYS.D".
		String value = RMIObjectMapping.getRMIObjectMapping(
				dn.getSerialNumber()).getStorageSystemName()
				+ "." + dn.getDNAsString();
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T,
				value, false));
		props.add(new CIMProperty<String>("Description",
				CIMDataType.STRING_T, value, false));

		props.add(new CIMProperty<UnsignedInteger16>(
				"ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));

		return props.toArray(new CIMProperty<?>[props.size()]);
	}

}
