package com.elbelio.smi.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Holds the status of the providers, shown as the Status key of HITACHI_ProviderStatusService.
 */
public class ProviderStatusUtils {

	public static enum ProviderStatus { Initializing, Ready, Warning, Suspended, Stopped }

	public static enum ProviderStatusDetailCode { NONE, JOBSRUNNING }

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.ProviderLoggerName);

	private static ProviderStatus mStatus = ProviderStatus.Initializing;

	private static ProviderStatusDetailCode mDetail = ProviderStatusDetailCode.NONE;

	public static synchronized void setProviderStatus(ProviderStatus pStatus, ProviderStatusDetailCode pDetail) {
		mLogger.log(Level.INFO, "Provider status {0} ({1})", new Object[] { pStatus, pDetail });
		mStatus = pStatus;
		mDetail = pDetail;
	}

	public static synchronized ProviderStatus getCurrentStatusEnum() {
		return mStatus;
	}

	/**
	 * The status name, followed by the detail code when there is one, e.g. "Ready" or
	 * "Warning:JOBSRUNNING".
	 */
	public static synchronized String getCurrentStatus() throws WBEMException {
		return ProviderStatusDetailCode.NONE == mDetail ? mStatus.name() : mStatus.name() + ":" + mDetail.name();
	}
}
