/*
 * Stand-in for javax.cim.CIMInstance of the JSR48 API. The served org.sentrysoftware:wbem jar has the
 * class without filterProperties(String[]), which the project calls, so its class is left out of the
 * shaded jar and this one takes its place: the members the jar's own classes and the project call.
 */
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CIMInstance implements CIMNamedElementInterface, Serializable {

	private static final long serialVersionUID = 1L;

	private final CIMObjectPath mPath;

	private final CIMProperty<?>[] mProperties;

	/**
	 * When the path names no keys, its keys are taken from the key properties, so that an instance
	 * built on a class path still knows its own instance path.
	 */
	public CIMInstance(CIMObjectPath pPath, CIMProperty<?>[] pProperties) throws IllegalArgumentException {
		if (pPath == null)
			throw new IllegalArgumentException("The object path of an instance cannot be null");
		this.mProperties = pProperties == null ? new CIMProperty<?>[0] : pProperties.clone();
		for (CIMProperty<?> p : this.mProperties)
			if (p == null)
				throw new IllegalArgumentException("An instance cannot hold a null property");
		CIMProperty<?>[] keys = getKeys();
		CIMProperty<?>[] pathKeys = pPath.getKeys();
		if ((pathKeys == null || pathKeys.length == 0) && keys.length > 0) {
			pPath = new CIMObjectPath(pPath.getScheme(), pPath.getHost(), pPath.getPort(),
					pPath.getNamespace(), pPath.getObjectName(), keys);
		}
		this.mPath = pPath;
	}

	/** A copy of this instance on another path. */
	public CIMInstance deriveInstance(CIMObjectPath pPath) {
		return new CIMInstance(pPath, this.mProperties);
	}

	/** A copy of this instance whose properties are replaced or added, by name, from the given ones. */
	public CIMInstance deriveInstance(CIMProperty<?>[] pProperties) {
		Map<String, CIMProperty<?>> byName = new LinkedHashMap<String, CIMProperty<?>>();
		for (CIMProperty<?> p : this.mProperties)
			byName.put(p.getName().toUpperCase(), p);
		if (pProperties != null)
			for (CIMProperty<?> p : pProperties)
				byName.put(p.getName().toUpperCase(), p);
		return new CIMInstance(this.mPath, byName.values().toArray(new CIMProperty<?>[0]));
	}

	/**
	 * The properties named in the list, and the keys always; a null list keeps every property. Names
	 * are compared without regard to case.
	 */
	public CIMInstance filterProperties(String[] pPropertyList) {
		return filterProperties(false, true, pPropertyList);
	}

	/**
	 * As {@link #filterProperties(String[])}; local only also drops the inherited (propagated)
	 * properties that are not keys, and without class origin the properties lose their origin class.
	 */
	public CIMInstance filterProperties(boolean pLocalOnly, boolean pIncludeClassOrigin,
			String[] pPropertyList) {
		List<CIMProperty<?>> kept = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> p : this.mProperties) {
			if (!p.isKey() && ((pPropertyList != null && !contains(pPropertyList, p.getName()))
					|| (pLocalOnly && p.isPropagated())))
				continue;
			if (!pIncludeClassOrigin && p.getOriginClass() != null)
				p = copy(p);
			kept.add(p);
		}
		return new CIMInstance(this.mPath, kept.toArray(new CIMProperty<?>[0]));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static CIMProperty<?> copy(CIMProperty<?> p) {
		return new CIMProperty(p.getName(), p.getDataType(), p.getValue(), p.isKey(), p.isPropagated(), null);
	}

	private static boolean contains(String[] pNames, String pName) {
		for (String n : pNames)
			if (n != null && n.equalsIgnoreCase(pName))
				return true;
		return false;
	}

	public String getClassName() {
		return this.mPath.getObjectName();
	}

	/** The properties marked as keys, in the order they were given. */
	public CIMProperty<?>[] getKeys() {
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> p : this.mProperties)
			if (p.isKey())
				keys.add(p);
		return keys.toArray(new CIMProperty<?>[0]);
	}

	public CIMObjectPath getObjectPath() {
		return this.mPath;
	}

	public CIMProperty<?>[] getProperties() {
		return this.mProperties.clone();
	}

	public CIMProperty<?> getProperty(int pIndex) throws ArrayIndexOutOfBoundsException {
		return this.mProperties[pIndex];
	}

	/** The property of that name, compared without regard to case, or null. */
	public CIMProperty<?> getProperty(String pName) {
		for (CIMProperty<?> p : this.mProperties)
			if (p.getName().equalsIgnoreCase(pName))
				return p;
		return null;
	}

	/** The property of that name declared by that class, or null. */
	public CIMProperty<?> getProperty(String pName, String pOriginClass) {
		CIMProperty<?> p = getProperty(pName);
		if (p == null || pOriginClass == null)
			return p;
		return pOriginClass.equalsIgnoreCase(p.getOriginClass()) ? p : null;
	}

	public int getPropertyCount() {
		return this.mProperties.length;
	}

	/** The value of the property of that name, or null when it has none or there is no such property. */
	public Object getPropertyValue(String pName) {
		CIMProperty<?> p = getProperty(pName);
		return p == null ? null : p.getValue();
	}

	@Override
	public boolean equals(Object pObj) {
		if (!(pObj instanceof CIMInstance))
			return false;
		CIMInstance that = (CIMInstance) pObj;
		if (!this.mPath.equals(that.mPath) || this.mProperties.length != that.mProperties.length)
			return false;
		for (CIMProperty<?> p : this.mProperties)
			if (!p.equals(that.getProperty(p.getName())))
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		return this.mPath.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("instance of ").append(getClassName()).append(" {\n");
		for (CIMProperty<?> p : this.mProperties)
			sb.append("  ").append(p.getName()).append(" = ").append(p.getValue()).append(";\n");
		return sb.append('}').toString();
	}
}
