package com.ws.wbem.jserver;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The client protocol adapters the server offers: each ClientProtocolAdapter registered as a Java
 * service (META-INF/services), created once, by protocol name.
 */
public final class ProtocolServiceFactory {

	private static Map<String, ClientProtocolAdapter> sAdapters;

	private ProtocolServiceFactory() {
	}

	private static synchronized Map<String, ClientProtocolAdapter> adapters() {
		if (sAdapters == null) {
			sAdapters = new LinkedHashMap<String, ClientProtocolAdapter>();
			for (ClientProtocolAdapter adapter : ServiceLoader.load(ClientProtocolAdapter.class,
					ProtocolServiceFactory.class.getClassLoader()))
				sAdapters.put(adapter.getProtocolName(), adapter);
		}
		return sAdapters;
	}

	public static Enumeration<String> getProtocolList() {
		return Collections.enumeration(adapters().keySet());
	}

	/** The adapter of the protocol, or null. */
	public static ClientProtocolAdapter getProtocolAdapter(String pProtocol) {
		return adapters().get(pProtocol);
	}
}
