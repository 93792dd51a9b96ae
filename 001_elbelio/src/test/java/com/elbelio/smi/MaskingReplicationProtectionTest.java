/*
 * Drives four services of the storage provider (controller configuration, replication, storage
 * protection and hardware-ID management) over one WBEMClient that start() opens once for the whole
 * class, after editing the seed so the array holds the volumes the tests map and pair. Each call
 * goes through invoke, which looks up the service instance; for a method that starts a job, the
 * OUT arguments go to assertCompleted or awaitJob, which poll the job until it ends and keep its
 * last instance in lastJob. Results are read back through enumerations and associations (units,
 * hardwareIDs, pairs, volumes), and until retries checks that hold only once the provider's cache
 * has caught up. All tests run against the same started servers and array.
 */
package com.elbelio.smi;

import static com.elbelio.smi.StorageProviderServers.list;
import static com.elbelio.smi.StorageProviderServers.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.serverux.UxRemote;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The masking, replication, protection and hardware-ID methods of the storage provider over CIM-XML,
 * against the two programs started as their users start them (see StorageProviderServers): each job
 * is followed through its HITACHI_ConcreteJob to its end, and its change read back through the
 * provider's classes.
 */
class MaskingReplicationProtectionTest {

	/**
	 * Class names of the two services the tests call most often; invoke enumerates the class and
	 * uses its first instance.
	 */
	private static final String CCS = "HITACHI_ControllerConfigurationService";

	private static final String RS = "HITACHI_ReplicationService";

	/**
	 * Static, so JUnit makes one directory for start() and the whole class; seed.json and
	 * rmi.properties are read from it.
	 */
	@TempDir
	static Path dir;

	/**
	 * Shared by every test: start() sets both fields and stop() closes the servers.
	 */
	static StorageProviderServers servers;

	static WBEMClient client;

	/**
	 * The seed file is edited between validLicenceSeed, which writes it, and start, so the
	 * programs come up with the edited array.
	 */
	@BeforeAll
	static void start() throws Exception {
		servers = new StorageProviderServers(dir);
		String rmiSettings = servers.validLicenceSeed();
		// A pool of thin and snapshot volumes, a free snapshot volume with an LU path for volume 0, a
		// free thin volume for volume 32
		Path seed = dir.resolve("seed.json");
		// Each replace must match the seed's text exactly; if a text is not found, replace changes
		// nothing, the seed stays as written and the later steps that rely on the added volumes
		// fail.
		Files.writeString(seed, Files.readString(seed)
				.replace("\"Kind\": 2, \"Name\": \"pool0\"", "\"Kind\": 8, \"Name\": \"pool0\"")
				.replace("\"Ldevs\": [\n", "\"Ldevs\": [{\"Id\": [0, 0, 17], \"ParityGroupId\": [16485, 2], \"Vvol\": \"QS\", "
						+ "\"PoolId\": 0, \"Emulation\": 625, \"LbaSize\": 4194304}, {\"Id\": [0, 0, 33], \"ParityGroupId\": "
						+ "[65, 2], \"Vvol\": \"AOU\", \"PoolId\": 0, \"Emulation\": 625, \"LbaSize\": 2097152},\n")
				.replace("\"Luns\": [{\"Lun\": 0, \"Ldev\": [0, 0, 0]}", "\"Luns\": [{\"Lun\": 0, \"Ldev\": [0, 0, 0]}, "
						+ "{\"Lun\": 1, \"Ldev\": [0, 0, 17]}"));
		// The enumeration of HITACHI_StorageSystem through enumerateWhenServing serves as the
		// readiness check before any test runs.
		client = servers.start(rmiSettings, "");
		servers.enumerateWhenServing(client, "HITACHI_StorageSystem");
	}

	@AfterAll
	static void stop() throws InterruptedException {
		// Releases the servers after the last test of the class.
		servers.close();
	}

