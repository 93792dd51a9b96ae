/*
 * Builds one shared JServer per JVM on the first call to get(): it wipes the base directory,
 * writes a properties file, and constructs the server. Static helpers build interop paths, keys
 * and classes, and drain iterators into lists.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;

/**
 * The one server the tests share (providers keep the first repository of the JVM): a fresh
 * repository from the shipped MOF, the AllowAll security plug-in and no services, reached through
 * the WBEMServer operations.
 */
final class TestServer {

	/**
	 * getSubject returns a new, empty Subject on every call, and the host and user name are
	 * constants.
	 */
	static final WBEMServerAuthentication AUTH = new WBEMServerAuthentication() {
		public Subject getSubject() {
			return new Subject();
		}

		public String getHost() {
			return "127.0.0.1:50000";
		}

		public String getUserName() {
			return "tester";
		}
	};

	/**
	 * Stays null until the first get(), then holds the same server for every later call.
	 */
	private static WBEMServer sServer;

	private TestServer() {
	}

	/**
	 * synchronized, so two tests calling at the same time cannot build two servers.
	 */
	static synchronized WBEMServer get() throws Exception {
		if (sServer == null) {
			Path base = Path.of(JServerProperties.getBasedir());
			if (Files.exists(base))
				try (Stream<Path> files = Files.walk(base)) {
					// Reverse order puts children before their parents, so files are deleted
					// before their directories; failed deletes are ignored.
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			Path props = Files.createDirectories(Path.of(JServerProperties.getPropertiesDirectory()));
			// An empty Services value goes in alongside the security plug-in.
			Files.writeString(props.resolve(JServerProperties.FILE_NAME),
					"SecurityPlugin=com.ws.wbem.jserver.soma.AllowAllAuthService\nServices=\n");
			// The server is constructed only after the properties file is in place.
			sServer = new JServer(new JServerProperties());
		}
		return sServer;
	}

	static CIMObjectPath path(String pClass, CIMProperty<?>... pKeys) {
		// Scheme, host and port are null; without pKeys the path has no keys.
		return new CIMObjectPath(null, null, null, "interop", pClass, pKeys);
	}

	static CIMProperty<String> key(String pName, String pValue) {
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, true);
	}

	/** A class with the given superclass, class qualifiers and local properties. */
	static CIMClass cimClass(String pName, String pSuper, CIMQualifier<?>[] pQualifiers, CIMClassProperty<?>... pProps) {
		// The class gets no methods, and both trailing flags are false.
		return new CIMClass(path(pName), pSuper, pQualifiers, pProps, new CIMMethod<?>[0], false, false);
	}

	static <E> List<E> list(CloseableIterator<E> pIterator) {
		List<E> list = new ArrayList<E>();
		// Drains what remains of the iterator without closing it.
		pIterator.forEachRemaining(list::add);
		return list;
	}
}
