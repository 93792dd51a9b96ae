package com.elbelio.smi.providers;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHandler;
import com.elbelio.smi.common.IndicationManager;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Base of the providers: each serves one CIM class through its instrumentation, which it sets in
 * its constructor.
 */
public abstract class BaseProvider extends WSBaseProvider implements PullInstanceProvider, IndicationProvider,
		IndicationHandler {

	private static final String PRINCIPAL = "javax.wbem.provider.Principal";

	private BaseInstrumentation mInstrumentation;

	private final IndicationManager mIndicationManager = new IndicationManager(this);

	protected void setInstrumentation(BaseInstrumentation pInstrumentation) {
		mInstrumentation = pInstrumentation;
	}

	/**
	 * @throws WBEMException
	 *             CIM_ERR_FAILED when the instrumentation could not be created
	 */
	protected BaseInstrumentation getInstrumentation() throws WBEMException {
		if (null == mInstrumentation) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No instrumentation for " + getClass().getName());
		}
		return mInstrumentation;
	}

	/**
	 * Denies the request unless its user may read. In embedded mode a request without a user is
	 * denied.
	 */
	protected void authorizeGet() throws WBEMException {
		String user = null == mHandle ? null : mHandle.getProperty(PRINCIPAL);
		if (null == user && ProviderProperties.isEmbedded()) {
			throw WBEMOperationErrors.getAccessDeniedException();
		}
		SMISSecurityLib.authorizeRead(user);
	}

	/**
	 * Adds the instances (or, with isObjectPath, their paths) to iter and finishes it: by default those
	 * of the instrumentation.
	 */
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		getInstrumentation().enumerate(iter, op, propertyList, filterQueryLanguage, filterQuery, continueOnError,
				isObjectPath, null, null);
	}

	/**
	 * By default the instrumentation's instance, once the user may read.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(op, propertyList);
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
		authorizeGet();
		CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
		enumerate(iter, op, propertyList, filterQueryLanguage, filterQuery, continueOnError, false);
		return iter;
	}

	@Override
	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query, String queryLanguage)
			throws WBEMException {
		return execQuery(op, query, queryLanguage, enumerateInstances(op, null, null, null, false));
	}

	@Override
	public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(),
				WBEMOperation.CREATEINSTANCE, null);
	}

	@Override
	public void deleteInstance(CIMObjectPath op) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(op, WBEMOperation.DELETEINSTANCE, null);
	}

	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		getInstrumentation().modifyInstance(ci, propertyList);
	}

	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		return getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
	}

	/**
	 * @return null: no indications
	 */
	@Override
	public String[] getSupportedIndications() {
		return null;
	}

	/**
	 * Refuses a subscription whose queries are not all in getSupportedIndications.
	 */
	@Override
	public void authorizeFilter(CIMInstance filter, CIMInstance listener, CIMInstance subscription,
			String[] filterQueryList, CIMObjectPath[] classes, String[] checks) throws WBEMException {
		if (null != filterQueryList) {
			for (String query : filterQueryList) {
				mIndicationManager.authorize(query);
			}
		}
	}

	/**
	 * A subscription with the queries starts: the first one of a query starts the instrumentation
	 * listening.
	 */
	public void activateFilter(String[] filterQueryList) throws WBEMException {
		for (String query : filterQueryList) {
			if (1 == mIndicationManager.activate(query)) {
				getInstrumentation().processIndicationFilter(ProviderLibs.collapseSpaces(query), true);
			}
		}
	}

	@Override
	public void activateFilter(CIMInstance filter, String[] subFilters, CIMObjectPath[] classPaths,
			String[] eventTypes, boolean[] firstActivation) throws WBEMException {
		activateFilter(subFilters);
	}

	@Override
	public void deActivateFilter(CIMInstance filter, String[] subFilters, CIMObjectPath[] classPaths,
			String[] eventTypes, boolean[] lastActivation) throws WBEMException {
		deActivateFilter(subFilters);
	}

	/**
	 * A subscription with the queries ends: the last one of a query stops the instrumentation
	 * listening.
	 */
	public void deActivateFilter(String[] filterQueryList) throws WBEMException {
		for (String query : filterQueryList) {
			if (0 == mIndicationManager.deactivate(query)) {
				getInstrumentation().processIndicationFilter(ProviderLibs.collapseSpaces(query), false);
			}
		}
	}
}