	/**
	 * The three ExposePaths jobs are all started before any is awaited, so they run together; each
	 * controller's LUNs and initiators are then read back through its associations.
	 */
	@Test
	void masksRenamesAndDeletesHostGroupsAndTargets() throws Exception {
		// Volume 1 through a new host group of FC port 1B, its LUN chosen; volume 2 on the existing
		// iSCSI target 0.0 as LUN 3 with a second initiator, and through a new target of iSCSI port 2A
		CIMArgument<?>[] newGroup = new CIMArgument<?>[2], onTarget = new CIMArgument<?>[2];
		// Each OUT array has two slots: the Job path first, then the controllers the call made or
		// used.
		CIMArgument<?>[] newTarget = new CIMArgument<?>[2];
		// 4096 only means the parameters were checked and a job was started; the job itself can
		// still fail and is checked by assertCompleted.
		assertEquals(4096, invoke(CCS, "ExposePaths", newGroup, strings("LUNames", "1"),
				strings("InitiatorPortIDs", "10000000C9000077"), strings("TargetPortIDs", "50060e8000000002"),
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "hg-new")).intValue());
		// Target 0.0 comes from the seed and already authorizes initiator h1, as the hardwareIDs
		// check below shows.
		CIMObjectPath target = pc("0.0");
		assertEquals(4096, invoke(CCS, "ExposePaths", onTarget, strings("LUNames", "2"), strings("DeviceNumbers", "3"),
				strings("InitiatorPortIDs", "iqn.2024-01.test.host:h2"), pcs(target)).intValue());
		assertEquals(4096, invoke(CCS, "ExposePaths", newTarget, strings("LUNames", "2"),
				strings("InitiatorPortIDs", "iqn.2024-01.test.host:h3"), strings("TargetPortIDs", "1")).intValue());
		for (CIMArgument<?>[] out : List.of(newGroup, onTarget, newTarget))
			assertCompleted(out);
		// The second OUT argument holds the controllers; its first entry is the host group the job
		// created.
		CIMObjectPath hg = ((CIMObjectPath[]) newGroup[1].getValue())[0];
		CIMObjectPath target2 = ((CIMObjectPath[]) newTarget[1].getValue())[0];
		assertEquals("hg-new", client.getInstance(hg, false, false, null).getPropertyValue("ElementName"));
		assertEquals(List.of("1:0"), units(hg));
		assertEquals(List.of("10000000C9000077"), hardwareIDs(hg));
		assertEquals(List.of("2:3"), units(target));
		assertEquals(List.of("iqn.2024-01.test.host:h1", "iqn.2024-01.test.host:h2"), hardwareIDs(target));
		// The new iSCSI target, found through the second OUT argument, gets DeviceID 1.1.
		assertEquals("1.1", target2.getKeyValue("DeviceID"));
		// With no DeviceNumbers, the provider picks the LUN: 0 here, on a controller with none in
		// use.
		assertEquals(List.of("2:0"), units(target2));
		assertEquals(List.of("iqn.2024-01.test.host:h3"), hardwareIDs(target2));

		// Volume 2 unmapped from target 0.0 and its initiator removed, while the new host group and
		// target are renamed
		CIMArgument<?>[] out = new CIMArgument<?>[2];
		// HidePaths is started before the two renames and awaited only after them, so its job and
		// the rename jobs overlap.
		assertEquals(4096, invoke(CCS, "HidePaths", out, strings("LUNames", "2"),
				strings("InitiatorPortIDs", "iqn.2024-01.test.host:h2"), pcs(target)).intValue());
		// modifyInstance returns no job path, so the rename jobs are found afterwards among
		// HITACHI_ConcreteJob by their Description.
		for (CIMObjectPath pc : new CIMObjectPath[] { hg, target2 })
			client.modifyInstance(new CIMInstance(pc, new CIMProperty<?>[] { new CIMProperty<String>("ElementName",
					CIMDataType.STRING_T, "renamed-" + pc.getKeyValue("DeviceID")) }), new String[] { "ElementName" });
		assertCompleted(out);
		assertEquals(List.of(), units(target));
		assertEquals(List.of("iqn.2024-01.test.host:h1"), hardwareIDs(target));
		// First waits until every ModifyPortLabel job has ended, completed (7) or failed (10);
		// then exactly two of them, those with the underscore prefix, must have completed.
		until(() -> jobStates("ModifyPortLabel").stream().allMatch(state -> 7 == state || 10 == state));
		assertEquals(List.of(7, 7), jobStates("ModifyPortLabel_"));
		for (CIMObjectPath pc : new CIMObjectPath[] { hg, target2 })
			assertEquals("renamed-" + pc.getKeyValue("DeviceID"), client.getInstance(pc, false, false, null)
					.getPropertyValue("ElementName"));

