/*
 * Serves the provider status service CIM class: it publishes one instance per managed storage
 * system and carries out the extrinsic methods that suspend, resume and stop the providers and
 * report cache figures. enumerate and getInstance both build paths through generateObjectPath,
 * whose Status key is read live from ProviderStatusUtils, so a path matches in getInstance only
 * while the global provider status is unchanged. invokeMethod dispatches on the method name. The
 * suspend, cancel and stop handlers read that shared status, act on it, and write the status seen
 * before acting into the first out-argument slot. stopService proceeds only once the providers are
 * suspended, and then delegates to shutdownService.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.jobs.JobQueue;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

public class ProviderStatusServiceInstrumentation extends
		BaseInstrumentation {
	/**
	 * Key properties of every path this class builds; Status holds the provider status string as
	 * it was when the path was generated.
	 */
	private static final String CPN_STATUS =
			"Status";
	private static final String CPN_SYSTEMNAME =
			"SystemName";
	/**
	 * Class name set on every path returned by generateObjectPath.
	 */
	public static final String CCN_CLASSNAME =
			"HITACHI_ProviderStatusService";

	/**
	 * Extrinsic method names, matched case-insensitively by invokeMethod; CMN_STOPSERVICE is also
	 * the method that shutdownService invokes on the object manager.
	 */
	private static final String CMN_SUSPENDSERVICE =
			"SuspendService";
	private static final String CMN_CANCELSUSPENDSERVICE =
			"CancelSuspendService";

	private static final String CMN_STOPSERVICE =
			"StopService";
	private static final String CMN_SHUTDOWNSERVICE =
			"ShutdownService";
	/**
	 * Out-argument names: previousStatus receives the status read before a suspend, cancel or stop
	 * acts, and cacheData receives the statistics text.
	 */
	private static final String CMP_PREVSTATUS =
			"previousStatus";
	private static final String CMN_GETCACHESTATS =
			"getCacheStatistics";
	private static final String CMN_GETCACHEMEMORY =
			"getCacheMemoryUsage";
	private static final String CMP_CACHEDATA =
			"cacheData";

	/**
	 * Clears the suspension only when the current status is Suspended, returning UINT32_ZED; in
	 * any other state nothing changes and UINT32_ONE is returned. The status read before acting is
	 * reported as previousStatus whichever branch ran.
	 */
	private UnsignedInteger32 cancelSuspend(
			CIMObjectPath pOp,
			CIMArgument<?>[] pOutArgs
			) throws WBEMException {
		mLogger.fine(
				"CancelSuspend called, checking status");
		ProviderStatusUtils.ProviderStatus status =
				ProviderStatusUtils.getCurrentStatusEnum();
		UnsignedInteger32	ret;
		if (ProviderStatusUtils.ProviderStatus.Suspended ==
				status) {
			mLogger.log(Level.INFO,
					"Provider suspended, enable provider");
			HitachiAuthService.suspend(
					false);
			ret = ProviderConstants.UINT32_ZED;
		} else {
			mLogger.log(Level.WARNING,
					"CancelSuspend failed since providers are not suspended");
			ret = ProviderConstants.UINT32_ONE;
		}
		// Only slot 0 is written, and only when the caller supplied at least one slot; with null
		// or an empty array the result code is still returned and a warning is logged.
		if (
				null != pOutArgs &&
				pOutArgs.length > 0) {
			pOutArgs[0] =
					new CIMArgument<String>(
							CMP_PREVSTATUS,
							CIMDataType.STRING_T,
							status.toString());
		} else {
			mLogger.log(Level.WARNING,
					"Out arguments is null or empty: {0}",
					(null == pOutArgs ? "null" : pOutArgs.length));
		}
		mLogger.log(Level.FINE,
				"CancelSuspend returning {0} with out arguments {1}",
				new Object[] {
					ret,
					Arrays.toString(
							pOutArgs)
				});

		return ret;
	}

	/**
	 * Builds one full instance per managed device matched from op's SystemName key and adds each
	 * to iter. A failure is wrapped as CIM_ERR_FAILED, stored on the iterator and the iterator
	 * closed before rethrowing; the finally block then finds it closed and skips done, so done
	 * runs only after a clean pass.
	 */
	@Override
	public void enumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo
			) throws WBEMException {
		Collection<RMIObjectMapping>	devices =
				ProviderLibs.getManagedDevicesFromObjectPath(
						op,
						CPN_SYSTEMNAME);
		try {
			for (RMIObjectMapping device : devices) {
				iter.add(
						generateInstance(
								op,
								propertyList,
								device.getRMIObject()));
			}
		} catch (Throwable th) {
			WBEMException we =
					new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							th.toString(),
							null,
							th);
			if (null != iter) {
				iter.setException(
						we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}
	/**
	 * The instance holds only the two key properties of the generated path, so propList can at
	 * most narrow it to Status and SystemName.
	 */
	@Override
	public CIMInstance generateInstance(
			CIMObjectPath op,
			String[] propList,
			Object... o
			) throws Exception {
		CIMObjectPath retOP =
				generateObjectPath(
						op,
						o);
		return (new CIMInstance(retOP, retOP.getKeys())).filterProperties(
						propList);
	}
	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(
			CIMObjectPath op,
			Object... o
			) throws Exception {
		// validateVARArgs is given the expected argument type and the class name before o[0] is
		// cast to RMIObjectCache.
		ProviderLibs.validateVARArgs(
				new Class<?>[] {
					RMIObjectCache.class
				},
				o,
				"HITACHI_ProviderStatusService");
		RMIObjectCache	rmiObj =
				(RMIObjectCache)o[0];

		// Status is read from the global provider status on each call, so two paths for the same
		// system differ once a suspend or resume happens between them; SystemName comes from the
		// cached object's mapping container.
		CIMProperty<?>[] keys =
				new CIMProperty<?>[] {
					new CIMProperty<String>(
							CPN_STATUS,
							CIMDataType.STRING_T,
							ProviderStatusUtils.getCurrentStatus(),
							true),
					new CIMProperty<String>(
							CPN_SYSTEMNAME,
							CIMDataType.STRING_T,
							rmiObj.getSMISMappingContainer().getStorageSystemName(),
							true)
				};

		return (new CIMObjectPath(op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				CCN_CLASSNAME,
				keys,
				op.getXmlSchemaName()));
	}
	/**
	 * Returns the cache memory figure directly as the method result, with no out-arguments;
	 * UnsignedInteger32 accepts only 0 to 4294967295, so a larger long makes its constructor
	 * throw.
	 */
	private Object getCacheMemoryUsage(
			CIMObjectPath pOp
			) {
		UnsignedInteger32 ret =
				new UnsignedInteger32(
						CacheLib.getCacheMemoryUsage().longValue());
		return (ret);
	}

	/**
	 * Statistics are fetched only when there is an out slot to hold them: slot 0 then gets
	 * cacheData and the result is UINT32_ZED. Otherwise UINT32_ONE is returned and CacheLib is not
	 * called.
	 */
	private UnsignedInteger32 getCacheStats(
			CIMObjectPath pOp,
			CIMArgument<?>[] pOutArgs
			) {
		UnsignedInteger32 ret;
		if (
				null != pOutArgs &&
				pOutArgs.length > 0) {
			String	statStr =
					CacheLib.getCacheStatistics();
			pOutArgs[0] =
					new CIMArgument<String>(
							CMP_CACHEDATA,
							CIMDataType.STRING_T,
							statStr);
			ret = ProviderConstants.UINT32_ZED;
		} else {
			ret = ProviderConstants.UINT32_ONE;
		}
		return (ret);
	}
	/**
	 * Looks up the device from the SystemName key, rebuilds this class's path for it and requires
	 * equalsModelPath to match op. Because the rebuilt path carries the current Status, a client
	 * path taken before a status change no longer matches and falls through to CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(
			CIMObjectPath op,
			String[] propertyList
			) throws WBEMException {
		RMIObjectMapping	device =
				ProviderLibs.getManagedDeviceFromObjectPath(
						op,
						CPN_SYSTEMNAME,
						".",
						1);
		if (null == device) {
			throw new WBEMException(
					WBEMException.CIM_ERR_NOT_FOUND,
					"Could not find managed device information: " + op);
		}
		try {
			if (op.equalsModelPath(
					generateObjectPath(
							op,
							device.getRMIObject()))) {
				return (generateInstance(
						op,
						propertyList,
						device.getRMIObject()));
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}
		throw new WBEMException(
				WBEMException.CIM_ERR_NOT_FOUND,
				op.toString());
	}
	/**
	 * Names compare case-insensitively, so getcachestatistics reaches getCacheStats. No handler
	 * reads pInArgs, and an unmatched name raises the library's method-not-supported exception.
	 */
	public Object invokeMethod(
			CIMObjectPath pOp,
			String pMethodName,
			CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs
			) throws WBEMException {
		if (pMethodName.equalsIgnoreCase(
				CMN_SUSPENDSERVICE)) {
			return (suspendService(
					pOp,
					pOutArgs));
		} else if (pMethodName.equalsIgnoreCase(
					CMN_CANCELSUSPENDSERVICE)) {
			return (cancelSuspend(
					pOp,
					pOutArgs));
		} else if (pMethodName.equalsIgnoreCase(
					CMN_STOPSERVICE)) {
			return (stopService(
					pOp,
					pOutArgs));
		} else if (pMethodName.equalsIgnoreCase(
					CMN_SHUTDOWNSERVICE)) {
			// A direct ShutdownService call passes true so a failure report names shutdownService;
			// stopService passes false.
			return (shutdownService(
					pOp,
					pOutArgs,
					true));
		} else if (pMethodName.equalsIgnoreCase(
					CMN_GETCACHESTATS)) {
			return (getCacheStats(
					pOp,
					pOutArgs));
		} else if (pMethodName.equalsIgnoreCase(
					CMN_GETCACHEMEMORY)) {
			return (getCacheMemoryUsage(
					pOp));
		}

		throw(WBEMOperationErrors.
				getMethodNotSupportedException(
						pOp,
						pMethodName,
						WBEMOperation.INVOKEMETHOD
						));
	}


	/**
	 * Finds the object manager by enumerating CIM_ObjectManager in the interop namespace through
	 * mHandle, then invokes the stop method on the first instance with empty in and out arguments.
	 * When no instance is found it fails with an other-failure exception. pOutArgs is only logged
	 * here.
	 */
	private UnsignedInteger32 shutdownService(
			CIMObjectPath pOp,
			CIMArgument<?>[] pOutArgs,
			boolean fromShutdownFunc
			) throws WBEMException {
		mLogger.fine(
				"Shutdown called, getting Server object");
		CloseableAddableIterator<CIMInstance>	retIter =
				new CloseableAddableIterator<CIMInstance>();
		ProviderLibs.enumerateCIMOMInstances(
				new CIMObjectPath(pOp.getScheme(),
						pOp.getHost(),
						pOp.getPort(),
						ProviderLibs.getInteropNamespace(),
						"CIM_ObjectManager",
						null,
						pOp.getXmlSchemaName()),
				retIter,
				mHandle);
		if (retIter.hasNext()) {
			mLogger.log(Level.FINE,
					"Found server, calling shutdown");
			CIMInstance objMgr =
					retIter.next();
			Object		funcRet =
					mHandle.invokeMethod(
							objMgr.getObjectPath(),
							CMN_STOPSERVICE,
							new CIMArgument<?>[] {
							},
							new CIMArgument<?>[] {
							});
			UnsignedInteger32	ret;
			// The object manager's result may arrive as another type, so its text is parsed: a
			// String "3" becomes UnsignedInteger32 3. If parsing fails, or funcRet is null and
			// toString throws, a warning is logged and UINT32_ZED is returned instead.
			if (funcRet instanceof UnsignedInteger32) {
				ret = (UnsignedInteger32)funcRet;
			} else {
				try {
					String t = funcRet.toString();
					ret = new UnsignedInteger32(
							t);
				} catch (Throwable t) {
					mLogger.log(Level.WARNING,
							"Error converting StopServer return value",
							t);
					ret = ProviderConstants.UINT32_ZED;
				}
			}
			mLogger.log(Level.FINE,
					"Shutdown returning {0} with out arguments {1}",
					new Object[] {
						ret,
						Arrays.toString(
								pOutArgs)
					});
			return ret;
		}
		throw(WBEMOperationErrors.
				getOtherFailureException(
						pOp,
						"Could not find CIM_ObjectManager instance",
						WBEMOperation.INVOKEMETHOD,
						fromShutdownFunc ?
								"shutdownService" :
								"stopService"));
	}
	/**
	 * Shutdown is allowed only from the Suspended state, so a client must call SuspendService
	 * first; otherwise UINT32_ONE is returned without contacting the object manager.
	 * previousStatus is written after shutdownService returns and is not written if it throws.
	 */
	private UnsignedInteger32 stopService(
			CIMObjectPath pOp,
			CIMArgument<?>[] pOutArgs
			) throws WBEMException {
		mLogger.fine(
				"stopservice called, checking status");
		ProviderStatusUtils.ProviderStatus status =
				ProviderStatusUtils.getCurrentStatusEnum();
		UnsignedInteger32	ret;
		if (ProviderStatusUtils.ProviderStatus.Suspended ==
				status) {
			mLogger.info(
					"Providers are suspended, attempting to shutdown");
			ret = shutdownService(
					pOp,
					pOutArgs,
					false);
		} else {
			mLogger.log(Level.WARNING,
					"stopService failed since providers are not suspended",
					"");
			ret = ProviderConstants.UINT32_ONE;
		}
		if (
				null != pOutArgs &&
				pOutArgs.length > 0) {
			pOutArgs[0] =
					new CIMArgument<String>(
							CMP_PREVSTATUS,
							CIMDataType.STRING_T,
							status.toString());
		} else {
			mLogger.log(Level.WARNING,
					"Out arguments is null or empty: {0}",
					(null == pOutArgs ? "null" : pOutArgs.length));
		}
		mLogger.log(Level.FINE,
				"Stopservice returning {0} with out arguments {1}",
				new Object[] {
					ret,
					Arrays.toString(
							pOutArgs)
				});
		return ret;
	}

	/**
	 * Suspends only when the current status is not Suspended and the job queue has nothing running
	 * or waiting. If jobs are busy, the global status is set to Warning with JOBSRUNNING and
	 * UINT32_ONE is returned. When the providers are already suspended it returns UINT32_ZED
	 * without acting.
	 */
	private UnsignedInteger32 suspendService(
			CIMObjectPath pOp,
			CIMArgument<?>[] pOutArgs
			) {
		mLogger.fine(
				"suspend called, check status");
		String status;
		try {
			status =
					ProviderStatusUtils.getCurrentStatus();
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE,
					"Unable to get current status",
					e);
			status = null;
		}
		UnsignedInteger32	ret;
		if (!ProviderStatusUtils.ProviderStatus.Suspended.name().
				equalsIgnoreCase(
						status)) {
			mLogger.log(Level.INFO,
					"Attempting to suspend provider");
			JobQueue	jq =
					JobQueue.getJobQ();
			// A job waiting in the queue blocks suspension just as a running one does.
			if (!jq.isJobRunning() &&
					!jq.isJobWaiting()) {
				mLogger.log(Level.INFO,
						"Job service reports no jobs executing or pending");
				HitachiAuthService.suspend(
						true);
				ret = ProviderConstants.UINT32_ZED;
			} else {
				mLogger.log(Level.INFO,
						"Job service reports job executing or pending");
				ProviderStatusUtils.setProviderStatus(
						ProviderStatusUtils.ProviderStatus.Warning,
						ProviderStatusUtils.ProviderStatusDetailCode.JOBSRUNNING);
				ret = ProviderConstants.UINT32_ONE;
			}
		} else {
			mLogger.log(Level.INFO,
					"Providers already suspended");
			ret = ProviderConstants.UINT32_ZED;
		}
		// Here previousStatus is the raw status string, which is null after a failed read.
		if (
				null != pOutArgs &&
				pOutArgs.length > 0) {
			pOutArgs[0] =
					new CIMArgument<String>(
							CMP_PREVSTATUS,
							CIMDataType.STRING_T,
							status);
		} else {
			mLogger.log(Level.WARNING,
					"Out arguments is null or empty: {0}",
					(null == pOutArgs ? "null" : "empty"));
		}
		mLogger.log(Level.FINE,
				"Suspend returning {0} with out arguments {1}",
				new Object[] {
					ret,
					Arrays.toString(
							pOutArgs)
				});
		return ret;
	}

}
