package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.client.EnumerateResponse;

import org.junit.jupiter.api.Test;

/** Over the shipped start-up instances: the CIM-XML protocol service and its two endpoints. */
class AssociationOperationsTest {

	private static final CIMObjectPath SERVICE = path("WS_CIMXMLProtocolService",
			key("SystemCreationClassName", "WS_WBEMServerSystem"), key("SystemName", "unknown"),
			key("CreationClassName", "WS_CIMXMLProtocolService"), key("Name", "CIM-XML Protocol Service"));

	private static final Set<String> ENDPOINTS = Set.of("CIM-XML http 5988", "CIM-XML https 5989");

	@Test
	void associatorsAndReferencesOfAnInstance() throws Exception {
		WBEMServer server = TestServer.get();
		List<CIMInstance> endpoints = list(server.associatorInstances(SERVICE, "CIM_ServiceAccessBySAP", null,
				"Antecedent", null, null, AUTH));
		assertEquals(ENDPOINTS, endpoints.stream().map(ci -> ci.getPropertyValue("Name")).collect(Collectors.toSet()));

		EnumerateResponse<CIMInstance> opened = server.associators(SERVICE, null, "CIM_TCPProtocolEndpoint", null,
				"Dependent", new String[] { "PortNumber" }, null, null, null, false, new UnsignedInteger32(10), AUTH);
		assertTrue(opened.isEnd());
		assertEquals(2, list(opened.getResponses()).size());

		List<CIMInstance> refs = list(server.references(SERVICE, null, null, null, null, null, null, false,
				new UnsignedInteger32(10), AUTH).getResponses());
		assertEquals(ENDPOINTS, refs.stream().map(ci -> ((CIMObjectPath) ci.getPropertyValue("Dependent"))
				.getKeyValue("Name")).collect(Collectors.toSet()));
		assertEquals(2, list(server.referenceInstances(SERVICE, "WS_ServiceAccessBySAP", "Antecedent", null, AUTH)).size());
	}

	@Test
	void associatorAndReferenceClassesOfAClass() throws Exception {
		WBEMServer server = TestServer.get();
		List<String> associated = list(server.associatorClasses(path("WS_CIMXMLProtocolService"),
				"CIM_ServiceAccessBySAP", "CIM_TCPProtocolEndpoint", "Antecedent", "Dependent", false, AUTH))
				.stream().map(CIMClass::getName).collect(Collectors.toList());
		assertEquals(List.of("WS_TCPProtocolEndpoint"), associated);
		assertTrue(list(server.referenceClasses(path("WS_TCPProtocolEndpoint"), null, "Dependent", false, AUTH))
				.stream().anyMatch(cc -> cc.getName().equals("WS_ServiceAccessBySAP")));
	}
}
