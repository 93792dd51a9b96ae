/*
 * Tests indication subscriptions end to end and at the provider hooks. start launches a server
 * process, registers a JSR48 CIM-XML listener on a free loopback port and creates a stored
 * loopback IP endpoint. subscribe builds a filter, a destination and a subscription through
 * whichever Creator it is given. Endpoints created through ListenOnPortIF raise CIM_InstCreation
 * indications, which the server sends to the listener, and the listener's callback puts them on
 * RECEIVED for the tests to poll. The last test uses the in-process TestServer instead and reads
 * the calls that RecordingIndicationProvider records.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;
import javax.wbem.listener.WBEMListener;
import javax.wbem.listener.WBEMListenerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Subscriptions and their indications: a client of the launcher's server subscribes over CIM-XML and
 * a listener of the served JSR48 listener receives what the server exports; the provider hooks are
 * watched in the in-process test server.
 */
class IndicationTest {

	/**
	 * Shared by all tests of the class. The listener callback appends each indication it receives
	 * and the tests take them with timed polls, so an indication one test does not poll stays
	 * queued for the next poll.
	 */
	private static final BlockingQueue<CIMInstance> RECEIVED = new LinkedBlockingQueue<CIMInstance>();

	private static WBEMListener sListener;

	/**
	 * start binds the listener to this port, subscribe writes it into every destination URL, and
	 * stop uses it to remove the listener.
	 */
	private static int sListenerPort;

	private static LauncherProcess sServer;

	private static WBEMClient sClient;

	/**
	 * The first WS_CIMXMLProtocolService instance name, on which ListenOnPortIF is invoked.
	 */
	private static CIMObjectPath sProtocolService;

	/**
	 * Path of the Test_LoopbackEndpoint instance made in start, passed as the IPEndpoint argument
	 * of ListenOnPortIF.
	 */
	private static CIMObjectPath sLoopback;

	/** The way an instance is created: through the client or the in-process server. */
	private interface Creator {
		/**
		 * Lets subscribe run unchanged over the remote client (sClient::createInstance) or over
		 * the in-process server (a lambda that adds AUTH).
		 */
		CIMObjectPath create(CIMInstance pInstance) throws WBEMException;
	}

