/*
 * Drives the storage configuration service through the one service path that start() finds, on an
 * array whose seed start() extends with snapshot pool 5. Each call goes through invoke, which
 * checks the 4096 code and returns the Job path. The first test starts a batch of jobs before
 * awaiting any, then follows each with awaitCompleted and reads the changed element back through
 * affected or instance. Renames through modifyInstance return no job, so their jobs are found by
 * Description among HITACHI_ConcreteJob. The second test checks jobs that end in JobState 10 and
 * calls refused with 5 before any job starts.
 */
package com.elbelio.smi;

import static com.elbelio.smi.StorageProviderServers.list;
import static com.elbelio.smi.StorageProviderServers.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.client.WBEMClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage configuration service's jobs over CIM-XML against the two started programs (see
 * StorageProviderServers): each method returns 4096 with its Job, which is polled until it ends, and
 * the array's change is read back through the provider's classes. Independent jobs run side by side,
 * as the jobs wait for the cache in 30 s steps.
 */
class StorageConfigurationServiceTest {

	/**
	 * Static, so JUnit gives one directory to start() and to the whole class; seed.json lives in
	 * it.
	 */
	@TempDir
	static Path dir;

	static StorageProviderServers servers;

	static WBEMClient client;

	/**
	 * Target of every invoke and invokeMethod call, taken once in start from the first enumerated
	 * instance.
	 */
	static CIMObjectPath service;

	@BeforeAll
	static void start() throws Exception {
		servers = new StorageProviderServers(dir);
		String rmiSettings = servers.validLicenceSeed();
		// A snapshot pool to rename.
		Path seed = dir.resolve("seed.json");
		// Inserts pool 5 at the head of the Pools array; the first test later finds it as the
		// SnapshotPool whose InstanceID ends with .5.
		Files.writeString(seed, Files.readString(seed).replace("\"Pools\": [",
				"\"Pools\": [{\"Id\": 5, \"Kind\": 1, \"Name\": \"snap0\", \"PoolVolumes\": []},"));
		client = servers.start(rmiSettings, "");
		service = servers.enumerateWhenServing(client, "HITACHI_StorageConfigurationService").get(0).getObjectPath();
	}

	@AfterAll
	static void stop() throws InterruptedException {
		servers.close();
	}

