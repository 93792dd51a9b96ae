package com.ws.wbem.jserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so that pools do not keep the JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final ThreadFactory mFactory = Executors.defaultThreadFactory();

	@Override
	public Thread newThread(Runnable pRunnable) {
		Thread thread = mFactory.newThread(pRunnable);
		thread.setDaemon(true);
		return thread;
	}
}
