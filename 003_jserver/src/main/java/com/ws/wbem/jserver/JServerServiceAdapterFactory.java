/*
 * Keeps the running services in one static concurrent map by name. JServerServices registers them
 * as they start and unregisters them on close, and other code looks them up by name.
 */
package com.ws.wbem.jserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running services, by name.
 */
public final class JServerServiceAdapterFactory {

	private static final Map<String, JServerService> SERVICES = new ConcurrentHashMap<String, JServerService>();

	private JServerServiceAdapterFactory() {
	}

	/** The service registered under the name, or null. */
	public static JServerService getService(String pName) {
		return SERVICES.get(pName);
	}

	public static void register(String pName, JServerService pService) {
		SERVICES.put(pName, pService);
	}

	public static void unregister(String pName) {
		SERVICES.remove(pName);
	}

	/**
	 * Returns a copy, so callers can iterate while services register or unregister.
	 */
	static List<JServerService> getServices() {
		return new ArrayList<JServerService>(SERVICES.values());
	}
}
