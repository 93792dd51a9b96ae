/*
 * Builds a small in-memory model to exercise the instrumentation registry and the generic
 * association logic. End serves fixed key sets. Systems and Disks are two End subclasses, and
 * SystemDisk links them by matching a disk's SystemName to a system's Name. SystemDisk's
 * constructor takes both ends from BaseInstrumentation.getInstrumentationInstance, so the
 * association and the tests share one instance per class name. The tests enumerate the
 * association, follow it from either end with and without a role, and fetch single association
 * instances. They also check that the registry returns null for an unknown class and for a class
 * that asks for itself while it is being built.
 */
package com.elbelio.smi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

/**
 * The instrumentation registry and the generic association bodies, over two test ends: systems S1
 * and S2, and disks d1, d2 (of S1) and d3 (of S2).
 */
class BaseAssocInstrumentationTest {

	/**
	 * Every path built here uses this namespace, and End copies it into the paths it generates, so
	 * paths built by the tests compare equal to generated ones.
	 */
	private static final String NS = "root/test";

	/** One instance per key set; enumerate keeps those matching the expected values. */
	static class End extends BaseInstrumentation {
		private final String mClass;
		/**
		 * Each row holds alternating key names and values, for example { "SystemName", "S1",
		 * "DeviceID", "d1" }.
		 */
		private final String[][] mKeys;

		End(String pClass, String[][] pKeys) {
			mClass = pClass;
			mKeys = pKeys;
		}

		@Override
		public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) {
			// o[0] must be a String[] of name/value pairs, the same shape as a row of mKeys.
			String[] keys = (String[]) o[0];
			List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
			for (int x = 0; x < keys.length; x += 2) {
				props.add(new CIMProperty<String>(keys[x], CIMDataType.STRING_T, keys[x + 1], true));
			}
			return new CIMObjectPath(null, null, null, op.getNamespace(), mClass, props.toArray(new CIMProperty<?>[0]));
		}

