/*
 * Stand-in for the server's persistent repository, org.wbemservices.wbem.repository.PSRlogImpl, whose
 * code is not available. It keeps classes (with their inherited features), qualifier types and stored
 * instances per namespace, answers the class, qualifier-type, instance and association operations of
 * com.ws.wbem.jserver.CIMRepository, and keeps itself as the store getRepository() returns. The store
 * is saved to <repository directory>/repository.ser (Java serialization) after each change; on first
 * start it is filled from every mof/repository.mof on the class path (see MofReader).
 */
package org.wbemservices.wbem.repository;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.query.fql.FQLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class PSRlogImpl implements CIMRepository {

	static final String MOF_RESOURCE = "mof/repository.mof";

	private static final String STORE_FILE = "repository.ser";

	private static PSRlogImpl sRepository;

	/** What one namespace holds; class and qualifier names are kept lower case as keys. */
	private static final class Namespace implements Serializable {
		private static final long serialVersionUID = 1L;
		final String mName;
		final Map<String, CIMClass> mClasses = new LinkedHashMap<String, CIMClass>();
		final Map<String, CIMQualifierType<?>> mQualifierTypes = new LinkedHashMap<String, CIMQualifierType<?>>();
		final Map<String, Map<String, CIMInstance>> mInstances = new LinkedHashMap<String, Map<String, CIMInstance>>();

		Namespace(String pName) {
			this.mName = pName;
		}
	}

	private LinkedHashMap<String, Namespace> mNamespaces = new LinkedHashMap<String, Namespace>();

	private File mFile;

	/** The repository the server opened last. */
	public static synchronized CIMRepository getRepository() {
		return sRepository;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void init(String pDirectory, ProviderHandle pHandle) throws Exception {
		File dir = new File(pDirectory);
		dir.mkdirs();
		File file = new File(dir, STORE_FILE);
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				this.mNamespaces = (LinkedHashMap<String, Namespace>) in.readObject();
			}
		} else {
			MofReader reader = new MofReader(this);
			// a loader may list a resource its parent lists too
			for (URL url : new LinkedHashSet<URL>(
					Collections.list(PSRlogImpl.class.getClassLoader().getResources(MOF_RESOURCE)))) {
				try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					reader.compile(r, url.toString(), JServerProperties.getInteropNamespace());
				}
			}
			reader.finish();
		}
		this.mFile = file;
		save();
		synchronized (PSRlogImpl.class) {
			sRepository = this;
		}
	}

	@Override
	public synchronized void shutdown() {
		save();
	}

	private void save() {
		if (this.mFile == null)
			return;
		try {
			File tmp = new File(this.mFile.getPath() + ".tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(this.mNamespaces);
			}
			Files.move(tmp.toPath(), this.mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot save the repository to " + this.mFile, e);
		}
	}

	// namespaces and lookups

	private static String lower(String pName) {
		return pName == null ? "" : pName.toLowerCase();
	}

	private static boolean empty(String pName) {
		return pName == null || pName.isEmpty();
	}

	private static String nsName(String pNamespace) {
		String ns = empty(pNamespace) ? JServerProperties.getInteropNamespace() : pNamespace;
		while (ns.startsWith("/"))
			ns = ns.substring(1);
		while (ns.endsWith("/"))
			ns = ns.substring(0, ns.length() - 1);
		return ns;
	}

	private Namespace namespace(String pNamespace, boolean pCreate) throws WBEMException {
		String name = nsName(pNamespace);
		Namespace ns = this.mNamespaces.get(lower(name));
		if (ns == null && pCreate)
			this.mNamespaces.put(lower(name), ns = new Namespace(name));
		if (ns == null)
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_NAMESPACE, "No namespace " + pNamespace);
		return ns;
	}

	private Namespace namespace(CIMObjectPath pPath) throws WBEMException {
		return namespace(pPath == null ? null : pPath.getNamespace(), false);
	}

	private static CIMObjectPath classPath(Namespace pNs, String pClassName) {
		return new CIMObjectPath(null, null, null, pNs.mName, pClassName, null);
	}

	private static CIMClass findClass(Namespace pNs, String pClassName) {
		return pNs.mClasses.get(lower(pClassName));
	}

	private static CIMClass cimClass(Namespace pNs, CIMObjectPath pPath, WBEMOperation pOp) throws WBEMException {
		CIMClass cc = findClass(pNs, pPath.getObjectName());
		if (cc == null)
			throw WBEMOperationErrors.getClassNotFoundException(pPath, pOp, null);
		return cc;
	}

	/** Whether the class is the ancestor or one of its subclasses; an empty ancestor is any class. */
	private static boolean isA(Namespace pNs, String pClassName, String pAncestor) {
		if (empty(pAncestor))
			return true;
		for (String name = pClassName; name != null;) {
			if (name.equalsIgnoreCase(pAncestor))
				return true;
			CIMClass cc = findClass(pNs, name);
			name = cc == null ? null : cc.getSuperClassName();
		}
		return false;
	}

	private static boolean related(Namespace pNs, String pA, String pB) {
		return isA(pNs, pA, pB) || isA(pNs, pB, pA);
	}

	// classes

	/** The class with local-only and qualifier filtering; unlike CIMClass.filterProperties, keeps methods. */
	private static CIMClass filter(CIMClass pClass, boolean pLocalOnly, boolean pIncludeQualifiers) {
		List<CIMClassProperty<?>> props = new ArrayList<CIMClassProperty<?>>();
		for (CIMClassProperty<?> p : pClass.getProperties())
			if (!pLocalOnly || !p.isPropagated())
				props.add(p.filter(pIncludeQualifiers, true));
		List<CIMMethod<?>> methods = new ArrayList<CIMMethod<?>>();
		for (CIMMethod<?> m : pClass.getMethods())
			if (!pLocalOnly || !m.isPropagated())
				methods.add(m.filter(pIncludeQualifiers, true));
		return new CIMClass(pClass.getObjectPath(), pClass.getSuperClassName(),
				pIncludeQualifiers ? pClass.getQualifiers() : new CIMQualifier<?>[0],
				props.toArray(new CIMClassProperty<?>[props.size()]), methods.toArray(new CIMMethod<?>[methods.size()]),
				pClass.isAssociation(), pClass.isKeyed());
	}

	@Override
	public synchronized CIMClass getClass(CIMObjectPath pPath, boolean pLocalOnly, boolean pIncludeQualifiers)
			throws WBEMException {
		Namespace ns = namespace(pPath);
		return filter(cimClass(ns, pPath, WBEMOperation.GETCLASS), pLocalOnly, pIncludeQualifiers);
	}

	private List<CIMClass> subclasses(CIMObjectPath pPath, boolean pDeep) throws WBEMException {
		Namespace ns = namespace(pPath);
		String name = pPath.getObjectName();
		if (!empty(name))
			cimClass(ns, pPath, WBEMOperation.ENUMERATECLASSES);
		List<CIMClass> list = new ArrayList<CIMClass>();
		for (CIMClass cc : ns.mClasses.values()) {
			String parent = cc.getSuperClassName();
			if (pDeep ? !cc.getName().equalsIgnoreCase(name) && isA(ns, cc.getName(), name)
					: empty(name) ? empty(parent) : name.equalsIgnoreCase(parent))
				list.add(cc);
		}
		return list;
	}

	@Override
	public synchronized CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath pPath, boolean pDeep,
			boolean pLocalOnly, boolean pIncludeQualifiers) throws WBEMException {
		List<CIMClass> list = new ArrayList<CIMClass>();
		for (CIMClass cc : subclasses(pPath, pDeep))
			list.add(filter(cc, pLocalOnly, pIncludeQualifiers));
		return new CloseableAddableIterator<CIMClass>(list);
	}

	@Override
	public synchronized CloseableIterator<CIMObjectPath> enumerateClassNames(CIMObjectPath pPath, boolean pDeep)
			throws WBEMException {
		List<CIMObjectPath> list = new ArrayList<CIMObjectPath>();
		for (CIMClass cc : subclasses(pPath, pDeep))
			list.add(cc.getObjectPath());
		return new CloseableAddableIterator<CIMObjectPath>(list);
	}

	/** Qualifiers of the superclass that pass to the subclass (not Restricted), marked propagated. */
	private static Map<String, CIMQualifier<?>> inherited(CIMQualifier<?>[] pQualifiers) {
		Map<String, CIMQualifier<?>> map = new LinkedHashMap<String, CIMQualifier<?>>();
		for (CIMQualifier<?> q : pQualifiers)
			if ((q.getFlavor() & CIMFlavor.RESTRICTED) == 0)
				map.put(lower(q.getName()), new CIMQualifier<Object>(q.getName(), q.getDataType(), q.getValue(),
						q.getFlavor(), true));
		return map;
	}

	private static CIMQualifier<?>[] merge(CIMQualifier<?>[] pInherited, CIMQualifier<?>[] pLocal) {
		Map<String, CIMQualifier<?>> map = inherited(pInherited);
		for (CIMQualifier<?> q : pLocal)
			map.put(lower(q.getName()), q);
		return map.values().toArray(new CIMQualifier<?>[map.size()]);
	}

	/** The class with the properties, methods and qualifiers it inherits from its superclass. */
	private static CIMClass resolve(Namespace pNs, CIMClass pClass) throws WBEMException {
		String name = pClass.getName();
		CIMClass parent = empty(pClass.getSuperClassName()) ? null : findClass(pNs, pClass.getSuperClassName());
		if (parent == null && !empty(pClass.getSuperClassName()))
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_SUPERCLASS, "No superclass "
					+ pClass.getSuperClassName() + " of " + name);
		Map<String, CIMClassProperty<?>> props = new LinkedHashMap<String, CIMClassProperty<?>>();
		Map<String, CIMMethod<?>> methods = new LinkedHashMap<String, CIMMethod<?>>();
		CIMQualifier<?>[] none = new CIMQualifier<?>[0];
		if (parent != null) {
			for (CIMClassProperty<?> p : parent.getProperties())
				props.put(lower(p.getName()), new CIMClassProperty<Object>(p.getName(), p.getDataType(), p.getValue(),
						merge(p.getQualifiers(), none), p.isKey(), true, p.getOriginClass()));
			for (CIMMethod<?> m : parent.getMethods())
				methods.put(lower(m.getName()), new CIMMethod<Object>(m.getName(), m.getDataType(),
						merge(m.getQualifiers(), none), m.getParameters(), true, m.getOriginClass()));
		}
		for (CIMClassProperty<?> p : pClass.getProperties()) {
			CIMClassProperty<?> old = props.get(lower(p.getName()));
			props.put(lower(p.getName()), new CIMClassProperty<Object>(p.getName(), p.getDataType(), p.getValue(),
					merge(old == null ? none : old.getQualifiers(), p.getQualifiers()),
					p.isKey() || (old != null && old.isKey()), false, name));
		}
		for (CIMMethod<?> m : pClass.getMethods()) {
			CIMMethod<?> old = methods.get(lower(m.getName()));
			methods.put(lower(m.getName()), new CIMMethod<Object>(m.getName(), m.getDataType(),
					merge(old == null ? none : old.getQualifiers(), m.getQualifiers()), m.getParameters(), false, name));
		}
		CIMQualifier<?>[] qualifiers = merge(parent == null ? none : parent.getQualifiers(), pClass.getQualifiers());
		boolean association = false;
		for (CIMQualifier<?> q : qualifiers)
			association |= "Association".equalsIgnoreCase(q.getName()) && !Boolean.FALSE.equals(q.getValue());
		boolean keyed = false;
		for (CIMClassProperty<?> p : props.values())
			keyed |= p.isKey();
		return new CIMClass(classPath(pNs, name), parent == null ? null : parent.getName(), qualifiers,
				props.values().toArray(new CIMClassProperty<?>[props.size()]),
				methods.values().toArray(new CIMMethod<?>[methods.size()]), association, keyed);
	}

	@Override
	public synchronized void createClass(CIMClass pClass) throws WBEMException {
		Namespace ns = namespace(pClass.getObjectPath() == null ? null : pClass.getObjectPath().getNamespace(), true);
		if (findClass(ns, pClass.getName()) != null)
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "Class " + pClass.getName() + " exists");
		ns.mClasses.put(lower(pClass.getName()), resolve(ns, pClass));
		save();
	}

	@Override
	public synchronized void modifyClass(CIMClass pClass) throws WBEMException {
		Namespace ns = namespace(pClass.getObjectPath());
		cimClass(ns, pClass.getObjectPath(), WBEMOperation.MODIFYCLASS);
		ns.mClasses.put(lower(pClass.getName()), resolve(ns, pClass));
		save();
	}

	/** Deletes the class, its subclasses and their instances. */
	@Override
	public synchronized void deleteClass(CIMObjectPath pPath) throws WBEMException {
		Namespace ns = namespace(pPath);
		cimClass(ns, pPath, WBEMOperation.DELETECLASS);
		for (CIMClass cc : new ArrayList<CIMClass>(ns.mClasses.values())) {
			if (isA(ns, cc.getName(), pPath.getObjectName())) {
				ns.mClasses.remove(lower(cc.getName()));
				ns.mInstances.remove(lower(cc.getName()));
			}
		}
		save();
	}

	/** REF properties of an association class: name and referenced class. */
	private static List<CIMClassProperty<?>> refs(CIMClass pClass) {
		List<CIMClassProperty<?>> refs = new ArrayList<CIMClassProperty<?>>();
		for (CIMClassProperty<?> p : pClass.getProperties())
			if (p.getDataType().getType() == CIMDataType.REFERENCE)
				refs.add(p);
		return refs;
	}

	@Override
	public synchronized CloseableIterator<CIMClass> associatorClasses(CIMObjectPath pPath, String pAssocClass,
			String pResultClass, String pRole, String pResultRole, boolean pIncludeQualifiers) throws WBEMException {
		Namespace ns = namespace(pPath);
		Map<String, CIMClass> result = new LinkedHashMap<String, CIMClass>();
		for (CIMClass assoc : ns.mClasses.values()) {
			if (!assoc.isAssociation() || !isA(ns, assoc.getName(), pAssocClass))
				continue;
			for (CIMClassProperty<?> p : refs(assoc)) {
				if ((!empty(pRole) && !pRole.equalsIgnoreCase(p.getName()))
						|| !related(ns, pPath.getObjectName(), p.getDataType().getRefClassName()))
					continue;
				for (CIMClassProperty<?> q : refs(assoc)) {
					CIMClass cc = findClass(ns, q.getDataType().getRefClassName());
					if (q != p && cc != null && (empty(pResultRole) || pResultRole.equalsIgnoreCase(q.getName()))
							&& isA(ns, cc.getName(), pResultClass))
						result.put(lower(cc.getName()), filter(cc, false, pIncludeQualifiers));
				}
			}
		}
		return new CloseableAddableIterator<CIMClass>(result.values());
	}

	@Override
	public synchronized CloseableIterator<CIMClass> referenceClasses(CIMObjectPath pPath, String pAssocClass,
			String pRole, String pResultClass, boolean pIncludeQualifiers) throws WBEMException {
		Namespace ns = namespace(pPath);
		List<CIMClass> result = new ArrayList<CIMClass>();
		for (CIMClass assoc : ns.mClasses.values()) {
			if (!assoc.isAssociation() || !isA(ns, assoc.getName(), pAssocClass))
				continue;
			boolean refers = false;
			boolean other = empty(pResultClass);
			for (CIMClassProperty<?> p : refs(assoc)) {
				boolean source = (empty(pRole) || pRole.equalsIgnoreCase(p.getName()))
						&& related(ns, pPath.getObjectName(), p.getDataType().getRefClassName());
				refers |= source;
				other |= !source && related(ns, p.getDataType().getRefClassName(), pResultClass);
			}
			if (refers && other)
				result.add(filter(assoc, false, pIncludeQualifiers));
		}
		return new CloseableAddableIterator<CIMClass>(result);
	}

	// qualifier types

	@Override
	public synchronized CIMQualifierType<?> getQualifierType(CIMObjectPath pPath) throws WBEMException {
		CIMQualifierType<?> qt = namespace(pPath).mQualifierTypes.get(lower(pPath.getObjectName()));
		if (qt == null)
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No qualifier type " + pPath.getObjectName());
		return qt;
	}

	@Override
	public synchronized CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath pPath)
			throws WBEMException {
		return new CloseableAddableIterator<CIMQualifierType<?>>(namespace(pPath).mQualifierTypes.values());
	}

	private void putQualifierType(CIMQualifierType<?> pType, boolean pCreate) throws WBEMException {
		CIMObjectPath path = pType.getObjectPath();
		Namespace ns = namespace(path.getNamespace(), pCreate);
		String name = path.getObjectName();
		if (pCreate == ns.mQualifierTypes.containsKey(lower(name)))
			throw new WBEMException(pCreate ? WBEMException.CIM_ERR_ALREADY_EXISTS : WBEMException.CIM_ERR_NOT_FOUND,
					"Qualifier type " + name);
		ns.mQualifierTypes.put(lower(name), new CIMQualifierType<Object>(classPath(ns, name), pType.getDataType(),
				pType.getValue(), pType.getScope(), pType.getFlavor()));
		save();
	}

	@Override
	public synchronized void createQualifierType(CIMQualifierType<?> pQualifierType) throws WBEMException {
		putQualifierType(pQualifierType, true);
	}

	@Override
	public synchronized void modifyQualifierType(CIMQualifierType<?> pQualifierType) throws WBEMException {
		putQualifierType(pQualifierType, false);
	}

	@Override
	public synchronized void deleteQualifierType(CIMObjectPath pPath) throws WBEMException {
		if (namespace(pPath).mQualifierTypes.remove(lower(pPath.getObjectName())) == null)
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No qualifier type " + pPath.getObjectName());
		save();
	}

	// stored instances

	/** The keys of a path as one text: names (lower case) and values, references by their own keys. */
	private static String key(CIMObjectPath pPath) {
		Map<String, String> keys = new TreeMap<String, String>();
		if (pPath.getKeys() != null)
			for (CIMProperty<?> k : pPath.getKeys())
				keys.put(lower(k.getName()), k.getValue() instanceof CIMObjectPath ? refKey((CIMObjectPath) k.getValue())
						: String.valueOf(k.getValue()));
		return keys.toString();
	}

	private static String refKey(CIMObjectPath pPath) {
		return lower(pPath.getObjectName()) + key(pPath);
	}

	private static Map<String, CIMInstance> instances(Namespace pNs, String pClassName) {
		return pNs.mInstances.computeIfAbsent(lower(pClassName), c -> new LinkedHashMap<String, CIMInstance>());
	}

	private CIMInstance find(Namespace pNs, CIMObjectPath pPath, WBEMOperation pOp) throws WBEMException {
		cimClass(pNs, pPath, pOp);
		CIMInstance ci = instances(pNs, pPath.getObjectName()).get(key(pPath));
		if (ci == null)
			throw WBEMOperationErrors.getInstanceNotFoundException(pPath, pOp, null);
		return ci;
	}

	@Override
	public synchronized CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException {
		return find(namespace(pPath), pPath, WBEMOperation.GETINSTANCE).filterProperties(pPropertyList);
	}

	/**
	 * Stores the instance with every property of its class: the given values, else the key values of
	 * its path, else the class defaults. Every key needs a value.
	 */
	@Override
	public synchronized CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException {
		CIMObjectPath path = pInstance.getObjectPath();
		Namespace ns = namespace(path);
		CIMClass cc = cimClass(ns, path, WBEMOperation.CREATEINSTANCE);
		for (CIMProperty<?> p : pInstance.getProperties())
			if (cc.getProperty(p.getName()) == null)
				throw new WBEMException(WBEMException.CIM_ERR_NO_SUCH_PROPERTY, "No property " + p.getName()
						+ " in " + cc.getName());
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		for (CIMClassProperty<?> cp : cc.getProperties()) {
			CIMProperty<?> given = pInstance.getProperty(cp.getName());
			Object value = given != null ? given.getValue()
					: cp.isKey() && path.getKey(cp.getName()) != null ? path.getKeyValue(cp.getName()) : cp.getValue();
			if (cp.isKey() && value == null)
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "No value for key " + cp.getName());
			props.add(new CIMProperty<Object>(cp.getName(), cp.getDataType(), value, cp.isKey(), cp.isPropagated(),
					cp.getOriginClass()));
		}
		CIMInstance ci = new CIMInstance(classPath(ns, cc.getName()), props.toArray(new CIMProperty<?>[props.size()]));
		Map<String, CIMInstance> map = instances(ns, cc.getName());
		if (map.containsKey(key(ci.getObjectPath())))
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "Instance exists: " + ci.getObjectPath());
		map.put(key(ci.getObjectPath()), ci);
		save();
		return ci.getObjectPath();
	}

	/** Sets the properties of the list (all given ones when there is none); keys keep their values. */
	@Override
	public synchronized void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException {
		Namespace ns = namespace(pInstance.getObjectPath());
		CIMInstance old = find(ns, pInstance.getObjectPath(), WBEMOperation.MODIFYINSTANCE);
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> p : old.getProperties()) {
			CIMProperty<?> given = pInstance.getProperty(p.getName());
			boolean listed = pPropertyList == null ? given != null : contains(pPropertyList, p.getName());
			props.add(p.isKey() || !listed ? p : new CIMProperty<Object>(p.getName(), p.getDataType(),
					given == null ? null : given.getValue(), false, p.isPropagated(), p.getOriginClass()));
		}
		instances(ns, old.getClassName()).put(key(old.getObjectPath()),
				new CIMInstance(old.getObjectPath(), props.toArray(new CIMProperty<?>[props.size()])));
		save();
	}

	private static boolean contains(String[] pNames, String pName) {
		for (String n : pNames)
			if (pName.equalsIgnoreCase(n))
				return true;
		return false;
	}

	@Override
	public synchronized void deleteInstance(CIMObjectPath pPath) throws WBEMException {
		Namespace ns = namespace(pPath);
		CIMInstance old = find(ns, pPath, WBEMOperation.DELETEINSTANCE);
		instances(ns, old.getClassName()).remove(key(old.getObjectPath()));
		save();
	}

	/** The instances that pass the filter query (when there is one), cut to the property list. */
	private static CloseableIterator<CIMInstance> result(List<CIMInstance> pInstances, CIMObjectPath pPath,
			String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery, WBEMOperation pOp)
			throws WBEMException {
		FQLParser fql = pFilterQuery == null ? null
				: FQLParser.getFQLParser(pFilterQueryLanguage, pFilterQuery, pPath, pOp);
		List<CIMInstance> list = new ArrayList<CIMInstance>();
		for (CIMInstance ci : pInstances)
			if (fql == null || fql.evaluate(ci))
				list.add(ci.filterProperties(pPropertyList));
		return new CloseableAddableIterator<CIMInstance>(list);
	}

	/** The instances of exactly the path's class (not of its subclasses). */
	@Override
	public synchronized CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pClassPath,
			String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError)
			throws WBEMException {
		Namespace ns = namespace(pClassPath);
		cimClass(ns, pClassPath, WBEMOperation.ENUMERATEINSTANCES);
		return result(new ArrayList<CIMInstance>(instances(ns, pClassPath.getObjectName()).values()), pClassPath,
				pPropertyList, pFilterQueryLanguage, pFilterQuery, WBEMOperation.ENUMERATEINSTANCES);
	}

	/** The stored instances of the association class that refer to the object (through the role). */
	private Map<CIMInstance, String> referring(Namespace pNs, CIMObjectPath pAssocClass, CIMObjectPath pObject,
			String pRole) throws WBEMException {
		cimClass(pNs, pAssocClass, WBEMOperation.OPENREFERENCES);
		Map<CIMInstance, String> result = new LinkedHashMap<CIMInstance, String>();
		String target = refKey(pObject);
		for (CIMInstance ci : instances(pNs, pAssocClass.getObjectName()).values())
			for (CIMProperty<?> p : ci.getProperties())
				if (p.getValue() instanceof CIMObjectPath && (empty(pRole) || pRole.equalsIgnoreCase(p.getName()))
						&& target.equals(refKey((CIMObjectPath) p.getValue())) && !result.containsKey(ci))
					result.put(ci, p.getName());
		return result;
	}

	@Override
	public synchronized CloseableIterator<CIMInstance> associators(CIMObjectPath pAssociationClass,
			CIMObjectPath pObjectName, String pResultClass, String pRole, String pResultRole,
			String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError)
			throws WBEMException {
		Namespace ns = namespace(pAssociationClass);
		Map<String, CIMInstance> result = new LinkedHashMap<String, CIMInstance>();
		for (Map.Entry<CIMInstance, String> e : referring(ns, pAssociationClass, pObjectName, pRole).entrySet()) {
			for (CIMProperty<?> p : e.getKey().getProperties()) {
				if (!(p.getValue() instanceof CIMObjectPath) || p.getName().equalsIgnoreCase(e.getValue())
						|| (!empty(pResultRole) && !pResultRole.equalsIgnoreCase(p.getName())))
					continue;
				CIMObjectPath ref = (CIMObjectPath) p.getValue();
				Namespace refNs = empty(ref.getNamespace()) ? ns : namespace(ref);
				CIMInstance other = findClass(refNs, ref.getObjectName()) == null ? null
						: instances(refNs, ref.getObjectName()).get(key(ref));
				if (other != null && isA(refNs, other.getClassName(), pResultClass))
					result.put(refKey(ref), other);
			}
		}
		return result(new ArrayList<CIMInstance>(result.values()), pObjectName, pPropertyList, pFilterQueryLanguage,
				pFilterQuery, WBEMOperation.OPENASSOCIATORS);
	}

	@Override
	public synchronized CloseableIterator<CIMInstance> references(CIMObjectPath pAssociationClass,
			CIMObjectPath pObjectName, String pRole, String[] pPropertyList, String pFilterQueryLanguage,
			String pFilterQuery, boolean pContinueOnError) throws WBEMException {
		Namespace ns = namespace(pAssociationClass);
		return result(new ArrayList<CIMInstance>(referring(ns, pAssociationClass, pObjectName, pRole).keySet()),
				pObjectName, pPropertyList, pFilterQueryLanguage, pFilterQuery, WBEMOperation.OPENREFERENCES);
	}

	/** For the MOF reader: the qualifier type of that name, or null. */
	synchronized CIMQualifierType<?> findQualifierType(String pNamespace, String pName) {
		Namespace ns = this.mNamespaces.get(lower(nsName(pNamespace)));
		return ns == null ? null : ns.mQualifierTypes.get(lower(pName));
	}

	/** For the MOF reader: whether the class exists. */
	synchronized boolean hasClass(String pNamespace, String pName) {
		Namespace ns = this.mNamespaces.get(lower(nsName(pNamespace)));
		return ns != null && findClass(ns, pName) != null;
	}
}
