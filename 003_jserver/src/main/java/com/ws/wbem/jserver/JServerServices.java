/*
 * Reads the Services setting as comma-separated name=class pairs and creates each class with its
 * no-argument constructor. It registers each service in JServerServiceAdapterFactory before
 * calling initialize, and records its name for close. close and getEventServices both work from
 * that shared registry, so a service is found by name there rather than held here.
 */
package com.ws.wbem.jserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the services of the Services setting, in order, registering each under its name, and
 * closes them in reverse order.
 */
class JServerServices {

	private final List<String> mNames = new ArrayList<String>();

	private Logger mLogger;

	void initialize(WBEMServer pServer, ProviderClient pClient, Logger pLogger) throws Exception {
		mLogger = pLogger;
		for (String entry : JServerProperties.getServices().split(",")) {
			int eq = entry.indexOf('=');
			// Skips entries with no '=', such as the empty piece after a trailing comma.
			if (eq < 0)
				continue;
			String name = entry.substring(0, eq).trim();
			JServerService service = (JServerService) Class.forName(entry.substring(eq + 1).trim(), true,
					getClass().getClassLoader()).getDeclaredConstructor().newInstance();
			JServerServiceAdapterFactory.register(name, service);
			// Adds each name at the front, so close walks them last-started first; for example,
			// Classpath then OMA gives [OMA, Classpath].
			mNames.add(0, name);
			pLogger.log(Level.INFO, "Starting service {0}", name);
			service.initialize(pServer, pClient, pLogger);
		}
	}

	void close() {
		for (String name : mNames) {
			JServerService service = JServerServiceAdapterFactory.getService(name);
			// Unregisters before closing, and only logs a failing close, so the services after it
			// still close.
			JServerServiceAdapterFactory.unregister(name);
			try {
				if (service != null)
					service.close();
			} catch (Exception e) {
				mLogger.log(Level.WARNING, "Exception closing service " + name, e);
			}
		}
		mNames.clear();
	}

	/** The running services that deliver indications. */
	JServerEventService[] getEventServices() {
		List<JServerEventService> list = new ArrayList<JServerEventService>();
		for (JServerService service : JServerServiceAdapterFactory.getServices())
			if (service instanceof JServerEventService)
				list.add((JServerEventService) service);
		return list.toArray(new JServerEventService[list.size()]);
	}
}
