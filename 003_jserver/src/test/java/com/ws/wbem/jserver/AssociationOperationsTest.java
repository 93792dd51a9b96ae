/*
 * Checks class-level association queries on the shared TestServer, which need no protocol service
 * instances: the associator classes of the CIM-XML service class and the reference classes of the
 * endpoint class.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.cim.CIMClass;

import org.junit.jupiter.api.Test;

/**
 * The association classes of the shipped classes (the instances of WS_ServiceAccessBySAP need the
 * running protocol service: CIMXMLAdapterTest and ServerProfileTest).
 */
class AssociationOperationsTest {

	@Test
	void associatorAndReferenceClassesOfAClass() throws Exception {
		WBEMServer server = TestServer.get();
		// Association class, result class, role Antecedent and result role Dependent together
		// narrow the result to one class, so the whole list is compared.
		List<String> associated = list(server.associatorClasses(path("WS_CIMXMLProtocolService"),
				"CIM_ServiceAccessBySAP", "CIM_TCPProtocolEndpoint", "Antecedent", "Dependent", false, AUTH))
				.stream().map(CIMClass::getName).collect(Collectors.toList());
		assertEquals(List.of("WS_TCPProtocolEndpoint"), associated);
		assertTrue(list(server.referenceClasses(path("WS_TCPProtocolEndpoint"), null, "Dependent", false, AUTH))
				.stream().anyMatch(cc -> cc.getName().equals("WS_ServiceAccessBySAP")));
	}
}
