/*
 * Turns one parsed CIM-XML request document into a response document. answer decodes the message,
 * records the namespace and the IPARAMVALUE elements of an intrinsic call, and dispatches by
 * method name to the WBEMServer. The typed helpers (value, string, bool, uint32, strings, path)
 * read the parameters from that shared map. Each branch appends its result under IMETHODRESPONSE
 * or METHODRESPONSE, and any failure replaces the partial result with an ERROR element. The
 * namespace, the parameter map and the response document live in fields, so each instance serves
 * one answer call; the adapter builds a new one for each POST.
 */
package com.ws.wbem.client.adapter.cimxml;

import static org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMXMLBuilderImpl.*;

import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMNamedElementInterface;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMRequest;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMXMLParseException;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMXMLParserImpl;
import org.sentrysoftware.wbem.sblim.cimclient.internal.wbem.CIMError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One CIM-XML request message (DSP0200, DSP0201): its intrinsic or extrinsic method call is decoded
 * with the CIM-XML parser, passed to the WBEMServer, and its result or CIM error encoded with the
 * CIM-XML builder. The operations WBEMServer has no method for are derived from those it has: class
 * names from the classes, instance names and paths from the instances, GetProperty and SetProperty
 * from GetInstance and ModifyInstance, SetQualifier from create or modify.
 */
final class CIMXMLRequest {

	private final WBEMServer mServer;

	private final WBEMServerAuthentication mAuth;

	/**
	 * The document the response is built in; every create* call and the import in setProperty
	 * target it.
	 */
	private final Document mResponse;

	/** The IPARAMVALUE elements of an intrinsic call, by name. */
	private final Map<String, Element> mParams = new TreeMap<String, Element>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Set only for intrinsic calls; path, named and the inNamespace helpers put it into paths that
	 * have no namespace of their own.
	 */
	private String mNamespace;

