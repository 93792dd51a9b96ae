/*
 * Exercises class and qualifier-type operations directly on the shared WBEMServer from TestServer
 * with the AUTH context, without going through HTTP. Each test creates its own object, changes it,
 * checks the result and deletes it, and then confirms that a later get fails with
 * CIM_ERR_NOT_FOUND.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.CIMScope;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

class ClassOperationsTest {

	@Test
	void qualifierTypesAreCreatedChangedAndDeleted() throws Exception {
		WBEMServer server = TestServer.get();
		// Creation and change are separate calls on the server, and the second one changes the
		// default from none to bytes.
		server.createQualifierType(new CIMQualifierType<String>(path("Units"), CIMDataType.STRING_T, "none",
				CIMScope.PROPERTY, 0), AUTH);
		server.modifyQualifierType(new CIMQualifierType<String>(path("Units"), CIMDataType.STRING_T, "bytes",
				CIMScope.PROPERTY, 0), AUTH);
		assertEquals("bytes", server.getQualifierType(path("Units"), AUTH).getValue());
		// Looks for Provider, a qualifier type that this test did not create.
		assertTrue(list(server.enumQualifierTypes(path(null), AUTH)).stream()
				.anyMatch(q -> q.getName().equals("Provider")));
		server.deleteQualifierType(path("Units"), AUTH);
		WBEMException e = assertThrows(WBEMException.class, () -> server.getQualifierType(path("Units"), AUTH));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());
	}

	@Test
	void classesInheritAndAreModifiedAndDeleted() throws Exception {
		WBEMServer server = TestServer.get();
		CIMQualifier<?>[] key = { new CIMQualifier<Boolean>("Key", CIMDataType.BOOLEAN_T, true, 0) };
		CIMClassProperty<String> id = new CIMClassProperty<String>("Id", CIMDataType.STRING_T, null, key, true,
				false, null);
		server.createClass(TestServer.cimClass("Test_Element", "CIM_ManagedElement", new CIMQualifier<?>[0], id), AUTH);

		CIMClass full = server.getClass(path("Test_Element"), false, true, AUTH);
		// With localOnly false, the inherited ElementName is present and marked as propagated;
		// with localOnly true, as below, it is absent.
		assertTrue(full.getProperty("ElementName").isPropagated());
		assertTrue(full.getProperty("Id").isKey());
		assertNull(server.getClass(path("Test_Element"), true, true, AUTH).getProperty("ElementName"));
		// With deep false, only direct subclasses are listed, so CIM_System, a deeper descendant
		// of CIM_ManagedElement, is left out.
		List<String> children = list(server.enumerateClasses(path("CIM_ManagedElement"), false, false, false, AUTH))
				.stream().map(CIMClass::getName).collect(Collectors.toList());
		assertTrue(children.contains("Test_Element") && !children.contains("CIM_System"), children.toString());

		// The modified class repeats Id next to the new Size property, because the new definition
		// replaces the old one.
		server.modifyClass(TestServer.cimClass("Test_Element", "CIM_ManagedElement", new CIMQualifier<?>[0], id,
				new CIMClassProperty<Long>("Size", CIMDataType.SINT64_T, null, new CIMQualifier<?>[0], false, false,
						null)), AUTH);
		assertNotNull(server.getClass(path("Test_Element"), false, true, AUTH).getProperty("Size"));

		server.deleteClass(path("Test_Element"), AUTH);
		WBEMException e = assertThrows(WBEMException.class,
				() -> server.getClass(path("Test_Element"), false, true, AUTH));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());
	}
}
