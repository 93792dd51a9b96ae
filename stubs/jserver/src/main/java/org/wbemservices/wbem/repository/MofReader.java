/*
 * Part of the repository stand-in (see PSRlogImpl): reads the MOF (DSP0221) the repository is filled
 * from on first start. It reads the subset the shipped MOF uses: comments, #pragma namespace,
 * qualifier type declarations, class declarations (qualifiers, properties with defaults, references,
 * methods with parameters) and instance declarations (with "as $alias" for references), with
 * string, char, number, boolean, null and array values. Classes may come before their superclass
 * (they wait for it); instances are created once every class is.
 */
package org.wbemservices.wbem.repository;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.CIMScope;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

final class MofReader {

	/** The MOF type names, indexed by their CIMDataType number, and the Java class of their values. */
	private static final List<String> TYPES = Arrays.asList("uint8", "sint8", "uint16", "sint16", "uint32",
			"sint32", "uint64", "sint64", "string", "boolean", "real32", "real64", "datetime", "char16",
			"ref");

	private static final Class<?>[] VALUE_CLASSES = { UnsignedInteger8.class, Byte.class, UnsignedInteger16.class,
			Short.class, UnsignedInteger32.class, Integer.class, UnsignedInteger64.class, Long.class, String.class,
			Boolean.class, Float.class, Double.class, CIMDateTime.class, Character.class, CIMObjectPath.class };

	private final PSRlogImpl mRepository;

	private final List<CIMClass> mWaiting = new ArrayList<CIMClass>();

	/** Instances to create: namespace, class, alias, property values. */
	private final List<Object[]> mInstances = new ArrayList<Object[]>();

	private final Map<String, CIMObjectPath> mAliases = new HashMap<String, CIMObjectPath>();

	private String mText;

	private int mPos;

	private String mSource;

	private String mNamespace;

	MofReader(PSRlogImpl pRepository) {
		this.mRepository = pRepository;
	}

	/** Reads one MOF text into the repository, into the given namespace until a #pragma namespace. */
	void compile(Reader pIn, String pSource, String pNamespace) throws IOException, WBEMException {
		StringWriter text = new StringWriter();
		pIn.transferTo(text);
		this.mText = text.toString();
		this.mPos = 0;
		this.mSource = pSource;
		this.mNamespace = pNamespace;
		while (peek() != null) {
			if (peekIs("#")) {
				next();
				expect("pragma");
				String pragma = next();
				expect("(");
				String value = string(next());
				expect(")");
				if ("namespace".equalsIgnoreCase(pragma))
					this.mNamespace = value;
				continue;
			}
			List<CIMQualifier<?>> qualifiers = qualifiers();
			String word = next();
			if ("qualifier".equalsIgnoreCase(word))
				qualifierType();
			else if ("class".equalsIgnoreCase(word))
				cimClass(qualifiers);
			else if ("instance".equalsIgnoreCase(word))
				instance();
			else
				throw error("unexpected " + word);
		}
	}

