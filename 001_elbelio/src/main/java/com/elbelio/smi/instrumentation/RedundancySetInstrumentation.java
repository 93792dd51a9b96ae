/*
 * Serves the redundancy set CIM class, one instance per managed storage system, keyed by an
 * InstanceID equal to that system's storage system name. enumerate selects devices through
 * ProviderLibs using the InstanceID key and any expected key values, then emits references, paths
 * or full instances. generateObjectPath turns a cached device object into the keyed path, and
 * generateInstance adds fixed redundancy properties to it. getInstance resolves the device from op
 * and answers only when op's InstanceID matches that device's storage system name.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class RedundancySetInstrumentation extends
		BaseInstrumentation {
	@Override
	public void enumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo
			) throws WBEMException {
		try {
			// The device list comes from ProviderLibs, using op's InstanceID key together with
			// expectedValues and the two key names listed.
			List<RMIObjectMapping> devices =
					ProviderLibs.getManagedDevices(
							op,
							"InstanceID",
							expectedValues,
							new String[] {
								"InstanceID",
								"SystemName"
							});
			String	expID = null;
			// With expected values the lookup must resolve to exactly one device: zero or two
			// matches raise a WBEMException, which the first catch below stores on the iterator
			// before closing it. expID then filters by exact storage system name.
			if (null != expectedValues) {
				if (1 != devices.size()) {
					throw new WBEMException(
							"Found " + devices.size() +
							" managed devices, expected 1: " +
							op);
				}
				expID = (String)expectedValues.get("InstanceID");
			}
			for (RMIObjectMapping device : devices) {
				String			instID =
						device.getStorageSystemName();
				if (null != expID &&
						!expID.equals(instID)) {
					continue;
				}
				// refInfo takes precedence over isObjectPath; only one of the three outputs is
				// produced per device.
				if (null!= refInfo) {

					refInfo.addReference(
							iter,
							generateObjectPath(
									op,
									device.getRMIObject()));
					continue;
				} else if (isObjectPath) {
					iter.add(generateObjectPath(
							op,
							device.getRMIObject()));
				} else {
					iter.add(generateInstance(
							op,
							propertyList,
							device.getRMIObject()));
				}
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we =
					new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							th.toString(),
							null,
							th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when the loop finished without throwing, since both catches rethrow.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * The numeric values are fixed constants and the three text properties repeat the InstanceID.
	 * Every failure, including a WBEMException from generateObjectPath, is rethrown as
	 * CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance generateInstance(
			CIMObjectPath p,
			String[] propList,
			Object ... o) throws Exception {
		try {
			CIMObjectPath retOP =
					generateObjectPath(
							p,
							o);
			String	instID =
					(String) retOP.getKey("InstanceID").getValue();
			// Capacity 8 fits the single InstanceID key plus the seven fixed properties added
			// below.
			List<CIMProperty<?>>	props =
					new ArrayList<CIMProperty<?>>(8);
			ProviderLibs.addKeysToProperties(
					retOP.getKeys(), props);
			props.add(
					new CIMProperty<UnsignedInteger16>(
							"RedundancyStatus",
							CIMDataType.UINT16_T,
							ProviderConstants.UINT16_TWO,
							false));
			props.add(
					new CIMProperty<UnsignedInteger16[]>(
							"TypeOfSet",
							CIMDataType.UINT16_ARRAY_T,
							new UnsignedInteger16[] {
								ProviderConstants.UINT16_ONE
							},
							false));
			props.add(
					new CIMProperty<String[]>(
							"OtherTypeOfSet",
							CIMDataType.STRING_ARRAY_T,
							new String[] {
									"Multiple Storage Processor System"
							},
							false));
			props.add(
					new CIMProperty<UnsignedInteger16>(
							"LoadBalanceAlgorithm",
							CIMDataType.UINT16_T,
							ProviderConstants.UINT16_TWO,
							false));
			props.add(
					new CIMProperty<String>(
							"Caption",
							CIMDataType.STRING_T,
							instID,
							false));
			props.add(
					new CIMProperty<String>(
							"Description",
							CIMDataType.STRING_T,
							instID,
							false));
			props.add(
					new CIMProperty<String>(
							"ElementName",
							CIMDataType.STRING_T,
							instID,
							false));
			CIMInstance ci =
					new CIMInstance(
							retOP,
							props.toArray(new CIMProperty<?>[props.size()])).filterProperties(
									propList);
			return (ci.filterProperties(
					propList));
		} catch (Throwable th) {
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(
			CIMObjectPath p,
			Object... o) throws Exception {
		// o's first element must be the device's RMIObjectCache; its storage system name becomes
		// the only key, InstanceID.
		ProviderLibs.validateVARArgs(
				new Class<?>[] {
					RMIObjectCache.class
				},
				o,
				"HITACHI_RedundancySet");
		RMIObjectCache	rmiObj =
				(RMIObjectCache)o[0];
		try {
			String	instID =
					rmiObj.getSMISMappingContainer().getStorageSystemName();
			CIMProperty<?>[] keys =
					new CIMProperty<?>[] {
						new CIMProperty<String>(
								"InstanceID",
								CIMDataType.STRING_T,
								instID,
								true)
								};

			return (new CIMObjectPath(p.getScheme(),
					p.getHost(),
					p.getPort(),
					p.getNamespace(),
					"HITACHI_RedundancySet",
					keys,
					p.getXmlSchemaName()));
		} catch (Throwable th) {
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}
	}

	/**
	 * Resolves the device from op's InstanceID key, then answers only when that key names the same
	 * storage system.
	 */
	@Override
	public CIMInstance getInstance(
			CIMObjectPath op,
			String[] propertyList
			) throws WBEMException {
		RMIObjectMapping	device =
				ProviderLibs.getManagedDeviceFromObjectPath(
						op,
						"InstanceID");
		try {
			// A missing key or a null value leaves instIDKeyValue null, which skips to
			// CIM_ERR_NOT_FOUND; a present value must equal the device's storage system name
			// exactly.
			String	instIDKeyValue =
					(null == op.getKey("InstanceID") ||
					null == op.getKey("InstanceID").getValue() ?
							null :
							(String)op.getKey("InstanceID").getValue());
			if (null != instIDKeyValue &&
					instIDKeyValue.equals(
							device.getStorageSystemName())) {
				return (generateInstance(
						op,
						propertyList,
						device.getRMIObject()));
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}

		throw new WBEMException(
				WBEMException.CIM_ERR_NOT_FOUND,
				op.toString());
	}

}
