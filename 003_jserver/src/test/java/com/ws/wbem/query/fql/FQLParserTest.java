/*
 * Tests FQLParser on one instance with a string key, strings, a negative sint64 and a uint16
 * array, covering matching, array quantifiers, empty queries, property filtering and error codes.
 */
package com.ws.wbem.query.fql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

import org.junit.jupiter.api.Test;

class FQLParserTest {

	private static final CIMObjectPath OP = new CIMObjectPath(null, null, null, "root/interop", "X", null);

	private static final CIMInstance CI = new CIMInstance(OP, new CIMProperty<?>[] {
			new CIMProperty<String>("Name", CIMDataType.STRING_T, "a", true),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "CIM-XML Service", false),
			new CIMProperty<Long>("Count", CIMDataType.SINT64_T, Long.valueOf(-3), false),
			new CIMProperty<UnsignedInteger16[]>("Ports", CIMDataType.UINT16_ARRAY_T,
					new UnsignedInteger16[] { new UnsignedInteger16(5988), new UnsignedInteger16(5989) }, false) });

	private static boolean eval(String pQuery) throws WBEMException {
		// The path and operation are passed along with the query; DMTF:FQL is the language
		// accepted here.
		return FQLParser.getFQLParser("DMTF:FQL", pQuery, OP, WBEMOperation.ENUMERATEINSTANCES).evaluate(CI);
	}

	@Test
	void matchAndNoMatch() throws WBEMException {
		// LIKE takes a regular expression, count matches Count, and sint64 -3 is below -2.5.
		assertTrue(eval("ElementName LIKE \"CIM-.*\" AND count < -2.5 AND Missing = NULL"));
		// The pattern must match the whole value: "CIM-XML Service" contains XML but does not
		// match.
		assertFalse(eval("ElementName LIKE \"XML\""));
		// With Ports {5988, 5989}, ANY = 5989 and EVERY >= 5988 hold, while EVERY = 5988 fails.
		assertTrue(eval("ANY Ports[*] = 5989 AND EVERY Ports[*] >= 5988 AND NOT EVERY Ports[*] = 5988"));
		assertFalse(eval("ANY Ports[*] > 6000 OR Name <> \"a\""));
	}

	@Test
	void noQueryPassesAll() throws WBEMException {
		// A null language and query, or an empty query, let every instance pass.
		assertTrue(FQLParser.getFQLParser(null, null, OP, WBEMOperation.OPENASSOCIATORS).evaluate(CI));
		assertTrue(FQLParser.getFQLParser("DMTF:FQL", "", OP, WBEMOperation.OPENASSOCIATORS).evaluate(CI));
	}

	@Test
	void staticEvaluateFiltersProperties() throws WBEMException {
		CloseableIterator<CIMInstance> it = FQLParser.evaluate(CI, "DMTF:FQL", "Count = -3",
				new String[] { "Count" }, WBEMOperation.ENUMERATEINSTANCES);
		// One property is listed, yet the matching instance comes back with two properties.
		assertEquals(2, it.next().getPropertyCount());
		assertFalse(it.hasNext());
		// A query that does not match yields an empty iterator.
		assertFalse(FQLParser.evaluate(CI, "DMTF:FQL", "Count = 3", null, WBEMOperation.ENUMERATEINSTANCES)
				.hasNext());
	}

	@Test
	void errors() {
		// Missing operand, missing connective, invalid regular expression, and LIKE with a number
		// all fail as CIM_ERR_INVALID_QUERY.
		for (String bad : new String[] { "Name =", "Name = \"a\" Count = 1", "Name LIKE \"[\"", "Name LIKE 5" }) {
			WBEMException e = assertThrows(WBEMException.class, () -> eval(bad), bad);
			assertEquals(WBEMException.CIM_ERR_INVALID_QUERY, e.getID());
		}
		// Any language other than DMTF:FQL, such as WQL, is rejected at parser creation.
		WBEMException e = assertThrows(WBEMException.class,
				() -> FQLParser.getFQLParser("WQL", "Name = \"a\"", OP, WBEMOperation.ENUMERATEINSTANCES));
		assertEquals(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, e.getID());
	}
}