	/**
	 * The listener is registered before any subscription exists, and the Test_LoopbackEndpoint
	 * class is created before the instance that names it.
	 */
	@BeforeAll
	static void start() throws Exception {
		sListenerPort = freePort();
		sListener = WBEMListenerFactory.getListener("CIM-XML");
		sListener.addListener((id, indication) -> RECEIVED.add(indication), sListenerPort, "http", "127.0.0.1");
		// These settings become the launched server's jserver.properties and name
		// AllowAllAuthService as its SecurityPlugin; the client below connects as tester.
		sServer = LauncherProcess.start("SecurityPlugin=com.ws.wbem.jserver.soma.AllowAllAuthService\n");
		sClient = sServer.client("tester", "secret");
		sProtocolService = list(sClient.enumerateInstanceNames(path("WS_CIMXMLProtocolService"))).get(0);
		// The Provider qualifier hands instances of this class to StoredInstanceProvider, so the
		// loopback endpoint can be created through the client.
		sClient.createClass(TestServer.cimClass("Test_LoopbackEndpoint", "CIM_IPProtocolEndpoint", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T, StoredInstanceProvider.QUALIFIER, 0) }));
		sLoopback = sClient.createInstance(new CIMInstance(path("Test_LoopbackEndpoint"), keys("Test_LoopbackEndpoint",
				"loopback", new CIMProperty<String>("IPv4Address", CIMDataType.STRING_T, "127.0.0.1"))));
	}

	@AfterAll
	static void stop() throws Exception {
		sClient.close();
		sServer.close();
		sListener.removeListener(sListenerPort);
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free loopback port; the socket closes on return, so the
		// number is handed back unbound.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Builds the four keys the filter, destination and endpoint classes share, followed by pMore.
	 * For example, keys("CIM_IndicationFilter", "creations", query, language) gives six
	 * properties, with CreationClassName CIM_IndicationFilter and Name creations.
	 */
	private static CIMProperty<?>[] keys(String pClass, String pName, CIMProperty<?>... pMore) {
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>(List.of(key("SystemCreationClassName",
				"WS_WBEMServerSystem"), key("SystemName", "unknown"), key("CreationClassName", pClass), key("Name", pName)));
		keys.addAll(Arrays.asList(pMore));
		return keys.toArray(new CIMProperty<?>[keys.size()]);
	}

	/** A filter with the WQL query, a destination at the test's listener and the subscription joining them. */
	private static CIMObjectPath subscribe(Creator pCreator, String pName, String pQuery) throws WBEMException {
		// The filter and the destination are created first because the subscription's Filter and
		// Handler key references hold their returned paths. Only the subscription path is
		// returned, so deleting it leaves the filter and the destination in place.
		CIMObjectPath filter = pCreator.create(new CIMInstance(path("CIM_IndicationFilter"), keys("CIM_IndicationFilter",
				pName, new CIMProperty<String>("Query", CIMDataType.STRING_T, pQuery),
				new CIMProperty<String>("QueryLanguage", CIMDataType.STRING_T, "WQL"))));
		CIMObjectPath handler = pCreator.create(new CIMInstance(path("CIM_ListenerDestinationCIMXML"), keys(
				"CIM_ListenerDestinationCIMXML", pName, new CIMProperty<String>("Destination", CIMDataType.STRING_T,
						"http://127.0.0.1:" + sListenerPort + "/"))));
		return pCreator.create(new CIMInstance(path("CIM_IndicationSubscription"), new CIMProperty<?>[] {
				new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_IndicationFilter"), filter, true),
				new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), handler, true) }));
	}

	/**
	 * Creates an http TCP protocol endpoint on a free port bound to loopback through ListenOnPortIF
	 * and returns its path.
	 */
	private static CIMObjectPath listenOnPort(int pPort) throws Exception {
		// One slot for the single output argument, which ListenOnPortIF fills with the new
		// endpoint's path.
		CIMArgument<?>[] out = new CIMArgument<?>[1];
		Object result = sClient.invokeMethod(sProtocolService, "ListenOnPortIF", new CIMArgument<?>[] {
				new CIMArgument<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T, new UnsignedInteger32(pPort)),
				new CIMArgument<UnsignedInteger32>("ProtocolIFType", CIMDataType.UINT32_T, new UnsignedInteger32(4204)),
				new CIMArgument<CIMObjectPath>("IPEndpoint", new CIMDataType("CIM_IPProtocolEndpoint"), sLoopback) }, out);
		assertEquals(new UnsignedInteger32(0), result);
		return (CIMObjectPath) out[0].getValue();
	}

	@Test
	void aSubscriberReceivesTheCreationOfAnEndpointUntilItUnsubscribes() throws Exception {
		// Matches creations of CIM_TCPProtocolEndpoint instances, which is what listenOnPort
		// produces.
		CIMObjectPath subscription = subscribe(sClient::createInstance, "creations",
				"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_TCPProtocolEndpoint");
		int port = freePort();
		CIMObjectPath endpoint = listenOnPort(port);
		// Waits up to 10 seconds. On timeout poll returns null and the next line throws a
		// NullPointerException, which fails the test.
		CIMInstance indication = RECEIVED.poll(10, TimeUnit.SECONDS);
		assertEquals("CIM_InstCreation", indication.getClassName());
		// Ties the indication to this creation: its embedded SourceInstance carries the port just
		// requested.
		assertEquals(new UnsignedInteger32(port),
				((CIMInstance) indication.getPropertyValue("SourceInstance")).getPropertyValue("PortNumber"));

		// With the subscription gone, one more endpoint is created and deleted; the one-second
		// poll must stay empty to show that delivery stopped.
		sClient.deleteInstance(subscription);
		sClient.deleteInstance(endpoint);
		sClient.deleteInstance(listenOnPort(freePort()));
		assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void aFilterWhoseWhereClauseDoesNotMatchDeliversNothing() throws Exception {
		// The WHERE clause asks for CIM_ObjectManager sources, which the endpoint created below is
		// not, so the one-second poll must return null.
		CIMObjectPath subscription = subscribe(sClient::createInstance, "managers",
				"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ObjectManager");
		sClient.deleteInstance(listenOnPort(freePort()));
		assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
		sClient.deleteInstance(subscription);
	}

	@Test
	void theProviderOfTheFilteredClassAuthorizesAndCountsTheSubscriptions() throws Exception {
		WBEMServer server = TestServer.get();
		// Test_Alert subclasses CIM_Indication and names RecordingIndicationProvider as its
		// provider, so subscriptions selecting it reach that provider's hooks.
		server.createClass(TestServer.cimClass("Test_Alert", "CIM_Indication", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T,
						"java:com.ws.wbem.jserver.RecordingIndicationProvider", 0) }), AUTH);
		Creator creator = ci -> server.createInstance(ci, AUTH);
		String query = "SELECT * FROM Test_Alert";
		CIMObjectPath first = subscribe(creator, "alerts", query);
		CIMObjectPath second = subscribe(creator, "more alerts", query);
		// The provider's authorizeFilter refuses the filter named refused, so this third
		// subscription fails with a WBEMException and adds no activation.
		assertThrows(WBEMException.class, () -> subscribe(creator, "refused", query));
		server.deleteInstance(first, AUTH);
		server.deleteInstance(second, AUTH);

		// Expected trace: the first subscription activates with flag true and the second with
		// false. Deleting the first deactivates with flag false because the second still uses the
		// query, and deleting the second gives true.
		assertEquals(List.of("activate " + query + " true", "activate " + query + " false",
				"deactivate " + query + " false", "deactivate " + query + " true"), RecordingIndicationProvider.CALLS);
		// Both deletions leave no subscriptions stored, and the refused one never was stored.
		assertEquals(List.of(), list(server.enumerateInstances(path("CIM_IndicationSubscription"), false, null, AUTH)));
	}
}
