package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.jobs.AbstractJobImpl;
import com.ws.wbem.jserver.JServerProperties;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Base of the services that start jobs: one instance per storage system, keyed like the other
 * services (CreationClassName, Name = the class name without "HITACHI_", SystemCreationClassName
 * HITACHI_StorageSystem, SystemName = the storage system name), built from the device's
 * RMIObjectCache. A device of the storage system can have DeviceID in place of Name.
 */
public abstract class BaseServiceInstrumentation extends BaseInstrumentation {

	/** Method return: job started. */
	protected static final UnsignedInteger32 MRV_JOB_STARTED = ProviderConstants.UINT32_4096;

	/** Method return: not supported. */
	protected static final UnsignedInteger32 MRV_NOT_SUPPORTED = ProviderConstants.UINT32_ONE;

	/** Method return: invalid parameter. */
	protected static final UnsignedInteger32 MRV_INVALID_PARAMETER = ProviderConstants.UINT32_FIVE;

	private final String mClassName;

	private final String mNameKey;

	protected BaseServiceInstrumentation(String className) {
		this(className, "Name");
	}

	/**
	 * @param nameKey
	 *            the key that holds the class name without "HITACHI_"
	 */
	protected BaseServiceInstrumentation(String className, String nameKey) {
		mClassName = className;
		mNameKey = nameKey;
	}

	protected String getServiceName() {
		return mClassName.substring(ProviderConstants.SCHEMANAME.length());
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				if (null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else {
					iter.add(generateInstance(op, propertyList, device.getRMIObject()));
				}
			}
		} catch (Throwable th) {
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter) {
			iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		props.add(new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false));
		props.add(new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, Boolean.TRUE, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
				new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, getServiceName(), false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, getServiceName(), false));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, getServiceName(), false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	/**
	 * @param o
	 *            the RMIObjectCache of the device
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, mClassName);
		CIMProperty<?>[] keys = { new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, mClassName, true),
				new CIMProperty<String>(mNameKey, CIMDataType.STRING_T, getServiceName(), true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, ((RMIObjectCache) o[0])
						.getSMISMappingContainer().getStorageSystemName(), true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), mClassName, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = getDevice(op);
		try {
			return generateInstance(op, propertyList, device.getRMIObject());
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * @return the device of the service path
	 * @throws WBEMException
	 *             CIM_ERR_NOT_FOUND when the path is not one of this class's instances
	 */
	protected RMIObjectMapping getDevice(CIMObjectPath op) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		if (null == device || !mClassName.equals(op.getKeyValue("CreationClassName"))
				|| !getServiceName().equals(op.getKeyValue(mNameKey))
				|| !"HITACHI_StorageSystem".equals(op.getKeyValue("SystemCreationClassName"))
				|| !device.getStorageSystemName().equals(op.getKeyValue("SystemName"))) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		return device;
	}

	/**
	 * @return the value of the named IN argument, null when it is not given; an array that CIM-XML
	 *         hands in as Object[] comes as an array of its elements' class
	 */
	protected static Object getArg(CIMArgument<?>[] inArgs, String name) {
		for (CIMArgument<?> arg : null == inArgs ? new CIMArgument<?>[0] : inArgs) {
			if (null != arg && name.equalsIgnoreCase(arg.getName())) {
				Object value = arg.getValue();
				if (null != value && Object[].class == value.getClass() && 0 < ((Object[]) value).length
						&& null != ((Object[]) value)[0]) {
					Object[] values = (Object[]) value;
					value = Array.newInstance(values[0].getClass(), values.length);
					System.arraycopy(values, 0, value, 0, values.length);
				}
				return value;
			}
		}
		return null;
	}

	protected static String getUser() {
		return mHandle.getProperty("javax.wbem.provider.Principal");
	}

	/**
	 * @return the client's host, or this server's host when the CIM server does not tell it
	 */
	protected static String getClientIP() {
		String host = mHandle.getProperty("javax.wbem.provider.ClientHost");
		return null == host ? JServerProperties.getServerHost() : host;
	}

	/**
	 * Submits the job and hands its ConcreteJob out in the first OUT slot, Job.
	 * 
	 * @return 4096, job started
	 */
	protected static UnsignedInteger32 startJob(AbstractJobImpl job, CIMArgument<?>[] outArgs) throws WBEMException {
		CIMObjectPath jobPath = job.submitJob().getCIMObjectPath(job.getOwningElement());
		if (null != outArgs && 0 < outArgs.length) {
			outArgs[0] = new CIMArgument<CIMObjectPath>("Job", new CIMDataType("CIM_ConcreteJob"), jobPath);
		}
		return MRV_JOB_STARTED;
	}

	/**
	 * @throws WBEMException
	 *             CIM_ERR_METHOD_NOT_FOUND
	 */
	protected WBEMException noSuchMethod(CIMObjectPath op, String methodName) {
		return new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, op.getObjectName()
				+ " does not support the method: " + methodName);
	}
}
