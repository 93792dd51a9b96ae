/*
 * Tests the server's own profile providers over CIM-XML against a launcher process started with
 * empty settings and connected as admin. listen and listenOnPortIF create a stored loopback IP
 * endpoint and ask the CIM-XML protocol service for a new http endpoint bound to it. invoke takes
 * the out array before the in arguments. The tests cover protocol service state changes and new
 * ports, starting and stopping object manager adapters, trace settings saved to
 * jserver.properties, and library paths that let the server load provider classes. All tests share
 * one server process, so whatever one test creates stays for the others.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.tools.ToolProvider;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's own profile providers over CIM-XML, as the start-up account of a server the launcher
 * started with its default settings: the CIM-XML protocol service, the object manager adapters,
 * the trace settings and the library paths.
 */
class ServerProfileTest {

	private static LauncherProcess sServer;

	private static WBEMClient sClient;

	@BeforeAll
	static void start() throws Exception {
		// Empty settings leave jserver.properties empty, so the server starts with its defaults.
		sServer = LauncherProcess.start("");
		sClient = sServer.client("admin", "admin");
	}

	@AfterAll
	static void stop() throws Exception {
		sClient.close();
		sServer.close();
	}

	/**
	 * Lets the system pick a free loopback port and returns its number after closing the socket.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * pOut receives the output arguments; the varargs let callers list the inputs right after it.
	 */
	static Object invoke(WBEMClient pClient, CIMObjectPath pPath, String pMethod, CIMArgument<?>[] pOut,
			CIMArgument<?>... pIn) throws Exception {
		return pClient.invokeMethod(pPath, pMethod, pIn, pOut);
	}

