package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.services.ProtocolServiceService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.listener.WBEMListener;
import javax.wbem.listener.WBEMListenerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndicationTest {

	private static final BlockingQueue<CIMInstance> RECEIVED = new LinkedBlockingQueue<CIMInstance>();

	private static WBEMListener sListener;

	private static int sPort;

	@BeforeAll
	static void listen() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sPort = s.getLocalPort();
		}
		sListener = WBEMListenerFactory.getListener("CIM-XML");
		sListener.addListener((id, indication) -> RECEIVED.add(indication), sPort, "http", "127.0.0.1");
	}

	@AfterAll
	static void stop() {
		sListener.removeListener(sPort);
	}

	private static CIMProperty<?>[] keys(String pClass, String pName, CIMProperty<?>... pMore) {
		CIMProperty<?>[] keys = { key("SystemCreationClassName", "WS_WBEMServerSystem"), key("SystemName", "unknown"),
				key("CreationClassName", pClass), key("Name", pName) };
		CIMProperty<?>[] all = java.util.Arrays.copyOf(keys, keys.length + pMore.length);
		System.arraycopy(pMore, 0, all, keys.length, pMore.length);
		return all;
	}

	/** A filter with the WQL query, a destination at the test's listener and the subscription joining them. */
	static CIMObjectPath subscribe(WBEMServer pServer, String pName, String pQuery) throws WBEMException {
		CIMObjectPath filter = pServer.createInstance(new CIMInstance(path("CIM_IndicationFilter"),
				keys("CIM_IndicationFilter", pName, new CIMProperty<String>("Query", CIMDataType.STRING_T, pQuery),
						new CIMProperty<String>("QueryLanguage", CIMDataType.STRING_T, "WQL"))), AUTH);
		CIMObjectPath handler = pServer.createInstance(new CIMInstance(path("CIM_ListenerDestinationCIMXML"),
				keys("CIM_ListenerDestinationCIMXML", pName, new CIMProperty<String>("Destination",
						CIMDataType.STRING_T, "http://127.0.0.1:" + sPort + "/"))), AUTH);
		return pServer.createInstance(new CIMInstance(path("CIM_IndicationSubscription"), new CIMProperty<?>[] {
				new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_IndicationFilter"), filter, true),
				new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), handler, true) }),
				AUTH);
	}

	private static CIMInstance endpoint(int pPort) {
		return new CIMInstance(path("WS_TCPProtocolEndpoint", keys("WS_TCPProtocolEndpoint", "CIM-XML http " + pPort)),
				new CIMProperty<?>[] { new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T,
						new UnsignedInteger32(pPort)) });
	}

	private static IndicationManager endpointIndications() throws Exception {
		TestServer.get();
		return ProtocolServiceService.getService().mIndicationFactoryMap.get("ws_tcpprotocolendpoint");
	}

	@Test
	void aSubscriberReceivesTheCreationOfAnEndpointUntilItUnsubscribes() throws Exception {
		IndicationManager endpoints = endpointIndications();
		CIMObjectPath subscription = subscribe(TestServer.get(), "creations",
				"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_TCPProtocolEndpoint");
		assertTrue(endpoints.hasActiveSubscriptions(IndicationType.InstanceCreation));
		assertFalse(endpoints.hasActiveSubscriptions(IndicationType.InstanceModification));

		endpoints.deliverInstanceIndication(IndicationType.InstanceCreation, endpoint(5990), null);
		CIMInstance indication = RECEIVED.poll(10, TimeUnit.SECONDS);
		assertEquals("CIM_InstCreation", indication.getClassName());
		assertEquals(new UnsignedInteger32(5990),
				((CIMInstance) indication.getPropertyValue("SourceInstance")).getPropertyValue("PortNumber"));

		TestServer.get().deleteInstance(subscription, AUTH);
		assertFalse(endpoints.hasActiveSubscriptions(IndicationType.InstanceCreation));
		endpoints.deliverInstanceIndication(IndicationType.InstanceCreation, endpoint(5991), null);
		assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void aFilterWhoseWhereClauseDoesNotMatchDeliversNothing() throws Exception {
		IndicationManager endpoints = endpointIndications();
		CIMObjectPath subscription = subscribe(TestServer.get(), "managers",
				"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ObjectManager");
		endpoints.deliverInstanceIndication(IndicationType.InstanceCreation, endpoint(5992), null);
		assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
		TestServer.get().deleteInstance(subscription, AUTH);
	}

	@Test
	void theProviderOfTheFilteredClassAuthorizesAndCountsTheSubscriptions() throws Exception {
		WBEMServer server = TestServer.get();
		server.createClass(TestServer.cimClass("Test_Alert", "CIM_Indication", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T,
						"java:com.ws.wbem.jserver.RecordingIndicationProvider", 0) }), AUTH);
		String query = "SELECT * FROM Test_Alert";
		CIMObjectPath first = subscribe(server, "alerts", query);
		CIMObjectPath second = subscribe(server, "more alerts", query);
		assertThrows(WBEMException.class, () -> subscribe(server, "refused", query));
		server.deleteInstance(first, AUTH);
		server.deleteInstance(second, AUTH);

		assertEquals(List.of("activate " + query + " true", "activate " + query + " false",
				"deactivate " + query + " false", "deactivate " + query + " true"), RecordingIndicationProvider.CALLS);
		assertEquals(List.of(), list(server.enumerateInstances(path("CIM_IndicationSubscription"), false, null, AUTH)));
	}
}