	CIMXMLRequest(WBEMServer pServer, WBEMServerAuthentication pAuth) throws ParserConfigurationException {
		this.mServer = pServer;
		this.mAuth = pAuth;
		this.mResponse = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * The response message to a request message (a simple request). A request without credentials
	 * that is refused is not answered: it throws the refusal, so that the client is asked for them.
	 */
	Document answer(Document pRequest) throws CIMXMLParseException, WBEMException {
		// Parsing and this cast run outside the try, so a malformed message, or one that is not a
		// request, leaves answer with an exception instead of an ERROR response.
		CIMRequest request = (CIMRequest) CIMXMLParserImpl.parseCIM(pRequest.getDocumentElement());
		// The response MESSAGE echoes the request's ID, so the client can match the two.
		Element message = createMESSAGE(this.mResponse, createCIM(this.mResponse), request.getId(), "1.0");
		Element simple = createSIMPLERSP(this.mResponse, message);
		// A call is intrinsic when the document holds an IMETHODCALL element; otherwise it is
		// expected to hold a METHODCALL.
		Node call = pRequest.getElementsByTagName("IMETHODCALL").item(0);
		boolean intrinsic = call != null;
		Element response = intrinsic ? createIMETHODRESPONSE(this.mResponse, simple, request.getMethodName())
				: createMETHODRESPONSE(this.mResponse, simple, request.getMethodName());
		try {
			if (intrinsic) {
				this.mNamespace = request.getNameSpace();
				// Only IPARAMVALUE children are kept, keyed case-insensitively by NAME; when a
				// name repeats, the last element wins.
				for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element && "IPARAMVALUE".equals(n.getNodeName()))
						this.mParams.put(((Element) n).getAttribute("NAME"), (Element) n);
				intrinsic(request.getMethodName(), response);
			} else {
				extrinsic(request, (Element) pRequest.getElementsByTagName("METHODCALL").item(0), response);
			}
		} catch (Exception e) {
			// Parse, cast and number errors become CIM_ERR_INVALID_PARAMETER; for example, a
			// MaxObjectCount of "ten" fails this way. Other non-CIM exceptions become
			// CIM_ERR_FAILED with their text.
			WBEMException error = e instanceof WBEMException ? (WBEMException) e
					: e instanceof CIMXMLParseException || e instanceof ClassCastException
							|| e instanceof NumberFormatException
							? new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, e.getMessage())
							: new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString());
			// A refusal is rethrown rather than encoded only when no user name was sent, so the
			// adapter can challenge for credentials. With a user name it becomes an ERROR like any
			// other failure.
			if (error.getID() == WBEMException.CIM_ERR_ACCESS_DENIED && this.mAuth.getUserName() == null)
				throw error;
			// Output already appended, such as an IRETURNVALUE or some results, is removed so the
			// response holds only the ERROR.
			while (response.hasChildNodes())
				response.removeChild(response.getFirstChild());
			createERROR(this.mResponse, response, new CIMError(error));
		}
		return this.mResponse;
	}

	/**
	 * A parameter sent without PARAMTYPE (DSP0201 allows it) takes the type of the method's
	 * parameter declaration in the target's class: its VALUE is parsed as that type.
	 */
	private void extrinsic(CIMRequest pRequest, Element pCall, Element pResponse) throws Exception {
		CIMObjectPath target = pRequest.getObjectPath();
		List<CIMArgument<?>> in = new ArrayList<CIMArgument<?>>();
		CIMMethod<?> method = null;
		for (Node n = pCall.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !"PARAMVALUE".equals(n.getNodeName()))
				continue;
			Element param = (Element) n, value = child(param);
			// String.matches needs the whole name to match, so only VALUE and VALUE.ARRAY count
			// here; a VALUE.REFERENCE already carries its own kind.
			if (!param.hasAttribute("PARAMTYPE") && value != null && value.getNodeName().matches("VALUE(\\.ARRAY)?")) {
				// The class is fetched only when a parameter lacks a type, with LocalOnly false so
				// inherited method declarations are found; once the method is found it is reused
				// for later parameters.
				if (method == null)
					method = this.mServer.getClass(new CIMObjectPath(null, null, null, target.getNamespace(),
							target.getObjectName(), null), false, false, this.mAuth).getMethod(pRequest.getMethodName());
				// A declaration whose name matches case-insensitively sets PARAMTYPE on the
				// request's own element, just before parsePARAMVALUE reads it; with no match the
				// attribute stays absent.
				for (CIMParameter<?> declared : method == null ? new CIMParameter<?>[0] : method.getParameters())
					if (declared.getName().equalsIgnoreCase(param.getAttribute("NAME")))
						param.setAttribute("PARAMTYPE", getTypeStr(declared.getDataType()));
			}
			in.add(CIMXMLParserImpl.parsePARAMVALUE(param));
		}
		// The server fills this list with the output parameters; null entries are skipped when
		// they are written.
		ArrayList<CIMArgument<?>> out = new ArrayList<CIMArgument<?>>();
		Object result = this.mServer.invokeMethod(target, pRequest.getMethodName(),
				in.toArray(new CIMArgument<?>[in.size()]), out, this.mAuth);
		createRETURNVALUE(this.mResponse, pResponse, result);
		for (CIMArgument<?> arg : out)
			if (arg != null)
				createPARAMVALUE(this.mResponse, pResponse, arg);
	}

	private void intrinsic(String pMethod, Element pResponse) throws Exception {
		// IRETURNVALUE is created before dispatch, so operations with no result, such as
		// DeleteInstance, answer with an empty one.
		Element irv = createIRETURNVALUE(this.mResponse, pResponse);
		// Operations that return only paths use an empty property list; for the others an absent
		// PropertyList gives null.
		String[] pl = pMethod.endsWith("Paths") ? new String[0] : strings("PropertyList");
		switch (pMethod) {
		case "GetClass":
			// LocalOnly and IncludeQualifiers default to true here when the request omits them.
			createCLASS(this.mResponse, irv, this.mServer.getClass(path("ClassName"), bool("LocalOnly", true),
					bool("IncludeQualifiers", true), this.mAuth));
			break;
		case "EnumerateClasses":
			for (CIMClass cc : list(this.mServer.enumerateClasses(path("ClassName"), bool("DeepInheritance", false),
					bool("LocalOnly", true), bool("IncludeQualifiers", true), this.mAuth)))
				createCLASS(this.mResponse, irv, cc);
			break;
		case "EnumerateClassNames":
			// Only the names are used, so the classes are requested local-only and without
			// qualifiers.
			for (CIMClass cc : list(this.mServer.enumerateClasses(path("ClassName"), bool("DeepInheritance", false),
					true, false, this.mAuth)))
				createCLASSNAME(this.mResponse, irv, cc.getName());
			break;
		case "CreateClass":
			this.mServer.createClass(inNamespace((CIMClass) value("NewClass")), this.mAuth);
			break;
		case "ModifyClass":
			this.mServer.modifyClass(inNamespace((CIMClass) value("ModifiedClass")), this.mAuth);
			break;
		case "DeleteClass":
			this.mServer.deleteClass(path("ClassName"), this.mAuth);
			break;
		case "GetQualifier":
			createQUALIFIER_DECLARATION(this.mResponse, irv,
					this.mServer.getQualifierType(named(string("QualifierName")), this.mAuth));
			break;
		case "EnumerateQualifiers":
			for (CIMQualifierType<?> qt : list(this.mServer.enumQualifierTypes(named(null), this.mAuth)))
				createQUALIFIER_DECLARATION(this.mResponse, irv, qt);
			break;
		case "SetQualifier":
			setQualifier((CIMQualifierType<?>) value("QualifierDeclaration"));
			break;
		case "DeleteQualifier":
			this.mServer.deleteQualifierType(named(string("QualifierName")), this.mAuth);
			break;
		case "GetInstance":
			createINSTANCE(this.mResponse, irv, this.mServer.getInstance(path("InstanceName"), pl, this.mAuth));
			break;
		case "EnumerateInstances":
			// DeepInheritance defaults to true for instances, unlike the false used for classes.
			for (CIMInstance ci : list(this.mServer.enumerateInstances(path("ClassName"), bool("DeepInheritance", true),
					pl, this.mAuth)))
				createVALUENAMEDINSTANCE(this.mResponse, irv, ci);
			break;
		case "EnumerateInstanceNames":
			// Names come from a deep instance enumeration with an empty property list; only each
			// path is written.
			for (CIMInstance ci : list(this.mServer.enumerateInstances(path("ClassName"), true, new String[0], this.mAuth)))
				createINSTANCENAME(this.mResponse, irv, ci.getObjectPath());
			break;
		case "CreateInstance":
			createINSTANCENAME(this.mResponse, irv,
					this.mServer.createInstance(inNamespace((CIMInstance) value("NewInstance")), this.mAuth));
			break;
		case "ModifyInstance":
			this.mServer.modifyInstance(inNamespace((CIMInstance) value("ModifiedInstance")), pl, this.mAuth);
			break;
		case "DeleteInstance":
			this.mServer.deleteInstance(path("InstanceName"), this.mAuth);
			break;
		case "Associators":
		case "AssociatorNames":
		case "References":
		case "ReferenceNames":
			associations(pMethod, irv);
			break;
		case "ExecQuery":
			// The query runs in the request namespace, and each result is written with its path in
			// that namespace.
			for (CIMInstance ci : list(this.mServer.execQuery(named(null), string("Query"), string("QueryLanguage"), this.mAuth)))
				createVALUEOBJECTWITHPATH(this.mResponse, irv, ci, this.mNamespace);
			break;
		case "GetProperty":
			Object value = property(path("InstanceName"), string("PropertyName")).getValue();
			// A reference is written as VALUE.REFERENCE, an array as VALUE.ARRAY and anything else
			// as VALUE; a null value leaves IRETURNVALUE empty.
			if (value instanceof CIMObjectPath)
				createVALUEREFERENCE(this.mResponse, irv, (CIMObjectPath) value);
			else if (value instanceof Object[])
				createVALUEARRAY(this.mResponse, irv, (Object[]) value);
			else if (value != null)
				createVALUE(this.mResponse, irv, value);
			break;
		case "SetProperty":
			setProperty(path("InstanceName"), string("PropertyName"));
			break;
		case "OpenEnumerateInstances":
		case "OpenEnumerateInstancePaths":
			// The filter, timeout, ContinueOnError and MaxObjectCount are passed through
			// unchanged; an absent timeout or count arrives as null.
			pulled(pMethod, pResponse, irv, this.mServer.enumerateInstances(path("ClassName"), bool("DeepInheritance", true),
					pl, string("FilterQueryLanguage"), string("FilterQuery"), uint32("OperationTimeout"),
					bool("ContinueOnError", false), uint32("MaxObjectCount"), this.mAuth));
			break;
		case "OpenAssociatorInstances":
		case "OpenAssociatorInstancePaths":
			pulled(pMethod, pResponse, irv, this.mServer.associators(path("InstanceName"), string("AssocClass"),
					string("ResultClass"), string("Role"), string("ResultRole"), pl, string("FilterQueryLanguage"),
					string("FilterQuery"), uint32("OperationTimeout"), bool("ContinueOnError", false),
					uint32("MaxObjectCount"), this.mAuth));
			break;
		case "OpenReferenceInstances":
		case "OpenReferenceInstancePaths":
			pulled(pMethod, pResponse, irv, this.mServer.references(path("InstanceName"), string("ResultClass"),
					string("Role"), pl, string("FilterQueryLanguage"), string("FilterQuery"), uint32("OperationTimeout"),
					bool("ContinueOnError", false), uint32("MaxObjectCount"), this.mAuth));
			break;
		case "OpenQueryInstances":
			pulled(pMethod, pResponse, irv, this.mServer.execQueryInstances(named(null), string("FilterQuery"),
					string("FilterQueryLanguage"), bool("ReturnQueryResultClass", false), uint32("OperationTimeout"),
					bool("ContinueOnError", false), uint32("MaxObjectCount"), null, this.mAuth));
			break;
		case "PullInstancesWithPath":
		case "PullInstancePaths":
			pulled(pMethod, pResponse, irv, this.mServer.getInstancesWithPath(named(null), string("EnumerationContext"),
					uint32("MaxObjectCount"), this.mAuth));
			break;
		case "PullInstances":
			pulled(pMethod, pResponse, irv, this.mServer.getInstances(named(null), string("EnumerationContext"),
					uint32("MaxObjectCount"), this.mAuth));
			break;
		case "CloseEnumeration":
			this.mServer.closeEnumeration(named(null), string("EnumerationContext"), this.mAuth);
			break;
		// Method names are matched case-sensitively, unlike parameter names. An unknown spelling
		// ends here with CIM_ERR_NOT_SUPPORTED, which answer writes as an ERROR.
		default:
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, pMethod);
		}
	}

	/**
	 * Associators, AssociatorNames, References, ReferenceNames: of a class or of an instance. A
	 * name without keys is a class (JSR48 clients send a class as an INSTANCENAME without keys).
	 */
	private void associations(String pMethod, Element pIrv) throws Exception {
		CIMObjectPath target = path("ObjectName");
		boolean associators = pMethod.startsWith("Associator");
		boolean names = pMethod.endsWith("Names");
		boolean iq = bool("IncludeQualifiers", false);
		List<? extends CIMNamedElementInterface> found;
		// For example, an INSTANCENAME with a class name but no key bindings has zero keys, so it
		// is treated as a class and the class-level calls are used.
		if (target.getKeys().length == 0) {
			found = list(associators
					? this.mServer.associatorClasses(target, string("AssocClass"), string("ResultClass"), string("Role"),
							string("ResultRole"), iq, this.mAuth)
					: this.mServer.referenceClasses(target, string("ResultClass"), string("Role"), iq, this.mAuth));
		} else {
			String[] pl = names ? new String[0] : strings("PropertyList");
			found = list(associators
					? this.mServer.associatorInstances(target, string("AssocClass"), string("ResultClass"), string("Role"),
							string("ResultRole"), pl, this.mAuth)
					: this.mServer.referenceInstances(target, string("ResultClass"), string("Role"), pl, this.mAuth));
		}
		// Name operations write each path, given the request namespace when it has none; the
		// others write the object together with its path.
		for (CIMNamedElementInterface element : found)
			if (names)
				createOBJECTPATH(this.mResponse, pIrv, inNamespace(element.getObjectPath()));
			else
				createVALUEOBJECTWITHPATH(this.mResponse, pIrv, element, this.mNamespace);
	}

	/**
	 * One batch of a pull enumeration: instances with their paths, only the paths (the *Paths
	 * operations) or only the instances (PullInstances, OpenQueryInstances), then EndOfSequence and
	 * EnumerationContext.
	 */
	private void pulled(String pMethod, Element pResponse, Element pIrv, EnumerateResponse<CIMInstance> pResult)
			throws WBEMException {
		// The whole batch is read through list, so an error the iterator reports stops the
		// operation before EndOfSequence is written.
		for (CIMInstance ci : list(pResult.getResponses())) {
			if (pMethod.endsWith("Paths")) {
				createINSTANCEPATH(this.mResponse, pIrv, inNamespace(ci.getObjectPath()));
			} else if (pMethod.equals("PullInstances") || pMethod.equals("OpenQueryInstances")) {
				createINSTANCE(this.mResponse, pIrv, ci);
			} else {
				Element withPath = (Element) pIrv.appendChild(this.mResponse.createElement("VALUE.INSTANCEWITHPATH"));
				createINSTANCEPATH(this.mResponse, withPath, inNamespace(ci.getObjectPath()));
				createINSTANCE(this.mResponse, withPath, ci);
			}
		}
		// EndOfSequence and EnumerationContext go under the method response as PARAMVALUE siblings
		// of IRETURNVALUE, after it.
		createPARAMVALUE(this.mResponse, pResponse,
				new CIMArgument<Boolean>("EndOfSequence", CIMDataType.BOOLEAN_T, Boolean.valueOf(pResult.isEnd())));
		createPARAMVALUE(this.mResponse, pResponse,
				new CIMArgument<String>("EnumerationContext", CIMDataType.STRING_T, pResult.getContext()));
	}

	private CIMProperty<?> property(CIMObjectPath pPath, String pName) throws WBEMException {
		// Only the named property is requested. If the returned instance lacks it, the result is
		// CIM_ERR_NO_SUCH_PROPERTY.
		CIMProperty<?> property = this.mServer.getInstance(pPath, new String[] { pName }, this.mAuth).getProperty(pName);
		if (property == null)
			throw new WBEMException(WBEMException.CIM_ERR_NO_SUCH_PROPERTY, pName);
		return property;
	}

	/** The new value takes the type of the property: its VALUE is parsed as the property's value. */
	private void setProperty(CIMObjectPath pPath, String pName) throws Exception {
		// The current property is read only for its type, and a missing property fails here before
		// anything is modified.
		CIMDataType type = property(pPath, pName).getDataType();
		Element newValue = child(this.mParams.get("NewValue"));
		CIMProperty<?> property;
		// Without a NewValue element the property is set to null. A reference is already typed by
		// its element, so it is taken as parsed.
		if (newValue == null || type.getType() == CIMDataType.REFERENCE) {
			property = new CIMProperty<Object>(pName, type, value("NewValue"), false, false, null);
		} else {
			// For example, for a uint16 property and a NewValue VALUE of "5", a PROPERTY with that
			// name and TYPE "uint16" wraps a copy of the VALUE. Parsing it gives an unsigned
			// 16-bit 5 instead of the string "5".
			Element xml = this.mResponse.createElement(type.isArray() ? "PROPERTY.ARRAY" : "PROPERTY");
			xml.setAttribute("NAME", pName);
			xml.setAttribute("TYPE", getTypeStr(type));
			// importNode copies the request's element into the response document, where the
			// wrapper was created; the wrapper is only parsed and never attached to the response.
			xml.appendChild(this.mResponse.importNode(newValue, true));
			property = type.isArray() ? CIMXMLParserImpl.parsePROPERTYARRAY(xml) : CIMXMLParserImpl.parsePROPERTY(xml);
		}
		// The instance carries only this property and the property list names only it, so
		// modifyInstance is asked to change just that one property.
		this.mServer.modifyInstance(new CIMInstance(pPath, new CIMProperty<?>[] { property }), new String[] { pName },
				this.mAuth);
	}

	/** SetQualifier creates the qualifier type, or replaces the one there is. */
	private void setQualifier(CIMQualifierType<?> pType) throws WBEMException {
		// The qualifier type is rebuilt so that its path carries the request namespace.
		CIMQualifierType<?> qt = new CIMQualifierType<Object>(named(pType.getName()), pType.getDataType(),
				pType.getValue(), pType.getScope(), pType.getFlavor());
		try {
			// Create is tried first; only CIM_ERR_ALREADY_EXISTS falls back to modify, and any
			// other error propagates.
			this.mServer.createQualifierType(qt, this.mAuth);
		} catch (WBEMException e) {
			if (e.getID() != WBEMException.CIM_ERR_ALREADY_EXISTS)
				throw e;
			this.mServer.modifyQualifierType(qt, this.mAuth);
		}
	}

	/**
	 * Returns the first element child and skips text such as whitespace between tags. It returns
	 * null for a null parent or for one with no element children.
	 */
	private static Element child(Element pParent) {
		if (pParent != null)
			for (Node n = pParent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					return (Element) n;
		return null;
	}

	/** The value of a parameter: a VALUE as its string, a VALUE.ARRAY as strings, else the object. */
	private Object value(String pName) throws CIMXMLParseException {
		// An absent parameter, or one with no element child, yields null, and callers then apply
		// their defaults.
		Element value = child(this.mParams.get(pName));
		if (value == null)
			return null;
		if ("VALUE".equals(value.getNodeName()))
			return CIMXMLParserImpl.parseVALUE(value).getValue();
		if ("VALUE.ARRAY".equals(value.getNodeName()))
			return CIMXMLParserImpl.parseVALUEARRAY(value).getValue();
		// Other content, such as CLASSNAME, INSTANCENAME, CLASS or INSTANCE, is parsed from the
		// whole IPARAMVALUE.
		return CIMXMLParserImpl.parseIPARAMVALUE(this.mParams.get(pName)).getValue();
	}

	/** A string, or the name of a CLASSNAME. */
	private String string(String pName) throws CIMXMLParseException {
		Object value = value(pName);
		// For example, a ResultClass sent as a CLASSNAME element yields that class's name.
		return value instanceof CIMObjectPath ? ((CIMObjectPath) value).getObjectName()
				: value == null ? null : value.toString();
	}

	private boolean bool(String pName, boolean pDefault) throws CIMXMLParseException {
		String value = string(pName);
		// parseBoolean ignores case and gives false for anything but "true", so " TRUE " is true
		// and "yes" is false.
		return value == null ? pDefault : Boolean.parseBoolean(value.trim());
	}

	private UnsignedInteger32 uint32(String pName) throws CIMXMLParseException {
		String value = string(pName);
		// A value that is not a number, such as "ten", throws NumberFormatException, which answer
		// reports as CIM_ERR_INVALID_PARAMETER.
		return value == null ? null : new UnsignedInteger32(value.trim());
	}

	private String[] strings(String pName) throws CIMXMLParseException {
		// A single VALUE sent where an array is expected fails this cast with ClassCastException,
		// which answer maps to CIM_ERR_INVALID_PARAMETER.
		Object[] values = (Object[]) value(pName);
		if (values == null)
			return null;
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++)
			strings[i] = String.valueOf(values[i]);
		return strings;
	}

	/** A class or instance name parameter, in the request's namespace. */
	private CIMObjectPath path(String pName) throws CIMXMLParseException {
		// A parameter that is not a name, such as a plain VALUE, fails this cast the same way; an
		// absent one gives a path that names nothing.
		CIMObjectPath path = (CIMObjectPath) value(pName);
		return path == null ? named(null) : inNamespace(path);
	}

	/** A path in the request's namespace that names only the object (or nothing). */
	private CIMObjectPath named(String pObjectName) {
		return new CIMObjectPath(null, null, null, this.mNamespace, pObjectName, null);
	}

	private CIMObjectPath inNamespace(CIMObjectPath pPath) {
		// A path keeps its own non-empty namespace. Otherwise the request namespace is put in,
		// keeping the scheme, host, port, object name and keys.
		return pPath.getNamespace() != null && !pPath.getNamespace().isEmpty() ? pPath
				: new CIMObjectPath(pPath.getScheme(), pPath.getHost(), pPath.getPort(), this.mNamespace,
						pPath.getObjectName(), pPath.getKeys());
	}

	private CIMClass inNamespace(CIMClass pClass) {
		// The class gets a path holding only the request namespace and its name; its other parts
		// are copied across.
		return new CIMClass(named(pClass.getName()), pClass.getSuperClassName(), pClass.getQualifiers(),
				pClass.getProperties(), pClass.getMethods(), pClass.isAssociation(), pClass.isKeyed());
	}

	private CIMInstance inNamespace(CIMInstance pInstance) {
		// deriveInstance keeps the properties and replaces only the path.
		return pInstance.deriveInstance(inNamespace(pInstance.getObjectPath()));
	}

	/** Every element of the iterator, or the error that ended it. */
	private static <E> List<E> list(CloseableIterator<E> pIterator) throws WBEMException {
		List<E> list = new ArrayList<E>();
		try {
			while (pIterator.hasNext())
				list.add(pIterator.next());
			// The iterator reports failure through getWBEMException rather than by throwing, so
			// the check comes after draining; close runs in the finally even when next throws.
			if (pIterator.getWBEMException() != null)
				throw pIterator.getWBEMException();
		} finally {
			pIterator.close();
		}
		return list;
	}
}