	/** Creates the classes still waiting for their superclass, then the instances. */
	void finish() throws WBEMException {
		for (boolean progress = true; progress && !this.mWaiting.isEmpty();) {
			progress = false;
			for (Iterator<CIMClass> it = this.mWaiting.iterator(); it.hasNext();) {
				CIMClass cc = it.next();
				if (this.mRepository.hasClass(cc.getObjectPath().getNamespace(), cc.getSuperClassName())) {
					this.mRepository.createClass(cc);
					it.remove();
					progress = true;
				}
			}
		}
		if (!this.mWaiting.isEmpty())
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_SUPERCLASS, "No superclass of "
					+ this.mWaiting.get(0).getName());
		for (Object[] i : this.mInstances) {
			CIMObjectPath path = new CIMObjectPath(null, null, null, (String) i[0], (String) i[1], null);
			CIMClass cc = this.mRepository.getClass(path, false, false);
			List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) i[3]).entrySet()) {
				CIMClassProperty<?> cp = cc.getProperty((String) e.getKey());
				if (cp == null)
					throw new WBEMException(WBEMException.CIM_ERR_NO_SUCH_PROPERTY, "No property " + e.getKey()
							+ " in " + cc.getName());
				props.add(new CIMProperty<Object>(cp.getName(), cp.getDataType(), value(e.getValue(), cp.getDataType()),
						cp.isKey()));
			}
			path = this.mRepository.createInstance(new CIMInstance(path, props.toArray(new CIMProperty<?>[0])));
			if (i[2] != null)
				this.mAliases.put((String) i[2], path);
		}
		this.mInstances.clear();
	}

	// declarations

	private void qualifierType() throws IOException, WBEMException {
		String name = next();
		expect(":");
		CIMDataType type = type(next(), array());
		Object value = null;
		if (peekIs("=")) {
			next();
			value = value(literal(), type);
		}
		int scope = 0;
		int flavor = 0;
		while (peekIs(",")) {
			next();
			boolean isScope = "scope".equalsIgnoreCase(next());
			expect("(");
			for (String t = ","; ",".equals(t); t = next()) {
				String word = next().toUpperCase();
				if (isScope)
					scope |= bit(CIMScope.class, word);
				else
					flavor |= bit(CIMFlavor.class, word);
			}
		}
		expect(";");
		this.mRepository.createQualifierType(new CIMQualifierType<Object>(
				new CIMObjectPath(null, null, null, this.mNamespace, name, null), type, value, scope, flavor));
	}

	private void cimClass(List<CIMQualifier<?>> pQualifiers) throws IOException, WBEMException {
		String name = next();
		String superClass = null;
		if (peekIs(":")) {
			next();
			superClass = next();
		}
		expect("{");
		List<CIMClassProperty<?>> props = new ArrayList<CIMClassProperty<?>>();
		List<CIMMethod<?>> methods = new ArrayList<CIMMethod<?>>();
		boolean keyed = false;
		while (!peekIs("}")) {
			List<CIMQualifier<?>> qualifiers = qualifiers();
			CIMDataType type = typeOrRef();
			String feature = next();
			CIMQualifier<?>[] quals = qualifiers.toArray(new CIMQualifier<?>[0]);
			if (peekIs("(")) {
				next();
				List<CIMParameter<?>> params = new ArrayList<CIMParameter<?>>();
				while (!peekIs(")")) {
					List<CIMQualifier<?>> paramQualifiers = qualifiers();
					CIMDataType paramType = typeOrRef();
					String param = next();
					if (array())
						paramType = new CIMDataType(paramType.getType(), true);
					params.add(new CIMParameter<Object>(param, paramType, paramQualifiers.toArray(new CIMQualifier<?>[0])));
					if (peekIs(","))
						next();
				}
				next();
				methods.add(new CIMMethod<Object>(feature, type, quals, params.toArray(new CIMParameter<?>[0]), false, name));
			} else {
				if (array())
					type = new CIMDataType(type.getType(), true);
				Object value = null;
				if (peekIs("=")) {
					next();
					value = value(literal(), type);
				}
				boolean key = is(qualifiers, "Key");
				keyed |= key;
				props.add(new CIMClassProperty<Object>(feature, type, value, quals, key, false, name));
			}
			expect(";");
		}
		next();
		expect(";");
		CIMClass cc = new CIMClass(new CIMObjectPath(null, null, null, this.mNamespace, name, null), superClass,
				pQualifiers.toArray(new CIMQualifier<?>[0]), props.toArray(new CIMClassProperty<?>[0]),
				methods.toArray(new CIMMethod<?>[0]), is(pQualifiers, "Association"), keyed);
		if (superClass == null || this.mRepository.hasClass(this.mNamespace, superClass))
			this.mRepository.createClass(cc);
		else
			this.mWaiting.add(cc);
	}

	private void instance() throws IOException {
		expect("of");
		String className = next();
		String alias = null;
		if (peekIs("as")) {
			next();
			alias = next();
		}
		expect("{");
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		while (!peekIs("}")) {
			String name = next();
			expect("=");
			values.put(name, literal());
			expect(";");
		}
		next();
		expect(";");
		this.mInstances.add(new Object[] { this.mNamespace, className, alias, values });
	}

	/** A qualifier list in brackets, if one comes; each qualifier has the type of its declaration. */
	private List<CIMQualifier<?>> qualifiers() throws IOException {
		if (!peekIs("["))
			return Collections.emptyList();
		next();
		List<CIMQualifier<?>> list = new ArrayList<CIMQualifier<?>>();
		for (String t = ","; ",".equals(t); t = next()) {
			String name = next();
			Object raw = null;
			if (peekIs("(")) {
				next();
				raw = literal();
				expect(")");
			} else if (peekIs("{")) {
				raw = literal();
			}
			CIMQualifierType<?> qt = this.mRepository.findQualifierType(this.mNamespace, name);
			CIMDataType type = qt != null ? qt.getDataType()
					: raw == null ? CIMDataType.BOOLEAN_T
							: raw instanceof List ? CIMDataType.STRING_ARRAY_T
									: ((String) raw).startsWith("\"") ? CIMDataType.STRING_T : CIMDataType.SINT64_T;
			Object value = raw == null && type.getType() == CIMDataType.BOOLEAN ? Boolean.TRUE : value(raw, type);
			list.add(new CIMQualifier<Object>(name, type, value, qt == null ? 0 : qt.getFlavor()));
		}
		return list;
	}

	private static boolean is(List<CIMQualifier<?>> pQualifiers, String pName) {
		for (CIMQualifier<?> q : pQualifiers)
			if (q.getName().equalsIgnoreCase(pName))
				return !Boolean.FALSE.equals(q.getValue());
		return false;
	}

	private static int bit(Class<?> pConstants, String pName) {
		try {
			return pConstants.getField(pName).getInt(null);
		} catch (ReflectiveOperationException e) {
			return 0; // EnableOverride, ToSubclass and Translatable set no flag
		}
	}

	// types and values

	private CIMDataType type(String pName, boolean pArray) throws IOException {
		int type = TYPES.indexOf(pName.toLowerCase());
		if (type < 0 || type == CIMDataType.REFERENCE)
			throw error("unknown type " + pName);
		return new CIMDataType(type, pArray);
	}

	/** A data type, or "ClassName REF" for a reference. */
	private CIMDataType typeOrRef() throws IOException {
		String name = next();
		if (!"ref".equalsIgnoreCase(peek()))
			return type(name, false);
		next();
		return new CIMDataType(name);
	}

	/** Whether an array bracket ([] or [n]) comes, which is read. */
	private boolean array() throws IOException {
		if (!peekIs("["))
			return false;
		next();
		// A size written as [n], which DSP0221 uses for fixed-size arrays, is read and dropped.
		// The type comes out only as an array, with no size.
		if (!peekIs("]"))
			next();
		expect("]");
		return true;
	}

	/** A value as written: a token (strings keep their opening quote) or a list of them. */
	private Object literal() throws IOException {
		String t = next();
		if ("{".equals(t)) {
			List<Object> list = new ArrayList<Object>();
			if (peekIs("}"))
				next();
			else
				for (String sep = ","; ",".equals(sep); sep = next())
					list.add(literal());
			return list;
		}
		while (t.startsWith("\"") && peek() != null && peek().startsWith("\""))
			t += next().substring(1);
		return t;
	}

	private Object value(Object pRaw, CIMDataType pType) {
		if (pRaw == null || "null".equalsIgnoreCase(pRaw.toString()))
			return null;
		int type = pType.getType();
		if (!pType.isArray())
			return scalar(pRaw instanceof List ? ((List<?>) pRaw).get(0).toString() : pRaw.toString(), type);
		List<?> list = pRaw instanceof List ? (List<?>) pRaw : Collections.singletonList(pRaw);
		Object array = Array.newInstance(VALUE_CLASSES[type], list.size());
		for (int i = 0; i < list.size(); i++)
			Array.set(array, i, scalar(list.get(i).toString(), type));
		return array;
	}

	private Object scalar(String pRaw, int pType) {
		String s = pRaw.startsWith("\"") || pRaw.startsWith("'") ? pRaw.substring(1) : pRaw;
		// DSP0221 integers may be decimal, hex, octal or binary (such as 101b). Long.decode takes
		// decimal, 0x or # hex, and leading-zero octal, but not binary. uint64 goes through
		// BigInteger, which takes decimal only, so a hex or binary uint64 literal throws
		// NumberFormatException.
		switch (pType) {
		case CIMDataType.UINT8: return new UnsignedInteger8(Long.decode(s).shortValue());
		case CIMDataType.SINT8: return Long.decode(s).byteValue();
		case CIMDataType.UINT16: return new UnsignedInteger16(Long.decode(s).intValue());
		case CIMDataType.SINT16: return Long.decode(s).shortValue();
		case CIMDataType.UINT32: return new UnsignedInteger32(Long.decode(s));
		case CIMDataType.SINT32: return Long.decode(s).intValue();
		case CIMDataType.UINT64: return new UnsignedInteger64(new BigInteger(s));
		case CIMDataType.SINT64: return Long.decode(s);
		case CIMDataType.BOOLEAN: return Boolean.valueOf(s);
		case CIMDataType.REAL32: return Float.valueOf(s);
		case CIMDataType.REAL64: return Double.valueOf(s);
		case CIMDataType.DATETIME:
			return s.length() > 21 && s.charAt(21) == ':' ? new CIMDateTimeInterval(s) : new CIMDateTimeAbsolute(s);
		case CIMDataType.CHAR16: return s.charAt(0);
		case CIMDataType.REFERENCE:
			if (!s.startsWith("$"))
				return new CIMObjectPath(s);
			if (!this.mAliases.containsKey(s))
				throw new IllegalArgumentException("Unknown alias " + s);
			return this.mAliases.get(s);
		default: return s;
		}
	}

	// tokens

	private boolean skipBlank() {
		while (this.mPos < this.mText.length()) {
			char c = this.mText.charAt(this.mPos);
			if (Character.isWhitespace(c))
				this.mPos++;
			else if (this.mText.startsWith("//", this.mPos))
				this.mPos = this.mText.indexOf('\n', this.mPos) < 0 ? this.mText.length() : this.mText.indexOf('\n', this.mPos);
			else if (this.mText.startsWith("/*", this.mPos))
				this.mPos = this.mText.indexOf("*/", this.mPos) + 2;
			else
				return true;
		}
		return false;
	}

	/** The next token: a word or number, a string ("text) or char ('c) without its closing quote, or a sign. */
	private String next() throws IOException {
		if (!skipBlank())
			throw error("unexpected end");
		int start = this.mPos;
		char c = this.mText.charAt(this.mPos++);
		if (c == '"' || c == '\'') {
			StringBuilder sb = new StringBuilder().append(c);
			for (char d; (d = this.mText.charAt(this.mPos++)) != c;) {
				if (d == '\\') {
					d = this.mText.charAt(this.mPos++);
					// DSP0221 defines \b, \f and \x hex escapes as well. Here any escape other
					// than \n, \t and \r keeps the character after the backslash, so \b becomes b
					// and \x41 becomes x41.
					d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d;
				}
				sb.append(d);
			}
			return sb.toString();
		}
		while (isWord(c) && this.mPos < this.mText.length() && isWord(this.mText.charAt(this.mPos)))
			this.mPos++;
		return this.mText.substring(start, this.mPos);
	}

	private static boolean isWord(char c) {
		return Character.isLetterOrDigit(c) || "_$.+-".indexOf(c) >= 0;
	}

	private String peek() throws IOException {
		if (!skipBlank())
			return null;
		int pos = this.mPos;
		String t = next();
		this.mPos = pos;
		return t;
	}

	private boolean peekIs(String pToken) throws IOException {
		return pToken.equalsIgnoreCase(peek());
	}

	private void expect(String pToken) throws IOException {
		String t = next();
		if (!pToken.equalsIgnoreCase(t))
			throw error("expected " + pToken + " but found " + t);
	}

	private static String string(String pToken) {
		return pToken.startsWith("\"") ? pToken.substring(1) : pToken;
	}

	private IOException error(String pMessage) {
		int line = 1;
		for (int i = 0; i < Math.min(this.mPos, this.mText.length()); i++)
			if (this.mText.charAt(i) == '\n')
				line++;
		return new IOException(this.mSource + ":" + line + ": " + pMessage);
	}
}
