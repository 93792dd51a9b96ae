/*
 * Routes the com.ws.wbem.jserver logger to a rotating, appending FileHandler built from
 * JServerTraceProperties. initTrace first closes the handler it opened before, then opens a new
 * one and turns off the parent handlers. close removes that handler and turns the parent handlers
 * back on. sHandler holds the one handler this class owns.
 */
package com.ws.wbem.jserver;

import com.ws.logging.FailSafeLog;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

/**
 * Sends the server's log (logger com.ws.wbem.jserver) to the trace files of JServerTraceProperties.
 */
public final class JServerTrace {

	private static final Logger LOGGER = Logger.getLogger("com.ws.wbem.jserver");

	private static Handler sHandler;

	private JServerTrace() {
	}

	/** (Re)opens the trace with the current settings. */
	public static synchronized void initTrace() {
		// Dropping the previous handler first keeps repeated calls from stacking file handlers on
		// the logger.
		close();
		LOGGER.setLevel(JServerTraceProperties.getLogLevel());
		try {
			File dir = new File(JServerTraceProperties.getLogFileDirectory());
			dir.mkdirs();
			// A non-numeric size or count throws here and is reported through FailSafeLog; the
			// logger then keeps its parent handlers.
			FileHandler handler = new FileHandler(
					new File(dir, JServerTraceProperties.getLogFileName()).getPath(),
					Integer.parseInt(JServerTraceProperties.getMaxLogFileSize()),
					Integer.parseInt(JServerTraceProperties.getNumberOfLogs()), true);
			handler.setFormatter("xml".equalsIgnoreCase(JServerTraceProperties.getLogFormat())
					? new XMLFormatter() : new SimpleFormatter());
			LOGGER.addHandler(handler);
			LOGGER.setUseParentHandlers(false);
			sHandler = handler;
		} catch (Exception e) {
			FailSafeLog.failSafe("Cannot open the trace file", e);
		}
	}

	public static synchronized void close() {
		if (sHandler != null) {
			LOGGER.removeHandler(sHandler);
			LOGGER.setUseParentHandlers(true);
			sHandler.close();
			sHandler = null;
		}
	}
}
