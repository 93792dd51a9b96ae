/*
 * Serves an association class whose two keys are references to instances of two other classes,
 * each end handled by its own instrumentation. Subclasses supply search properties: given one
 * end's path, the expected values by which the other end's enumerate narrows its results.
 * getInstance and enumerate find pairs by enumerating reference 2 with the search properties of a
 * reference 1. assocEnumerate returns the other end's instances directly. refEnumerate and
 * enumerate pass a ReferenceInfo that holds this instrumentation, so each end path found becomes
 * an association through AddReference. Failures are stored on the caller's iterator, which is then
 * closed; done is called only after every end enumeration.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Base of the association instrumentations. An association links reference 1 (an instance of
 * ref1ClassName held in the key ref1PropName) to reference 2; the instrumentations of both ends
 * find the other end, given the search properties the subclass builds from one end.
 */
public abstract class BaseAssocInstrumentation extends BaseInstrumentation implements ReferenceInterface {

	/**
	 * The association class name, used in the paths built here and in error text.
	 */
	private final String mClassName;

	private final String mRef1ClassName;

	private final String mRef1PropName;

	/**
	 * Used both to check that a reference 1 path exists and to enumerate reference 1 paths.
	 */
	private final BaseInstrumentation mRef1Instr;

	private final String mRef2ClassName;

	private final String mRef2PropName;

	private final BaseInstrumentation mRef2Instr;

	protected BaseAssocInstrumentation(String className, String ref1ClassName, String ref1PropName,
			BaseInstrumentation ref1Instr, String ref2ClassName, String ref2PropName, BaseInstrumentation ref2Instr) {
		mClassName = className;
		mRef1ClassName = ref1ClassName;
		mRef1PropName = ref1PropName;
		mRef1Instr = ref1Instr;
		mRef2ClassName = ref2ClassName;
		mRef2PropName = ref2PropName;
		mRef2Instr = ref2Instr;
	}

	public String getReference1ClassName() {
		return mRef1ClassName;
	}

	public String getReference2ClassName() {
		return mRef2ClassName;
	}

	public String getReference1PropertyName() {
		return mRef1PropName;
	}

	public String getReference2PropertyName() {
		return mRef2PropName;
	}

	public BaseInstrumentation getReference1Instrumentation() {
		return mRef1Instr;
	}

	public BaseInstrumentation getReference2Instrumentation() {
		return mRef2Instr;
	}

