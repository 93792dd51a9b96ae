package com.elbelio.lanvivan.rmi.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;

/** The RMI server started through its main in its own process, with settings written to dir, on a free loopback port. */
class ServerProcess
{
	final Process process;
	final int port;

	ServerProcess(Path dir, String settings) throws Exception
	{
		try ( ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")) ) {
			port = socket.getLocalPort();
		}
		Path file = dir.resolve("settings.properties");
		Files.writeString(file, "com.elbelio.lanvivan.rmi.port=" + port + "\ncom.elbelio.lanvivan.log.root=" + dir + "\n" + settings);
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			SanRmiServer.class.getName(), file.toString())
			.redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
	}

	/** The object bound to name, once the server has bound it. */
	@SuppressWarnings("unchecked")
	<T extends Remote> T lookup(String name) throws Exception
	{
		for ( int i = 0; ; i++ ) {
			try {
				return (T)LocateRegistry.getRegistry("127.0.0.1", port).lookup(name);
			} catch ( Exception e ) {
				if ( i == 300 || ! process.isAlive() ) throw e;
				Thread.sleep(100);
			}
		}
	}
}
