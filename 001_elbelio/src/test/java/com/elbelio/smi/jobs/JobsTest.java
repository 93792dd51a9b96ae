/*
 * Runs the job tests against a real RMI server in a child JVM and a provider started in this JVM.
 * start() writes the server's settings and the provider's conf files into the temporary directory,
 * launches the server and waits in stages: first the registry answers, then the array is mapped,
 * then the cache initializer ends. Each test builds one job, runs it through end(job), which
 * submits and polls it, and then reads the array back through the shared rmiObj. All tests share
 * one server process and one array, so each change a test makes stays visible to the tests that
 * run after it.
 */
package com.elbelio.smi.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs submitted to the job queue and followed to their end against the simulated array of an RMI
 * server started in its own process on a free loopback port; the provider maps the array and fills
 * its cache as at start-up (embedded: conf/device.properties), so the jobs see their changes through
 * the cache's version poll.
 */
class JobsTest {

	/**
	 * Static, so one directory serves the whole class and holds the server settings, its log root,
	 * server.out and the provider's conf directory.
	 */
	@TempDir
	static Path dir;
	static Process server;
	static RMIObjectCache rmiObj;

	/**
	 * Passed to every job twice, once in the service position and once as its last constructor
	 * argument.
	 */
	private static final CIMObjectPath SERVICE = new CIMObjectPath(null, "127.0.0.1", "5988", "root/smis",
			"HITACHI_StorageConfigurationService", null);

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Binds port 0 on the loopback address to get a free port, then closes the socket so the
		// server can bind the same number.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		Path settings = Files.writeString(dir.resolve("server.properties"),
				"com.elbelio.lanvivan.rmi.port=" + port + "\ncom.elbelio.lanvivan.log.root=" + dir + "\n");
		// The child runs the same java binary and the test class path, preferring surefire's value
		// when set, from the server module's directory; stdout and stderr both go to server.out.
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				SanRmiServer.class.getName(), settings.toString()).directory(new File("../002_server"))
				.redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();

		Path conf = Files.createDirectories(dir.resolve("conf"));
		Files.copy(Paths.get("conf/ehcache.xml"), conf.resolve("ehcache.xml"));
		// The shipped provider.properties with VersionCheckIntervalSeconds=1 appended.
		Files.writeString(conf.resolve("provider.properties"),
				Files.readString(Paths.get("conf/provider.properties")) + "\nVersionCheckIntervalSeconds=1\n");
		// Points the provider at the child's registry port with the account it logs in with.
		Files.writeString(conf.resolve("device.properties"),
				"Port=" + port + "\nUserName=sysadmin\nPassword=sysadmin-pass\n");
		System.setProperty("com.ws.jserver.basedir", Files.createDirectories(dir.resolve("a/b")).toString());
		ProviderProperties.start(null);

		// Polls every 100 ms for up to 300 tries, about 30 s, and fails at once if the child
		// process has exited. The server binds UxRemote after its main object, so a successful
		// lookup means both are bound.
		for (int i = 0; !bound(port); i++) {
			assertTrue(i < 300 && server.isAlive(), "RMI server did not start");
			Thread.sleep(100);
		}
		RMIObjectMapping.initializeRMIMapping(null);
		// Mapping runs asynchronously after initializeRMIMapping, so this waits up to about 30 s
		// for the first entry.
		for (int i = 0; RMIObjectMapping.getAllRMIObjectMappings().isEmpty(); i++) {
			assertTrue(i < 300, "array not mapped");
			Thread.sleep(100);
		}
		// Only the first mapping is used; device.properties names a single array.
		rmiObj = RMIObjectMapping.getAllRMIObjectMappings().iterator().next().getRMIObject();
		// The initializer ends once the cache is filled and its version poll runs.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("RMI object initializer thread".equals(t.getName())) {
				// Waits at most 120 s; if no thread has this name, the loop simply finds nothing
				// to join.
				t.join(120000);
			}
		}
	}

	private static boolean bound(int port) {
		try {
			// Any failure, such as a refused connection or a name that is not yet bound, counts as
			// not ready.
			LocateRegistry.getRegistry("127.0.0.1", port).lookup("UxRemote");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterAll
	static void end() {
		// Without this the child would keep running, since the server only returns after
		// SANstopServer.
		server.destroy();
	}

	/** The job's state once it has ended. */
	private static CIM_ConcreteJob.JobState end(AbstractJobImpl job) throws Exception {
		CIM_ConcreteJob cj = job.submitJob();
		// Up to 1200 polls 100 ms apart, about 120 s. If the job has not ended by then, the last
		// state is returned so the caller's assertion shows it.
		for (int i = 0; i < 1200; i++) {
			CIM_ConcreteJob.JobState state = cj.getJobState();
			if (CIM_ConcreteJob.JobState.Completed == state || CIM_ConcreteJob.JobState.Exception == state) {
				return state;
			}
			Thread.sleep(100);
		}
		return cj.getJobState();
	}

	@Test
	void deleteThinVolumeReleasesTheVolume() throws Exception {
		DeviceNumber dn = DeviceNumber.find("32", true, rmiObj);
		assertNotNull(dn);
		DeleteThinVolume job = new DeleteThinVolume("tester", "127.0.0.1", SERVICE, dn, SERVICE);
		assertEquals(CIM_ConcreteJob.JobState.Completed, end(job));
		// The same lookup now returns null, which shows that the deletion reached the cache
		// through its version poll.
		assertNull(DeviceNumber.find("32", true, rmiObj));
	}

	@Test
	void renameSetsTheVolumeNickname() throws Exception {
		DeviceNumber dn = DeviceNumber.find("2", true, rmiObj);
		CreateModifyVolumeLabel job = new CreateModifyVolumeLabel("tester", "127.0.0.1", SERVICE, dn, "renamed", SERVICE);
		assertEquals(CIM_ConcreteJob.JobState.Completed, end(job));
		assertEquals("renamed", rmiObj.getResourceName(1, new int[] { 2 })[0].getName());
	}

	@Test
	void deletingAPoolThatHoldsVolumesFailsTheJobWithTheGroupsError() throws Exception {
		ChassisArrayGroup cag = ChassisArrayGroup.find(rmiObj, 1, 1, false);
		DeleteNormalPool job = new DeleteNormalPool("tester", "127.0.0.1", SERVICE, cag, SERVICE);
		assertEquals(CIM_ConcreteJob.JobState.Exception, end(job));
		// The job reports its failure in the instance's ErrorDescription, which carries the
		// array's error code.
		assertTrue(((String) job.getJob().getCIMInstance(SERVICE).getPropertyValue("ErrorDescription"))
				.contains("ErrorCode: 2"));
		// The failed job must leave the pool in place.
		assertNotNull(ChassisArrayGroup.find(rmiObj, 1, 1, false));
	}

	@Test
	void exposePathsAddsTheLUNAndInitiatorToTheHostGroup() throws Exception {
		CIMObjectPath pc = new CIMObjectPath(null, "127.0.0.1", "5988", "root/smis", "HITACHI_SCSIProtocolController",
				new CIMProperty<?>[] { new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, "2.0", true) });
		ExposeHidePaths job = new ExposeHidePaths(rmiObj.getSMISMappingContainer().getSerialNumber(), "tester",
				"127.0.0.1", SERVICE, null, (short) 2, (short) 0, new String[] { "10000000c9000099" },
				new short[][] { { 0, 0, 1 } }, new short[] { 1 }, new CIMObjectPath[] { pc }, null, 0, true);
		assertEquals(CIM_ConcreteJob.JobState.Completed, end(job));
		assertEquals(1, DeviceNumber.find("1", true, rmiObj).getILUPathNumber());
		assertTrue(Arrays.asList(PortandHostGroupInfo.find(job.getDeviceSerial(), null, null, "2", "0", null, false, null)
				.getHostWWNs()).contains("10000000C9000099"));
	}
}
