package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;

import java.util.ServiceLoader;

/**
 * Settings derived from the server's setup.
 */
public final class JServerSettings {

	private static JWBEMServerProtocolData sEmbeddedData;

	private static boolean sLooked;

	private JServerSettings() {
	}

	/** Whether a host embeds the server (it then supplies the protocols). */
	public static boolean isEmbedded() {
		return getEmbeddedData() != null;
	}

	/**
	 * The protocols of the embedding host: the JWBEMServerProtocolData it registers as a Java service
	 * (META-INF/services); null when the server runs on its own.
	 */
	public static synchronized JWBEMServerProtocolData getEmbeddedData() {
		if (!sLooked) {
			sEmbeddedData = ServiceLoader.load(JWBEMServerProtocolData.class,
					JServerSettings.class.getClassLoader()).findFirst().orElse(null);
			sLooked = true;
		}
		return sEmbeddedData;
	}

	/** Gives a WS_ class name the configured schema prefix (SchemaName); other names are kept. */
	public static String replaceSchemaClassName(String pClassName) {
		return pClassName != null && pClassName.startsWith("WS_")
				? JServerProperties.getSchemaName() + pClassName.substring(2) : pClassName;
	}
}
