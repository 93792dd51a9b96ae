/*
 * Builds java.util.logging loggers that each get a size-rotated file handler under a directory
 * taken from the settings, and renders stack traces as strings for log messages.
 */
package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Loggers writing to rotating files {@code <log root>/<dir>/<base><n>.log}, one line a record;
 * the log root is the setting com.elbelio.lanvivan.log.root (default: the working directory).
 */
public class SanLogger
{
	private SanLogger(){}

	public static final String LOG_ROOT = "com.elbelio.lanvivan.log.root";
	/**
	 * Each file rotates at 10 MiB, and up to 5 generations are kept, so %g runs 0..4.
	 */
	private static final int LIMIT = 10 * 1024 * 1024;
	private static final int COUNT = 5;

	public static String getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static Logger getLogger(SanProperties properties, String name, String dir, String base)
		throws SecurityException, IOException
	{
		File directory = new File(properties.getProperty(LOG_ROOT, "."), dir);
		// Creates any missing parent directories; fails only when the path is not a directory and
		// cannot be made one.
		if ( ! directory.isDirectory() && ! directory.mkdirs() )
			throw new IOException("cannot create " + directory);
		FileHandler handler = new FileHandler(directory.getPath() + "/" + base + "%g.log", LIMIT, COUNT, true);
		handler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord r)
			{
				return String.format("%1$tF %1$tT.%1$tL %2$s [%3$s] %4$s%n", r.getMillis(), r.getLevel(),
					r.getSourceMethodName(), formatMessage(r));
			}
		});
		// Logger.getLogger returns the same logger for the same name, so each call adds one more
		// handler to it.
		Logger logger = Logger.getLogger(name);
		logger.addHandler(handler);
		return logger;
	}
}
