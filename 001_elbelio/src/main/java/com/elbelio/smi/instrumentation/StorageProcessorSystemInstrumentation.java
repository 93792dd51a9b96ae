/*
 * Produces CIM instances and object paths for HITACHI_StorageProcessorSystem, one for each
 * controller (CHAInfo) of a managed device. enumerate selects devices and, for association calls,
 * narrows to one controller parsed from the Name key, then emits a reference, a path or an
 * instance per controller into the iterator. generateObjectPath builds the two keys from a
 * CHAInfo, FCPort or FCoE. generateInstance loads the device's FC ports, and getProperties adds
 * the WWNs of ports on that controller plus fixed state values. getInstance parses the controller
 * ID from the Name key and delegates to generateInstance, or reports CIM_ERR_NOT_FOUND.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageProcessorSystemInstrumentation extends BaseInstrumentation {

	/**
	 * Paired with each port WWN in IdentifyingDescriptions, so both arrays keep the same length
	 * and index order.
	 */
	private static final String PORTWWN = "PortWWN";

	/**
	 * On success, and on a rejected association call, the iterator is finished with done(). On any
	 * failure it is given the exception and closed, and the exception is then rethrown.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {

		// Pull the device list based on expect values and op
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Name", expectedValues, new String[] { "ElementName", "SystemName",
					"Name" });

			// -1 means no controller ID was parsed and is passed on unchanged when expectedValues
			// is null or has no Name entry.
			int expCtrID = -1;
			// A non-null expectedValues marks an association call, which must resolve to exactly
			// one device. Otherwise the call logs SEVERE and ends with an empty, finished
			// iterator.
			if (null != expectedValues) {
				// This is a call invoked from an association.
				// Ensure the list has 1 element... else invalid names were passed in
				if (1 != devices.size()) {
					mLogger.log(Level.SEVERE,
							"{0} called with parameters for an association call, device info" + "invalid. expValues: {1}, devices found: {2}", //$NON-NLS-1$
							new Object[] { "HITACHI_StorageProcessorSystem", expectedValues, devices.size() });

					if (null != iter) {
						iter.done();
					}

					return;
				}

				String expName = null != expectedValues ? (String) expectedValues.get("Name") : null; //$NON-NLS-1$
				if (null != expName) {
					// Parse the ctrID from name
					try {
						// The end segment of the Name is parsed as the controller ID. A
						// non-integer fails the whole call with CIM_ERR_FAILED rather than giving
						// an empty result.
						expCtrID = Integer.parseInt(ProviderLibs.getEndString(expName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
					} catch (Exception e) {
						// Parsing of the expName failed. So we cannot generate any objects.
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "StorageProcessorSystem: invalid name value: " + expName, null, e); //$NON-NLS-1$
					}
				}
			}

			// For each statement/device iterator, get the chaInfo for all CHAs
			// and generate the instances or object paths
			for (RMIObjectMapping device : devices) {
				// The callback gathers this device's CHAInfo list, which the loop below empties
				// with poll.
				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, expCtrID);
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;

				CHAInfo chaInfo = chaInfoList.poll();
				while (null != chaInfo) {

					CIMObjectPath retOP = generateObjectPath(op, chaInfo);
					// refInfo takes priority over isObjectPath, so a reference call never adds
					// paths or instances directly.
					if (null != refInfo) {
						// Add op to references
						refInfo.addReference(iter, retOP);
					} else if (isObjectPath) {
						iter.add(retOP);
					} else {
						// Add instance to return
						iter.add(generateInstance(op, propertyList, chaInfo));
					}
					chaInfo = chaInfoList.poll();
				}
			}
		} catch (WBEMException we) {
			// A WBEMException passes through with its own error code. Any other Throwable is
			// wrapped below as CIM_ERR_FAILED with the original as cause.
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
		}

		// Reached only when no exception was thrown.
		if (null != iter) {
			iter.done();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... args) throws Exception {
		// The path comes from the same args, but the cast below accepts only a CHAInfo as the
		// first argument.
		CIMObjectPath retOP = generateObjectPath(op, args);
		CHAInfo chaInfo = (CHAInfo) args[0];

		try {
			// The device is found again by the controller's serial number, so the FC ports read
			// here belong to that same array.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(chaInfo.getSerialNumber());
			CommonClassAsList<FCPort> fcpArray = new CommonClassAsList<FCPort>();
			FCPort.getFCPorts(device.getRMIObject(), fcpArray, false, true, null, null);
			LinkedList<FCPort> portList = fcpArray.getReturnValue();
			fcpArray = null;

			CIMProperty<?>[] props = getProperties(propertyList, retOP.getKeys(), device, chaInfo, portList);
			CIMInstance ci = new CIMInstance(retOP, props);

			// Properties not named in propertyList are dropped from the built instance.
			return ci.filterProperties(propertyList);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		// An empty or missing args array gives an IllegalArgumentException, not a WBEMException.
		if (null == args || args.length < 1) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_StorageProcessorSystem"); //$NON-NLS-1$
		}

		String ctrID;
		String serialNum;

		// Each accepted source type supplies a controller ID and a serial number. With storage
		// system name S1 and controller ID 2, the Name key becomes "S1.2".
		if (args[0] instanceof CHAInfo) {
			CHAInfo inf = (CHAInfo) args[0];
			ctrID = Integer.toString(inf.getCtrID());
			serialNum = inf.getSerialNumber();
		} else if (args[0] instanceof FCPort) {
			FCPort fcPort = (FCPort) args[0];
			ctrID = String.valueOf(fcPort.getControlID());
			serialNum = fcPort.getSerialNumber();
		} else if (args[0] instanceof FCoE) {
			FCoE fcoe = (FCoE) args[0];
			ctrID = String.valueOf(fcoe.getCtrlIDAsShort());
			serialNum = fcoe.getSerialNumber();
		} else {
			// A null first argument or any other type is rejected here.
			throw new WBEMException("Invalid args passed to generateObjectPath, arg is " + (null == args[0] ? "null" : args[0].getClass().getSimpleName())); //$NON-NLS-1$ //$NON-NLS-2$
		}

		String name = RMIObjectMapping.getRMIObjectMapping(serialNum).getStorageSystemName() + "." + ctrID; //$NON-NLS-1$

		CIMProperty<?>[] keys = new CIMProperty[] {
				new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true), //$NON-NLS-1$
				new CIMProperty("Name", CIMDataType.STRING_T, name, true) }; //$NON-NLS-1$

		// Scheme, host, port and namespace are copied from the incoming path, so the result stays
		// in the caller's namespace.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageProcessorSystem", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Each key must be passed in; NULL keys are not accepted.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name"); //$NON-NLS-1$

		try {
			// A missing key becomes null, which skips all lookups and ends in CIM_ERR_NOT_FOUND.
			String ccName = null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
			String nameKeyVal = null != op.getKey("Name") ? (String) op.getKey("Name").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

			if ((null != nameKeyVal) && (null != ccName) && (ccName.equals("HITACHI_StorageProcessorSystem"))) {

				int ctrID = -1;

				// Parse Name key to get the CtrID
				try {
					// A parse failure leaves ctrID at -1. A Name ending in -1 is handled the same
					// way.
					ctrID = Integer.parseInt(ProviderLibs.getEndString(nameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR));
				} catch (Exception e) {
				}
				if (-1 != ctrID && null != device) {
					// Only lookup the chaInfo if there was a valid number parsed
					try {
						// Lookup the chainfo
						CHAInfo chaInfo = CHAInfo.find(ctrID, device.getRMIObject());

						if (null != chaInfo) {
							return generateInstance(op, propertyList, chaInfo);
						}
					} catch (Exception e) {
						// The rethrown exception is caught by the outer handler and reported as
						// CIM_ERR_FAILED, not as not found.
						throw e;
					}
				}
			}
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Every quiet failure above ends here as CIM_ERR_NOT_FOUND: a wrong CreationClassName, a
		// missing key, an unparsable Name, an unknown system or an empty lookup.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

	}

	/**
	 * Keys come first, then the port identifiers, then fixed values. Only Caption, Description and
	 * ElementName depend on the controller beyond its ports.
	 */
	private CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, RMIObjectMapping device, CHAInfo chaInfo, LinkedList<FCPort> portList)
			throws WBEMException {

		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

		String ctrName = chaInfo.getDisplayName();
		int ctrID = chaInfo.getCtrID();

		ArrayList<String> otherIdentifyingInfo = new ArrayList<String>();
		ArrayList<String> otherIdentifyingInfoDesc = new ArrayList<String>();

		// return the FCPort info
		FCPort port = portList.poll();
		// The loop empties portList. For controller 1 with ports on controllers 1, 2 and 1, it
		// yields two WWNs and two "PortWWN" entries.
		while (null != port) {
			if (port.getControlID() == ctrID) {
				otherIdentifyingInfo.add(port.getPortWWN());
				otherIdentifyingInfoDesc.add(PORTWWN);
			}
			port = portList.poll();
		}

		ProviderLibs.addKeysToProperties(keys, props);
		props.add(new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "Other", false)); //$NON-NLS-1$//$NON-NLS-2$
		props.add(new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, otherIdentifyingInfo //$NON-NLS-1$
				.toArray(new String[otherIdentifyingInfo.size()]), false));
		props.add(new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, otherIdentifyingInfoDesc //$NON-NLS-1$
				.toArray(new String[otherIdentifyingInfoDesc.size()]), false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false)); //$NON-NLS-1$
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, //$NON-NLS-1$
				new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false)); //$NON-NLS-1$
		// The controller's display name is reused for Caption, Description and ElementName.
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, ctrName, false)); //$NON-NLS-1$
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, ctrName, false)); //$NON-NLS-1$
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, ctrName, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16[]>("Dedicated", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_FIVE }, false)); //$NON-NLS-1$

		return props.toArray(new CIMProperty<?>[props.size()]);
	}

}
