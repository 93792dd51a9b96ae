/*
 * Checks WQL WHERE clauses that follow dotted paths into the embedded SourceInstance and
 * PreviousInstance of an indication instance.
 */
package com.ws.wbem.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

import org.junit.jupiter.api.Test;

/** The WHERE clause of a modification filter on a property of the source and previous instances. */
class EmbeddedPropertyQueryTest {

	private static CIMInstance modification(int pHealth, int pPreviousHealth) {
		// Each embedded instance is of class CIM_X and has HealthState as its only property.
		return new CIMInstance(new CIMObjectPath(null, null, null, "root/smis", "CIM_InstModification", null),
				new CIMProperty<?>[] { embedded("SourceInstance", pHealth), embedded("PreviousInstance", pPreviousHealth) });
	}

	private static CIMProperty<CIMInstance> embedded(String pName, int pHealth) {
		// OBJECT_T holds the embedded instance as a value, not as a reference path.
		return new CIMProperty<CIMInstance>(pName, CIMDataType.OBJECT_T, new CIMInstance(new CIMObjectPath(null, null,
				null, "root/smis", "CIM_X", null), new CIMProperty<?>[] { new CIMProperty<UnsignedInteger16>(
						"HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(pHealth)) }));
	}

	@Test
	void aModificationFilterComparesAPropertyOfTheSourceAndPreviousInstances() throws Exception {
		WBEMQuery query = WBEMQueryLanguageFactory.getQuery("WQL");
		// The ISA test and the class-qualified path CIM_X::HealthState are checked together with
		// an unqualified path on the other side.
		assertTrue(query.initialize("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_X"
				+ " AND SourceInstance.CIM_X::HealthState <> PreviousInstance.HealthState"));
		// HealthState 20 against 5 differs, so the clause is true; 5 against 5 makes it false.
		assertTrue(query.testWhereClause(modification(20, 5)));
		assertFalse(query.testWhereClause(modification(5, 5)));
		// Going through a property that does not exist gives NULL, not an error, so IS NULL holds.
		assertTrue(query.initialize("SELECT * FROM CIM_InstModification WHERE SourceInstance.Missing.HealthState IS NULL"));
		assertTrue(query.testWhereClause(modification(5, 5)));
	}
}