		@Override
		public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) {
			CIMObjectPath path = generateObjectPath(op, o);
			// The instance's only properties are its keys, so getPropertyValue on a key name gives
			// that key's value.
			return new CIMInstance(path, path.getKeys());
		}

		@Override
		public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
			// Rebuilds the path for each key set and returns the first one whose model path equals
			// the request. A path that matches no row ends in CIM_ERR_NOT_FOUND.
			for (String[] keys : mKeys) {
				if (op.equalsModelPath(generateObjectPath(op, (Object) keys))) {
					return generateInstance(op, propertyList, (Object) keys);
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}

		@Override
		public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
				String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
				Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
			for (String[] keys : mKeys) {
				CIMInstance ci = generateInstance(op, propertyList, (Object) keys);
				boolean match = true;
				// A null expectedValues keeps every row. Otherwise each expected name must equal
				// the instance's value; for example, {SystemName=S1} keeps d1 and d2 and drops d3.
				for (String name : null == expectedValues ? Set.<String>of() : expectedValues.keySet()) {
					match = match && expectedValues.get(name).equals(ci.getPropertyValue(name));
				}
				// A ReferenceInfo takes precedence. Without one, isObjectPath chooses between
				// adding paths and adding whole instances.
				if (!match) {
					continue;
				} else if (null != refInfo) {
					refInfo.addReference(iter, ci.getObjectPath());
				} else if (isObjectPath) {
					iter.add(ci.getObjectPath());
				} else {
					iter.add(ci);
				}
			}
			// Called once after every row has been tried, including when nothing matched.
			iter.done();
		}
	}

	static class Systems extends End {
		private Systems() {
			super("TST_System", new String[][] { { "Name", "S1" }, { "Name", "S2" } });
		}
	}

	static class Disks extends End {
		private Disks() {
			super("TST_Disk", new String[][] { { "SystemName", "S1", "DeviceID", "d1" },
					{ "SystemName", "S1", "DeviceID", "d2" }, { "SystemName", "S2", "DeviceID", "d3" } });
		}
	}

	static class SystemDisk extends BaseAssocInstrumentation {
		private SystemDisk() {
			// The arguments are the association class, then for each end its class, its role and
			// its registry instance. The system end is Reference1 in the GroupComponent role, and
			// the disk end is Reference2 in the PartComponent role.
			super("TST_SystemDisk", "TST_System", "GroupComponent",
					getInstrumentationInstance(Systems.class.getName()), "TST_Disk", "PartComponent",
					getInstrumentationInstance(Disks.class.getName()));
		}

		@Override
		public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opDisk) {
			Hashtable<String, Object> ret = new Hashtable<String, Object>();
			ret.put("Name", opDisk.getKeyValue("SystemName"));
			return ret;
		}

		@Override
		public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opSystem) {
			Hashtable<String, Object> ret = new Hashtable<String, Object>();
			ret.put("SystemName", opSystem.getKeyValue("Name"));
			return ret;
		}
	}

	/** Asks for itself while it is being created. */
	static class SelfReferring extends End {
		/**
		 * Starts out holding a Systems instance; the constructor replaces it with whatever the
		 * registry returns for SelfReferring while that class is still being created.
		 */
		static BaseInstrumentation mInner = new Systems();

		private SelfReferring() {
			super("TST_Self", new String[0][]);
			mInner = getInstrumentationInstance(SelfReferring.class.getName());
		}
	}

	private static SystemDisk assoc() {
		return (SystemDisk) BaseInstrumentation.getInstrumentationInstance(SystemDisk.class.getName());
	}

	private static CIMObjectPath path(String pClass, String... keys) {
		// Only generateObjectPath is called, and it does not read the key sets, so a null second
		// argument is enough here.
		return new End(pClass, null).generateObjectPath(new CIMObjectPath(null, null, null, NS, pClass, null),
				(Object) keys);
	}

	/** The "system/disk" pairs of association paths or instances. */
	private static Set<String> pairs(CustomCloseableIterator<?> iter) {
		Set<String> ret = new TreeSet<String>();
		while (iter.hasNext()) {
			Object o = iter.next();
			// Accepts both forms, since enumerations may add paths or instances, and renders each
			// pair as "system/disk", for example "S1/d1".
			CIMObjectPath op = o instanceof CIMInstance ? ((CIMInstance) o).getObjectPath() : (CIMObjectPath) o;
			ret.add(((CIMObjectPath) op.getKeyValue("GroupComponent")).getKeyValue("Name") + "/"
					+ ((CIMObjectPath) op.getKeyValue("PartComponent")).getKeyValue("DeviceID"));
		}
		return ret;
	}

	/** The Name or DeviceID of the associated instances. */
	private static Set<String> names(CustomCloseableIterator<?> iter) {
		Set<String> ret = new TreeSet<String>();
		while (iter.hasNext()) {
			CIMObjectPath op = ((CIMInstance) iter.next()).getObjectPath();
			// Systems are keyed by Name and disks by DeviceID, so either end's instances can be
			// read the same way.
			ret.add(String.valueOf(null != op.getKey("Name") ? op.getKeyValue("Name") : op.getKeyValue("DeviceID")));
		}
		return ret;
	}

	@Test
	void registryGivesOneInstancePerClassAndNullWhenItCannot() {
		assertSame(assoc(), assoc());
		assertSame(assoc().getReference2Instrumentation(),
				BaseInstrumentation.getInstrumentationInstance(Disks.class.getName()));
		// An unknown class name yields null rather than an exception.
		assertNull(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.NoSuchOne"));
		assertNotNull(BaseInstrumentation.getInstrumentationInstance(SelfReferring.class.getName()));
		// A non-null instance is still returned for SelfReferring. The lookup made inside its own
		// constructor got null, which overwrote the initial Systems instance.
		assertNull(SelfReferring.mInner);
	}

	@Test
	void enumeratePairsEachSystemWithItsDisks() throws Exception {
		CustomCloseableIterator<CIMObjectPath> paths = new CustomCloseableIterator<CIMObjectPath>();
		assoc().enumerate(paths, path("TST_SystemDisk"), null, null, null, false, true, null, null);
		assertEquals(Set.of("S1/d1", "S1/d2", "S2/d3"), pairs(paths));
	}

	@Test
	void associatorsAndReferencesFromEitherEnd() throws Exception {
		CIMObjectPath s1 = path("TST_System", "Name", "S1");
		CIMObjectPath d3 = path("TST_Disk", "SystemName", "S2", "DeviceID", "d3");
		CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
		// No role is given, so S1 is matched as the system end and its two disks come back.
		assoc().assocEnumerate(iter, path("TST_SystemDisk"), s1, null, null, null, null, null, null, false, false);
		assertEquals(Set.of("d1", "d2"), names(iter));
		iter = new CustomCloseableIterator<CIMInstance>();
		assoc().assocEnumerate(iter, path("TST_SystemDisk"), d3, null, "PartComponent", null, null, null, null, false,
				false);
		assertEquals(Set.of("S2"), names(iter));
		iter = new CustomCloseableIterator<CIMInstance>();
		// A system never fills the PartComponent role, so nothing is associated.
		assoc().assocEnumerate(iter, path("TST_SystemDisk"), s1, null, "PartComponent", null, null, null, null, false,
				false);
		assertEquals(Set.of(), names(iter));

		iter = new CustomCloseableIterator<CIMInstance>();
		assoc().refEnumerate(iter, path("TST_SystemDisk"), s1, null, null, null, null, false, false);
		assertEquals(Set.of("S1/d1", "S1/d2"), pairs(iter));
		iter = new CustomCloseableIterator<CIMInstance>();
		// From d3 in its PartComponent role, the single reference is S2/d3.
		assoc().refEnumerate(iter, path("TST_SystemDisk"), d3, "PartComponent", null, null, null, false, false);
		assertEquals(Set.of("S2/d3"), pairs(iter));
	}

	@Test
	void getInstanceNeedsBothEndsAndTheirMatch() throws Exception {
		CIMObjectPath s1 = path("TST_System", "Name", "S1");
		CIMObjectPath d1 = path("TST_Disk", "SystemName", "S1", "DeviceID", "d1");
		CIMObjectPath d3 = path("TST_Disk", "SystemName", "S2", "DeviceID", "d3");
		// The association path is built from both ends, and its instance names d1 as
		// PartComponent.
		CIMInstance ci = assoc().getInstance(assoc().generateObjectPath(path("TST_SystemDisk"), s1, d1), null);
		assertEquals(d1, ci.getPropertyValue("PartComponent"));
		// Both S1 and d3 exist, but d3 belongs to S2, so the pair is not found.
		WBEMException we = assertThrows(WBEMException.class, () -> assoc().getInstance(assoc().generateObjectPath(
				path("TST_SystemDisk"), s1, d3), null));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, we.getID());
	}
}
