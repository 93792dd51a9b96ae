package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The provider settings, read from provider.properties in the configuration directory.
 */
public class ProviderProperties {

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.ProviderLoggerName);

	private static Properties mProps = null;

	/**
	 * (Re)reads the settings file.
	 * 
	 * @return true when the file was read
	 */
	public static synchronized boolean start(ProviderHandle pHandle) {
		mProps = new Properties();
		File file = new File(ProviderConstants.getConfigDirectory() + ProviderConstants.PROVIDER_PROPERTIES);
		try (FileInputStream in = new FileInputStream(file)) {
			mProps.load(in);
			return true;
		} catch (IOException e) {
			mLogger.log(Level.SEVERE, "Unable to read " + file.getAbsolutePath(), e);
			return false;
		}
	}

	private static synchronized String getValue(String pName) {
		if (null == mProps) {
			start(null);
		}
		String ret = mProps.getProperty(pName);
		return null == ret ? null : ret.trim();
	}

	private static String getRequired(String pName) throws WBEMException {
		String ret = getValue(pName);
		if (null == ret || ret.isEmpty()) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, pName + " is not set in "
					+ ProviderConstants.PROVIDER_PROPERTIES);
		}
		return ret;
	}

	private static boolean getBoolean(String pName) throws WBEMException {
		String value = getRequired(pName);
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, pName + " is not true or false: " + value);
		}
		return Boolean.parseBoolean(value);
	}

	private static int getInt(String pName, int pDefault) {
		String value = getValue(pName);
		if (null != value) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mLogger.log(Level.WARNING, "{0} is not a number: {1}, using {2}", new Object[] { pName, value, pDefault });
			}
		}
		return pDefault;
	}

	/**
	 * Embedded: the provider manages the one array it runs with and checks users and the licence
	 * against it. Only an explicit "false" turns it off.
	 */
	public static boolean isEmbedded() {
		String value = getValue("Embedded");
		if (null == value) {
			mLogger.warning("Embedded is not set, running embedded");
		}
		return !"false".equalsIgnoreCase(value);
	}

	public static boolean isHttpEnabled() throws WBEMException {
		return getBoolean("HttpEnabled");
	}

	/**
	 * @return true when the caches are persisted on disk
	 */
	public static boolean getCacheCreation() throws WBEMException {
		return getBoolean("CacheCreation");
	}

	/**
	 * @return minutes a finished job is kept
	 */
	public static long getJobWaitB4Delete() {
		return getInt("JobWaitB4Delete", 15);
	}

	/**
	 * @return seconds between two checks of the array configuration versions
	 */
	public static int getVersionCheckIntervalSeconds() {
		return getInt("VersionCheckIntervalSeconds", 30);
	}

	/**
	 * @return seconds to wait for a resource (e.g. the device settings) before trying again
	 */
	public static int getLockWaitTime() {
		return getInt("LockWaitTime", 60);
	}

	/**
	 * @return seconds between two licence checks while the licence is not valid
	 */
	public static int getLicenseCheckIntervalSeconds() throws WBEMException {
		String value = getRequired("LicenseCheckIntervalSeconds");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "LicenseCheckIntervalSeconds is not a number: "
					+ value, null, e);
		}
	}
}
