/*
 * Runs a launched server and checks its CIM-XML TCP protocol endpoints through both a typed client
 * and hand-built CIM-XML posts. It first finds the endpoint on the server's own port and checks
 * that this endpoint is enabled and refuses to be disabled. It then adds a second endpoint with
 * listen and moves it between disabled and enabled, checking after each step whether the port
 * answers. It finishes with a refused https listen, a modify of EnabledDefault, and a delete that
 * closes the port. The helpers are static ones shared with ServerProfileTest and TestServer.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.ServerProfileTest.invoke;
import static com.ws.wbem.jserver.ServerProfileTest.requestedState;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

import org.junit.jupiter.api.Test;

/**
 * The TCP protocol endpoints of the CIM-XML protocol service over CIM-XML, in a server of their own:
 * the one the server listens on, a second one ListenOnPortIF adds, and an https one it cannot add
 * without TLS settings.
 */
class TCPProtocolEndpointTest {

	/**
	 * getInstance is called with localOnly and includeClassOrigin false and a null property list,
	 * so all properties come back; the cast throws ClassCastException if the property holds
	 * another type.
	 */
	private static UnsignedInteger16 value(WBEMClient pClient, CIMObjectPath pEndpoint, String pProperty) throws Exception {
		return (UnsignedInteger16) pClient.getInstance(pEndpoint, false, false, null).getPropertyValue(pProperty);
	}

	/** RequestStateChange as clients send it without PARAMTYPE (sblim-wbemcli). */
	private static String untypedRequestStateChange(CIMObjectPath pEndpoint, String pState) {
		// One KEYBINDING is written per key of the path, using the key value's toString, with no
		// type attribute on KEYVALUE.
		StringBuilder keys = new StringBuilder();
		for (CIMProperty<?> key : pEndpoint.getKeys())
			keys.append("<KEYBINDING NAME=\"" + key.getName() + "\"><KEYVALUE>" + key.getValue() + "</KEYVALUE></KEYBINDING>");
		// The namespace is fixed to interop whatever the path's own namespace is, and
		// RequestedState is sent as bare text, so the server has to give it a type itself.
		return "<METHODCALL NAME=\"RequestStateChange\"><LOCALINSTANCEPATH><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/>"
				+ "</LOCALNAMESPACEPATH><INSTANCENAME CLASSNAME=\"" + pEndpoint.getObjectName() + "\">" + keys
				+ "</INSTANCENAME></LOCALINSTANCEPATH><PARAMVALUE NAME=\"RequestedState\"><VALUE>" + pState
				+ "</VALUE></PARAMVALUE></METHODCALL>";
	}

	@Test
	void endpointsAreListedModifiedStartedStoppedAndDeleted() throws Exception {
		// try-with-resources closes the launched server even when an assertion fails.
		try (LauncherProcess server = LauncherProcess.start("")) {
			WBEMClient client = server.client("admin", "admin");
			// The stream matches PortNumber against an UnsignedInteger32, so equals holds only if
			// the property is a uint32; get() throws NoSuchElementException if no endpoint uses
			// the server's port.
			List<CIMInstance> endpoints = list(client.enumerateInstances(path("WS_TCPProtocolEndpoint"), true, false, false, null));
			CIMObjectPath first = endpoints.stream().filter(ci -> new UnsignedInteger32(server.getPort())
					.equals(ci.getPropertyValue("PortNumber"))).findFirst().get().getObjectPath();
			// By the CIM EnabledState values, 2 is Enabled and 3 is Disabled.
			assertEquals(new UnsignedInteger16(2), value(client, first, "EnabledState"));
			// Disabling the endpoint the server itself listens on must fail with CIM_ERR_FAILED
			// instead of cutting off the connection.
			WBEMException e = assertThrows(WBEMException.class,
					() -> invoke(client, first, "RequestStateChange", new CIMArgument<?>[0], requestedState(3)));
			assertEquals(WBEMException.CIM_ERR_FAILED, e.getID());

			int port = ServerProfileTest.freePort();
			CIMObjectPath second = ServerProfileTest.listen(client, port);
			assertTrue(LauncherProcess.answers(port));
			// The text "disabled" is not a number, so the call fails with CIM-XML error code 4
			// (CIM_ERR_INVALID_PARAMETER) and the state stays unchanged.
			String body = server.post("RequestStateChange", untypedRequestStateChange(second, "disabled"), "admin:admin").body();
			assertTrue(body.contains("CODE=\"4\""), body);
			// The untyped "3" is accepted and the method returns uint32 0, after which the state
			// reads 3 and the port no longer answers.
			body = server.post("RequestStateChange", untypedRequestStateChange(second, "3"), "admin:admin").body();
			assertTrue(body.contains("<RETURNVALUE PARAMTYPE=\"uint32\"><VALUE>0</VALUE></RETURNVALUE>"), body);
			assertEquals(new UnsignedInteger16(3), value(client, second, "EnabledState"));
			assertFalse(LauncherProcess.answers(port));
			// A typed RequestedState of 2 re-enables the same endpoint, so its port answers again.
			assertEquals(new UnsignedInteger32(0), invoke(client, second, "RequestStateChange", new CIMArgument<?>[0], requestedState(2)));
			assertTrue(LauncherProcess.answers(port));
			int https = ServerProfileTest.freePort();
			// The call returns 4 and leaves nothing listening on the new port.
			assertEquals(new UnsignedInteger32(4), ServerProfileTest.listenOnPortIF(client, https, 4406, new CIMArgument<?>[1]));
			assertFalse(LauncherProcess.answers(https));

			// The property list names only EnabledDefault, so the modify changes that property and
			// no other.
			client.modifyInstance(new CIMInstance(second, new CIMProperty<?>[] { new CIMProperty<UnsignedInteger16>(
					"EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(2)) }), new String[] { "EnabledDefault" });
			assertEquals(new UnsignedInteger16(2), value(client, second, "EnabledDefault"));
			// Deleting the endpoint removes it from enumeration (compared by its Name key) and
			// stops its listener.
			client.deleteInstance(second);
			assertFalse(list(client.enumerateInstanceNames(path("WS_TCPProtocolEndpoint"))).stream()
					.anyMatch(p -> p.getKeyValue("Name").equals(second.getKeyValue("Name"))));
			assertFalse(LauncherProcess.answers(port));
			client.close();
		}
	}
}
