package com.elbelio.smi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static com.elbelio.smi.StorageProviderServers.list;
import static com.elbelio.smi.StorageProviderServers.path;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two programs as their users start them (see StorageProviderServers). */
class StorageProviderServerTest {

	@TempDir
	Path dir;

	private StorageProviderServers servers;

	@AfterEach
	void stop() throws InterruptedException {
		servers.close();
	}

	@Test
	void servesTheArrayOnceItsLicenceIsValid() throws Exception {
		servers = new StorageProviderServers(dir);
		WBEMClient client = servers.start(servers.validLicenceSeed(), "");
		List<CIMInstance> systems = servers.enumerateWhenServing(client, "HITACHI_StorageSystem");
		assertEquals(1, systems.size());
		List<CIMInstance> controllers = list(client.associatorInstances(systems.get(0).getObjectPath(),
				"HITACHI_ComponentCS", null, null, null, false, null));
		assertFalse(controllers.isEmpty());
		for (CIMInstance controller : controllers)
			assertEquals("HITACHI_StorageProcessorSystem", controller.getClassName());
		CIMObjectPath status = list(client.enumerateInstances(path("HITACHI_ProviderStatusService"), true, false, false,
				null)).get(0).getObjectPath();
		CIMArgument<?>[] out = new CIMArgument<?>[1];
		assertEquals(new UnsignedInteger32(0), client.invokeMethod(status, "getCacheStatistics", new CIMArgument<?>[0], out));
		assertEquals("cacheData", out[0].getName());
	}

	@Test
	void refusesRequestsWhileTheLicenceIsNotValid() throws Exception {
		servers = new StorageProviderServers(dir);
		WBEMClient client = servers.start("", "");
		Path log = dir.resolve("jserver/base/logs/jserver0.log");
		for (long end = System.currentTimeMillis() + 120000; !Files.exists(log)
				|| !Files.readString(log).contains("Invalid license");) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("The licence was not checked");
			Thread.sleep(500);
		}
		WBEMException e = assertThrows(WBEMException.class,
				() -> list(client.enumerateInstances(path("HITACHI_StorageSystem"), true, false, false, null)));
		assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED, e.getID());
		assertEquals("License not valid", e.getMessage());
	}
}