		// The new host group deleted, its volume kept; the new target deleted with its volume
		assertEquals(0, invoke(CCS, "DeleteProtocolController", new CIMArgument<?>[0], ref("ProtocolController", hg))
				.intValue());
		// DeleteProtocolController returns 0 and starts no job, yet the deletion shows only once
		// the cache follows the array, hence the until loops. With DeleteUnits TRUE, the volume
		// the target exposed (volume 2) goes too; without it, as for hg, volume 1 stays.
		assertEquals(0, invoke(CCS, "DeleteProtocolController", new CIMArgument<?>[0], ref("ProtocolController", target2),
				new CIMArgument<Boolean>("DeleteUnits", CIMDataType.BOOLEAN_T, Boolean.TRUE)).intValue());
		until(() -> list(client.enumerateInstances(path("HITACHI_SCSIProtocolController"), true, false, false, null))
				.stream().noneMatch(i -> List.of("2.1", "1.1").contains(i.getPropertyValue("DeviceID"))));
		until(() -> !volumes().contains("2"));
		// Seed controller 2.0 still shows its two LUNs: 0 for volume 0 and 1 for volume 17, which
		// start added to the seed.
		assertEquals(List.of("0:0", "17:1"), units(pc("2.0")));
		assertTrue(volumes().contains("1"));

		// A volume that does not exist; a LUN that is taken
		assertEquals(5, invoke(CCS, "ExposePaths", new CIMArgument<?>[2], strings("LUNames", "999"),
				pcs(pc("2.0"))).intValue());
		out = new CIMArgument<?>[2];
		// A taken LUN passes the parameter check (4096) and only the job fails: it ends in 10, and
		// the array's error code reaches ErrorDescription, read from the lastJob that awaitJob
		// set.
		assertEquals(4096, invoke(CCS, "ExposePaths", out, strings("LUNames", "1"), strings("DeviceNumbers", "0"),
				pcs(pc("2.0"))).intValue());
		assertEquals(10, awaitJob(out).intValue());
		assertTrue(((String) lastJob.getPropertyValue("ErrorDescription")).contains("failed with code 2"),
				String.valueOf(lastJob));
		// The failed job left the controller's mapping as it was.
		assertEquals(List.of("0:0", "17:1"), units(pc("2.0")));