	/**
	 * The eight changes of the first batch are all started before any is awaited; the second
	 * batch, which needs the first's results, is started the same way.
	 */
	@Test
	void jobsCreateDeleteAndRenameVolumesAndPools() throws Exception {
		CIMObjectPath pg2 = instance("HITACHI_StoragePool", "InstanceID", ".1.2").getObjectPath();
		// ElementType is given as 2 here, left out for volume2 and given as 5 for the volume in
		// thin pool .0, so each form of the call is covered.
		CIMObjectPath volume = invoke("CreateOrModifyElementFromStoragePool", arg("ElementName", "scs-vol"),
				arg("ElementType", new UnsignedInteger16(2)), arg("Size", new UnsignedInteger64("1073741824")),
				arg("InPool", pg2));
		CIMObjectPath volume2 = invoke("CreateOrModifyElementFromStoragePool", arg("ElementName", "scs-vol2"),
				arg("Size", new UnsignedInteger64("1073741824")), arg("InPool", pg2));
		CIMObjectPath thinVolume = invoke("CreateOrModifyElementFromStoragePool", arg("ElementName", "scs-thin"),
				arg("ElementType", new UnsignedInteger16(5)), arg("Size", new UnsignedInteger64("2147483648")),
				arg("InPool", instance("HITACHI_ThinProvisioningPool", "InstanceID", ".0").getObjectPath()));
		CIMInstance pg3 = instance("HITACHI_StoragePool", "InstanceID", ".1.3");
		CIMObjectPath deletePG = invoke("DeleteStoragePool", arg("Pool", pg3.getObjectPath()));
		// InExtents carries object paths as strings; volume 2 becomes the new pool's only extent.
		CIMObjectPath thinPool = invoke("CreateOrModifyStoragePool", arg("ElementName", "scs-pool"), new CIMArgument<String[]>(
				"InExtents", CIMDataType.STRING_ARRAY_T, new String[] { instance("HITACHI_StorageVolume", "DeviceID", "2")
						.getObjectPath().toString() }));
		rename(instance("HITACHI_StorageVolume", "DeviceID", "1"), "scs-renamed");
		rename(instance("HITACHI_ThinProvisioningPool", "InstanceID", ".0"), "scs-pool0");
		rename(instance("HITACHI_SnapshotPool", "InstanceID", ".5"), "scs-snap");

		CIMInstance newVolume = affected(awaitCompleted(volume), "HITACHI_AffectedJobElementStorageVolume");
		assertEquals("scs-vol", newVolume.getPropertyValue("ElementName"));
		// The 1073741824 bytes asked for show as 2097152 NumberOfBlocks, that is, 512 bytes per
		// block.
		assertEquals(new UnsignedInteger64("2097152"), newVolume.getPropertyValue("NumberOfBlocks"));
		CIMInstance newVolume2 = affected(awaitCompleted(volume2), "HITACHI_AffectedJobElementStorageVolume");
		assertEquals("scs-vol2", newVolume2.getPropertyValue("ElementName"));
		// the parity group's free space, re-read in the poll that found the volumes, less both (and volumes 2,
		// 48, 55 and 56)
		assertEquals(new UnsignedInteger64("3221225472"), instance("HITACHI_StoragePool", "InstanceID", ".1.2")
				.getPropertyValue("RemainingManagedSpace"));
		CIMInstance newThinVolume = affected(awaitCompleted(thinVolume), "HITACHI_AffectedJobElementStorageVolume");
		assertEquals("scs-thin", newThinVolume.getPropertyValue("ElementName"));
		// 2147483648 bytes / 512 = 4194304 blocks, the same block size as the thick volume.
		assertEquals(new UnsignedInteger64("4194304"), newThinVolume.getPropertyValue("NumberOfBlocks"));
		awaitCompleted(deletePG);
		// instance returns null once pg3 is gone, so assertNull checks the deletion.
		assertNull(instance("HITACHI_StoragePool", "InstanceID", ".1.3"));
		CIMInstance newThinPool = affected(awaitCompleted(thinPool), "HITACHI_AffectedJobElementThinProvisioningPool");
		assertEquals("scs-pool", newThinPool.getPropertyValue("ElementName"));
		assertEquals(new UnsignedInteger64("2147483648"), newThinPool.getPropertyValue("TotalManagedSpace"));
		// Only the volume label jobs are awaited, found by the Description prefix with its
		// trailing space, before the new volume name is read.
		for (CIMInstance job : list(client.enumerateInstances(path("HITACHI_ConcreteJob"), true, false, false, null)))
			if (job.getPropertyValue("Description").toString().startsWith("CreateOrModifyVolumeLabel "))
				awaitCompleted(job.getObjectPath());
		assertEquals("scs-renamed", instance("HITACHI_StorageVolume", "DeviceID", "1").getPropertyValue("ElementName"));
		assertNotNull(instance("HITACHI_ThinProvisioningPool", "ElementName", "scs-pool0"));
		assertNotNull(instance("HITACHI_SnapshotPool", "ElementName", "scs-snap"));

		// The drive of the deleted parity group makes a new one.
		CIMObjectPath pool = invoke("CreateOrModifyStoragePool", arg("Goal", instance(
				"HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool", "ElementName", "RAID5(3D+1P)").getObjectPath()),
				new CIMArgument<String[]>("InExtents", CIMDataType.STRING_ARRAY_T, new String[] { instance(
						"HITACHI_DiskExtent", "DeviceID", "0.2").getObjectPath().toString() }));
		// Uses scs-vol from the first batch; scs-vol2 joins thin pool .0 in the call after, and
		// all five second-batch jobs run together.
		CIMObjectPath deleteVolume = invoke("ReturnToStoragePool", arg("TheElement", newVolume.getObjectPath()));
		CIMObjectPath expand = invoke("CreateOrModifyStoragePool", arg("Pool", instance("HITACHI_ThinProvisioningPool",
				"InstanceID", ".0").getObjectPath()), new CIMArgument<String[]>("InExtents", CIMDataType.STRING_ARRAY_T,
				new String[] { newVolume2.getObjectPath().toString() }));
		CIMObjectPath deleteThinVolume = invoke("ReturnToStoragePool", arg("TheElement", newThinVolume.getObjectPath()));
		CIMObjectPath deleteThinPool = invoke("DeleteStoragePool", arg("Pool", newThinPool.getObjectPath()));
		// The new parity group is built from the drive extent 0.2, passed as a path string like
		// the volume extents, with the RAID5(3D+1P) setting as Goal.
		CIMInstance newPool = affected(awaitCompleted(pool), "HITACHI_AffectedJobElementStoragePool");
		assertEquals(new UnsignedInteger64("400000000000"), newPool.getPropertyValue("TotalManagedSpace")); // the 400 GB drive
		// 5368709120 bytes is 5 GiB, the pool's total once scs-vol2's 1073741824 bytes have been
		// added.
		assertEquals(new UnsignedInteger64("5368709120"), affected(awaitCompleted(expand),
				"HITACHI_AffectedJobElementThinProvisioningPool").getPropertyValue("TotalManagedSpace"));
		awaitCompleted(deleteVolume);
		// Each deletion is checked by the name the element was created under, since instance
		// returns null when no instance has it.
		assertNull(instance("HITACHI_StorageVolume", "ElementName", "scs-vol"));
		awaitCompleted(deleteThinVolume);
		assertNull(instance("HITACHI_StorageVolume", "ElementName", "scs-thin"));
		awaitCompleted(deleteThinPool);
		assertNull(instance("HITACHI_ThinProvisioningPool", "ElementName", "scs-pool"));
	}

