/*
 * Lazily creates one process-wide instance that loads a properties file from the data directory on
 * first use, serves reads and writes from memory under the instance's lock, and writes everything
 * back only when saveProperties is called; changes not saved are lost.
 */
package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.wbem.WBEMException;

/**
 * Data the provider keeps between runs (e.g. its install date), in provider-data.properties in the
 * dat directory.
 */
public class ProviderDataProperties {

	public static final String PROVIDER_DATA_PROPERTIES = "provider-data.properties";

	/**
	 * Set only after the constructor succeeds, so a failed load leaves it null and the next call
	 * tries again.
	 */
	private static ProviderDataProperties mSingleton = null;

	/**
	 * The path is the data directory text followed directly by the file name, with no separator
	 * added.
	 */
	private final File mFile = new File(ProviderConstants.getDatDirectory() + PROVIDER_DATA_PROPERTIES);

	private final Properties mProps = new Properties();

	public static synchronized ProviderDataProperties getProviderData() throws WBEMException {
		if (null == mSingleton) {
			mSingleton = new ProviderDataProperties();
		}
		return mSingleton;
	}

	/**
	 * A missing file leaves the data empty.
	 */
	private ProviderDataProperties() throws WBEMException {
		if (mFile.exists()) {
			try (FileInputStream in = new FileInputStream(mFile)) {
				mProps.load(in);
			} catch (IOException e) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error reading " + mFile, null, e);
			}
		}
	}

	public synchronized String getProperty(String pName, String pDefault) {
		return mProps.getProperty(pName, pDefault);
	}

	public synchronized void addOrUpdateProperty(String pName, String pValue) {
		mProps.setProperty(pName, pValue);
	}

	public synchronized void saveProperties() throws WBEMException {
		// The result of mkdirs is not checked; a directory that cannot be made shows up as the
		// write's IOException.
		mFile.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(mFile)) {
			// store replaces the whole file with every property; with a null comment only its date
			// line heads it.
			mProps.store(out, null);
		} catch (IOException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error writing " + mFile, null, e);
		}
	}
}
