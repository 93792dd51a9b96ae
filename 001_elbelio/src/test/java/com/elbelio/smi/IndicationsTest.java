/*
 * Runs one long end-to-end scenario. It opens a CIM-XML listener on a free loopback port, starts
 * the servers and waits for the status service to report Ready, then registers filters,
 * destinations and subscriptions built by subscribe, keys and key. The change method pushes volume
 * changes through the array's remote interface in one committed transaction, and assertVolume
 * checks each indication taken from the queue that the listener callback fills. Subscriptions are
 * deleted partway through to show that later changes go unreported, and the finally block always
 * removes the listener.
 */
package com.elbelio.smi;

import static com.elbelio.smi.StorageProviderServers.list;
import static com.elbelio.smi.StorageProviderServers.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;
import javax.wbem.listener.WBEMListener;
import javax.wbem.listener.WBEMListenerFactory;

import lanvivan.common.Robj_interface_AOUAddVvolData;
import lanvivan.common.Robj_interface_AOUsetAddVvol_IN;
import lanvivan.common.Robj_interface_EXDPGOperation;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.UxRemote;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage provider's indications and status over CIM-XML against the two started programs (see
 * StorageProviderServers): a client subscribes in the interop namespace to life-cycle indications of
 * the volumes in root/smis, the array's volumes change through its Ux API, and a listener of the
 * served JSR48 listener receives what the cache poll notices.
 */
class IndicationsTest {

	/**
	 * Working directory handed to StorageProviderServers; the test later reads rmi.properties and
	 * the server log from it.
	 */
	@TempDir
	Path dir;

	/**
	 * Shared tail of the volume queries; placed after a FROM clause, it limits indications to
	 * CIM_StorageVolume sources.
	 */
	private static final String ISA = " WHERE SourceInstance ISA CIM_StorageVolume";