	/**
	 * Checks that refusals from the array end jobs in JobState 10 and change nothing, and that
	 * unknown pools are refused before any job starts.
	 */
	@Test
	void refusesWhatTheArrayCannotDo() throws Exception {
		// Snapshot pools 2 and 5 are read side by side; pool 2 holds the snapshot of volume 1.
		assertEquals(1, list(client.enumerateInstances(path("HITACHI_SnapshotReplicaPoolForStorage"), true, false,
				false, null)).size());
		CIMInstance pg1 = instance("HITACHI_StoragePool", "InstanceID", ".1.1");
		// 1099511627776 bytes (1 TiB) in pg1: the job ends in Exception with the array's code 3,
		// and no volume named scs-big is left.
		CIMInstance tooBig = awaitEnd(invoke("CreateOrModifyElementFromStoragePool", arg("ElementName", "scs-big"),
				arg("Size", new UnsignedInteger64("1099511627776")), arg("InPool", pg1.getObjectPath())));
		assertEquals(new UnsignedInteger16(10), tooBig.getPropertyValue("JobState"));
		assertTrue(tooBig.getPropertyValue("ErrorDescription").toString().contains("code 3"));
		assertNull(instance("HITACHI_StorageVolume", "ElementName", "scs-big"));

		// Pools that hold volumes: the array's error (2, in use) ends the job.
		CIMInstance tp0 = instance("HITACHI_ThinProvisioningPool", "InstanceID", ".0");
		// A parity-group pool and the thin pool are both tried; the pattern accepts code 2 in
		// either of two message forms.
		for (CIMInstance pool : new CIMInstance[] { pg1, tp0 }) {
			CIMInstance inUse = awaitEnd(invoke("DeleteStoragePool", arg("Pool", pool.getObjectPath())));
			assertEquals(new UnsignedInteger16(10), inUse.getPropertyValue("JobState"));
			assertTrue(inUse.getPropertyValue("ErrorDescription").toString().matches(".*(ErrorCode: 2,|back end - 2).*"));
			// The pool is looked up again by its class and InstanceID to show that the failed job
			// left it.
			assertNotNull(instance(pool.getClassName(), "InstanceID", (String) pool.getPropertyValue("InstanceID")));
		}

		String system = (String) service.getKeyValue("SystemName");
		// Unknown pool paths are built from the service's SystemName with the suffixes .1.9 and
		// .7, which the test expects no pool to have.
		for (String unknown : new String[] { "HITACHI_StoragePool.InstanceID=\"" + system + ".1.9\"",
				"HITACHI_ThinProvisioningPool.InstanceID=\"" + system + ".7\"" }) {
			CIMObjectPath pool = new CIMObjectPath("root/smis:" + unknown);
			CIMArgument<?>[] out = new CIMArgument<?>[2];
			// Both methods return 5 at once, with no job; the same out array is reused because
			// nothing in it is read.
			assertEquals(new UnsignedInteger32(5), client.invokeMethod(service, "DeleteStoragePool",
					new CIMArgument<?>[] { arg("Pool", pool) }, out));
			assertEquals(new UnsignedInteger32(5), client.invokeMethod(service, "CreateOrModifyElementFromStoragePool",
					new CIMArgument<?>[] { arg("Size", new UnsignedInteger64("1073741824")), arg("InPool", pool) }, out));
		}
	}

