package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 * Base of the instrumentations: the code behind one CIM class, shared by every provider and job
 * that needs it. mHandle and mLogger are the static ones of WSBaseProvider, so the handle a provider
 * is initialized with is the one every instrumentation uses.
 */
public abstract class BaseInstrumentation extends WSBaseProvider {

	private static final Map<String, BaseInstrumentation> mInstances = new HashMap<String, BaseInstrumentation>();

	/**
	 * Names whose constructor is running, so that a constructor asking (directly or not) for its
	 * own class does not recurse.
	 */
	private static final Set<String> mLoading = new HashSet<String>();

	private volatile boolean mListen4InstAdd = false;

	private volatile boolean mListen4InstDel = false;

	private volatile boolean mListen4InstMod = false;

	protected BaseInstrumentation() {
	}

	/**
	 * The one instance of the named instrumentation, created with its no-argument constructor on the
	 * first call.
	 * 
	 * @return null when the class cannot be created, or when it is asked for while its own
	 *         constructor runs
	 */
	public static synchronized BaseInstrumentation getInstrumentationInstance(String pClassName) {
		BaseInstrumentation ret = mInstances.get(pClassName);
		if (null == ret) {
			if (!mLoading.add(pClassName)) {
				mLogger.log(Level.SEVERE, "{0} is asked for while it is being created", pClassName);
				return null;
			}
			try {
				Constructor<?> ctor = Class.forName(pClassName).getDeclaredConstructor();
				ctor.setAccessible(true);
				ret = (BaseInstrumentation) ctor.newInstance();
				mInstances.put(pClassName, ret);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Unable to create instrumentation " + pClassName, t);
			} finally {
				mLoading.remove(pClassName);
			}
		}
		return ret;
	}

	public abstract CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException;

	/**
	 * Adds the matching instances, or their paths, to iter and finishes it (done, or setException
	 * and close on failure).
	 * 
	 * @param expectedValues
	 *            property values the results must have (an association end), or null
	 * @param refInfo
	 *            when set, each result path goes to refInfo.addReference instead of iter
	 */
	public abstract void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException;

	/**
	 * @param o
	 *            the objects the instance is built from
	 */
	public abstract CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o)
			throws Exception;

	public abstract CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception;

	/**
	 * Asks this instrumentation itself rather than the CIM server.
	 */
	@Override
	public boolean instanceExists(CIMObjectPath op) throws WBEMException {
		try {
			return null != getInstance(op, new String[0]);
		} catch (WBEMException we) {
			if (WBEMException.CIM_ERR_NOT_FOUND != we.getID()) {
				throw we;
			}
		}
		return false;
	}

	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(),
				WBEMOperation.MODIFYINSTANCE, null);
	}

	/**
	 * Called when a subscription with the query starts (true) or ends (false).
	 */
	public void processIndicationFilter(String query, boolean startListening) {
	}

	public boolean isListening() {
		return mListen4InstAdd || mListen4InstDel || mListen4InstMod;
	}

	public boolean isListen4InstAdd() {
		return mListen4InstAdd;
	}

	public boolean isListen4InstDel() {
		return mListen4InstDel;
	}

	public boolean isListen4InstMod() {
		return mListen4InstMod;
	}

	protected void setListen4InstAdd(boolean pListen) {
		mListen4InstAdd = pListen;
	}

	protected void setListen4InstDel(boolean pListen) {
		mListen4InstDel = pListen;
	}

	protected void setListen4InstMod(boolean pListen) {
		mListen4InstMod = pListen;
	}
}
