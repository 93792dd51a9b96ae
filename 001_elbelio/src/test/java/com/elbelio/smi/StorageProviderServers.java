package com.elbelio.smi;

import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.ws.wbem.jserver.JServerLauncher;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

/**
 * The two programs started the way their users start them, each in a JVM of its own on the test
 * class path: the RMI server with the simulated array, then the CIM server with the storage provider
 * (its security plug-in and service), whose configuration directory is a copy of the shipped conf/
 * pointing at that RMI server. Requests go over CIM-XML as the array's storage user.
 */
class StorageProviderServers implements AutoCloseable {

	static final String SETTINGS = "SecurityPlugin=com.elbelio.jserver.soma.HitachiAuthService\n"
			+ "Services=Classpath=com.ws.wbem.jserver.services.JServerClasspathService,"
			+ "OMA=com.ws.wbem.jserver.services.ObjectManagerAdapterService,"
			+ "HitachiCacheMangerService=com.elbelio.smi.cache.HitachiCacheMangerService\n";

	final Path dir;

	private final List<Process> processes = new ArrayList<Process>();

	StorageProviderServers(Path pDir) {
		this.dir = pDir;
	}

	@Override
	public void close() throws InterruptedException {
		for (int i = processes.size() - 1; i >= 0; i--) {
			processes.get(i).destroy();
			processes.get(i).waitFor();
		}
	}

	/** RMI server settings that load a copy of the shipped seed whose licence has a remaining term. */
	String validLicenceSeed() throws Exception {
		String seed;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("stubs/array/seed.json")) {
			seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Files.writeString(dir.resolve("seed.json"), seed.replace("\"RemainingTerm\": 0", "\"RemainingTerm\": 30"));
		return "com.elbelio.lanvivan.array.seed=" + dir.resolve("seed.json") + "\n";
	}

	/** Waits until the provider answers (it refuses requests until it has found a valid licence). */
	List<CIMInstance> enumerateWhenServing(WBEMClient pClient, String pClassName) throws Exception {
		for (long end = System.currentTimeMillis() + 120000;;) {
			try {
				return list(pClient.enumerateInstances(path(pClassName), true, false, false, null));
			} catch (WBEMException e) {
				if (WBEMException.CIM_ERR_ACCESS_DENIED != e.getID() || System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Starts the RMI server with the given settings, then the CIM server with the storage provider
	 * and the given settings added to its own, and returns a client of the latter once it takes connections.
	 */
	WBEMClient start(String pRmiSettings, String pCimSettings) throws Exception {
		int rmiPort = freePort();
		Files.writeString(dir.resolve("rmi.properties"), "com.elbelio.lanvivan.rmi.port=" + rmiPort
				+ "\ncom.elbelio.lanvivan.log.root=" + dir + "\n" + pRmiSettings);
		java(new File("../002_server"), "rmi.out", SanRmiServer.class.getName(), dir.resolve("rmi.properties").toString());
		for (int i = 0;; i++) {
			try {
				LocateRegistry.getRegistry("127.0.0.1", rmiPort).lookup("UxRemote");
				break;
			} catch (Exception e) {
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
		}
		Path conf = Files.createDirectories(dir.resolve("conf"));
		for (File f : new File("conf").listFiles())
			Files.copy(f.toPath(), conf.resolve(f.getName()));
		Files.writeString(conf.resolve("device.properties"),
				Files.readString(conf.resolve("device.properties")).replace("Port=1099", "Port=" + rmiPort));
		Path base = dir.resolve("jserver/base");
		Path props = Files.createDirectories(base.resolve("properties"));
		Files.writeString(props.resolve("jserver.properties"), SETTINGS + pCimSettings);
		int port = freePort();
		Files.writeString(props.resolve("tcppe.properties"), "cim-xml.http.portnumber=" + port
				+ "\ncim-xml.http.ipaddress=127.0.0.1\ncim-xml.http.exclusive=true\n");
		// as the README starts it: the options let ehcache size what the provider caches
		Process cimom = java(new File("."), "jserver.out", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.math=ALL-UNNAMED",
				"-Dcom.ws.wbem.jserver.basedir=" + base, "-Dcom.ws.jserver.basedir=" + base, JServerLauncher.class.getName());
		for (long end = System.currentTimeMillis() + 60000;;) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (Exception e) {
				if (!cimom.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("The CIM server did not start: "
							+ Files.readString(dir.resolve("jserver.out")));
				Thread.sleep(200);
			}
		}
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal("sysadmin"));
		subject.getPrivateCredentials().add(new PasswordCredential("sysadmin-pass"));
		WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
		client.initialize(new CIMObjectPath("http", "127.0.0.1", String.valueOf(port), null, null, null), subject, null);
		return client;
	}

	private Process java(File pDirectory, String pOut, String... pArgs) throws Exception {
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
				.toString(), "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		command.addAll(List.of(pArgs));
		Process p = new ProcessBuilder(command).directory(pDirectory).redirectErrorStream(true)
				.redirectOutput(dir.resolve(pOut).toFile()).start();
		processes.add(p);
		return p;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	static CIMObjectPath path(String pClassName) {
		return new CIMObjectPath(null, null, null, "root/smis", pClassName, null);
	}

	static List<CIMInstance> list(CloseableIterator<CIMInstance> pIter) throws WBEMException {
		List<CIMInstance> list = new ArrayList<CIMInstance>();
		while (pIter.hasNext())
			list.add(pIter.next());
		pIter.close();
		return list;
	}
}