		// More LUNs asked for than the host group has free: none of them stays held
		String[] tooMany = new String[2047];
		// 2047 copies of volume 1 ask for more LUNs than the controller has free; the call is
		// refused with a WBEMException rather than a return code.
		Arrays.fill(tooMany, "1");
		assertThrows(WBEMException.class, () -> invoke(CCS, "ExposePaths", new CIMArgument<?>[2],
				strings("LUNames", tooMany), pcs(pc("2.0"))));
		out = new CIMArgument<?>[2];
		// Volume 1 now gets LUN 2, the lowest after the held 0 and 1, which shows that the refused
		// call kept none.
		assertEquals(4096, invoke(CCS, "ExposePaths", out, strings("LUNames", "1"), pcs(pc("2.0"))).intValue());
		assertCompleted(out);
		assertEquals(List.of("0:0", "17:1", "1:2"), units(pc("2.0")));
	}

	/**
	 * Creates two snapshot pairs on the free volumes added by the seed edit, deletes them, then
	 * checks that deleting a pair that is gone is refused.
	 */
	@Test
	void snapshotsAndDeletesPairs() throws Exception {
		// A snapshot of volume 0 on a free snapshot volume
		CIMArgument<?>[] out = new CIMArgument<?>[3];
		// CreateElementReplica's OUT array has three slots; SyncType 7 asks for a snapshot.
		assertEquals(4096, invoke(RS, "CreateElementReplica", out, ref("SourceElement", volume("0")), uint16("SyncType", 7),
				new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "snap0")).intValue());
		assertCompleted(out);
		// pairs sorts its strings, so the new 0:17 falls between the seed's 0:16 and 1:49; volume
		// 17 is the target chosen for volume 0.
		assertEquals(List.of("0:16", "0:17", "1:49"), pairs());
		// A snapshot of thin volume 32 on a thin volume of the target pool
		CIMObjectPath pool = null;
		// Takes the thin pool whose InstanceID ends with .0; if none matches, pool stays null and
		// ref fails while building the argument.
		for (CIMInstance i : list(client.enumerateInstances(path("HITACHI_ThinProvisioningPool"), true, false, false, null)))
			if (((String) i.getPropertyValue("InstanceID")).endsWith(".0"))
				pool = i.getObjectPath();
		out = new CIMArgument<?>[3];
		assertEquals(4096, invoke(RS, "CreateElementReplica", out, ref("SourceElement", volume("32")),
				ref("TargetPool", pool), uint16("SyncType", 7)).intValue());
		assertCompleted(out);
		assertEquals(List.of("0:16", "0:17", "1:49", "32:33"), pairs());
		// The ElementName given to CreateElementReplica ends up on the target volume, 17.
		assertEquals("snap0", client.getInstance(volume("17"), false, false, null).getPropertyValue("ElementName"));

		// Both new pairs deleted
		List<CIMObjectPath> syncs = new ArrayList<CIMObjectPath>();
		// Leaves out the seed's pairs, whose targets are 16 and 49, so only the two new pairs are
		// deleted.
		for (CIMInstance i : list(client.enumerateInstances(path("HITACHI_SnapshotSynchronized"), true, false, false, null)))
			if (!List.of("16", "49").contains(((CIMObjectPath) i.getPropertyValue("SyncedElement")).getKeyValue("DeviceID")))
				syncs.add(i.getObjectPath());
		List<CIMArgument<?>[]> outs = new ArrayList<CIMArgument<?>[]>();
		// Both ModifyReplicaSynchronization calls are started before either job is awaited.
		for (CIMObjectPath sync : syncs) {
			outs.add(new CIMArgument<?>[2]);
			assertEquals(4096, invoke(RS, "ModifyReplicaSynchronization", outs.get(outs.size() - 1),
					uint16("Operation", 19), ref("Synchronization", sync)).intValue());
		}
		for (CIMArgument<?>[] o : outs)
			assertCompleted(o);
		assertEquals(List.of("0:16", "1:49"), pairs());
		// Deleting the pairs leaves their target volumes in place.
		assertTrue(volumes().containsAll(List.of("17", "33")));

		// A pair that is gone
		assertEquals(5, invoke(RS, "ModifyReplicaSynchronization", new CIMArgument<?>[2], uint16("Operation", 19),
				ref("Synchronization", syncs.get(0))).intValue());
	}

	/**
	 * Sets a guard and a retention term on volume 1 and reads them straight from the array over
	 * RMI, then checks creating and deleting storage hardware IDs.
	 */
	@Test
	void protectsVolumesAndManagesHardwareIDs() throws Exception {
		CIMArgument<?>[] out = new CIMArgument<?>[1];
		// Guard 3 and RetentionTerm 7 are the values compared with the array's arrays below.
		assertEquals(4096, invoke("HITACHI_StorageProtectionService", "Protect", out, ref("TheElement", volume("1")),
				new CIMArgument<UnsignedInteger8>("Guard", CIMDataType.UINT8_T, new UnsignedInteger8((short) 3)),
				new CIMArgument<UnsignedInteger32>("RetentionTerm", CIMDataType.UINT32_T, new UnsignedInteger32(7)))
				.intValue());
		assertCompleted(out);
		// No class of the provider shows the protection: read from the array
		Properties rmi = new Properties();
		rmi.load(new StringReader(Files.readString(dir.resolve("rmi.properties"))));
		Robj_interface_ODGDgetGuardRetention cu0 = ((UxRemote) LocateRegistry.getRegistry("127.0.0.1",
				Integer.parseInt(rmi.getProperty("com.elbelio.lanvivan.rmi.port"))).lookup("UxRemote")).getGuardRetention(
				(short) 0, (short) 0);
		// Entry 1 of each returned array must equal the Guard and RetentionTerm sent.
		assertEquals(3, cu0.getByGuard()[1]);
		assertEquals(7, cu0.getIRetentionTerm()[1]);

		// The seed's FC host is a port WWN, which cannot be created again
		assertTrue(list(client.enumerateInstances(path("HITACHI_StorageHardwareID"), true, false, false, null)).stream()
				.anyMatch(i -> "10000000C9000001".equals(i.getPropertyValue("StorageID"))
						&& new UnsignedInteger16(2).equals(i.getPropertyValue("IDType"))));
		String hardwareIDs = "HITACHI_StorageHardwareIDManagementService";
		// For the port WWN the seed already has, the call returns 4096 rather than 0; its job is
		// not awaited.
		assertEquals(4096, invoke(hardwareIDs, "CreateStorageHardwareID", new CIMArgument<?>[1], new CIMArgument<String>(
				"StorageID", CIMDataType.STRING_T, "10000000C9000001"), uint16("IDType", 2)).intValue());

		// A hardware ID created, then deleted
		out = new CIMArgument<?>[1];
		// A new StorageID is created at once: 0 with no job, and the new ID's path in the single
		// OUT slot.
		assertEquals(0, invoke(hardwareIDs, "CreateStorageHardwareID", out, new CIMArgument<String>("StorageID",
				CIMDataType.STRING_T, "10000000C9000088"), uint16("IDType", 2)).intValue());
		CIMObjectPath id = (CIMObjectPath) out[0].getValue();
		assertEquals("10000000C9000088", client.getInstance(id, false, false, null).getPropertyValue("StorageID"));
		// Deletion also returns 0 directly, and the next enumeration no longer shows the ID.
		assertEquals(0, invoke(hardwareIDs, "DeleteStorageHardwareID", new CIMArgument<?>[0], ref("HardwareID", id))
				.intValue());
		assertTrue(list(client.enumerateInstances(path("HITACHI_StorageHardwareID"), true, false, false, null)).stream()
				.noneMatch(i -> "10000000C9000088".equals(i.getPropertyValue("StorageID"))));
	}

	/**
	 * The path's class name gives the reference type of the argument.
	 */
	private static CIMArgument<CIMObjectPath> ref(String pName, CIMObjectPath pPath) {
		return new CIMArgument<CIMObjectPath>(pName, new CIMDataType(pPath.getObjectName()), pPath);
	}

	/**
	 * Linear search over all volumes; an unknown DeviceID fails the test with that DeviceID as the
	 * message.
	 */
	private static CIMObjectPath volume(String pDeviceID) throws Exception {
		for (CIMInstance i : list(client.enumerateInstances(path("HITACHI_StorageVolume"), true, false, false, null)))
			if (pDeviceID.equals(i.getPropertyValue("DeviceID")))
				return i.getObjectPath();
		throw new AssertionError(pDeviceID);
	}

	/** "source:target" DeviceIDs of the snapshot pairs (SnapshotSynchronized). */
	private static List<String> pairs() throws Exception {
		List<String> ret = new ArrayList<String>();
		for (CIMInstance i : list(client.enumerateInstances(path("HITACHI_SnapshotSynchronized"), true, false, false, null)))
			ret.add(((CIMObjectPath) i.getPropertyValue("SystemElement")).getKeyValue("DeviceID") + ":"
					+ ((CIMObjectPath) i.getPropertyValue("SyncedElement")).getKeyValue("DeviceID"));
		// Sorted as strings, so the list compares equal whatever order the server enumerates in;
		// for example 1:49 comes before 32:33.
		ret.sort(null);
		return ret;
	}

	/** The HITACHI_SCSIProtocolController of the DeviceID. */
	private static CIMObjectPath pc(String pDeviceID) throws Exception {
		for (CIMInstance i : list(client.enumerateInstances(path("HITACHI_SCSIProtocolController"), true, false, false,
				null)))
			if (pDeviceID.equals(i.getPropertyValue("DeviceID")))
				return i.getObjectPath();
		// As in volume, a DeviceID that no controller has fails the test, naming it.
		throw new AssertionError(pDeviceID);
	}

	/**
	 * Wraps the controllers as a reference array of HITACHI_SCSIProtocolController named
	 * ProtocolControllers.
	 */
	private static CIMArgument<CIMObjectPath[]> pcs(CIMObjectPath... pPCs) {
		return new CIMArgument<CIMObjectPath[]>("ProtocolControllers", new CIMDataType(
				"HITACHI_SCSIProtocolController", 0), pPCs);
	}

	/** "volume DeviceID:LUN" of the volumes the protocol controller exposes (SCSIPCForStorageVolume). */
	private static List<String> units(CIMObjectPath pPC) throws Exception {
		// Not sorted: the assertions compare the entries in the order referenceInstances returns
		// them.
		List<String> ret = new ArrayList<String>();
		for (CIMInstance i : list(client.referenceInstances(pPC, "HITACHI_SCSIPCForStorageVolume", null, false, null)))
			ret.add(((CIMObjectPath) i.getPropertyValue("Dependent")).getKeyValue("DeviceID") + ":"
					+ i.getPropertyValue("DeviceNumber"));
		return ret;
	}

	/** The StorageIDs of the hardware IDs the protocol controller authorizes (AuthorizedTarget, AuthorizedSubject). */
	private static List<String> hardwareIDs(CIMObjectPath pPC) throws Exception {
		List<String> ret = new ArrayList<String>();
		// Two hops: from the controller to its privileges through AuthorizedTarget, then from each
		// privilege to its hardware IDs through AuthorizedSubject; the result is sorted like
		// pairs.
		for (CIMInstance privilege : list(client.associatorInstances(pPC, "HITACHI_AuthorizedTarget", null, null, null,
				false, null)))
			for (CIMInstance id : list(client.associatorInstances(privilege.getObjectPath(), "HITACHI_AuthorizedSubject",
					null, null, null, false, null)))
				ret.add((String) id.getPropertyValue("StorageID"));
		ret.sort(null);
		return ret;
	}

	/** The DeviceIDs of the volumes. */
	private static List<String> volumes() throws Exception {
		List<String> ret = new ArrayList<String>();
		for (CIMInstance i : list(client.enumerateInstances(path("HITACHI_StorageVolume"), true, false, false, null)))
			ret.add((String) i.getPropertyValue("DeviceID"));
		return ret;
	}

	/** The JobStates of the jobs whose Description starts with the prefix. */
	private static List<Integer> jobStates(String pPrefix) throws Exception {
		List<Integer> ret = new ArrayList<Integer>();
		for (CIMInstance i : list(client.enumerateInstances(path("HITACHI_ConcreteJob"), true, false, false, null)))
			if (((String) i.getPropertyValue("Description")).startsWith(pPrefix))
				ret.add(((UnsignedInteger16) i.getPropertyValue("JobState")).intValue());
		return ret;
	}

	/** Waits until the condition holds (the provider's cache follows the array on its version poll). */
	private static void until(Callable<Boolean> pCondition) throws Exception {
		// The condition is checked before the first sleep, then every 500 ms for up to 120 s; when
		// time runs out, assertTrue fails with "timed out".
		for (long end = System.currentTimeMillis() + 120000; !pCondition.call(); Thread.sleep(500))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	private static void assertCompleted(CIMArgument<?>[] out) throws Exception {
		// The failure message is the job instance that awaitJob kept in lastJob, ErrorDescription
		// included.
		assertEquals(7, awaitJob(out).intValue(), String.valueOf(lastJob));
	}

	/**
	 * Last job instance read by awaitJob; assertCompleted and the taken-LUN check read it right
	 * after awaitJob returns.
	 */
	static CIMInstance lastJob;

	/** Polls the job of the OUT Job until it ends; its JobState (7 completed, 10 exception). */
	private static UnsignedInteger16 awaitJob(CIMArgument<?>[] out) throws Exception {
		// out[0] holds the Job path for every job-starting method called here.
		CIMObjectPath job = (CIMObjectPath) out[0].getValue();
		for (long end = System.currentTimeMillis() + 300000;; Thread.sleep(500)) {
			lastJob = client.getInstance(job, false, false, null);
			UnsignedInteger16 state = (UnsignedInteger16) lastJob.getPropertyValue("JobState");
			// After 300 s the current state is returned even if the job is still running, so the
			// caller's check for 7 or 10 fails instead of waiting forever.
			if (7 == state.intValue() || 10 == state.intValue() || System.currentTimeMillis() > end)
				return state;
		}
	}

	private static UnsignedInteger32 invoke(String pService, String pMethod, CIMArgument<?>[] pOut,
			CIMArgument<?>... pIn) throws Exception {
		// Enumerates the service class on each call and takes the first instance; an empty
		// enumeration throws from get(0).
		CIMObjectPath service = list(client.enumerateInstances(path(pService), true, false, false, null)).get(0)
				.getObjectPath();
		// The result is the method's UnsignedInteger32 return code; the client fills pOut, which
		// the caller sizes to the method's OUT parameters.
		return (UnsignedInteger32) client.invokeMethod(service, pMethod, pIn, pOut);
	}

	private static CIMArgument<UnsignedInteger16> uint16(String pName, int pValue) {
		return new CIMArgument<UnsignedInteger16>(pName, CIMDataType.UINT16_T, new UnsignedInteger16(pValue));
	}

	private static CIMArgument<String[]> strings(String pName, String... pValues) {
		// String arrays carry LUNames, DeviceNumbers, InitiatorPortIDs and TargetPortIDs, numbers
		// included.
		return new CIMArgument<String[]>(pName, CIMDataType.STRING_ARRAY_T, pValues);
	}
}
