/*
 * Tests pull enumeration on the in-process server over five stored instances, D1 to D5, of
 * Test_PullDomain. open returns the first batch together with a context, and getInstancesWithPath
 * pulls further batches with that context. closeEnumeration or an elapsed timeout makes the
 * context invalid, and a filter query narrows the result.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Five instances of a subclass of WS_WindowsDomain, kept in the repository by a test provider. */
class PullOperationsTest {

	private static final CIMObjectPath CLASS = path("Test_PullDomain");

	/**
	 * Maximum number of instances per response in every open and pull.
	 */
	private static final UnsignedInteger32 TWO = new UnsignedInteger32(2);

	/**
	 * Runs once for all tests; the class uses StoredInstanceProvider, so createInstance keeps D1
	 * to D5.
	 */
	@BeforeAll
	static void createInstances() throws Exception {
		WBEMServer server = TestServer.get();
		server.createClass(TestServer.cimClass("Test_PullDomain", "WS_WindowsDomain", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T, StoredInstanceProvider.QUALIFIER, 0) }), AUTH);
		for (int i = 1; i <= 5; i++)
			server.createInstance(new CIMInstance(CLASS, new CIMProperty<?>[] { key("name", "D" + i) }), AUTH);
	}

	private static EnumerateResponse<CIMInstance> open(String pFilterQuery, UnsignedInteger32 pTimeout)
			throws Exception {
		// The language DMTF:FQL is sent only when a filter query is sent.
		return TestServer.get().enumerateInstances(CLASS, true, null, pFilterQuery == null ? null : "DMTF:FQL",
				pFilterQuery, pTimeout, false, TWO, AUTH);
	}

	@Test
	void openPullsInBatchesUntilTheEnd() throws Exception {
		List<Object> names = new ArrayList<Object>();
		EnumerateResponse<CIMInstance> response = open(null, null);
		// Trace with batches of two: open gives D1 and D2, pull 0 gives D3 and D4, and pull 1
		// gives D5 with the end flag. The assertion pulls < 3 stops the loop if the end never
		// arrives.
		for (int pulls = 0;; pulls++) {
			List<CIMInstance> batch = list(response.getResponses());
			assertTrue(batch.size() <= 2);
			batch.forEach(ci -> names.add(ci.getPropertyValue("name")));
			if (response.isEnd())
				break;
			assertTrue(pulls < 3);
			response = TestServer.get().getInstancesWithPath(CLASS, response.getContext(), TWO, AUTH);
		}
		// Expects the batches to follow creation order.
		assertEquals(List.of("D1", "D2", "D3", "D4", "D5"), names);
	}

	@Test
	void closedOrExpiredContextsAreInvalid() throws Exception {
		WBEMServer server = TestServer.get();
		String closed = open(null, null).getContext();
		// Closing ends the context, so a later pull on it fails with
		// CIM_ERR_INVALID_ENUMERATION_CONTEXT.
		server.closeEnumeration(CLASS, closed, AUTH);
		WBEMException e = assertThrows(WBEMException.class, () -> server.getInstancesWithPath(CLASS, closed, TWO, AUTH));
		assertEquals(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, e.getID());

		// A one-second timeout, then 2.5 seconds of sleep. Checking isEnd false first confirms
		// that a context was left open to expire.
		EnumerateResponse<CIMInstance> expiring = open(null, new UnsignedInteger32(1));
		assertFalse(expiring.isEnd());
		Thread.sleep(2500);
		e = assertThrows(WBEMException.class,
				() -> server.getInstancesWithPath(CLASS, expiring.getContext(), TWO, AUTH));
		assertEquals(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, e.getID());
	}

	@Test
	void openWithAFilterQueryReturnsTheMatchingInstances() throws Exception {
		// Only D3 matches, so the first response is already the end.
		EnumerateResponse<CIMInstance> response = open("name = 'D3'", null);
		assertTrue(response.isEnd());
		assertEquals(List.of("D3"), list(response.getResponses()).stream().map(ci -> ci.getPropertyValue("name"))
				.collect(java.util.stream.Collectors.toList()));
	}
}
