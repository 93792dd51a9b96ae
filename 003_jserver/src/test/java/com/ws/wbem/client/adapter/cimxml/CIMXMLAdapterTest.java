/*
 * Runs the JSR48 client against one server process started for the whole class, covering class,
 * qualifier, instance, property, association, pull, query and method operations over CIM-XML.
 * start creates Test_XmlDomain under WS_WindowsDomain, with a Provider qualifier naming the
 * stored-instance provider, plus five instances D1 to D5; the pull and query tests rely on them.
 * The helpers build interop-namespace paths and string keys and drain iterators into lists or
 * sets. All tests share the one server and client, and some leave changes behind, such as the log
 * setting's DebugLevel and the Test_XmlEcho class.
 */
package com.ws.wbem.client.adapter.cimxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.EchoMethodProvider;
import com.ws.wbem.jserver.LauncherProcess;
import com.ws.wbem.jserver.StoredInstanceProvider;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.CIMScope;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.client.WBEMClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the CIM-XML adapter: the served JSR48 client over HTTP to a server that the launcher
 * started with the AllowAll security plug-in. Five instances of a subclass of WS_WindowsDomain
 * (kept in the repository by a test provider) are created through it for the pull and query jobs.
 */
class CIMXMLAdapterTest {

	/**
	 * Batch size for the pull tests: with five instances, a first batch of two leaves three.
	 */
	private static final UnsignedInteger32 TWO = new UnsignedInteger32(2);

	/**
	 * Started once in start and closed in stop; its port and its post method are used by the
	 * tests.
	 */
	private static LauncherProcess sServer;

	/**
	 * The one client for every test, opened with the credentials tester/secret.
	 */
	private static WBEMClient sClient;

	@BeforeAll
	static void start() throws Exception {
		// The text is settings content whose single line chooses the AllowAll security plug-in;
		// the refusal test starts a second server with empty settings to get the default plug-in
		// instead.
		sServer = LauncherProcess.start("SecurityPlugin=com.ws.wbem.jserver.soma.AllowAllAuthService\n");
		sClient = sServer.client("tester", "secret");
		// The class must exist before its instances: its Provider qualifier routes them to
		// StoredInstanceProvider, and it declares no properties, so the name key below comes from
		// WS_WindowsDomain.
		sClient.createClass(new CIMClass(path("Test_XmlDomain"), "WS_WindowsDomain", new CIMQualifier<?>[] {
				new CIMQualifier<String>("Provider", CIMDataType.STRING_T, StoredInstanceProvider.QUALIFIER, 0) },
				new CIMClassProperty<?>[0], new CIMMethod<?>[0], false, false));
		// Created in the order D1 to D5; the pull test expects them back in this order, and the
		// query test selects D3.
		for (int i = 1; i <= 5; i++)
			sClient.createInstance(new CIMInstance(path("Test_XmlDomain"), new CIMProperty<?>[] { key("name", "D" + i) }));
	}

	@AfterAll
	static void stop() throws Exception {
		sClient.close();
		sServer.close();
	}

	private static CIMObjectPath path(String pClass, CIMProperty<?>... pKeys) {
		// Only the namespace, the class and any keys are set; a null class name gives a
		// namespace-only path, which is used to enumerate all classes and qualifier types and to
		// run queries.
		return new CIMObjectPath(null, null, null, "interop", pClass, pKeys);
	}

