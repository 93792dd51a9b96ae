package com.ws.wbem.jserver;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader the launcher runs the server in, so that library paths can be added while it
 * runs (WS_WBEMServerLibraryPath). It loads classes from its own URLs before asking its parent, so
 * that the server's classes are its own; only this class comes from the parent, so that the server
 * sees its loader as a JServerClassLoader.
 */
public class JServerClassLoader extends URLClassLoader {

	public JServerClassLoader(URL[] pURLs, ClassLoader pParent) {
		super(pURLs, pParent);
	}

	public void addToClassPath(String pURL) throws MalformedURLException {
		addURL(new URL(pURL));
	}

	@Override
	protected Class<?> loadClass(String pName, boolean pResolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(pName)) {
			Class<?> c = findLoadedClass(pName);
			if (c == null && !pName.equals(JServerClassLoader.class.getName())) {
				try {
					c = findClass(pName);
				} catch (ClassNotFoundException e) {
					// not in this loader's URLs: the parent's
				}
			}
			return c != null ? c : super.loadClass(pName, pResolve);
		}
	}
}