	@Test
	void theListenerReceivesTheVolumesCreatedAndDeletedUntilItUnsubscribes() throws Exception {
		// Filled on the listener's callback thread and drained with timed polls, so a missing
		// indication shows up as null rather than a hang.
		BlockingQueue<CIMInstance> received = new LinkedBlockingQueue<CIMInstance>();
		WBEMListener listener = WBEMListenerFactory.getListener("CIM-XML");
		int port;
		// Binding to port 0 picks a free loopback port; the socket closes again before the
		// listener binds that same number.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// Registered before the servers start, so the destination exists before any subscription
		// can point at it.
		listener.addListener((id, indication) -> received.add(indication), port, "http", "127.0.0.1");
		try (StorageProviderServers servers = new StorageProviderServers(dir)) {
			// the user's settings, read at the start (as no InstallDate is set), stay in place
			Path userDefined = Files.createDirectories(dir.resolve("conf")).resolve("user-defined.properties");
			Files.writeString(userDefined, "ResourceGroup=0\n");
			WBEMClient client = servers.start(servers.validLicenceSeed(), "");
			servers.enumerateWhenServing(client, "HITACHI_StorageSystem");
			// Polls once a second for up to 120 seconds until the first status service instance
			// reports Status "Ready", failing with a message otherwise.
			for (long end = System.currentTimeMillis() + 120000; !"Ready".equals(list(client.enumerateInstances(
					path("HITACHI_ProviderStatusService"), true, false, false, null)).get(0).getPropertyValue("Status"));) {
				assertTrue(System.currentTimeMillis() < end, "the provider status never became Ready");
				Thread.sleep(1000);
			}
			// The user settings file must still exist after startup.
			assertTrue(Files.exists(userDefined));
			// Each subscription gets its own name, which also keys its filter and destination, so
			// the calls never collide.
			CIMObjectPath creations = subscribe(client, "creations", "SELECT * FROM CIM_InstCreation" + ISA, port);
			CIMObjectPath deletions = subscribe(client, "deletions", "SELECT * FROM CIM_InstDeletion" + ISA, port);
			// of the providers of CIM_LogicalDevice's subclasses, ArrayGroup's takes the HealthState filter
			String health = " AND SourceInstance.HealthState <> PreviousInstance.HealthState";
			CIMObjectPath groups = subscribe(client, "groups", "SELECT * FROM CIM_InstModification WHERE SourceInstance"
					+ " ISA CIM_LogicalDevice" + health, port);
			// The same HealthState condition on CIM_StorageVolume must be refused with a
			// WBEMException, even though the unconditioned volume filters above are accepted.
			assertThrows(WBEMException.class, () -> subscribe(client, "refused", "SELECT * FROM CIM_InstModification"
					+ ISA + health, port));
			// StorageHardwareID's provider takes the StorageID filter
			client.deleteInstance(subscribe(client, "hardwareIDs", "SELECT * FROM CIM_InstModification WHERE SourceInstance"
					+ " ISA CIM_StorageHardwareID AND SourceInstance.StorageID <> PreviousInstance.StorageID", port));

			// The array's RMI registry port is read from rmi.properties in the test directory, and
			// the remote must be bound there under "UxRemote".
			Properties rmi = new Properties();
			rmi.load(new StringReader(Files.readString(dir.resolve("rmi.properties"))));
			UxRemote array = (UxRemote) LocateRegistry.getRegistry("127.0.0.1",
					Integer.parseInt(rmi.getProperty("com.elbelio.lanvivan.rmi.port"))).lookup("UxRemote");
			// thin volume 40 is created in the next virtual group of thin volumes (65.5: the seed's are in 65.1,
			// 65.3 and 65.4), thin volume 32 (65.1) released
			change(array, 40, 1);
			// The deletion of 32 must arrive first; the long 90-second wait covers the cache poll,
			// while the creation of 40 then needs only 10 seconds more.
			assertVolume(received.poll(90, TimeUnit.SECONDS), "CIM_InstDeletion", "32");
			assertVolume(received.poll(10, TimeUnit.SECONDS), "CIM_InstCreation", "40");

			client.deleteInstance(deletions);
			change(array, 41, 5);
			assertVolume(received.poll(90, TimeUnit.SECONDS), "CIM_InstCreation", "41");
			// An empty 2-second poll shows no further indication was queued. The log check below
			// counts "deliverEvent Called" occurrences: split with limit -1 keeps trailing empty
			// parts, so the part count minus one is the number of matches, and 3 covers deletion
			// 32, creation 40 and creation 41.
			assertNull(received.poll(2, TimeUnit.SECONDS));
			// the volumes' provider has stopped listening to deletions: it delivered nothing of volume 40
			assertEquals(3, Files.readString(dir.resolve("jserver/base/logs/jserver0.log")).split("deliverEvent Called",
					-1).length - 1);
			// With the remaining volume subscriptions removed, only the hardware-ID deletion
			// subscription below can deliver anything further.
			client.deleteInstance(creations);
			client.deleteInstance(groups);

			// A subscriber of hardware-ID deletions alone receives the deletion of an ID the service deletes
			subscribe(client, "hardwareIDDeletions", "SELECT * FROM CIM_InstDeletion WHERE SourceInstance"
					+ " ISA CIM_StorageHardwareID", port);
			// The first management service instance is the target of both extrinsic method calls.
			CIMObjectPath service = list(client.enumerateInstances(path("HITACHI_StorageHardwareIDManagementService"),
					true, false, false, null)).get(0).getObjectPath();
			// One-slot output array; after the create call, out[0] holds the path of the new
			// hardware ID.
			CIMArgument<?>[] out = new CIMArgument<?>[1];
			// Both calls must return 0; StorageID and a uint16 IDType of 2 are the only inputs.
			assertEquals(new UnsignedInteger32(0), client.invokeMethod(service, "CreateStorageHardwareID",
					new CIMArgument<?>[] { new CIMArgument<String>("StorageID", CIMDataType.STRING_T, "10000000C9000077"),
							new CIMArgument<UnsignedInteger16>("IDType", CIMDataType.UINT16_T, new UnsignedInteger16(2)) },
					out));
			CIMObjectPath id = (CIMObjectPath) out[0].getValue();
			// The reference argument is typed by the returned path's object name, and no output
			// arguments are expected.
			assertEquals(new UnsignedInteger32(0), client.invokeMethod(service, "DeleteStorageHardwareID",
					new CIMArgument<?>[] { new CIMArgument<CIMObjectPath>("HardwareID", new CIMDataType(id
							.getObjectName()), id) }, new CIMArgument<?>[0]));
			// The next queued indication must be that deletion, identified through its
			// SourceInstance's StorageID.
			CIMInstance deletion = received.poll(30, TimeUnit.SECONDS);
			assertNotNull(deletion, "no deletion of the hardware ID");
			assertEquals("CIM_InstDeletion", deletion.getClassName());
			assertEquals("10000000C9000077", ((CIMInstance) deletion.getPropertyValue("SourceInstance"))
					.getPropertyValue("StorageID"));
		} finally {
			// Runs even when startup or an assertion fails, so the listener's port is released.
			listener.removeListener(port);
		}
	}

