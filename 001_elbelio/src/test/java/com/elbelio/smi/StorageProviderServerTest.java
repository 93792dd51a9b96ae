/*
 * Runs the RMI server and the CIM server as separate processes through StorageProviderServers,
 * then talks to the CIM server over CIM-XML the way a client would. The first test writes a seed
 * whose licence has a remaining term and waits until requests stop being refused. It then checks
 * classes, associations in both directions and two method calls. The second test starts with empty
 * settings, so no seed override is written, and expects every request to be denied. Each test
 * builds its own servers, and stop() shuts them down afterwards.
 */
package com.elbelio.smi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.elbelio.smi.StorageProviderServers.list;
import static com.elbelio.smi.StorageProviderServers.path;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The two programs as their users start them (see StorageProviderServers). */
class StorageProviderServerTest {

	/**
	 * A fresh directory per test that holds rmi.properties, the copied conf/, the jserver base and
	 * the output files of both processes.
	 */
	@TempDir
	Path dir;

	/**
	 * Assigned at the start of each test and closed in stop(), so each test must create its own
	 * before starting.
	 */
	private StorageProviderServers servers;

	@AfterEach
	void stop() throws InterruptedException {
		// Destroys and waits for the processes in reverse start order: the CIM server first, then
		// the RMI server.
		servers.close();
	}

	@Test
	void servesTheArrayOnceItsLicenceIsValid() throws Exception {
		servers = new StorageProviderServers(dir);
		// The second argument is appended after SETTINGS in jserver.properties, which is where the
		// InstallDate checked below comes from.
		WBEMClient client = servers.start(servers.validLicenceSeed(), "InstallDate=20200102030405.000000+000\n");
		// Retries every second for up to 120 s while the answer is CIM_ERR_ACCESS_DENIED, since
		// the provider refuses requests until it has found a valid licence.
		List<CIMInstance> systems = servers.enumerateWhenServing(client, "HITACHI_StorageSystem");
		assertEquals(1, systems.size());
		// The install date of the CIM server's settings
		assertEquals("20200102030405.000000+000", String.valueOf(list(client.enumerateInstances(
				path("HITACHI_WBEMServerSystem"), true, false, false, null)).get(0).getPropertyValue("InstallDate")));
		List<CIMInstance> controllers = list(client.associatorInstances(systems.get(0).getObjectPath(),
				"HITACHI_ComponentCS", null, null, null, false, null));
		assertFalse(controllers.isEmpty());
		for (CIMInstance controller : controllers)
			assertEquals("HITACHI_StorageProcessorSystem", controller.getClassName());
		// The status service's path is the target of both method calls below.
		CIMObjectPath status = list(client.enumerateInstances(path("HITACHI_ProviderStatusService"), true, false, false,
				null)).get(0).getObjectPath();
		// Output arguments are written into this array, so it needs one slot for the single
		// cacheData argument.
		CIMArgument<?>[] out = new CIMArgument<?>[1];
		assertEquals(new UnsignedInteger32(0), client.invokeMethod(status, "getCacheStatistics", new CIMArgument<?>[0], out));
		assertEquals("cacheData", out[0].getName());
		assertTrue(((UnsignedInteger32) client.invokeMethod(status, "getCacheMemoryUsage", new CIMArgument<?>[0],
				new CIMArgument<?>[0])).longValue() > 0);
		// A request that names no class
		assertTrue(client.enumerateClassNames(path(null), false).hasNext());
		// One location per chassis of the seed's, each found again by its path
		for (String location : new String[] { "HITACHI_DKCLocation", "HITACHI_DKULocation" }) {
			List<CIMInstance> chassis = list(client.enumerateInstances(path(location), true, false, false, null));
			assertEquals(1, chassis.size());
			assertEquals(chassis.get(0), client.getInstance(chassis.get(0).getObjectPath(), false, false, null));
		}
		// Each iSCSI port's statistics of its own, found by its InstanceID; its endpoints and back
		Set<Object> statistics = new HashSet<Object>();
		// Counted across all ports, so the 3 asserted below is the total number of endpoints, not
		// the number per port.
		int endpoints = 0;
		for (CIMInstance port : list(client.enumerateInstances(path("HITACHI_EthernetPort"), true, false, false, null))) {
			// Stats are gathered by InstanceID into a set, so a statistics instance reached from
			// two ports counts once; the 2 asserted below is the number of distinct InstanceIDs.
			for (CIMInstance stats : list(client.associatorInstances(port.getObjectPath(),
					"HITACHI_ElementStatisticalDataEthernetPort", null, null, null, false, null)))
				statistics.add(client.getInstance(stats.getObjectPath(), false, false, null).getPropertyValue("InstanceID"));
			String iSCSI = "HITACHI_EthernetPortForiSCSIProtocolEndpointImplementation";
			for (CIMInstance endpoint : list(client.associatorInstances(port.getObjectPath(), iSCSI, null, null, null,
					false, null))) {
				endpoints++;
				// Following the same association from the endpoint must lead back to exactly one
				// port, the one it came from, matched by DeviceID.
				List<CIMInstance> back = list(client.associatorInstances(endpoint.getObjectPath(), iSCSI, null, null, null,
						false, null));
				assertEquals(1, back.size());
				assertEquals(port.getPropertyValue("DeviceID"), back.get(0).getPropertyValue("DeviceID"));
			}
		}
		assertEquals(2, statistics.size());
		assertEquals(3, endpoints);
		// The external parity group's primordial pool, as enumerated and as the association names it
		String imported = "HITACHI_ImportedStoragePoolPrimordial";
		assertEquals(imported, client.getClass(path(imported), false, true, false, null).getName());
		List<CIMInstance> pools = list(client.enumerateInstances(path(imported), true, false, false, null));
		assertEquals(1, pools.size());
		// 4294967296 is 2^32.
		assertEquals(new UnsignedInteger64("4294967296"), pools.get(0).getPropertyValue("TotalManagedSpace"));
		List<CIMInstance> allocated = list(client.enumerateInstances(path("HITACHI_AllocatedFromImportedStoragePoolPrimordial"),
				true, false, false, null));
		assertFalse(allocated.isEmpty());
		// The association's Antecedent reference must resolve to the same pool that the
		// enumeration returned.
		assertEquals(pools.get(0), client.getInstance((CIMObjectPath) allocated.get(0).getPropertyValue("Antecedent"),
				false, false, null));
	}

	@Test
	void refusesRequestsWhileTheLicenceIsNotValid() throws Exception {
		servers = new StorageProviderServers(dir);
		WBEMClient client = servers.start("", "");
		// The CIM server's log under the jserver base that StorageProviderServers.start sets up.
		Path log = dir.resolve("jserver/base/logs/jserver0.log");
		// Polls every 500 ms for up to 120 s until the licence check has been logged, so that the
		// requests below are made only after the check has run.
		for (long end = System.currentTimeMillis() + 120000; !Files.exists(log)
				|| !Files.readString(log).contains("Invalid license");) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("The licence was not checked");
			Thread.sleep(500);
		}
		// A class-scoped enumeration and one that names no class must both fail with the same ID
		// and message.
		for (Executable request : List.<Executable>of(
				() -> list(client.enumerateInstances(path("HITACHI_StorageSystem"), true, false, false, null)),
				() -> client.enumerateClassNames(path(null), false).hasNext())) {
			WBEMException e = assertThrows(WBEMException.class, request);
			assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED, e.getID());
			assertEquals("License not valid", e.getMessage());
		}
	}
}
