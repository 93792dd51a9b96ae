/*
 * Associates a primordial pool with the storage pools of the same system, keeping only pools whose
 * array group is internal, or only those whose group is external, as the constructor flag chooses.
 * The nested Pools instrumentation wraps StoragePoolInstrumentation. It enumerates every pool path
 * and drops those of the other kind, so the association base class sees only matching Dependents.
 * Both search directions match by system name alone. generateInstance reads the pool's
 * TotalManagedSpace and reports it as SpaceConsumed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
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
import javax.wbem.WBEMException;

/**
 * HITACHI_AllocatedFromStoragePoolPrimordial: the primordial pool of a storage system (Antecedent)
 * and the storage pools of its internal array groups (Dependent), with the space each pool
 * consumes. The imported primordial pool's association, to the pools of the external array groups,
 * extends it.
 */
public class AllocatedFromStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation {

	/**
	 * The storage pools of internal or of external array groups.
	 */
	private static final class Pools extends BaseInstrumentation {

		/**
		 * All instance and path building is delegated to this wrapped instrumentation; Pools only
		 * filters.
		 */
		private final BaseInstrumentation mPools = getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation");

		/**
		 * true keeps the pools of external array groups, false keeps those of internal ones.
		 */
		private final boolean mExternal;

		private Pools(boolean external) {
			mExternal = external;
		}

		/**
		 * Takes the device and the chassis and array group numbers from InstanceID, passing -1 for
		 * the other two selectors. The kind is decided by the first group found. With no device or
		 * no IDs, the list is only marked done, so found is empty and the pool counts as not of
		 * this kind.
		 */
		private boolean isOfKind(CIMObjectPath opPool) throws WBEMException {
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opPool, "InstanceID");
			// The path must carry an InstanceID key; getKey's result is dereferenced without a
			// check.
			Integer[] ids = ProviderLibs.getStoragePoolChassisAndArrayGroup((String) opPool.getKey("InstanceID")
					.getValue());
			CommonClassAsList<ChassisArrayGroup> cags = new CommonClassAsList<ChassisArrayGroup>();
			if (null != device && null != ids[0] && null != ids[1]) {
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), cags, false, ids[0], -1, -1, ids[1]);
			} else {
				cags.done();
			}
			List<ChassisArrayGroup> found = cags.getReturnValue();
			return !found.isEmpty() && mExternal == found.get(0).isExternalVol();
		}

		@Override
		public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
			// A pool of the other kind is reported as not found here, even though
			// StoragePoolInstrumentation would return it.
			if (!isOfKind(op)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			return mPools.getInstance(op, propertyList);
		}

		@Override
		public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
				String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
				Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
			CustomCloseableIterator<CIMObjectPath> pools = new CustomCloseableIterator<CIMObjectPath>();
			// Enumerates paths only, with an empty property list and no filter, because isOfKind
			// needs just the path; full instances are fetched only for the pools that are kept.
			mPools.enumerate(pools, op, new String[0], null, null, continueOnError, true, expectedValues, null);
			try {
				while (pools.hasNext()) {
					CIMObjectPath opPool = pools.next();
					if (!isOfKind(opPool)) {
						continue;
					} else if (null != refInfo) {
						refInfo.addReference(iter, opPool);
					} else if (isObjectPath) {
						iter.add(opPool);
					} else {
						iter.add(mPools.getInstance(opPool, propertyList));
					}
				}
				// done is signalled only after every pool is checked. On a WBEMException the
				// caller's iterator gets the exception and is closed before the rethrow, so its
				// consumer sees the error.
				iter.done();
			} catch (WBEMException we) {
				iter.setException(we);
				iter.close();
				throw we;
			}
		}

		@Override
		public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
			return mPools.generateInstance(op, propertyList, o);
		}

		@Override
		public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
			return mPools.generateObjectPath(op, o);
		}
	}

	protected AllocatedFromStoragePoolPrimordialInstrumentation() {
		this("HITACHI_AllocatedFromStoragePoolPrimordial", "HITACHI_StoragePoolPrimordial",
				"StoragePoolPrimordialInstrumentation", false);
	}

	/**
	 * @param primordialInstr
	 *            the simple name of the primordial pool's instrumentation
	 * @param external
	 *            whether the pools are those of external array groups
	 */
	protected AllocatedFromStoragePoolPrimordialInstrumentation(String className, String primordialClass,
			String primordialInstr, boolean external) {
		// The Dependent end is a new Pools filter rather than StoragePoolInstrumentation itself,
		// so both ends of every instance hold pools of the chosen kind.
		super(className, primordialClass, "Antecedent", getInstrumentationInstance("com.elbelio.smi.instrumentation."
				+ primordialInstr), "HITACHI_StoragePool", "Dependent", new Pools(external));
	}

	/**
	 * The pools and the primordial pool of the same system.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opPool) {
		// Both directions use the same rule: SystemName, else the system part of InstanceID.
		return AllocatedFromStoragePoolInstrumentation.getSystemSearchProperties(opPool);
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opPrimordial) {
		return AllocatedFromStoragePoolInstrumentation.getSystemSearchProperties(opPrimordial);
	}

	/**
	 * The keys and the SpaceConsumed of the pool (o[1]): all its space.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		// Only TotalManagedSpace is requested; o[1] is the pool path.
		CIMInstance pool = getReference2Instrumentation().getInstance((CIMObjectPath) o[1],
				new String[] { "TotalManagedSpace" });
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
		// The value is copied as read, so a pool with no TotalManagedSpace yields a null
		// SpaceConsumed.
		props.add(new CIMProperty<Object>("SpaceConsumed", CIMDataType.UINT64_T, pool
				.getPropertyValue("TotalManagedSpace"), false));
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}
}
