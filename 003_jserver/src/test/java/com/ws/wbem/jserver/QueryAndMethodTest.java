/*
 * Tests execQuery with WQL and invokeMethod on the in-process server. Three stored instances of a
 * WS_WindowsDomain subclass are queried by name, and EchoMethodProvider's Echo method hands its
 * input back as an out parameter.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger32;

import org.junit.jupiter.api.Test;

class QueryAndMethodTest {

	@Test
	void execQueryReturnsTheInstancesTheWqlQuerySelects() throws Exception {
		WBEMServer server = TestServer.get();
		server.createClass(TestServer.cimClass("Test_QueryDomain", "WS_WindowsDomain", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T, StoredInstanceProvider.QUALIFIER, 0) }), AUTH);
		// Three instances give the WHERE clause rows that it must drop.
		for (String name : new String[] { "Q1", "Q2", "Q3" })
			server.createInstance(new CIMInstance(path("Test_QueryDomain"), new CIMProperty<?>[] { key("name", name) }),
					AUTH);
		// Only Q2 satisfies the WHERE clause, so it must be the sole result.
		List<CIMInstance> found = list(server.execQuery(path(null),
				"SELECT * FROM Test_QueryDomain WHERE name = 'Q2'", "WQL", AUTH));
		assertEquals(List.of("Q2"), found.stream().map(ci -> ci.getPropertyValue("name")).collect(Collectors.toList()));
	}

	@Test
	void invokeMethodReturnsTheOutParameters() throws Exception {
		WBEMServer server = TestServer.get();
		server.createClass(EchoMethodProvider.echoClass(path("Test_Echo")), AUTH);

		ArrayList<CIMArgument<?>> outArgs = new ArrayList<CIMArgument<?>>();
		Object result = server.invokeMethod(path("Test_Echo"), "Echo",
				new CIMArgument<?>[] { new CIMArgument<String>("Text", CIMDataType.STRING_T, "hello") }, outArgs, AUTH);
		// Echo returns 1 and fills outArgs with exactly one argument holding the input text.
		assertEquals(new UnsignedInteger32(1), result);
		assertEquals(1, outArgs.size());
		assertEquals("hello", outArgs.get(0).getValue());
	}
}
