package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 * Base of the instrumentations whose instances are elements of a storage system keyed as its
 * logical devices: CreationClassName, SystemCreationClassName, SystemName and DeviceID. The view
 * classes repeat the keys of the element they show, each name led by a prefix (SV, DD).
 * <p>
 * An element is built from the objects its generateObjectPath takes, the first one a cached object
 * of its device.
 */
public abstract class LogicalDeviceInstrumentation extends BaseInstrumentation {

	private final String mClassName;

	private final String mKeyPrefix;

	private final String mKeyClassName;

	private final Class<?>[] mArgTypes;

	/**
	 * @param keyClassName
	 *            the CreationClassName key value (the class of the element a view shows)
	 * @param argTypes
	 *            the objects an element is built from
	 */
	protected LogicalDeviceInstrumentation(String className, String keyPrefix, String keyClassName,
			Class<?>... argTypes) {
		mClassName = className;
		mKeyPrefix = keyPrefix;
		mKeyClassName = keyClassName;
		mArgTypes = argTypes;
	}

	/**
	 * The elements of the device, each as the objects it is built from.
	 * 
	 * @param deviceID
	 *            the DeviceID the elements must have, or null for any
	 * @param expectedValues
	 *            the association's further expected values, or null
	 */
	protected abstract List<Object[]> getElements(RMIObjectCache rmiObj, String deviceID,
			Hashtable<String, Object> expectedValues) throws Exception;

	protected abstract String getDeviceID(Object[] o) throws Exception;

	/**
	 * The properties besides the keys, named without the prefix.
	 */
	protected abstract List<CIMProperty<?>> getProperties(Object[] o) throws Exception;

	protected String getSystemCreationClassName() {
		return "HITACHI_StorageSystem";
	}

	protected String getSystemName(Object[] o) throws Exception {
		return RMIObjectMapping.getRMIObjectMapping(((AbstractBaseCommonObject) o[0]).getSerialNumber())
				.getStorageSystemName();
	}

	/**
	 * The first of the keys with a value, as a string.
	 */
	protected static String getExpected(Hashtable<String, Object> expectedValues, String... keys) {
		for (int x = 0; null != expectedValues && x < keys.length; x++) {
			Object value = expectedValues.get(keys[x]);
			if (null != value) {
				return value.toString();
			}
		}
		return null;
	}

	/**
	 * The elements of the devices that op or the expected SystemName (else InstanceID) names, all
	 * when none does, with the expected DeviceID (the plain names serve the view classes too).
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			String sysKey = mKeyPrefix + "SystemName";
			String deviceID = getExpected(expectedValues, mKeyPrefix + "DeviceID", "DeviceID");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, sysKey, expectedValues, sysKey,
					"SystemName", "InstanceID")) {
				for (Object[] o : getElements(device.getRMIObject(), deviceID, expectedValues)) {
					add(this, iter, op, propertyList, isObjectPath, refInfo, o);
				}
			}
			iter.done();
		} catch (Throwable th) {
			throw fail(iter, th);
		}
	}

	/**
	 * Found when the device of the SystemName has an element of the DeviceID with just these keys.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, mKeyPrefix + "SystemName");
			CIMProperty<?> deviceID = op.getKey(mKeyPrefix + "DeviceID");
			if (null != device && null != deviceID && null != deviceID.getValue()) {
				for (Object[] o : getElements(device.getRMIObject(), deviceID.getValue().toString(), null)) {
					if (op.equalsModelPath(generateObjectPath(op, o))) {
						return generateInstance(op, propertyList, o);
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {
		ProviderLibs.validateVARArgs(mArgTypes, o, mClassName);
		try {
			CIMProperty<?>[] keys = {
					new CIMProperty<String>(mKeyPrefix + "CreationClassName", CIMDataType.STRING_T, mKeyClassName,
							true),
					new CIMProperty<String>(mKeyPrefix + "SystemCreationClassName", CIMDataType.STRING_T,
							getSystemCreationClassName(), true),
					new CIMProperty<String>(mKeyPrefix + "SystemName", CIMDataType.STRING_T, getSystemName(o), true),
					new CIMProperty<String>(mKeyPrefix + "DeviceID", CIMDataType.STRING_T, getDeviceID(o), true) };
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), mClassName, keys,
					op.getXmlSchemaName());
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		for (CIMProperty<?> prop : getProperties(o)) {
			props.add(mKeyPrefix.isEmpty() ? prop : new CIMProperty<Object>(mKeyPrefix + prop.getName(), prop
					.getDataType(), prop.getValue(), false));
		}
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	/**
	 * Adds what instr builds of o to iter: its path as the end refInfo finds, its path, or its
	 * instance.
	 */
	static void add(BaseInstrumentation instr, CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, boolean isObjectPath, ReferenceInfo refInfo, Object... o) throws Exception {
		if (null != refInfo) {
			refInfo.addReference(iter, instr.generateObjectPath(op, o));
		} else if (isObjectPath) {
			iter.add(instr.generateObjectPath(op, o));
		} else {
			iter.add(instr.generateInstance(op, propertyList, o));
		}
	}

