/*
 * Stand-in for javax.wbem.WBEMOperationErrors, which the served org.sentrysoftware:wbem jar lacks:
 * factories of WBEMException carrying the CIM_ERR_* code of each failure. Written from its callers.
 */
package javax.wbem;

import javax.cim.CIMObjectPath;

public final class WBEMOperationErrors {

	private WBEMOperationErrors() {
	}

	private static WBEMException error(int pCode, CIMObjectPath pPath, WBEMOperation pOp, String pWhat,
			String pDetail, Throwable pCause) {
		StringBuilder sb = new StringBuilder(pWhat);
		if (pOp != null)
			sb.append(" (").append(pOp.getName()).append(')');
		if (pPath != null)
			sb.append(": ").append(pPath);
		if (pDetail != null)
			sb.append(": ").append(pDetail);
		return new WBEMException(pCode, sb.toString(), null, pCause);
	}

	public static WBEMException getAccessDeniedException() {
		return new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, "Access denied");
	}

	public static WBEMException getContinuationOnErrorNotSupportedException(CIMObjectPath pPath,
			WBEMOperation pOp, String pDetail) {
		return error(WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED, pPath, pOp,
				"Continue on error is not supported", pDetail, null);
	}

	public static WBEMException getInstanceNotFoundException(CIMObjectPath pPath, WBEMOperation pOp,
			String pDetail) {
		return error(WBEMException.CIM_ERR_NOT_FOUND, pPath, pOp, "Instance not found", pDetail, null);
	}

	public static WBEMException getOperationNotSupportedByWBEMServerException(CIMObjectPath pPath,
			WBEMOperation pOp, String pDetail) {
		return error(WBEMException.CIM_ERR_NOT_SUPPORTED, pPath, pOp,
				"Operation not supported by the WBEM server", pDetail, null);
	}

	public static WBEMException getOtherFailureException(CIMObjectPath pPath, String pMessage,
			WBEMOperation pOp, String pDetail) {
		return error(WBEMException.CIM_ERR_FAILED, pPath, pOp, pMessage == null ? "Failed" : pMessage,
				pDetail, null);
	}

	public static WBEMException getOtherFailureException(CIMObjectPath pPath, Throwable pCause,
			WBEMOperation pOp, String pDetail) {
		return error(WBEMException.CIM_ERR_FAILED, pPath, pOp,
				pCause == null ? "Failed" : String.valueOf(pCause.getMessage()), pDetail, pCause);
	}

	public static WBEMException getInvalidQueryException(CIMObjectPath pPath, String pQueryLanguage,
			String pQuery, WBEMOperation pOp, String pDetail) {
		return error(WBEMException.CIM_ERR_INVALID_QUERY, pPath, pOp,
				"Invalid " + pQueryLanguage + " query \"" + pQuery + "\"", pDetail, null);
	}

	public static WBEMException getMethodNotSupportedException(CIMObjectPath pPath, String pMethod,
			WBEMOperation pOp) {
		return error(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE, pPath, pOp,
				"Method " + pMethod + " is not supported", null, null);
	}

	public static WBEMException getNoSuchMethodException(CIMObjectPath pPath, String pMethod,
			WBEMOperation pOp) {
		return error(WBEMException.CIM_ERR_METHOD_NOT_FOUND, pPath, pOp, "No method " + pMethod, null,
				null);
	}

	public static WBEMException getUnknownQueryLanguageException(CIMObjectPath pPath,
			String pQueryLanguage, String pDetail, WBEMOperation pOp) {
		return error(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, pPath, pOp,
				"Query language " + pQueryLanguage + " is not supported", pDetail, null);
	}

	public static WBEMException getClassHasInstancesException(CIMObjectPath pPath, WBEMOperation pOp,
			String pDetail) {
		return error(WBEMException.CIM_ERR_CLASS_HAS_INSTANCES, pPath, pOp, "Class has instances", pDetail,
				null);
	}

	public static WBEMException getClassHasSubClassesException(CIMObjectPath pPath, WBEMOperation pOp,
			String pDetail) {
		return error(WBEMException.CIM_ERR_CLASS_HAS_CHILDREN, pPath, pOp, "Class has subclasses", pDetail,
				null);
	}

	/**
	 * CIM_ERR_NOT_FOUND when the class itself is the operation's target, CIM_ERR_INVALID_CLASS when an
	 * instance operation names a class that does not exist.
	 */
	public static WBEMException getClassNotFoundException(CIMObjectPath pPath, WBEMOperation pOp,
			String pDetail) {
		boolean classOp = pOp == WBEMOperation.GETCLASS || pOp == WBEMOperation.DELETECLASS
				|| pOp == WBEMOperation.MODIFYCLASS;
		return error(classOp ? WBEMException.CIM_ERR_NOT_FOUND : WBEMException.CIM_ERR_INVALID_CLASS, pPath,
				pOp, "Class not found", pDetail, null);
	}

	public static WBEMException getInvalidTimeoutException(CIMObjectPath pPath, long pTimeout,
			WBEMOperation pOp, String pDetail) {
		return error(WBEMException.CIM_ERR_INVALID_OPERATION_TIMEOUT, pPath, pOp,
				"Invalid operation timeout " + pTimeout, pDetail, null);
	}

	public static WBEMException getOperationNotSupportedByProviderException(CIMObjectPath pPath,
			WBEMOperation pOp, String pDetail) {
		return error(WBEMException.CIM_ERR_NOT_SUPPORTED, pPath, pOp, "Operation not supported by the provider",
				pDetail, null);
	}

	public static WBEMException getWBEMServerExceedsLimitsException(CIMObjectPath pPath, WBEMOperation pOp,
			String pDetail) {
		return error(WBEMException.CIM_ERR_SERVER_LIMITS_EXCEEDED, pPath, pOp, "Server limits exceeded",
				pDetail, null);
	}
}