	/**
	 * @param opRef2
	 *            a reference 2 path
	 * @return the expected values of the reference 1 instances associated with it
	 */
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		// The default empty table sets no constraint, so every reference 2 instance counts as
		// associated; subclasses override this to narrow the results.
		return new Hashtable<String, Object>();
	}

	/**
	 * @param opRef1
	 *            a reference 1 path
	 * @return the expected values of the reference 2 instances associated with it
	 */
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		return new Hashtable<String, Object>();
	}

	/**
	 * @return the properties an instance has besides its two keys, or null
	 */
	public CIMProperty<?>[] getAdditionalProperties() {
		// Null means an instance holds only its two keys.
		return null;
	}

	/**
	 * @param o
	 *            the reference 1 and reference 2 paths
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Order matters: o[0] always goes into the reference 1 key and o[1] into the reference 2
		// key.
		if (null == o || o.length < 2 || !(o[0] instanceof CIMObjectPath) || !(o[1] instanceof CIMObjectPath)) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, mClassName
					+ " paths are built from the two reference paths");
		}
		// Each key is typed as a reference to its end's class.
		CIMProperty<?>[] keys = {
				new CIMProperty<Object>(mRef1PropName, new CIMDataType(mRef1ClassName), o[0], true),
				new CIMProperty<Object>(mRef2PropName, new CIMDataType(mRef2ClassName), o[1], true) };
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), mClassName, keys,
				op.getXmlSchemaName());
	}

	/**
	 * The keys and the additional properties, filtered by propertyList.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// Keys come first, then any additional properties; filterProperties then keeps only those
		// in propertyList.
		CIMObjectPath retOP = generateObjectPath(op, o);
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> key : retOP.getKeys()) {
			props.add(key);
		}
		CIMProperty<?>[] additional = getAdditionalProperties();
		if (null != additional) {
			for (CIMProperty<?> prop : additional) {
				props.add(prop);
			}
		}
		return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propertyList);
	}

	/**
	 * Found when reference 1 exists and reference 2 is among the instances its search properties
	 * give.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			// getReference returns null when the key is missing or does not hold a path; such a
			// path ends in CIM_ERR_NOT_FOUND.
			CIMObjectPath ref1 = getReference(op, mRef1PropName);
			CIMObjectPath ref2 = getReference(op, mRef2PropName);
			// Reference 1 is checked directly; reference 2 is checked by enumerating the reference
			// 2 paths that reference 1's search properties give and matching ref2 against each
			// with equalsModelPath.
			if (null != ref1 && null != ref2 && mRef1Instr.instanceExists(ref1)) {
				CustomCloseableIterator<CIMObjectPath> found = new CustomCloseableIterator<CIMObjectPath>();
				mRef2Instr.enumerate(found, getClassPath(op, mRef2ClassName), new String[0], null, null, false, true,
						getReference2SearchProperties(ref1), null);
				while (found.hasNext()) {
					CIMObjectPath path = found.next();
					if (ref2.equalsModelPath(path)) {
						// The instance is built from the found path rather than from the client's
						// ref2.
						return generateInstance(op, propertyList, ref1, path);
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * For each reference 1 instance, the reference 2 instances its search properties give.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			CustomCloseableIterator<CIMObjectPath> ref1s = new CustomCloseableIterator<CIMObjectPath>();
			// Enumerates every reference 1 path, with no expected values, as the starting set.
			mRef1Instr.enumerate(ref1s, getClassPath(op, mRef1ClassName), new String[0], null, null, continueOnError,
					true, null, null);
			// Each end enumeration receives this wrapper rather than iter; iter is finished once,
			// after the loop.
			CustomCloseableIterator<?> out = new PassthruIterator<>(iter);
			while (ref1s.hasNext()) {
				CIMObjectPath ref1 = ref1s.next();
				// The ReferenceInfo holds ref1 and an empty reference 2 slot; each reference 2
				// path found goes to its addReference instead of to out.
				mRef2Instr.enumerate(out, getClassPath(op, mRef2ClassName), new String[0], null, null, continueOnError,
						true, getReference2SearchProperties(ref1), new ReferenceInfo(ref1, null, mRef1PropName,
								mRef2PropName, propertyList, isObjectPath, this));
			}
			iter.done();
		} catch (Throwable th) {
			throw fail(iter, th);
		}
	}

	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// By default objectName must exist.
		assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath, true);
	}

	/**
	 * The instances associated with objectName (of either end) when the roles fit.
	 * 
	 * @param shouldTestInst
	 *            whether objectName must exist
	 */
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst)
			throws WBEMException {
		try {
			// The namespace comes from assocName when given, otherwise from objectName.
			CIMObjectPath nsPath = null != assocName ? assocName : objectName;
			CustomCloseableIterator<?> out = new PassthruIterator<>(iter);
			// isEnd compares the class name case-insensitively with the end class only. When both
			// ends have the same class, both branches can run and the results of both directions
			// are added.
			if (isEnd(objectName, mRef1ClassName, role, mRef1PropName) && matches(resultRole, mRef2PropName)
					&& (!shouldTestInst || mRef1Instr.instanceExists(objectName))) {
				// With refInfo null, the other end's own instances or paths go out, shaped by the
				// client's propertyList and filter.
				mRef2Instr.enumerate(out, getClassPath(nsPath, mRef2ClassName), propertyList, filterQueryLanguage,
						filterQuery, continueOnError, isObjectPath, getReference2SearchProperties(objectName), null);
			}
			if (isEnd(objectName, mRef2ClassName, role, mRef2PropName) && matches(resultRole, mRef1PropName)
					&& (!shouldTestInst || mRef2Instr.instanceExists(objectName))) {
				mRef1Instr.enumerate(out, getClassPath(nsPath, mRef1ClassName), propertyList, filterQueryLanguage,
						filterQuery, continueOnError, isObjectPath, getReference1SearchProperties(objectName), null);
			}
			iter.done();
		} catch (Throwable th) {
			throw fail(iter, th);
		}
	}

	/**
	 * The associations that refer to objectName (of either end) in the role.
	 */
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		try {
			CIMObjectPath nsPath = null != assocName ? assocName : objectName;
			CustomCloseableIterator<?> out = new PassthruIterator<>(iter);
			// Unlike assocEnumerate, objectName must always exist here.
			if (isEnd(objectName, mRef1ClassName, role, mRef1PropName) && mRef1Instr.instanceExists(objectName)) {
				mRef2Instr.enumerate(out, getClassPath(nsPath, mRef2ClassName), new String[0], null, null,
						continueOnError, true, getReference2SearchProperties(objectName), new ReferenceInfo(objectName,
								null, mRef1PropName, mRef2PropName, propertyList, isObjectPath, this));
			}
			if (isEnd(objectName, mRef2ClassName, role, mRef2PropName) && mRef2Instr.instanceExists(objectName)) {
				// objectName fills the reference 2 slot this time, and reference 1 is left empty
				// for the found end.
				mRef1Instr.enumerate(out, getClassPath(nsPath, mRef1ClassName), new String[0], null, null,
						continueOnError, true, getReference1SearchProperties(objectName), new ReferenceInfo(null,
								objectName, mRef1PropName, mRef2PropName, propertyList, isObjectPath, this));
			}
			iter.done();
		} catch (Throwable th) {
			throw fail(iter, th);
		}
	}

	/**
	 * Adds the association of refInfo's two ends. pFound is the end just found; it gives the
	 * namespace.
	 */
	@Override
	public void AddReference(CustomCloseableIterator<?> iter, CIMObjectPath pFound, ReferenceInfo refInfo) {
		try {
			if (refInfo.isObjectPath()) {
				iter.add(generateObjectPath(pFound, refInfo.getReference1(), refInfo.getReference2()));
			} else {
				iter.add(generateInstance(pFound, refInfo.getPropertyList(), refInfo.getReference1(),
						refInfo.getReference2()));
			}
		} catch (Exception e) {
			// AddReference cannot throw a checked exception. The WBEMException is therefore stored
			// on iter and wrapped in an IllegalStateException, which fail unwraps again.
			WBEMException we = e instanceof WBEMException ? (WBEMException) e : new WBEMException(
					WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			iter.setException(we);
			// The enumeration that found the end stops and reports the failure.
			throw new IllegalStateException(we);
		}
	}

	private static CIMObjectPath getReference(CIMObjectPath op, String pPropName) {
		CIMProperty<?> key = op.getKey(pPropName);
		return null != key && key.getValue() instanceof CIMObjectPath ? (CIMObjectPath) key.getValue() : null;
	}

	/**
	 * The keyless path of the class in the namespace of op.
	 */
	private static CIMObjectPath getClassPath(CIMObjectPath op, String pClassName) {
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), pClassName, null,
				op.getXmlSchemaName());
	}

	private static boolean matches(String pRole, String pPropName) {
		// A null role matches every property; otherwise the match ignores case, e.g. "antecedent"
		// matches "Antecedent".
		return null == pRole || pRole.equalsIgnoreCase(pPropName);
	}

	private static boolean isEnd(CIMObjectPath objectName, String pClassName, String pRole, String pPropName) {
		return objectName.getObjectName().equalsIgnoreCase(pClassName) && matches(pRole, pPropName);
	}

	/**
	 * Hands the failure to iter, closes it and returns it as a WBEMException.
	 */
	private static WBEMException fail(CustomCloseableIterator<?> iter, Throwable th) {
		// An IllegalStateException from AddReference is unwrapped, so the client gets the original
		// CIM error code instead of CIM_ERR_FAILED.
		Throwable cause = th instanceof IllegalStateException && th.getCause() instanceof WBEMException ? th.getCause()
				: th;
		WBEMException we = cause instanceof WBEMException ? (WBEMException) cause : new WBEMException(
				WBEMException.CIM_ERR_FAILED, cause.toString(), null, cause);
		if (null != iter) {
			iter.setException(we);
			iter.close();
		}
		return we;
	}
}