	private static CIMProperty<String> key(String pName, String pValue) {
		// The fourth argument marks the property as a key, and the fifth marks it as not
		// propagated.
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, true, false, null);
	}

	private static <E> List<E> list(CloseableIterator<E> pIterator) {
		List<E> list = new ArrayList<E>();
		// Reads the iterator to its end and keeps the order of the elements.
		pIterator.forEachRemaining(list::add);
		return list;
	}

	private static <E> Set<Object> set(CloseableIterator<E> pIterator, Function<E, Object> pValue) {
		// Maps each element and collects the results into a set, so order and duplicates are
		// dropped; the tests compare membership only.
		return list(pIterator).stream().map(pValue).collect(Collectors.toSet());
	}

	@Test
	void theStartServesTheProtocolServiceAndTheEndpointOfTheSettings() throws Exception {
		List<CIMInstance> endpoints = list(sClient.enumerateInstances(path("WS_TCPProtocolEndpoint"), true, false, false, null));
		// The endpoint on the port that the launcher actually bound is enabled (EnabledState 2),
		// while the one named for port 5988 is disabled (3).
		assertTrue(endpoints.stream().anyMatch(ci -> ci.getPropertyValue("PortNumber").equals(new UnsignedInteger32(sServer.getPort()))
				&& ci.getPropertyValue("EnabledState").equals(new UnsignedInteger16(2))), endpoints.toString());
		assertTrue(endpoints.stream().anyMatch(ci -> ci.getPropertyValue("Name").equals("CIM-XML http 5988")
				&& ci.getPropertyValue("EnabledState").equals(new UnsignedInteger16(3))), endpoints.toString());
		// Takes the first protocol service and expects it to be enabled.
		CIMInstance service = list(sClient.enumerateInstances(path("WS_CIMXMLProtocolService"), true, false, false, null)).get(0);
		assertEquals(new UnsignedInteger16(2), service.getPropertyValue("EnabledState"));
	}

	@Test
	void classAndQualifierOperations() throws Exception {
		// The Key qualifier, together with the key flag on the property, makes Id the key of the
		// class.
		CIMQualifier<?>[] keyQualifier = { new CIMQualifier<Boolean>("Key", CIMDataType.BOOLEAN_T, true, 0) };
		CIMClassProperty<?> id = new CIMClassProperty<String>("Id", CIMDataType.STRING_T, null, keyQualifier, true, false, null);
		CIMClassProperty<?> size = new CIMClassProperty<Long>("Size", CIMDataType.SINT64_T, null, new CIMQualifier<?>[0],
				false, false, null);
		sClient.createClass(new CIMClass(path("Test_XmlElement"), "CIM_ManagedElement", new CIMQualifier<?>[0],
				new CIMClassProperty<?>[] { id }, new CIMMethod<?>[0], false, false));
		// With localOnly false and includeQualifiers true, the inherited properties come back too,
		// so ElementName from CIM_ManagedElement is present.
		CIMClass full = sClient.getClass(path("Test_XmlElement"), false, true, false, null);
		assertTrue(full.getProperty("Id").isKey());
		assertNotNull(full.getProperty("ElementName"));
		// The new class shows up both among the subclass names of CIM_ManagedElement and among all
		// classes of the namespace.
		assertTrue(set(sClient.enumerateClassNames(path("CIM_ManagedElement"), true), CIMObjectPath::getObjectName)
				.contains("Test_XmlElement"));
		assertTrue(set(sClient.enumerateClasses(path(null), true, true, false, false), CIMClass::getName).contains("Test_XmlElement"));
		// modifyClass replaces the whole property list, so Id is passed again along with the new
		// Size.
		sClient.modifyClass(new CIMClass(path("Test_XmlElement"), "CIM_ManagedElement", new CIMQualifier<?>[0],
				new CIMClassProperty<?>[] { id, size }, new CIMMethod<?>[0], false, false));
		// Size is found even with localOnly true, because the class declares it itself.
		assertNotNull(sClient.getClass(path("Test_XmlElement"), true, true, false, null).getProperty("Size"));
		sClient.deleteClass(path("Test_XmlElement"));
		// After deleteClass, a get fails with CIM_ERR_NOT_FOUND rather than returning nothing.
		WBEMException e = assertThrows(WBEMException.class, () -> sClient.getClass(path("Test_XmlElement"), false, true, false, null));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());

		// setQualifierType creates the type and, when called again, replaces it, so the default
		// changes from none to bytes.
		sClient.setQualifierType(new CIMQualifierType<String>(path("Units"), CIMDataType.STRING_T, "none", CIMScope.PROPERTY, 0));
		sClient.setQualifierType(new CIMQualifierType<String>(path("Units"), CIMDataType.STRING_T, "bytes", CIMScope.PROPERTY, 0));
		assertEquals("bytes", sClient.getQualifierType(path("Units")).getValue());
		assertTrue(set(sClient.enumerateQualifierTypes(path(null)), CIMQualifierType::getName).contains("Units"));
		sClient.deleteQualifierType(path("Units"));
		e = assertThrows(WBEMException.class, () -> sClient.getQualifierType(path("Units")));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());
	}

	@Test
	void instanceOperationsAndNamesThroughProviders() throws Exception {
		// The path returned by createInstance is the one used for the get and the delete.
		CIMObjectPath created = sClient.createInstance(new CIMInstance(path("WS_WindowsDomain"),
				new CIMProperty<?>[] { key("name", "XMLDOMAIN") }));
		assertEquals("XMLDOMAIN", sClient.getInstance(created, false, false, null).getPropertyValue("name"));
		assertTrue(set(sClient.enumerateInstanceNames(path("WS_WindowsDomain")), p -> p.getKeyValue("name")).contains("XMLDOMAIN"));
		// Enumerating WS_WindowsDomain also returns instances of its subclass, so D1 of
		// Test_XmlDomain appears next to XMLDOMAIN.
		assertTrue(set(sClient.enumerateInstances(path("WS_WindowsDomain"), false, false, false, null),
				ci -> ci.getPropertyValue("name")).containsAll(Set.of("XMLDOMAIN", "D1")));
		sClient.deleteInstance(created);
		WBEMException e = assertThrows(WBEMException.class, () -> sClient.getInstance(created, false, false, null));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());

		// The InstanceID begins with a space, and the key must match it exactly, here and in the
		// CIM-XML of propertiesAreSetAndRead.
		CIMObjectPath log = path("WS_WBEMServerLogSettingData", key("InstanceID", " WBEMServerLogSettingData:00001"));
		// Only DebugLevel is given, with a null property list; the assertions show that
		// TraceFormat and FileName keep their values and are not cleared.
		sClient.modifyInstance(new CIMInstance(log, new CIMProperty<?>[] {
				new CIMProperty<UnsignedInteger16>("DebugLevel", CIMDataType.UINT16_T, new UnsignedInteger16(900)) }), null);
		CIMInstance settings = sClient.getInstance(log, false, false, null);
		assertEquals(new UnsignedInteger16(900), settings.getPropertyValue("DebugLevel"));
		assertEquals("text", settings.getPropertyValue("TraceFormat"));
		assertEquals("jserver%g.log", settings.getPropertyValue("FileName"));
	}

	/** The JSR48 client has no GetProperty and SetProperty: they are sent as CIM-XML. */
	@Test
	void propertiesAreSetAndRead() throws Exception {
		// Parameters shared by both calls: the instance name with its key binding and the property
		// name. SetProperty also adds NewValue.
		String instance = "<IPARAMVALUE NAME=\"InstanceName\"><INSTANCENAME CLASSNAME=\"WS_WBEMServerLogSettingData\">"
				+ "<KEYBINDING NAME=\"InstanceID\"><KEYVALUE> WBEMServerLogSettingData:00001</KEYVALUE></KEYBINDING>"
				+ "</INSTANCENAME></IPARAMVALUE><IPARAMVALUE NAME=\"PropertyName\"><VALUE>DebugLevel</VALUE></IPARAMVALUE>";
		HttpResponse<String> set = post(sServer, "SetProperty", instance + "<IPARAMVALUE NAME=\"NewValue\"><VALUE>1000</VALUE></IPARAMVALUE>", true);
		// SetProperty answers with an empty IRETURNVALUE.
		assertTrue(set.body().contains("<IMETHODRESPONSE NAME=\"SetProperty\"><IRETURNVALUE></IRETURNVALUE>"), set.body());
		HttpResponse<String> get = post(sServer, "GetProperty", instance, true);
		assertTrue(get.body().contains("<IRETURNVALUE><VALUE>1000</VALUE></IRETURNVALUE>"), get.body());
		// The value 1000, sent as text, is read back through the client as a uint16, so the server
		// typed it by the class.
		assertEquals(new UnsignedInteger16(1000), sClient.getInstance(path("WS_WBEMServerLogSettingData",
				key("InstanceID", " WBEMServerLogSettingData:00001")), false, false, null).getPropertyValue("DebugLevel"));
	}

	@Test
	void associationsOfAnInstanceAndOfAClass() throws Exception {
		CIMObjectPath service = list(sClient.enumerateInstanceNames(path("WS_CIMXMLProtocolService"))).get(0);
		Set<Object> endpoints = set(sClient.enumerateInstanceNames(path("WS_TCPProtocolEndpoint")), p -> p.getKeyValue("Name"));
		// Three endpoints, two named for fixed ports and one without a port in its name; each of
		// them is associated with the service.
		assertEquals(Set.of("CIM-XML http 5988", "CIM-XML https 5989", "CIM-XML http"), endpoints);
		// From the service side, role Antecedent yields the endpoints, and associatorNames with
		// result class CIM_TCPProtocolEndpoint and result role Dependent gives the same names.
		assertEquals(endpoints, set(sClient.associatorInstances(service, "CIM_ServiceAccessBySAP", null, "Antecedent", null,
				false, null), ci -> ci.getPropertyValue("Name")));
		assertEquals(endpoints, set(sClient.associatorNames(service, null, "CIM_TCPProtocolEndpoint", null, "Dependent"),
				p -> p.getKeyValue("Name")));
		// The Dependent reference of each association instance points at one endpoint, so its Name
		// key matches the endpoint set.
		assertEquals(endpoints, set(sClient.referenceInstances(service, "WS_ServiceAccessBySAP", "Antecedent", false, null),
				ci -> ((CIMObjectPath) ci.getPropertyValue("Dependent")).getKeyValue("Name")));
		// One reference per endpoint, so three.
		assertEquals(3, list(sClient.referenceNames(service, null, null)).size());
		// The pull form with a maximum of 10 objects: all three fit, so the first response already
		// ends the sequence.
		EnumerateResponse<CIMObjectPath> paths = sClient.associatorPaths(service, null, null, null, null, null, null, null,
				false, new UnsignedInteger32(10));
		assertTrue(paths.isEnd());
		assertEquals(endpoints, set(paths.getResponses(), p -> p.getKeyValue("Name")));
		assertEquals(3, list(sClient.references(service, null, null, false, null, null, null, null, false,
				new UnsignedInteger32(10)).getResponses()).size());
		// Traversed the other way, each endpoint leads back to exactly one service, compared by
		// its Name and SystemName keys.
		for (CIMObjectPath endpoint : list(sClient.enumerateInstanceNames(path("WS_TCPProtocolEndpoint"))))
			assertEquals(Set.of(List.of(service.getKeyValue("Name"), service.getKeyValue("SystemName"))), set(sClient.associatorNames(
					endpoint, "WS_ServiceAccessBySAP", null, "Dependent", "Antecedent"), p -> List.of(p.getKeyValue("Name"), p.getKeyValue("SystemName"))));

		// Class-level queries take a path with only a class name and report related classes rather
		// than instances.
		assertTrue(set(sClient.associatorClasses(path("WS_CIMXMLProtocolService"),
				"CIM_ServiceAccessBySAP", null, null, null, false, false, null), CIMClass::getName).contains("WS_TCPProtocolEndpoint"));
		assertTrue(set(sClient.referenceClasses(path("WS_TCPProtocolEndpoint"), null, "Dependent", false, false, null),
				CIMClass::getName).contains("WS_ServiceAccessBySAP"));
	}

	@Test
	void pullsBatchesOfMaxObjectCountUntilTheEndOfSequence() throws Exception {
		// Opens a pull with a maximum of two: two of the five instances come now, three remain,
		// and isEnd is false.
		EnumerateResponse<CIMInstance> first = sClient.enumerateInstances(path("Test_XmlDomain"), true, false, null,
				null, null, null, false, TWO);
		assertFalse(first.isEnd());
		List<CIMInstance> instances = list(first.getResponses());
		assertEquals(2, instances.size());
		// The context from the first response continues the sequence; a maximum of 10 takes the
		// remaining three and ends it.
		EnumerateResponse<CIMInstance> rest = sClient.getInstancesWithPath(path("Test_XmlDomain"), first.getContext(),
				new UnsignedInteger32(10));
		assertTrue(rest.isEnd());
		instances.addAll(list(rest.getResponses()));
		assertEquals(List.of("D1", "D2", "D3", "D4", "D5"),
				instances.stream().map(ci -> ci.getPropertyValue("name")).collect(Collectors.toList()));

		// A second enumeration, of paths, pulled two at a time and closed while one path is still
		// left.
		EnumerateResponse<CIMObjectPath> paths = sClient.enumerateInstancePaths(path("Test_XmlDomain"), null, null, null,
				false, TWO);
		assertEquals(2, list(paths.getResponses()).size());
		assertEquals(2, list(sClient.getInstancePaths(path("Test_XmlDomain"), paths.getContext(), TWO).getResponses()).size());
		// Closing before the end invalidates the context, so a later pull with it fails with
		// CIM_ERR_INVALID_ENUMERATION_CONTEXT.
		sClient.closeEnumeration(path("Test_XmlDomain"), paths.getContext());
		WBEMException e = assertThrows(WBEMException.class,
				() -> sClient.getInstancePaths(path("Test_XmlDomain"), paths.getContext(), TWO));
		assertEquals(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, e.getID());
	}

	@Test
	void execQueryReturnsTheSelectedInstances() throws Exception {
		// Of the five instances, only D3 satisfies the WHERE clause; the path carries just the
		// namespace.
		assertEquals(Set.of("D3"), set(sClient.execQuery(path(null), "SELECT * FROM Test_XmlDomain WHERE name = 'D3'", "WQL"),
				ci -> ci.getPropertyValue("name")));
	}

	@Test
	void invokeMethodReturnsTheOutParameters() throws Exception {
		// The class names EchoMethodProvider in its Provider qualifier, so the invokeMethod call
		// below reaches that provider.
		sClient.createClass(EchoMethodProvider.echoClass(path("Test_XmlEcho")));

		// One out slot: the provider fills slot 0 and returns the number of slots, so the result
		// is 1.
		CIMArgument<?>[] outArgs = new CIMArgument<?>[1];
		Object result = sClient.invokeMethod(path("Test_XmlEcho"), "Echo",
				new CIMArgument<?>[] { new CIMArgument<String>("Text", CIMDataType.STRING_T, "hello") }, outArgs);
		assertEquals(new UnsignedInteger32(1), result);
		assertEquals("Echo", outArgs[0].getName());
		assertEquals("hello", outArgs[0].getValue());
	}

	/** With the default plug-in (accounts) an unknown user is refused. */
	@Test
	void aRefusalOfTheSecurityPlugInReachesTheClient() throws Exception {
		// A second server with empty settings uses the default plug-in; try-with-resources closes
		// it.
		try (LauncherProcess accounts = LauncherProcess.start("")) {
			WBEMClient client = accounts.client("tester", "wrong");
			// The refusal surfaces when the enumeration is read, as CIM_ERR_ACCESS_DENIED.
			WBEMException e = assertThrows(WBEMException.class, () -> list(client.enumerateClassNames(path(null), false)));
			assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED, e.getID());
			client.close();
			// Without credentials, the raw HTTP call gets status 401 with a Basic challenge.
			HttpResponse<String> challenge = post(accounts, "EnumerateClassNames", "", false);
			assertEquals(401, challenge.statusCode());
			assertTrue(challenge.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		}
	}

	/** A CIM-XML intrinsic call in the interop namespace, sent as it is. */
	private static HttpResponse<String> post(LauncherProcess pServer, String pMethod, String pParams, boolean pCredentials)
			throws Exception {
		// Wraps the parameters in an IMETHODCALL for the interop namespace; with pCredentials
		// false, no credentials are sent.
		return pServer.post(pMethod, "<IMETHODCALL NAME=\"" + pMethod + "\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/>"
				+ "</LOCALNAMESPACEPATH>" + pParams + "</IMETHODCALL>", pCredentials ? "tester:secret" : null);
	}
}
