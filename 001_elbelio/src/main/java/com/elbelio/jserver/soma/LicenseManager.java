/*
 * Keeps the provider's license state in a volatile flag that request threads read through
 * isValid(). checkLicense() marks the license valid at once when not embedded; when embedded it
 * starts a daemon LicenseThread, which gets the embedded RMI mapping and, on a Hitachi system,
 * repeats licenseCheck, sleeping mInterval between failed attempts, until a valid license is found
 * or the cache manager reports shutdown. licenseCheck finds the product entry for the device type
 * through getInstallStatusKeyValue and judges its key kind and remaining term. stop() interrupts
 * the thread if it is still referenced.
 */
package com.elbelio.jserver.soma;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PPKPPInfoDataClassUx;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class maintains the license status for the provider.
 */
class LicenseManager {

	private static final String HM800_PPID = "8544";
	private static final String HM850_PPID = "8644";

	/**
	 * This class is used to asynchronously check license.
	 */
	class LicenseThread extends Thread {

		/**
		 * A daemon thread does not keep the JVM alive while it waits between license attempts.
		 */
		LicenseThread() {
			super("Hitachi_License_Thread");
			setDaemon(true);
		}

		@Override
		public void run() {
			// The flag turns true only if the check returns normally; any exception, including a
			// null mapping, sets it false and the thread ends without another attempt.
			try {
				if (ProviderProperties.isEmbedded()) {
					RMIObjectMapping RMIObj = RMIObjectMapping.getEmbeddedRMIObjectMapping();
					checkLicense(RMIObj);
				}
				mIsValid = true;
			} catch (Exception e) {
				mIsValid = false;
			} finally {
				// Clearing the shared reference leaves stop() nothing to interrupt once the check
				// has finished.
				if (null != licenseThread) {
					licenseThread = null;
				}
			}
		}
	}
	private static Thread licenseThread = null;
	/**
	 * In milliseconds; the constructor replaces it with the configured seconds times 1000 (for
	 * example 1800 seconds gives 1,800,000 ms), and keeps this default if reading the setting
	 * throws.
	 */
	private long mInterval = 30 * 60 * 1000; // default to half an hour.
	/**
	 * Volatile because the license thread writes it while request threads read it.
	 */
	private volatile boolean mIsValid = false;

	LicenseManager() {
		try {
			mInterval = ProviderProperties.getLicenseCheckIntervalSeconds() * 1000;
		} catch (Exception e) {
		}
	}

	// Check the license. When running embedded, the check runs on a background thread.
	void checkLicense() {
		if (ProviderProperties.isEmbedded()) {
			licenseThread = new LicenseThread();
			licenseThread.start();
		} else {
			mIsValid = true;
		}
	}

	private void checkLicense(RMIObjectMapping rmiObj) throws WBEMException {
		if (null == rmiObj) {
			throw (new WBEMException("RMI connection is not valid while running embedded"));
		}
		Logger logger = Logger.getLogger("com.ws.wbem.jserver");
		if (rmiObj.isHitachiSystem()) {
			logger.info("Detected Hitachi system.");
			boolean isValidLicense;
			do {
				// An interval of 0 turns the check off: the license counts as valid and the loop
				// ends after one pass.
				if (0 == mInterval) {
					isValidLicense = true;
					logger.info("License interval is 0, skipping license check");
				} else {
					isValidLicense = licenseCheck(rmiObj.getRMIObject());
					// Boolean.getBoolean reads the system property com.elbelio.badlicensetest,
					// which forces the wait even after a valid result; the loop still ends after
					// that sleep.
					if (Boolean.getBoolean("com.elbelio.badlicensetest") || (!isValidLicense)) {
						logger.log(Level.SEVERE, "Invalid license, will wait {0} seconds and check again", (mInterval / 1000));
						try {
							// An interrupt from stop() only cuts the sleep short; the loop goes on
							// unless the license is valid or shutdown has begun.
							Thread.sleep(mInterval, 0);
						} catch (Throwable ignore) {
						}
					}
				}
			} while (((!isValidLicense) && (!HitachiCacheMangerService.isShuttingDown())));
			logger.info("Detected a valid license");
		} else {
			logger.info("Detected OTHER system.");
		}
	}

	/**
	 * Returns the first entry whose PPID matches the device type (HM800_PPID for HITACHI_HM800,
	 * HM850_PPID for HITACHI_HM850), or null for other types or no match; every failure is
	 * rethrown as CIM_ERR_FAILED.
	 */
	private Robj_interface_PPKPPInfoDataClassUx getInstallStatusKeyValue(RMIObjectCache rmiObj) throws WBEMException {
		Robj_interface_PPKPPInfoDataClassUx ret = null;
		try {
			Robj_interface_PPKgetKeyLicenseUx licenseUx = rmiObj.getKeyLicenseUx();
			Robj_interface_PPKPPInfoDataClassUx[] data = licenseUx.getPpinfoclass();
			for (int x = 0; (x < data.length) && (ret == null); x++) {
				Robj_interface_PPKPPInfoDataClassUx d = data[x];
				RMIObjectMapping mapObj = RMIObjectMapping.getEmbeddedRMIObjectMapping();
				RMIObjectMapping.VendorAndType type = mapObj.getVendorAndType();
				if (RMIObjectMapping.VendorAndType.HITACHI_HM800 == type) {
					if (HM800_PPID.equalsIgnoreCase(d.getStrPPID())) {
						ret = d;
					}
				} else if (RMIObjectMapping.VendorAndType.HITACHI_HM850 == type) {
					if (HM850_PPID.equalsIgnoreCase(d.getStrPPID())) {
						ret = d;
					}
				}
			}
		} catch (SANRmiException e) {
			throw (new WBEMException(WBEMException.CIM_ERR_FAILED, e.getErrMsgEn(), null, e));
		} catch (Throwable e) {
			throw (new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e));
		}
		return ret;
	}

	boolean isValid() {
		return mIsValid;
	}

	// Evaluates the license.
	private boolean licenseCheck(RMIObjectCache rmiObj) throws WBEMException {
		// The result stays false for a null entry, an unlisted key kind, or any exception; for
		// kinds 1, 2, 3 and 6, a remaining term of 30 gives true and 0 gives false.
		boolean ret = false;
		try {
			Robj_interface_PPKPPInfoDataClassUx keyType;
			try {
				keyType = getInstallStatusKeyValue(rmiObj);
			} catch (Throwable t) {
				Logger logger = Logger.getLogger("com.ws.wbem.jserver");
				logger.log(Level.INFO, "Exception from getInstallStatusKeyValue: " + t, t);
				keyType = null;
			}
			if (keyType != null) {
				switch (keyType.getNKeyKind()) {
					case 99:                                                			// license is invalid
						ret = false;
						break;
					case 0:                                                			// license is valid
						ret = true;
						break;
					case 1:
					case 2:
					case 3:
					case 6:
						if (keyType.getNRemainingTerm() > 0) {             			// remaining term > 0
							ret = true;									// valid license		
						} else {											// remaining term <= 0        
							ret = false;									// invalid license     
						}
						break;
				}
			}
		} catch (Throwable t) {
			Logger logger = Logger.getLogger("com.ws.wbem.jserver");
			logger.log(Level.INFO, "Unexpected exception checking license: " + t, t);
			ret = false;
		}
		return ret;
	}

	public void stop() {
		if (null != licenseThread) {
			licenseThread.interrupt();
		}
	}
}
