package com.ws.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Checks TLS cipher suite names against those this Java runtime supports.
 */
public final class CipherUtilities {

	private CipherUtilities() {
	}

	/** Null when every suite is supported, else the unsupported ones, comma separated. */
	public static String validateCiphers(String[] pCiphers) {
		List<String> supported = Arrays.asList(
				((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getSupportedCipherSuites());
		List<String> invalid = new ArrayList<String>();
		for (String cipher : pCiphers)
			if (!supported.contains(cipher))
				invalid.add(cipher);
		return invalid.isEmpty() ? null : String.join(",", invalid);
	}
}