	/**
	 * Picks the CIM type from the Java type: paths become references of their own class, the two
	 * unsigned types map to UINT16 and UINT64, and anything else is cast to String, so any other
	 * type throws ClassCastException.
	 */
	private static CIMArgument<?> arg(String name, Object value) {
		if (value instanceof CIMObjectPath)
			return new CIMArgument<CIMObjectPath>(name, new CIMDataType(((CIMObjectPath) value).getObjectName()),
					(CIMObjectPath) value);
		if (value instanceof UnsignedInteger16)
			return new CIMArgument<UnsignedInteger16>(name, CIMDataType.UINT16_T, (UnsignedInteger16) value);
		if (value instanceof UnsignedInteger64)
			return new CIMArgument<UnsignedInteger64>(name, CIMDataType.UINT64_T, (UnsignedInteger64) value);
		return new CIMArgument<String>(name, CIMDataType.STRING_T, (String) value);
	}

	/** Invokes the service's method and returns its OUT Job, the method having returned 4096. */
	private static CIMObjectPath invoke(String method, CIMArgument<?>... in) throws Exception {
		CIMArgument<?>[] out = new CIMArgument<?>[2];
		assertEquals(new UnsignedInteger32(4096), client.invokeMethod(service, method, in, out));
		// Every method called here returns the job as its first OUT argument, named Job.
		assertEquals("Job", out[0].getName());
		return (CIMObjectPath) out[0].getValue();
	}

	private static void rename(CIMInstance element, String name) throws Exception {
		// Only ElementName is sent and listed as the property to modify.
		client.modifyInstance(new CIMInstance(element.getObjectPath(), new CIMProperty<?>[] { new CIMProperty<String>(
				"ElementName", CIMDataType.STRING_T, name) }), new String[] { "ElementName" });
	}

	/** The job once it has ended (JobState Completed 7 or Exception 10). */
	private static CIMInstance awaitEnd(CIMObjectPath job) throws Exception {
		// Polls once a second for up to 300 s; at the timeout it returns the instance as it
		// stands, which awaitCompleted then rejects unless it is 7.
		for (long end = System.currentTimeMillis() + 300000;; Thread.sleep(1000)) {
			CIMInstance ci = client.getInstance(job, false, false, null);
			int state = ((UnsignedInteger16) ci.getPropertyValue("JobState")).intValue();
			if (7 == state || 10 == state || System.currentTimeMillis() > end)
				return ci;
		}
	}

	private static CIMObjectPath awaitCompleted(CIMObjectPath job) throws Exception {
		CIMInstance ci = awaitEnd(job);
		// ErrorDescription becomes the failure message, so a failed job shows the array's reason.
		assertEquals(new UnsignedInteger16(7), ci.getPropertyValue("JobState"), String.valueOf(ci
				.getPropertyValue("ErrorDescription")));
		// Returns the job path itself, so calls can chain into affected.
		return job;
	}

	/** The element of the class the job's association names, read through its own class. */
	private static CIMInstance affected(CIMObjectPath job, String assocClass) throws Exception {
		List<CIMObjectPath> elements = new ArrayList<CIMObjectPath>();
		for (CIMInstance ci : list(client.associatorInstances(job, assocClass, null, null, null, false, null)))
			elements.add(ci.getObjectPath());
		// Exactly one element must be tied to the job through assocClass; otherwise the test
		// fails, listing them.
		assertEquals(1, elements.size(), elements.toString());
		CIMObjectPath p = elements.get(0);
		// The path is rebuilt from only root/smis, the class name and the keys before getInstance.
		return client.getInstance(new CIMObjectPath(null, null, null, "root/smis", p.getObjectName(), p.getKeys()), false,
				false, null);
	}

	/** The instance of the class whose property is, or for InstanceID ends with, the value; null if none. */
	private static CIMInstance instance(String className, String property, String value) throws Exception {
		for (CIMInstance ci : list(client.enumerateInstances(path(className), true, false, false, null))) {
			Object v = ci.getPropertyValue(property);
			// InstanceID is matched by suffix because it begins with the system name; other
			// properties by equality. Instances without the property are skipped.
			if (null != v && ("InstanceID".equals(property) ? v.toString().endsWith(value) : value.equals(v)))
				return ci;
		}
		return null;
	}
}
