package com.ws.wbem.jserver;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader the launcher runs the server in, so that library paths can be added while it
 * runs (WS_WBEMServerLibraryPath).
 */
public class JServerClassLoader extends URLClassLoader {

	public JServerClassLoader(URL[] pURLs, ClassLoader pParent) {
		super(pURLs, pParent);
	}

	public void addToClassPath(String pURL) throws MalformedURLException {
		addURL(new URL(pURL));
	}
}
