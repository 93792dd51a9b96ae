package com.ws.wbem.jserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

/**
 * A server started the way its users start it: JServerLauncher in a child JVM on the test class
 * path, in a fresh base directory whose jserver.properties holds the given settings and whose
 * tcppe.properties moves the CIM-XML http endpoint to a free loopback port. Closing it stops the
 * JVM, whose shutdown hook closes the server.
 */
public final class LauncherProcess implements AutoCloseable {

	private final Process mProcess;

	private final Path mBase;

	private final int mPort;

	private LauncherProcess(Process pProcess, Path pBase, int pPort) {
		this.mProcess = pProcess;
		this.mBase = pBase;
		this.mPort = pPort;
	}

	/** Starts the launcher and waits until its CIM-XML port answers. */
	public static LauncherProcess start(String pSettings) throws Exception {
		Path base = Files.createTempDirectory(Path.of("target"), "launcher-").toAbsolutePath();
		Path props = Files.createDirectories(base.resolve("properties"));
		Files.writeString(props.resolve(JServerProperties.FILE_NAME), pSettings);
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Files.writeString(props.resolve("tcppe.properties"), "cim-xml.http.portnumber=" + port
				+ "\ncim-xml.http.ipaddress=127.0.0.1\ncim-xml.http.exclusive=true\n");
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dcom.ws.wbem.jserver.basedir=" + base,
				JServerLauncher.class.getName()).redirectErrorStream(true)
				.redirectOutput(base.resolve("launcher.out").toFile()).start();
		LauncherProcess server = new LauncherProcess(process, base, port);
		for (long end = System.currentTimeMillis() + 60000; !server.answers();) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				server.close();
				throw new IllegalStateException("The server did not start: " + Files.readString(base.resolve("launcher.out")));
			}
			Thread.sleep(200);
		}
		return server;
	}

	private boolean answers() {
		return answers(this.mPort);
	}

	/** Whether a port of 127.0.0.1 takes connections. */
	public static boolean answers(int pPort) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), pPort)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int getPort() {
		return this.mPort;
	}

	public Path getBaseDirectory() {
		return this.mBase;
	}

	/** The served JSR48 CIM-XML client, connected with the given credentials. */
	public WBEMClient client(String pUser, String pPassword) throws Exception {
		return client(this.mPort, pUser, pPassword);
	}

	/** The served JSR48 CIM-XML client, connected to a port of 127.0.0.1 with the given credentials. */
	public static WBEMClient client(int pPort, String pUser, String pPassword) throws Exception {
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(pUser));
		subject.getPrivateCredentials().add(new PasswordCredential(pPassword));
		WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
		client.initialize(new CIMObjectPath("http", "127.0.0.1", String.valueOf(pPort), null, null, null), subject,
				null);
		return client;
	}

	/**
	 * A CIM-XML request holding the given call (an IMETHODCALL or METHODCALL element), sent as it is,
	 * with the Basic credentials "user:password" (null: none).
	 */
	public HttpResponse<String> post(String pMethod, String pCall, String pCredentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.mPort + "/cimom"))
				.header("Content-Type", "application/xml; charset=\"utf-8\"").header("CIMOperation", "MethodCall")
				.header("CIMMethod", pMethod).header("CIMObject", "interop")
				.POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"1\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ>"
						+ pCall + "</SIMPLEREQ></MESSAGE></CIM>"));
		if (pCredentials != null)
			request.header("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(pCredentials.getBytes(StandardCharsets.UTF_8)));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Override
	public void close() throws InterruptedException {
		this.mProcess.destroy();
		this.mProcess.waitFor();
	}
}