	/**
	 * Wraps the RequestStateChange argument as a uint16.
	 */
	static CIMArgument<UnsignedInteger16> requestedState(int pState) {
		return new CIMArgument<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, new UnsignedInteger16(pState));
	}

	/**
	 * ListenOnPortIF on the CIM-XML protocol service (once per server): the path of the new http
	 * endpoint on the port, bound to the loopback address of an IP endpoint kept by a test provider.
	 */
	static CIMObjectPath listen(WBEMClient pClient, int pPort) throws Exception {
		// The class and instance created here carry the same four keys that listenOnPortIF builds
		// for its IPEndpoint argument, so the two must stay in step.
		pClient.createClass(TestServer.cimClass("Test_LoopbackEndpoint", "CIM_IPProtocolEndpoint", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T, StoredInstanceProvider.QUALIFIER, 0) }));
		pClient.createInstance(new CIMInstance(path("Test_LoopbackEndpoint"), new CIMProperty<?>[] {
				key("SystemCreationClassName", "WS_WBEMServerSystem"), key("SystemName", "unknown"),
				key("CreationClassName", "Test_LoopbackEndpoint"), key("Name", "loopback"),
				new CIMProperty<String>("IPv4Address", CIMDataType.STRING_T, "127.0.0.1") }));
		CIMArgument<?>[] out = new CIMArgument<?>[1];
		// ListenOnPortIF must return 0, and out[0] then holds the new endpoint's path.
		assertEquals(new UnsignedInteger32(0), listenOnPortIF(pClient, pPort, 4204, out));
		return (CIMObjectPath) out[0].getValue();
	}

	/** ListenOnPortIF on the CIM-XML protocol service, bound to the IP endpoint that listen created. */
	static Object listenOnPortIF(WBEMClient pClient, int pPort, int pProtocolIFType, CIMArgument<?>[] pOut) throws Exception {
		// The path is rebuilt from the keys rather than looked up; it names the instance that
		// listen created.
		CIMObjectPath loopback = path("Test_LoopbackEndpoint", key("SystemCreationClassName", "WS_WBEMServerSystem"),
				key("SystemName", "unknown"), key("CreationClassName", "Test_LoopbackEndpoint"), key("Name", "loopback"));
		return invoke(pClient, list(pClient.enumerateInstanceNames(path("WS_CIMXMLProtocolService"))).get(0), "ListenOnPortIF", pOut,
				new CIMArgument<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(pPort)),
				new CIMArgument<UnsignedInteger32>("ProtocolIFType", CIMDataType.UINT32_T, new UnsignedInteger32(pProtocolIFType)),
				new CIMArgument<CIMObjectPath>("IPEndpoint", new CIMDataType("CIM_IPProtocolEndpoint"), loopback));
	}

	@Test
	void theProtocolServiceChangesStateAndListensOnNewPorts() throws Exception {
		CIMInstance service = list(sClient.enumerateInstances(path("WS_CIMXMLProtocolService"), true, false, false, null)).get(0);
		assertEquals("CIM-XML Protocol Service", sClient.getInstance(service.getObjectPath(), false, false, null)
				.getPropertyValue("Name"));
		// States 2, 3 and 11 are accepted with 0, while state 4 is answered with 5 and no
		// exception.
		for (int state : new int[] { 2, 3, 11 })
			assertEquals(new UnsignedInteger32(0), invoke(sClient, service.getObjectPath(), "RequestStateChange",
					new CIMArgument<?>[0], requestedState(state)));
		assertEquals(new UnsignedInteger32(5), invoke(sClient, service.getObjectPath(), "RequestStateChange",
				new CIMArgument<?>[0], requestedState(4)));
		// EnabledDefault is set to 3 and then back to 2; afterwards EnabledState must read 2.
		for (int enabledDefault : new int[] { 3, 2 })
			sClient.modifyInstance(new CIMInstance(service.getObjectPath(), new CIMProperty<?>[] { new CIMProperty<UnsignedInteger16>(
					"EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(enabledDefault)) }), new String[] { "EnabledDefault" });
		assertEquals(new UnsignedInteger16(2), sClient.getInstance(service.getObjectPath(), false, false, null)
				.getPropertyValue("EnabledState"));

		int port = freePort();
		CIMObjectPath endpoint = listen(sClient, port);
		assertEquals(new UnsignedInteger32(port), sClient.getInstance(endpoint, false, false, null).getPropertyValue("PortNumber"));
		// The new endpoint is reached from the service over WS_ServiceAccessBySAP, matched by its
		// Name key.
		assertTrue(list(sClient.associatorNames(service.getObjectPath(), "WS_ServiceAccessBySAP", null, null, null)).stream()
				.anyMatch(p -> p.getKeyValue("Name").equals(endpoint.getKeyValue("Name"))));
		// Seen from the endpoint, the service is its only associator.
		assertEquals(List.of(service.getObjectPath().getKeyValue("Name")), list(sClient.associatorNames(endpoint, null, null,
				null, null)).stream().map(p -> p.getKeyValue("Name")).collect(Collectors.toList()));
		// A second client on the new port sees exactly one protocol service, which shows the port
		// serves CIM-XML.
		WBEMClient other = LauncherProcess.client(port, "admin", "admin");
		assertEquals(1, list(other.enumerateInstanceNames(path("WS_CIMXMLProtocolService"))).size());
		other.close();
	}

	@Test
	void objectManagerAdaptersAreStartedAndStoppedThroughTheOMAService() throws Exception {
		// Handle names a class of the server; StartService and StopService both return 0.
		CIMObjectPath good = adapter("Test classpath adapter", "com.ws.wbem.jserver.services.JServerClasspathService");
		assertEquals(new UnsignedInteger32(0), invoke(sClient, good, "StartService", new CIMArgument<?>[0]));
		assertEquals(new UnsignedInteger32(0), invoke(sClient, good, "StopService", new CIMArgument<?>[0]));
		// With a Handle naming NoSuchService, StartService throws CIM_ERR_FAILED instead of
		// returning a code.
		CIMObjectPath bad = adapter("Test missing adapter", "com.ws.wbem.jserver.services.NoSuchService");
		WBEMException e = assertThrows(WBEMException.class, () -> invoke(sClient, bad, "StartService", new CIMArgument<?>[0]));
		assertEquals(WBEMException.CIM_ERR_FAILED, e.getID());
	}

	/**
	 * Creates a WS_ObjectManagerAdapter under the server system keys. Handle carries the adapter's
	 * class name, and AdapterType and EnabledDefault are both passed as 3.
	 */
	private static CIMObjectPath adapter(String pName, String pHandle) throws Exception {
		return sClient.createInstance(new CIMInstance(path("WS_ObjectManagerAdapter"), new CIMProperty<?>[] {
				key("SystemCreationClassName", "WS_WBEMServerSystem"), key("SystemName", "unknown"),
				key("CreationClassName", "WS_ObjectManagerAdapter"), key("Name", pName),
				new CIMProperty<String>("Handle", CIMDataType.STRING_T, pHandle),
				new CIMProperty<UnsignedInteger16>("AdapterType", CIMDataType.UINT16_T, new UnsignedInteger16(3)),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(3)) }));
	}

	@Test
	void traceSettingsAreStoredAndApplied() throws Exception {
		CIMObjectPath log = list(sClient.enumerateInstanceNames(path("WS_WBEMServerLogSettingData"))).get(0);
		Path directory = sServer.getBaseDirectory().resolve("trace");
		sClient.modifyInstance(new CIMInstance(log, new CIMProperty<?>[] {
				new CIMProperty<String>("Directory", CIMDataType.STRING_T, directory.toString()),
				new CIMProperty<UnsignedInteger16>("DebugLevel", CIMDataType.UINT16_T, new UnsignedInteger16(500)) }),
				new String[] { "Directory", "DebugLevel" });
		CIMInstance settings = sClient.getInstance(log, false, false, null);
		assertEquals(directory.toString(), settings.getPropertyValue("Directory"));
		assertEquals(new UnsignedInteger16(500), settings.getPropertyValue("DebugLevel"));
		// The new level is written to the launcher's jserver.properties, where DebugLevel 500 is
		// expected to appear as LogLevel=FINE.
		String stored = Files.readString(sServer.getBaseDirectory().resolve("properties").resolve(JServerProperties.FILE_NAME));
		assertTrue(stored.contains("LogLevel=FINE"), stored);
		// A jserver0.log in the new directory shows that the setting was applied, not only stored.
		assertTrue(Files.exists(directory.resolve("jserver0.log")));
		sClient.modifyInstance(new CIMInstance(log, new CIMProperty<?>[] {
				new CIMProperty<UnsignedInteger16>("DebugLevel", CIMDataType.UINT16_T, new UnsignedInteger16(600)) }),
				new String[] { "DebugLevel" });
		// After the modify with 600, the instance still reports 500.
		assertEquals(new UnsignedInteger16(500), sClient.getInstance(log, false, false, null).getPropertyValue("DebugLevel"));
	}

	@Test
	void libraryPathsAreAddedToTheServersClassLoaderAndRemoved() throws Exception {
		Path lib = sServer.getBaseDirectory().resolve("lib");
		// A provider source in package libtest under lib; javac without -d writes
		// LibProvider.class beside it, so lib is the root for package libtest.
		Path source = Files.createDirectories(lib.resolve("libtest")).resolve("LibProvider.java");
		Files.writeString(source, "package libtest; public class LibProvider extends "
				+ "com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider {}");
		// The system compiler returns 0 on success, and the test class path supplies
		// GenericReadOnlyProvider.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), source.toString()));
		sClient.createClass(new CIMClass(path("Test_LibElement"), "CIM_ManagedElement", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T, "java:libtest.LibProvider", 0) },
				new CIMClassProperty<?>[0], new CIMMethod<?>[0], false, false));
		// Before lib is added as a library path, enumerating Test_LibElement fails.
		assertThrows(WBEMException.class, () -> list(sClient.enumerateInstances(path("Test_LibElement"), true, false, false, null)));

		// The url key is lib's file URI. Once it is added, the same enumeration succeeds and
		// returns an empty list.
		CIMObjectPath libraryPath = sClient.createInstance(new CIMInstance(path("WS_WBEMServerLibraryPath"),
				new CIMProperty<?>[] { key("url", lib.toUri().toString()) }));
		assertEquals(List.of(), list(sClient.enumerateInstances(path("Test_LibElement"), true, false, false, null)));
		assertEquals(1, list(sClient.enumerateInstanceNames(path("WS_WBEMServerLibraryPath"))).size());
		// Deleting the library path leaves no WS_WBEMServerLibraryPath instances.
		sClient.deleteInstance(libraryPath);
		assertEquals(List.of(), list(sClient.enumerateInstanceNames(path("WS_WBEMServerLibraryPath"))));
	}
}
