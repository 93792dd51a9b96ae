package com.ws.logging;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports a failure on standard error, where it is seen even when the server's trace is not set up
 * (or is what failed), and to the server's logger.
 */
public final class FailSafeLog {

	private FailSafeLog() {
	}

	public static void failSafe(Throwable pThrown) {
		write(String.valueOf(pThrown), pThrown);
	}

	public static void failSafe(String pMessage, Throwable pThrown) {
		write(pMessage, pThrown);
	}

	/** The message is a MessageFormat pattern filled with the parameters. */
	public static void failSafe(String pMessage, Object[] pParameters) {
		write(pParameters == null ? pMessage : MessageFormat.format(pMessage, pParameters), null);
	}

	private static synchronized void write(String pMessage, Throwable pThrown) {
		System.err.println(new Date() + " " + pMessage);
		if (pThrown != null)
			pThrown.printStackTrace();
		Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE, pMessage, pThrown);
	}
}
