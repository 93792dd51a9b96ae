package com.ws.wbem.jserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The server's settings, read from jserver.properties in the properties directory. That directory
 * is the system property com.ws.wbem.jserver.properties, else "properties" under the base
 * directory, which is the system property com.ws.wbem.jserver.basedir, else the working directory.
 * A setting missing from the file (or a missing file) takes its default; an empty one stays empty.
 */
public class JServerProperties {

	static final String FILE_NAME = "jserver.properties";

	private static Properties sProperties;

	private static String sInstallDate;

	private static String sServerHost;

	/** Reads the settings file (again). */
	public JServerProperties() throws IOException {
		load();
	}

	private static synchronized Properties load() throws IOException {
		Properties p = new Properties();
		File file = new File(getPropertiesDirectory(), FILE_NAME);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		}
		sProperties = p;
		return p;
	}

	static synchronized Properties properties() {
		if (sProperties == null) {
			try {
				load();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + FILE_NAME, e);
			}
		}
		return sProperties;
	}

	static String get(String pKey, String pDefault) {
		String value = properties().getProperty(pKey);
		return value == null ? pDefault : value.trim();
	}

	/** Writes the settings back to the file. */
	static synchronized void store() throws IOException {
		File dir = new File(getPropertiesDirectory());
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, FILE_NAME))) {
			properties().store(out, "J WBEM Server settings");
		}
	}

	public static String getBasedir() {
		return System.getProperty("com.ws.wbem.jserver.basedir", System.getProperty("user.dir"));
	}

	public static String getPropertiesDirectory() {
		return System.getProperty("com.ws.wbem.jserver.properties",
				new File(getBasedir(), "properties").getPath());
	}

	public static String getRepositoryDirectory() {
		return get("RepositoryDirectory", new File(getBasedir(), "repository").getPath());
	}

	/** The class of the repository (a CIMRepository). */
	public static String getRepositoryAdapter() {
		return get("RepositoryAdapter", "org.wbemservices.wbem.repository.PSRlogImpl");
	}

	/** The class of the security plug-in (an AuthService). */
	public static String getSecurityPlugin() {
		return get("SecurityPlugin", "com.ws.wbem.jserver.soma.JServerAuthService");
	}

	/** The PAM service that checks passwords for soma.pam.PAMAuthService. */
	public static String getPAMService() {
		return get("PAMService", "login");
	}

	public static String getMaxNumberRequestThreads() {
		return get("MaxNumberRequestThreads", "100");
	}

	public static int getMaxObjectsPerNonPullRequest() {
		return Integer.parseInt(get("MaxObjectsPerNonPullRequest", "1000"));
	}

	/** The class of the providers' ThreadFactory; none means daemon threads. */
	public static String getProviderThreadFactory() {
		return get("ProviderThreadFactory", null);
	}

	public static String getNumberProviderThreads() {
		return get("NumberProviderThreads", "10");
	}

	public static String getInteropNamespace() {
		return get("InteropNamespace", "interop");
	}

	/** The SystemName of the server's elements; by default this machine's host name. */
	public static synchronized String getServerHost() {
		if (sServerHost == null) {
			try {
				sServerHost = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				sServerHost = "localhost";
			}
		}
		return get("ServerHost", sServerHost);
	}

	/** The prefix of the server's own classes (WS_...) and of its account names. */
	public static String getSchemaName() {
		return get("SchemaName", "WS");
	}

	/** The InstallDate given to instances that have none (CIM datetime); none by default. */
	public static synchronized String getInstallDate() {
		return sInstallDate != null ? sInstallDate : get("InstallDate", null);
	}

	/** Sets the InstallDate for this run. */
	public static synchronized void setInstallDate(String pInstallDate) {
		sInstallDate = pInstallDate;
	}

	public static String getOMCAPropertiesFile() {
		return get("OMCAPropertiesFile", null);
	}

	/** The services started with the server: name=class, comma separated, started in that order. */
	static String getServices() {
		return get("Services", "Classpath=com.ws.wbem.jserver.services.JServerClasspathService,"
				+ "OMA=com.ws.wbem.jserver.services.ObjectManagerAdapterService");
	}
}
