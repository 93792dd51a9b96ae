package com.ws.wbem.jserver;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

/**
 * The trace settings, kept in the server's settings file (see JServerProperties).
 */
public class JServerTraceProperties {

	/** Reads the settings file if it is not read yet. */
	public JServerTraceProperties() {
		JServerProperties.properties();
	}

	/** Writes the settings back to the file. */
	public void store() throws IOException {
		JServerProperties.store();
	}

	private static void set(String pKey, String pValue) {
		JServerProperties.properties().setProperty(pKey, pValue);
	}

	public static Level getLogLevel() {
		return Level.parse(JServerProperties.get("LogLevel", "INFO"));
	}

	public static void setLogLevel(Level pLevel) {
		set("LogLevel", pLevel.getName());
	}

	/** "text" or "xml". */
	public static String getLogFormat() {
		return JServerProperties.get("LogFormat", "text");
	}

	public static void setLogFormat(String pFormat) {
		set("LogFormat", pFormat);
	}

	public static String getLogFileDirectory() {
		return JServerProperties.get("LogFileDirectory",
				new File(JServerProperties.getBasedir(), "logs").getPath());
	}

	public static void setLogFileDirectoy(String pDirectory) {
		set("LogFileDirectory", pDirectory);
	}

	/** A java.util.logging.FileHandler pattern (%g is the file's number). */
	public static String getLogFileName() {
		return JServerProperties.get("LogFileName", "jserver%g.log");
	}

	public static void setLogFileName(String pName) {
		set("LogFileName", pName);
	}

	/** Bytes per file. */
	public static String getMaxLogFileSize() {
		return JServerProperties.get("MaxLogFileSize", "10000000");
	}

	public static void setMaxLogFileSize(String pSize) {
		set("MaxLogFileSize", pSize);
	}

	public static String getNumberOfLogs() {
		return JServerProperties.get("NumberOfLogs", "5");
	}

	public static void setNumberOfLogs(String pNumber) {
		set("NumberOfLogs", pNumber);
	}
}
