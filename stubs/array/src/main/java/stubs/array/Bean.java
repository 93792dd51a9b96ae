package stubs.array;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the data objects of the array's Ux API (the lanvivan.common Robj interfaces, see UxFunctions):
 * one serializable bean for any of them, a proxy over the interface backed by a map of its properties.
 * getX() / isX() read property X (0, false or null when unset; numbers as the getter's type), getX(i)
 * reads element i of array property X, setX(v) writes it, setX(a, b) stores the arguments as an Object[],
 * other methods without arguments read the property of their name. setRobjPG adds to a list (a release
 * gets one parity group per call). The interfaces and this class are in 004_com, so beans cross RMI
 * both ways; the array reads only the beans it made (UxRemote.createObject and its reads).
 */
final class Bean implements InvocationHandler, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<String,Object> values = new HashMap<String,Object>();

	/** A bean of type with the given property name / value pairs. */
	static <T> T of(Class<T> type, Object... properties)
	{
		Bean bean = new Bean();
		for ( int i = 0; i < properties.length; i += 2 ) bean.values.put((String)properties[i], properties[i + 1]);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, bean));
	}

	/** A property of a bean; null when unset or when obj is no bean. */
	static Object get(Object obj, String property)
	{
		return obj != null && Proxy.isProxyClass(obj.getClass()) && Proxy.getInvocationHandler(obj) instanceof Bean
			? ((Bean)Proxy.getInvocationHandler(obj)).values.get(property) : null;
	}

	static int num(Object obj, String property)
	{
		Object value = get(obj, property);
		return value instanceof Number ? ((Number)value).intValue() : 0;
	}

	static void put(Object obj, String property, Object value)
	{
		((Bean)Proxy.getInvocationHandler(obj)).values.put(property, value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		int n = args == null ? 0 : args.length;
		switch ( name ) {
		case "equals": return proxy == args[0];
		case "hashCode": return System.identityHashCode(proxy);
		case "toString": return proxy.getClass().getInterfaces()[0].getSimpleName() + values;
		case "setRobjPG":
			((List<Object>)values.computeIfAbsent("RobjPG", k -> new ArrayList<Object>())).add(args[0]);
			return null;
		default:
		}
		String property = name.replaceFirst("^(get|set|is)", "");
		if ( name.startsWith("set") ) {
			values.put(property, n == 1 ? args[0] : args);
			return null;
		}
		Object value = values.get(property);
		if ( n == 1 && value != null ) value = Array.get(value, (Integer)args[0]);
		Class<?> type = method.getReturnType();
		if ( value == null ) return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		if ( ! ( value instanceof Number ) || ! type.isPrimitive() ) return value;
		Number number = (Number)value;
		if ( type == short.class ) return number.shortValue();
		if ( type == byte.class ) return number.byteValue();
		if ( type == int.class ) return number.intValue();
		return type == long.class ? number.longValue() : value;
	}
}
