package com.ws.wbem.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.wbemservices.wbem.repository.PSRlogImpl;

import com.ws.wbem.jserver.CIMRepository;

/**
 * Recursive-descent parser shared by WQL and the DSP0212 filter query language. It reads the text
 * as tokens and turns a condition into a test on instances:
 *
 * <pre>
 * condition := term { OR term }
 * term      := factor { AND factor }
 * factor    := NOT factor | ( condition ) | (ANY | EVERY) name [ [*] ] op operand
 *            | operand ( op operand | IS [NOT] NULL | ISA name | LIKE string )
 * operand   := name [ . [ class :: ] name ]... | string | number | TRUE | FALSE | NULL
 * op        := = | &lt;&gt; | != | &lt; | &lt;= | &gt; | &gt;=
 * </pre>
 *
 * Keywords and property names are compared without regard to case. A missing property has the
 * value NULL; NULL only equals NULL and only the equality tests apply to it.
 * Every syntax error throws an IllegalArgumentException.
 */
public class QueryParser {

	private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')"
			+ "|([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)|([A-Za-z_]\\w*(?:(?:\\.|::)[A-Za-z_]\\w*)*)"
			+ "|(<>|!=|<=|>=|[=<>(),*\\[\\]]))");

	private static final List<String> OPERATORS = List.of("=", "<>", "!=", "<", "<=", ">", ">=");

	/** A string or number literal, kept apart from the names, keywords and symbols (Strings). */
	private record Literal(Object value) {
	}

	private final List<Object> mTokens = new ArrayList<Object>();

	private int mPos;

	/** Whether LIKE patterns take the wildcards % and _ instead of a regular expression. */
	private boolean mWildcards;

	public QueryParser(String pText) {
		Matcher m = TOKEN.matcher(pText);
		int pos = 0;
		while (pos < pText.length() && !pText.substring(pos).isBlank()) {
			if (!m.region(pos, pText.length()).lookingAt())
				throw new IllegalArgumentException("Unexpected text at " + pos + ": " + pText.substring(pos));
			if (m.group(1) != null) {
				String s = m.group(1);
				mTokens.add(new Literal(s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1")));
			}
			else if (m.group(2) != null)
				mTokens.add(new Literal(new BigDecimal(m.group(2))));
			else
				mTokens.add(m.group(3) != null ? m.group(3) : m.group(4));
			pos = m.end();
		}
	}

	/** A parser whose LIKE patterns take the wildcards % and _, as WQL's do. */
	public QueryParser(String pText, boolean pWildcards) {
		this(pText);
		mWildcards = pWildcards;
	}

	public boolean atEnd() {
		return mPos >= mTokens.size();
	}

	/** Consumes the next token when it is that keyword or symbol. */
	public boolean accept(String pWord) {
		if (!atEnd() && mTokens.get(mPos) instanceof String s && s.equalsIgnoreCase(pWord)) {
			mPos++;
			return true;
		}
		return false;
	}

	public void expect(String pWord) {
		if (!accept(pWord))
			throw new IllegalArgumentException("Expected " + pWord);
	}

	public void expectEnd() {
		if (!atEnd())
			throw new IllegalArgumentException("Unexpected " + mTokens.get(mPos));
	}

	/** The next token, which must be a name (of a class or a property). */
	public String name() {
		Object t = atEnd() ? null : mTokens.get(mPos++);
		if (t instanceof String s && Character.isJavaIdentifierStart(s.charAt(0)))
			return s;
		throw new IllegalArgumentException("Expected a name instead of " + t);
	}

	public Predicate<CIMInstance> condition() {
		Predicate<CIMInstance> c = term();
		while (accept("OR"))
			c = c.or(term());
		return c;
	}

	private Predicate<CIMInstance> term() {
		Predicate<CIMInstance> c = factor();
		while (accept("AND"))
			c = c.and(factor());
		return c;
	}

	private Predicate<CIMInstance> factor() {
		if (accept("NOT"))
			return factor().negate();
		if (accept("(")) {
			Predicate<CIMInstance> c = condition();
			expect(")");
			return c;
		}
		boolean every = accept("EVERY");
		if (every || accept("ANY")) {
			String prop = name();
			if (accept("[")) {
				expect("*");
				expect("]");
			}
			String op = operator();
			Function<CIMInstance, Object> r = operand();
			return ci -> {
				if (!(ci.getPropertyValue(prop) instanceof Object[] values))
					return false;
				for (Object v : values)
					if (compare(v, op, r.apply(ci)) != every)
						return !every;
				return every;
			};
		}
		Function<CIMInstance, Object> l = operand();
		if (accept("IS")) {
			boolean not = accept("NOT");
			expect("NULL");
			return ci -> (l.apply(ci) == null) != not;
		}
		if (accept("ISA")) {
			String className = name();
			return ci -> isa(l.apply(ci), className, ci.getObjectPath().getNamespace());
		}
		if (accept("LIKE")) {
			Object t = atEnd() ? null : mTokens.get(mPos++);
			if (!(t instanceof Literal lit && lit.value() instanceof String pattern))
				throw new IllegalArgumentException("LIKE needs a string pattern");
			Pattern p = mWildcards ? Pattern.compile(likeRegex(pattern), Pattern.DOTALL) : Pattern.compile(pattern);
			return ci -> l.apply(ci) instanceof String s && p.matcher(s).matches();
		}
		String op = operator();
		Function<CIMInstance, Object> r = operand();
		return ci -> compare(l.apply(ci), op, r.apply(ci));
	}

	/** The LIKE pattern as a regex: % matches any text, _ any one character, the rest itself. */
	private static String likeRegex(String pPattern) {
		StringBuilder sb = new StringBuilder();
		for (char c : pPattern.toCharArray())
			sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return sb.toString();
	}

	private String operator() {
		Object t = atEnd() ? null : mTokens.get(mPos++);
		if (t == null || !OPERATORS.contains(t))
			throw new IllegalArgumentException("Expected a comparison instead of " + t);
		return "!=".equals(t) ? "<>" : (String) t;
	}

	private Function<CIMInstance, Object> operand() {
		if (!atEnd() && mTokens.get(mPos) instanceof Literal lit) {
			mPos++;
			return ci -> lit.value();
		}
		String name = name();
		if (name.equalsIgnoreCase("NULL"))
			return ci -> null;
		if (name.equalsIgnoreCase("TRUE") || name.equalsIgnoreCase("FALSE")) {
			Boolean b = Boolean.valueOf(name);
			return ci -> b;
		}
		return ci -> value(ci, name);
	}

	/**
	 * The value of the property, or of a property of an embedded instance: SourceInstance.Name, also
	 * with the class that defines it, SourceInstance.CIM_Class::Name.
	 */
	private static Object value(CIMInstance pInstance, String pName) {
		Object value = pInstance;
		for (String name : pName.split("\\."))
			value = value instanceof CIMInstance ci ? ci.getPropertyValue(name.substring(name.lastIndexOf(':') + 1))
					: null;
		return value;
	}

	/**
	 * Numbers compare by value whatever their type, strings (and char16) case-sensitively; other
	 * values only by equality.
	 */
	static boolean compare(Object pLeft, String pOp, Object pRight) {
		if (pLeft == null || pRight == null)
			return pOp.equals("=") ? pLeft == pRight : pOp.equals("<>") && pLeft != pRight;
		Object a = pLeft instanceof Character ? pLeft.toString() : pLeft;
		Object b = pRight instanceof Character ? pRight.toString() : pRight;
		int c;
		if (a instanceof Number x && b instanceof Number y)
			c = decimal(x).compareTo(decimal(y));
		else if (a instanceof String x && b instanceof String y)
			c = x.compareTo(y);
		else if (pOp.equals("=") || pOp.equals("<>"))
			return a.equals(b) == pOp.equals("=");
		else
			return false;
		switch (pOp) {
		case "=":
			return c == 0;
		case "<>":
			return c != 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		case ">":
			return c > 0;
		default:
			return c >= 0;
		}
	}

	private static BigDecimal decimal(Number pNumber) {
		if (pNumber instanceof BigDecimal d)
			return d;
		if (pNumber instanceof Double || pNumber instanceof Float)
			return BigDecimal.valueOf(pNumber.doubleValue());
		return new BigDecimal(pNumber.toString());
	}

	/**
	 * Whether the embedded instance (or reference) is of that class or of a subclass of it. The
	 * subclasses come from the repository, in the value's namespace or else the given one; without a
	 * repository, or when it fails, only the same name matches.
	 */
	public static boolean isa(Object pValue, String pClassName, String pNamespace) {
		CIMObjectPath op = pValue instanceof CIMInstance ci ? ci.getObjectPath()
				: pValue instanceof CIMObjectPath p ? p : null;
		if (op == null)
			return false;
		if (pClassName.equalsIgnoreCase(op.getObjectName()))
			return true;
		CIMRepository repository = PSRlogImpl.getRepository();
		if (repository == null)
			return false;
		String namespace = op.getNamespace() != null ? op.getNamespace() : pNamespace;
		try {
			CloseableIterator<CIMObjectPath> subclasses = repository.enumerateClassNames(
					new CIMObjectPath(null, null, null, namespace, pClassName, null), true);
			try {
				while (subclasses.hasNext())
					if (op.getObjectName().equalsIgnoreCase(subclasses.next().getObjectName()))
						return true;
			}
			finally {
				subclasses.close();
			}
		}
		catch (WBEMException e) {
			return false;
		}
		return false;
	}
}
