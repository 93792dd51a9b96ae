package com.elbelio.lanvivan.rmi.server;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.server.functions.JNIFunctions;
import com.elbelio.lanvivan.rmi.server.managers.SanAuditLogManager;
import com.elbelio.lanvivan.rmi.server.managers.SanAuthenticationManager;
import com.elbelio.lanvivan.rmi.server.managers.SanResourcelockManager;
import com.elbelio.lanvivan.util.SanLogger;
import com.elbelio.lanvivan.util.SanProperties;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import stubs.array.SimulatedArray;
import stubs.array.UxFunctions;

/**
 *	<P>
 *	The RMI server: {@code SanRmiServer [settings file]} (default san_rmi_server.properties) loads the
 *	settings, opens the logs, loads the API definitions and the array, starts the managers and binds
 *	the remote object in a registry on the loopback address, with the simulated array also its Ux API
 *	(UxFunctions), then serves until SANstopServer.
 *	</P>
 *	Settings: com.elbelio.lanvivan.rmi.port (registry, 1099), com.elbelio.lanvivan.rmi.objectport
 *	(0: any), com.elbelio.lanvivan.rmi.name (SanRemote), com.elbelio.lanvivan.rmi.uxname (UxRemote),
 *	com.elbelio.lanvivan.array.seed (the array's seed file; empty: the shipped one),
 *	com.elbelio.lanvivan.define.debug, com.elbelio.lanvivan.log.root.
 */
public class SanRmiServer
{
	private SanRmiServer(){}

	public static final String SETTINGS = "san_rmi_server.properties";
	public static final String LOOPBACK = "127.0.0.1";

	private static final Logger logger = Logger.getLogger(SanRmiServer.class.getPackageName());
	private static SanProperties settingProperties = new SanProperties();
	private static SanData generalParameter;
	private static SanRemoteObject remoteObject;
	private static UxFunctions uxObject;
	private static SanAuthenticationManager authenticationManager;
	private static SanAuditLogManager auditLogManager;
	private static SanResourcelockManager resourcelockManager;
	private static Registry registry;
	private static final CountDownLatch stopped = new CountDownLatch(1);

	/** Server sockets of the registry and the remote object listen on the loopback address only. */
	private static final RMIServerSocketFactory LOOPBACK_SOCKETS =
		port -> new ServerSocket(port, 0, InetAddress.getByName(LOOPBACK));

	/** A start that fails ends the process (the remote object it may have exported would keep it running). */
	public static void main(String[] args) throws Exception
	{
		try {
			start(args);
		} catch ( Exception e ) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void start(String[] args) throws Exception
	{
		settingProperties = new SanProperties(new File(args.length > 0 ? args[0] : SETTINGS));
		System.setProperty("java.rmi.server.hostname", LOOPBACK);
		SanLogger.getLogger(settingProperties, logger.getName(), "log", "rmi");
		logger.info("start");

		String seed = settingProperties.getProperty("com.elbelio.lanvivan.array.seed", "");
		SimulatedArray array = SimulatedArray.load(seed.isEmpty() ? null : new File(seed));
		generalParameter = new SanData("GeneralParameter", "GeneralParameter");
		SanObject accountInfo = generalParameter.newObj("AccountInfo");
		accountInfo.putInt("SsoOption", 0);
		accountInfo.putBoolean("ModelKV", false);
		accountInfo.putLong("ResourcelockId", SanResourcelockManager.NO_LOCK);
		synchronized ( array.getModel() ) {
			generalParameter.putMember("StorageInfo", array.getModel().getObj("StorageInfo").clone());
		}

		boolean debug = Boolean.valueOf(settingProperties.getProperty("com.elbelio.lanvivan.define.debug"));
		boolean nativeLoaded = nativeLibrariesFound() && JNIFunctions.initialize();
		remoteObject = new SanRemoteObject(nativeLoaded, debug);
		authenticationManager = new SanAuthenticationManager();
		authenticationManager.initialize();
		auditLogManager = new SanAuditLogManager();
		auditLogManager.initialize();
		resourcelockManager = new SanResourcelockManager();

		int objectPort = Integer.parseInt(settingProperties.getProperty("com.elbelio.lanvivan.rmi.objectport", "0"));
		SanRemote stub = (SanRemote)UnicastRemoteObject.exportObject(remoteObject, objectPort, null, LOOPBACK_SOCKETS);
		registry = LocateRegistry.createRegistry(
			Integer.parseInt(settingProperties.getProperty("com.elbelio.lanvivan.rmi.port", "1099")),
			null, LOOPBACK_SOCKETS);
		registry.rebind(settingProperties.getProperty("com.elbelio.lanvivan.rmi.name", "SanRemote"), stub);
		if ( ! nativeLoaded ) {
			uxObject = new UxFunctions(array);
			registry.rebind(settingProperties.getProperty("com.elbelio.lanvivan.rmi.uxname", "UxRemote"),
				UnicastRemoteObject.exportObject(uxObject, objectPort, null, LOOPBACK_SOCKETS));
		}
		logger.info("ready");

		stopped.await();
		logger.info("end");
	}

	/** JNIFunctions retries its libraries for minutes: it is only called when they are on java.library.path. */
	private static boolean nativeLibrariesFound()
	{
		for ( String lib : new String[]{"SanDataAccessor", "NativeMAINFunctions"} ) {
			boolean found = false;
			for ( String dir : System.getProperty("java.library.path", "").split(File.pathSeparator) )
				found |= new File(dir, System.mapLibraryName(lib)).isFile();
			if ( ! found ) return false;
		}
		return true;
	}

	/** Ends the server once the calls in progress, the stopServer call among them, have answered. */
	public static void stopServer()
	{
		new Thread(() -> {
			try {
				while ( ! UnicastRemoteObject.unexportObject(remoteObject, false) ) Thread.sleep(100);
				if ( uxObject != null ) UnicastRemoteObject.unexportObject(uxObject, true);
				UnicastRemoteObject.unexportObject(registry, true);
			} catch ( Exception e ) {
				logger.warning(SanLogger.getStackTrace(e));
			}
			stopped.countDown();
		}).start();
	}

	public static Logger getLogger()
	{
		return logger;
	}

	public static SanProperties getSettingProperties()
	{
		return settingProperties;
	}

	public static SanData getGeneralParameter()
	{
		return generalParameter;
	}

	public static SanRemoteObject getRemoteObject()
	{
		return remoteObject;
	}

	public static SanAuthenticationManager getAuthenticationManager()
	{
		return authenticationManager;
	}

	public static SanAuditLogManager getAuditLogManager()
	{
		return auditLogManager;
	}

	public static SanResourcelockManager getResourcelockManager()
	{
		return resourcelockManager;
	}
}