	/**
	 * Hands the failure to iter, closes it and returns it as a WBEMException. A failure of an
	 * association's AddReference comes wrapped in an IllegalStateException.
	 */
	static WBEMException fail(CustomCloseableIterator<?> iter, Throwable th) {
		Throwable cause = th instanceof IllegalStateException && th.getCause() instanceof WBEMException ? th
				.getCause() : th;
		WBEMException we = cause instanceof WBEMException ? (WBEMException) cause : new WBEMException(
				WBEMException.CIM_ERR_FAILED, cause.toString(), null, cause);
		iter.setException(we);
		iter.close();
		return we;
	}

	/**
	 * Only ElementName can be modified.
	 */
	static void checkElementName(CIMObjectPath op, String[] propertyList) throws WBEMException {
		if (null == propertyList || 1 != propertyList.length || !"ElementName".equalsIgnoreCase(propertyList[0])) {
			throw WBEMOperationErrors.getOtherFailureException(op, "Can only modify ElementName",
					WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
		}
	}

	/**
	 * Turns listening for the query on or off: queries[0] is that of creations, queries[1] that of
	 * deletions, the others those of modifications.
	 * 
	 * @return 1 when instr starts listening, -1 when it stops, else 0
	 */
	static int listen(BaseInstrumentation instr, String query, boolean startListening, String... queries) {
		boolean wasListening = instr.isListening();
		for (int x = 0; x < queries.length; x++) {
			if (!queries[x].equalsIgnoreCase(query)) {
				continue;
			} else if (0 == x) {
				instr.setListen4InstAdd(startListening);
			} else if (1 == x) {
				instr.setListen4InstDel(startListening);
			} else {
				instr.setListen4InstMod(startListening);
			}
		}
		return wasListening == instr.isListening() ? 0 : wasListening ? -1 : 1;
	}

	/**
	 * A keyless path of the class in the implementation namespace, for indications.
	 */
	static CIMObjectPath getIndicationPath(String className) {
		return new CIMObjectPath(null, JServerProperties.getServerHost(), null,
				ProviderLibs.getImplementationNamespace(), className, null, ProviderConstants.XML_SCHEMA_NAME);
	}

	/**
	 * Delivers the creation or the deletion of source, or (prev set) its modification.
	 */
	static void deliver(CIMInstance source, CIMInstance prev, boolean deleted) {
		IndicationHelper helper = new IndicationHelper(mHandle);
		try {
			mHandle.deliverEvent(null != prev ? helper.createInstModificationInstance(source, prev) : deleted ? helper
					.createInstDeletionInstance(source) : helper.createInstCreationInstance(source), null);
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Unable to deliver an indication of " + source.getObjectPath(), t);
		}
	}

	/**
	 * Delivers the creation or the deletion of the element built from o.
	 * 
	 * @return the element, or null when it could not be built
	 */
	protected CIMInstance deliver(Object o, boolean deleted) {
		try {
			CIMInstance source = generateInstance(getIndicationPath(mClassName), null, o);
			deliver(source, null, deleted);
			return source;
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Unable to build the indication of " + o, t);
			return null;
		}
	}

	/**
	 * The instance of the element built from o, for indications.
	 */
	protected CIMInstance getIndicationInstance(Object... o) throws Exception {
		return generateInstance(getIndicationPath(mClassName), null, o);
	}
}