	/** A filter of the query on root/smis, a destination at the test's listener and the subscription joining them. */
	private static CIMObjectPath subscribe(WBEMClient pClient, String pName, String pQuery, int pPort) throws Exception {
		// The filter lives in interop but selects indications from root/smis with a WQL query;
		// pName is its Name key.
		CIMObjectPath filter = pClient.createInstance(new CIMInstance(interop("CIM_IndicationFilter"), keys(
				"CIM_IndicationFilter", pName, new CIMProperty<String>("Query", CIMDataType.STRING_T, pQuery),
				new CIMProperty<String>("QueryLanguage", CIMDataType.STRING_T, "WQL"),
				new CIMProperty<String>("SourceNamespace", CIMDataType.STRING_T, "root/smis"))));
		// The destination URL points at the test listener's loopback port.
		CIMObjectPath handler = pClient.createInstance(new CIMInstance(interop("CIM_ListenerDestinationCIMXML"), keys(
				"CIM_ListenerDestinationCIMXML", pName, new CIMProperty<String>("Destination", CIMDataType.STRING_T,
						"http://127.0.0.1:" + pPort + "/"))));
		// The subscription holds the two created paths as key references; if any of the three
		// creations is refused, a WBEMException propagates, which the refused case relies on.
		return pClient.createInstance(new CIMInstance(interop("CIM_IndicationSubscription"), new CIMProperty<?>[] {
				new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_IndicationFilter"), filter, true),
				new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), handler, true) }));
	}

	/**
	 * Path with only the interop namespace and the class name; host, scheme, port and keys stay
	 * null.
	 */
	private static CIMObjectPath interop(String pClassName) {
		return new CIMObjectPath(null, null, null, "interop", pClassName, null);
	}

	/**
	 * Builds the four keys shared by filters and destinations, then appends pMore; List.of throws
	 * NullPointerException if any extra property is null.
	 */
	private static CIMProperty<?>[] keys(String pClassName, String pName, CIMProperty<?>... pMore) {
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>(List.of(key("SystemCreationClassName",
				"WS_WBEMServerSystem"), key("SystemName", "unknown"), key("CreationClassName", pClassName),
				key("Name", pName)));
		keys.addAll(List.of(pMore));
		return keys.toArray(new CIMProperty<?>[keys.size()]);
	}

	/**
	 * The final true flags the string property as a key.
	 */
	private static CIMProperty<String> key(String pName, String pValue) {
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, true);
	}

	/**
	 * In one transaction of the array: creates thin volume 0:0:pLdev of 1 GiB in thin pool 0 and
	 * releases the thin volume of virtual parity group 65.pGroup.
	 */
	private static void change(UxRemote pArray, int pLdev, int pGroup) throws Exception {
		// Index of the new thin volume 0:pLdev; pLdev is cast to short, so it must fit that range.
		Robj_interface_RJiLDEVIndex ldev = (Robj_interface_RJiLDEVIndex) pArray.createObject("RJILDEVINDEX");
		ldev.setSCU((short) 0);
		ldev.setSLDEV((short) pLdev);
		Robj_interface_AOUAddVvolData vol = (Robj_interface_AOUAddVvolData) pArray.createObject("AOUADDVVOLDATA");
		vol.setSPoolId((short) 0);
		vol.setRobjLDEVIndex(ldev);
		vol.setIEmulationType(625);
		vol.setLLBASize(2097152);
		Robj_interface_AOUsetAddVvol_IN add = (Robj_interface_AOUsetAddVvol_IN) pArray.createObject("AOUSETADDVVOL_IN");
		add.setObjAddVvol(new Robj_interface_AOUAddVvolData[] { vol });
		// Release target is virtual parity group 65.pGroup; for example, change(array, 40, 1)
		// releases 65.1, which the test expects to delete volume 32.
		Robj_interface_EXDPGOperation group = (Robj_interface_EXDPGOperation) pArray.createObject("EXDPGOPERATION");
		group.setIFB4(65);
		group.setIPG(pGroup);
		Robj_interface_EXDsetAOUReleaseVvol_IN release = (Robj_interface_EXDsetAOUReleaseVvol_IN) pArray
				.createObject("EXDSETAOURELEASEVVOL_IN");
		release.setRobjPG(group);
		// The start must precede setMethods and setCommit, so the add and the release are set
		// inside the same transaction.
		pArray.setTransactionStartEx(0);
		pArray.setMethods(List.of(add, release));
		pArray.setCommit();
	}

	/**
	 * A null indication means the poll timed out. The SourceInstance must be the provider's
	 * StorageVolume subclass with DeviceID pDeviceID, for example "40" after change(array, 40, 1).
	 */
	private static void assertVolume(CIMInstance pIndication, String pClassName, String pDeviceID) {
		assertNotNull(pIndication, "no " + pClassName + " of volume " + pDeviceID);
		assertEquals(pClassName, pIndication.getClassName());
		CIMInstance volume = (CIMInstance) pIndication.getPropertyValue("SourceInstance");
		assertEquals("HITACHI_StorageVolume", volume.getClassName());
		assertEquals(pDeviceID, volume.getPropertyValue("DeviceID"));
	}
}
