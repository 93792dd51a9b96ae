/*
 * Tests WQL parsing and evaluation against one fixed instance: select lists, comparisons, operator
 * precedence, ISA without a repository, and rejected input.
 */
package com.ws.wbem.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

import org.junit.jupiter.api.Test;

class WQLQueryTest {

	private static CIMInstance instance(String pClass, CIMProperty<?>... pProps) {
		return new CIMInstance(new CIMObjectPath(null, null, null, "root/interop", pClass, null), pProps);
	}

	/**
	 * The fixture: key Name "a", uint16 Port 5988, Enabled true, and an embedded
	 * CIM_TCPProtocolEndpoint.
	 */
	private static final CIMInstance CI = instance("X",
			new CIMProperty<String>("Name", CIMDataType.STRING_T, "a", true),
			new CIMProperty<UnsignedInteger16>("Port", CIMDataType.UINT16_T, new UnsignedInteger16(5988), false),
			new CIMProperty<Boolean>("Enabled", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
			new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T,
					instance("CIM_TCPProtocolEndpoint"), false));

	private static WBEMQuery query(String pQuery) throws Exception {
		WBEMQuery q = WBEMQueryLanguageFactory.getQuery("wql");
		// initialize must accept the query; the query text is the failure message.
		assertTrue(q.initialize(pQuery), pQuery);
		return q;
	}

	private static boolean where(String pCondition) throws Exception {
		return query("SELECT * FROM X WHERE " + pCondition).testWhereClause(CI);
	}

	@Test
	void selectListAndFromClass() throws Exception {
		// Keywords and property names are matched without regard to case, since lowercase port
		// selects Port.
		WBEMQuery q = query("select port, Enabled from CIM_Foo");
		assertEquals("CIM_Foo", q.getFromClassName());
		assertTrue(q.testWhereClause(CI));
		String[] names = Arrays.stream(q.applySelectList(CI).getProperties()).map(CIMProperty::getName)
				.toArray(String[]::new);
		// Key property Name is kept though not selected, and the order follows the instance, not
		// the select list.
		assertArrayEquals(new String[] { "Name", "Port", "Enabled" }, names);
		// SELECT * returns the very same instance object.
		assertSame(CI, query("SELECT * FROM X").applySelectList(CI));
	}

	@Test
	void comparisons() throws Exception {
		assertTrue(where("Name = 'a'"));
		// Names ignore case but string values do not: 'a' against "A" is false.
		assertFalse(where("name = \"A\""));
		// Numbers compare by value across types, so 5988.0 equals the uint16 5988.
		assertTrue(where("Port = 5988.0 AND Port >= 5000 AND Port < 6000 AND Port != 5989"));
		assertFalse(where("Port > 5988"));
		assertTrue(where("Enabled = TRUE AND Missing IS NULL AND Name IS NOT NULL"));
		// Missing = NULL is true and Missing <> NULL false, so its NOT is true.
		assertTrue(where("Missing = NULL AND NOT Missing <> NULL"));
		// Comparing a string with a number is false, not an error.
		assertFalse(where("Name < 5"));
		assertTrue(where("Name LIKE 'a%' AND Name LIKE '_'"));
		// The dot is not a wildcard, so it matches only a literal dot.
		assertFalse(where("Name LIKE '.'"));
	}

	@Test
	void andOrNotPrecedence() throws Exception {
		// AND binds tighter: Name='a' OR (false) gives true.
		assertTrue(where("Name = 'a' OR Port = 1 AND Enabled = FALSE"));
		// The parenthesised part is true, but NOT Enabled = TRUE is false.
		assertFalse(where("(Name = 'b' OR Port = 5988) AND NOT Enabled = TRUE"));
		assertFalse(where("NOT (Name = 'a' OR Name = 'b')"));
	}

	@Test
	void isaWithoutRepositoryMatchesOnlyTheSameClass() throws Exception {
		// Class names compare case-insensitively; without a repository a superclass does not
		// match, and a string property never does.
		assertTrue(where("SourceInstance ISA cim_tcpprotocolendpoint"));
		assertFalse(where("SourceInstance ISA CIM_ProtocolEndpoint"));
		assertFalse(where("Name ISA X"));
	}

	@Test
	void invalidQueries() throws Exception {
		WBEMQuery q = WBEMQueryLanguageFactory.getQuery("WQL");
		// Each malformed query, including null, makes initialize return false instead of throwing.
		for (String bad : new String[] { null, "SELECT FROM X", "SELECT * X", "SELECT * FROM X WHERE",
				"SELECT * FROM X WHERE Name = 'a", "SELECT * FROM X WHERE Name == 'a'",
				"SELECT * FROM X WHERE (Name = 'a'", "SELECT * FROM X trailing", "SELECT a, FROM X" })
			assertFalse(q.initialize(bad), bad);
	}

	@Test
	void unknownLanguage() {
		assertThrows(Exception.class, () -> WBEMQueryLanguageFactory.getQuery("XQL"));
	}
}
