/*
 * Reports one primordial storage pool for each managed array, sized from the drives held in that
 * array's cache, and runs a watcher thread while modification indications are wanted. enumerate
 * and getInstance find devices through the InstanceID key and build each instance with
 * generateInstance, which takes its path from generateObjectPath and its two sizes from getSpace.
 * The class name given to the constructor sets the path's class and the InstanceID suffix, so a
 * subclass that passes another name gets its own pool from the same code. processIndicationFilter
 * sets the listening flag and then starts or stops the thread to match it.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PrimordialPoolIndicationThread;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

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
import javax.wbem.WBEMException;

/**
 * HITACHI_StoragePoolPrimordial: one primordial pool a storage system, the capacity of its drives,
 * InstanceID being "system.StoragePoolPrimordial". Its remaining space is that of the drives in no
 * parity group. The imported primordial pool extends it.
 */
public class StoragePoolPrimordialInstrumentation extends StoragePoolInstrumentation {

	/**
	 * Base of the two modification filters that processIndicationFilter accepts; the second one
	 * adds a TotalManagedSpace inequality to it.
	 */
	private static final String ISA = "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool";

	/**
	 * Class name of every path built here, and the source of the InstanceID suffix and of the
	 * PoolID, Name, ElementName and Caption values.
	 */
	private final String mClassName;

	/**
	 * Set only while listening and null otherwise, so processIndicationFilter can tell whether a
	 * thread must be started or stopped.
	 */
	private PrimordialPoolIndicationThread mThread;

	protected StoragePoolPrimordialInstrumentation() {
		this("HITACHI_StoragePoolPrimordial");
	}

	protected StoragePoolPrimordialInstrumentation(String className) {
		mClassName = className;
	}

	/**
	 * The space of the pool and the space left of it, in bytes.
	 */
	protected long[] getSpace(RMIObjectCache rmiObj) throws WBEMException {
		CommonClassAsList<PDEVInfoEntry> pdevs = new CommonClassAsList<PDEVInfoEntry>();
		PDEVInfoEntry.getPDEVInfoEntry(rmiObj, pdevs);
		// Index 0 adds up every drive's capacity and index 1 only the drives whose fb4 is
		// negative; e.g. drives of 1000, 1000 and 2000 bytes where only the last has fb4 -1 give
		// {4000, 2000}.
		long[] ret = { 0L, 0L };
		for (PDEVInfoEntry pdev : pdevs.getReturnValue()) {
			ret[0] += pdev.getHDDCapaInBytes().longValue();
			ret[1] += pdev.getFb4() < 0 ? pdev.getHDDCapaInBytes().longValue() : 0L;
		}
		return ret;
	}

	private String createInstanceID(RMIObjectMapping device) throws WBEMException {
		// Cuts the fixed prefix off the class name by its length, so the default class name gives
		// the system name, the separator and "StoragePoolPrimordial"; getInstance compares a
		// request's key with exactly this string.
		return device.getStorageSystemName() + ProviderConstants.ID_SEPERATOR
				+ mClassName.substring("HITACHI_".length());
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
					"SystemName", "InstanceID")) {
				// Each device adds one instance built from its cache; getManagedDevices has
				// already narrowed the devices by the expected InstanceID or SystemName.
				LogicalDeviceInstrumentation.add(this, iter, op, propertyList, isObjectPath, refInfo, device
						.getRMIObject());
			}
			iter.done();
		} catch (Throwable th) {
			throw LogicalDeviceInstrumentation.fail(iter, th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
			CIMProperty<?> key = op.getKey("InstanceID");
			// An unmanaged device, a missing key or an InstanceID that differs from the computed
			// one falls through to CIM_ERR_NOT_FOUND.
			if (null != device && null != key && createInstanceID(device).equals(key.getValue())) {
				return generateInstance(op, propertyList, device.getRMIObject());
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Needs a single RMIObjectCache argument; the only key is derived from that cache's device
		// mapping, and the rest of the path is copied from the request.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, mClassName);
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
				createInstanceID(((RMIObjectCache) o[0]).getSMISMappingContainer()), true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), mClassName, keys,
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		String name = mClassName.substring("HITACHI_".length());
		long[] space = getSpace((RMIObjectCache) o[0]);
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		for (String prop : new String[] { "PoolID", "Name", "ElementName", "Caption" }) {
			props.add(new CIMProperty<String>(prop, CIMDataType.STRING_T, name, false));
		}
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.TRUE, false));
		props.add(new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T,
				new UnsignedInteger64(BigInteger.valueOf(space[0])), false));
		props.add(new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T,
				new UnsignedInteger64(BigInteger.valueOf(space[1])), false));
		props.add(new CIMProperty<Boolean>("ElementsShareSpace", CIMDataType.BOOLEAN_T, Boolean.FALSE, false));
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false));
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_FIVE, false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	/**
	 * A primordial pool is neither created nor deleted: a thread watches its TotalManagedSpace
	 * while modifications are listened for.
	 */
	@Override
	public synchronized void processIndicationFilter(String query, boolean startListening) {
		// The query is compared without regard to case; any other query leaves the listening flag
		// unchanged.
		if (ISA.equalsIgnoreCase(query)
				|| (ISA + " AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace")
						.equalsIgnoreCase(query)) {
			setListen4InstMod(startListening);
		}
		// Runs after every call whatever the query, so the thread follows the flag: it is started
		// when listening begins and stopped and dropped when listening ends.
		if (isListening() && null == mThread) {
			mThread = new PrimordialPoolIndicationThread(this, mHandle, mClassName);
			mThread.start();
		} else if (!isListening() && null != mThread) {
			mThread.stopThread();
			mThread = null;
		}
	}
}
