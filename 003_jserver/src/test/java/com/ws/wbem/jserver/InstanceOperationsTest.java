/*
 * Exercises instance operations of the in-process TestServer through each class's provider:
 * creating, reading, enumerating and deleting a domain, modifying the log settings, and the error
 * raised for a class that has no provider.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

class InstanceOperationsTest {

	@Test
	void instancesAreCreatedReadAndDeletedThroughTheClassProvider() throws Exception {
		WBEMServer server = TestServer.get();
		CIMInstance domain = new CIMInstance(path("WS_WindowsDomain"), new CIMProperty<?>[] { key("name", "EXAMPLE"),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "Example domain") });
		// The returned path is the one the provider assigns, and every later call in the test uses
		// it.
		CIMObjectPath created = server.createInstance(domain, AUTH);

		assertEquals("Example domain", server.getInstance(created, null, AUTH).getPropertyValue("ElementName"));
		// Deep enumeration; the new domain is found by its name key among any others present.
		assertTrue(list(server.enumerateInstances(path("WS_WindowsDomain"), true, null, AUTH)).stream()
				.anyMatch(ci -> "EXAMPLE".equals(ci.getPropertyValue("name"))));
		server.deleteInstance(created, AUTH);
		WBEMException e = assertThrows(WBEMException.class, () -> server.getInstance(created, null, AUTH));
		// After deletion a read fails with CIM_ERR_NOT_FOUND rather than returning an empty
		// instance.
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());
	}

	@Test
	void instancesAreModifiedThroughTheClassProvider() throws Exception {
		WBEMServer server = TestServer.get();
		// The key must match the existing log settings instance exactly as written, including its
		// leading space.
		CIMObjectPath log = path("WS_WBEMServerLogSettingData", key("InstanceID", " WBEMServerLogSettingData:00001"));
		server.modifyInstance(new CIMInstance(log, new CIMProperty<?>[] {
				new CIMProperty<UnsignedInteger16>("DebugLevel", CIMDataType.UINT16_T, new UnsignedInteger16(900)) }),
				new String[] { "DebugLevel" }, AUTH);
		assertEquals(new UnsignedInteger16(900), server.getInstance(log, null, AUTH).getPropertyValue("DebugLevel"));
	}

	@Test
	void aClassWithoutProviderHasNoInstancesToCreate() throws Exception {
		WBEMServer server = TestServer.get();
		CIMInstance identity = new CIMInstance(path("CIM_Account"), new CIMProperty<?>[] { key("Name", "x") });
		WBEMException e = assertThrows(WBEMException.class, () -> server.createInstance(identity, AUTH));
		// The message doubles as the failure text, so a different error shows what the server
		// actually said.
		assertTrue(e.getMessage().contains("No provider is registered"), e.getMessage());
	}
}
