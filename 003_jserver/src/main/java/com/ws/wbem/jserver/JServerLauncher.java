package com.ws.wbem.jserver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the server: reads the settings (see JServerProperties) and runs it until the JVM stops,
 * whose shutdown hook closes it. The server runs in a JServerClassLoader over the class path, so
 * that library paths can be added to it while it runs.
 */
public final class JServerLauncher {

	private JServerLauncher() {
	}

	public static void main(String[] pArgs) throws Exception {
		if (!(JServerLauncher.class.getClassLoader() instanceof JServerClassLoader)) {
			List<URL> urls = new ArrayList<URL>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
				urls.add(new File(entry).toURI().toURL());
			JServerClassLoader loader = new JServerClassLoader(urls.toArray(new URL[urls.size()]),
					JServerLauncher.class.getClassLoader());
			Thread.currentThread().setContextClassLoader(loader);
			loader.loadClass(JServerLauncher.class.getName()).getMethod("main", String[].class)
					.invoke(null, (Object) pArgs);
			return;
		}
		new JServer(new JServerProperties());
		new CountDownLatch(1).await();
	}
}
