package com.elbelio.smi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instrumentations over the simulated array of an RMI server started in its own process, with
 * its shipped seed (LDEVs 0, 1 and 2 in parity groups 1-1 and 1-2, snapshot volume 16, thin volume
 * 32 of pool 0, command device 256, external volume 257 of external parity group 33-1, FCoE port 3 on
 * FC port 2B; snapshot pool 2 with the snapshot volume 49 of volume 1; tiered thin pool 3; LUSE
 * volumes 51-52 thin, 53-54 of unpaired snapshot volumes, 55-56 normal), reached through the device
 * mapping as the provider reaches them.
 */
class ArrayInstrumentationTest {

	@TempDir
	static Path dir;

	static Process server;

	static String sys;

	@BeforeAll
	static void start() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		Path settings = dir.resolve("server.properties");
		Files.writeString(settings, "com.elbelio.lanvivan.rmi.port=" + port + "\ncom.elbelio.lanvivan.log.root=" + dir);
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				SanRmiServer.class.getName(), settings.toString()).directory(Paths.get("../002_server").toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
		Path conf = Files.createDirectories(dir.resolve("conf"));
		Files.writeString(conf.resolve("provider.properties"), "Embedded=false\n");
		Files.writeString(conf.resolve("device1.properties"), "Port=" + port
				+ "\nUserName=sysadmin\nPassword=sysadmin-pass\n");
		Files.copy(Paths.get("conf/ehcache.xml"), conf.resolve("ehcache.xml"));
		System.setProperty("com.ws.jserver.basedir", Files.createDirectories(dir.resolve("a/b")).toString());
		ProviderProperties.start(null);
		RMIObjectMapping.initializeRMIMapping(null);
		for (int i = 0; i < 600 && RMIObjectMapping.getAllRMIObjectMappings().isEmpty(); i++) {
			Thread.sleep(100);
		}
		sys = RMIObjectMapping.getAllRMIObjectMappings().iterator().next().getStorageSystemName();
	}

	@AfterAll
	static void end() {
		System.clearProperty("com.ws.jserver.basedir");
		server.destroy();
	}

	static BaseInstrumentation instr(String name) {
		return BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation." + name
				+ "Instrumentation");
	}

	/**
	 * A path of HITACHI_name with string keys given as name, value, ….
	 */
	static CIMObjectPath path(String name, String... keys) {
		CIMProperty<?>[] props = new CIMProperty<?>[keys.length / 2];
		for (int x = 0; x < props.length; x++) {
			props[x] = new CIMProperty<String>(keys[2 * x], CIMDataType.STRING_T, keys[2 * x + 1], true);
		}
		return new CIMObjectPath(null, null, null, "root/test", "HITACHI_" + name, props);
	}

	static CIMObjectPath volume(String deviceID) {
		return path("StorageVolume", "CreationClassName", "HITACHI_StorageVolume", "SystemCreationClassName",
				"HITACHI_StorageSystem", "SystemName", sys, "DeviceID", deviceID);
	}

	/**
	 * The values of the key of the paths the instrumentation enumerates (objectName null) or, of an
	 * association, those associated with objectName.
	 */
	static List<Object> keys(String name, CIMObjectPath objectName, String key) throws WBEMException {
		CustomCloseableIterator<Serializable> iter = new CustomCloseableIterator<Serializable>();
		if (null == objectName) {
			instr(name).enumerate(iter, path(name), null, null, null, false, true, null, null);
		} else {
			((BaseAssocInstrumentation) instr(name)).assocEnumerate(iter, path(name), objectName, null, null, null,
					null, null, null, false, true);
		}
		List<Object> ret = new ArrayList<Object>();
		while (iter.hasNext()) {
			ret.add(((CIMObjectPath) iter.next()).getKey(key).getValue());
		}
		ret.sort(null);
		return ret;
	}

	@Test
	void storageVolumes() throws Exception {
		assertEquals(List.of("0", "1", "16", "2", "256", "257", "32", "48", "49", "50", "51", "52", "53", "54", "55",
				"56"), keys("StorageVolume", null, "DeviceID"));
		assertEquals(new UnsignedInteger64("4194304"), instr("StorageVolume").getInstance(volume("2"), null)
				.getPropertyValue("NumberOfBlocks"));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, assertThrows(WBEMException.class,
				() -> instr("StorageVolume").getInstance(volume("99"), null)).getID());
	}

	@Test
	void thinProvisioningPool() throws Exception {
		CIMObjectPath pool = path("ThinProvisioningPool", "InstanceID", sys + ".0");
		assertEquals(List.of(sys + ".0", sys + ".3"), keys("ThinProvisioningPool", null, "InstanceID"));
		assertEquals("pool0", instr("ThinProvisioningPool").getInstance(pool, null).getPropertyValue("ElementName"));
		assertEquals(List.of("32"), keys("AllocatedFromThinProvisioningPool", pool, "DeviceID"));
	}

	/**
	 * The ends of each association the instrumentation enumerates: "antecedent>dependent", each by its
	 * DeviceID, else its InstanceID, else its Name.
	 */
	static List<String> ends(String name) throws WBEMException {
		CustomCloseableIterator<Serializable> iter = new CustomCloseableIterator<Serializable>();
		instr(name).enumerate(iter, path(name), null, null, null, false, true, null, null);
		List<String> ret = new ArrayList<String>();
		while (iter.hasNext()) {
			CIMObjectPath op = (CIMObjectPath) iter.next();
			List<String> end = new ArrayList<String>();
			for (String role : new String[] { "Antecedent", "Dependent" }) {
				CIMObjectPath ref = (CIMObjectPath) op.getKeyValue(role);
				end.add(String.valueOf(null != ref.getKey("DeviceID") ? ref.getKeyValue("DeviceID")
						: null != ref.getKey("InstanceID") ? ref.getKeyValue("InstanceID") : ref.getKeyValue("Name")));
			}
			ret.add(String.join(">", end));
		}
		ret.sort(null);
		return ret;
	}

	@Test
	void snapshotPoolTiersAndLuseVolumes() throws Exception {
		assertEquals(List.of(sys + ".2"), keys("SnapshotPool", null, "InstanceID"));
		assertEquals(List.of("SnapshotPoolSetting." + sys + ".2"), keys("SnapshotPoolSetting", null, "InstanceID"));
		assertEquals(List.of(sys + ".1.2>" + sys + ".2"), ends("SnapshotPoolAllocatedFromStoragePool"));
		assertEquals(List.of("1>" + sys + ".2"), ends("SnapshotReplicaPoolForStorage"));
		assertEquals(List.of(sys + ".2>49"), ends("AllocatedFromSnapshotPool"));
		// the snapshot pair, also from its snapshot volume when no role is given
		CustomCloseableIterator<Serializable> pairs = new CustomCloseableIterator<Serializable>();
		((BaseAssocInstrumentation) instr("SnapshotSynchronized")).refEnumerate(pairs, path("SnapshotSynchronized"),
				volume("49"), null, null, null, null, false, true);
		assertEquals("1", ((CIMObjectPath) ((CIMObjectPath) pairs.next()).getKeyValue("SystemElement"))
				.getKeyValue("DeviceID"));
		assertEquals(List.of(sys + ".UnpairedSnapshotVolumePool>53"), ends("AllocatedFromUnpairedSnapshotVolumePool"));

		assertEquals(List.of(sys + ".3.0"), keys("StorageTier", null, "InstanceID"));
		assertEquals(List.of(sys + ".3"), keys("TierDomain", null, "Name"));
		assertEquals(List.of(sys + ".3>" + sys + ".3"), ends("TierDomainAssociatedStoragePool"));
		assertEquals(List.of(sys + ".3>" + sys + ".3.0"), ends("TierDomainStorageTier"));
		assertEquals(List.of(sys + ".51", sys + ".52"), keys("AdvancedStorageSetting", null, "InstanceID"));
		// a path without its key is not found
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, assertThrows(WBEMException.class,
				() -> instr("AdvancedStorageSetting").getInstance(path("AdvancedStorageSetting"), null)).getID());

		assertEquals(List.of("51"), keys("ThinProvisioningVolumeCompositeExtent", null, "DeviceID"));
		assertEquals(List.of("51>51"), ends("ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtent"));
		// the pair of the LUSE volume's second LDEV names that LDEV
		BaseAssocInstrumentation based = (BaseAssocInstrumentation) instr(
				"ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtent");
		CIMObjectPath pair = based.generateObjectPath(path("ThinProvisioningVolumeCompositeExtentBasedOnCompositeLDEVExtent"),
				path("CompositeLDEVExtent", "CreationClassName", "HITACHI_CompositeLDEVExtent", "SystemCreationClassName",
						"HITACHI_StorageSystem", "SystemName", sys, "DeviceID", "52"),
				path("ThinProvisioningVolumeCompositeExtent", "CreationClassName",
						"HITACHI_ThinProvisioningVolumeCompositeExtent", "SystemCreationClassName", "HITACHI_StorageSystem",
						"SystemName", sys, "DeviceID", "51"));
		assertEquals("52", ((CIMObjectPath) based.getInstance(pair, null).getPropertyValue("Antecedent"))
				.getKeyValue("DeviceID"));
		assertEquals(List.of("53"), keys("SnapshotVolumeCompositeExtent", null, "DeviceID"));
		// named by a storage pool, only the extents in its array group: none of the snapshot volumes'
		CustomCloseableIterator<Serializable> extents = new CustomCloseableIterator<Serializable>();
		instr("SnapshotVolumeCompositeExtent").enumerate(extents, path("SnapshotVolumeCompositeExtent"), null, null, null,
				false, true, new Hashtable<String, Object>(Map.of("InstanceID", sys + ".1.1")), null);
		assertFalse(extents.hasNext());
		assertEquals(List.of("53>53"), ends("SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent"));
		assertEquals(List.of("53>53"), ends("SnapshotVolumeBasedOnSnapshotVolumeCompositeExtent"));
		assertEquals(List.of("55>55"), ends("StorageVolumeBasedOnCompositeLDEVExtent"));
	}

	@Test
	void arrayGroups() throws Exception {
		assertEquals(List.of("1.1", "1.2", "1.3", "33.1"), keys("ArrayGroup", null, "DeviceID"));
		assertEquals(List.of("1.2"), keys("StorageVolumeArrayGroup", volume("2"), "DeviceID"));
		assertEquals(List.of("33.1"), keys("ImportedStorageExtent", null, "DeviceID"));
		// the statistics of an array group of a system that is not managed are not found
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, assertThrows(WBEMException.class, () -> instr(
				"BlockStatisticalDataArrayGroup").getInstance(path("BlockStatisticalDataArrayGroup", "InstanceID",
				"OTHER.99999.1.1"), null)).getID());
	}

	@Test
	void hardware() throws Exception {
		// the drive's capacity in bytes, from the MB the array reports
		assertEquals(new UnsignedInteger64("600000000000"), instr("PhysicalDiskMedia").getInstance(path(
				"PhysicalDiskMedia", "CreationClassName", "HITACHI_PhysicalDiskMedia", "Tag", sys + ".0.0"), null)
				.getPropertyValue("Capacity"));
		// both channel adapters, CHB-1A and CHB-2A, in the controller chassis
		assertEquals(List.of(sys + ".0", sys + ".2"), keys("DKCProcessorCardInChassis", path("DKCChassis",
				"CreationClassName", "HITACHI_DKCChassis", "Tag", sys + ".DKC-0"), "Tag"));
		assertArrayEquals(new UnsignedInteger16[] { new UnsignedInteger16(2) }, (UnsignedInteger16[]) instr(
				"PowerSupply").getInstance(path("PowerSupply", "CreationClassName", "HITACHI_PowerSupply", "DeviceID",
				"DKC Power Supply", "SystemCreationClassName", "HITACHI_StorageSystem", "SystemName", sys), null)
				.getPropertyValue("OperationalStatus"));
		// the FCoE port of CHB-2A's controller on FC port 2B, the command device behind that port
		assertEquals(List.of("50060e8000000003"), keys("HostedDependencyFCoEEthernetPortFCPort", path(
				"FCoEEthernetPort", "CreationClassName", "HITACHI_FCoEEthernetPort", "DeviceID", "3",
				"SystemCreationClassName", "HITACHI_StorageProcessorSystem", "SystemName", sys + ".2"), "DeviceID"));
		assertEquals(List.of("256"), keys("SCSIArbitraryLogicalUnit", null, "DeviceID"));
		// the statistics of the iSCSI ports, asked for as paths
		CustomCloseableIterator<Serializable> stats = new CustomCloseableIterator<Serializable>();
		instr("iSCSI.ElementStatisticalDataEthernetPort").enumerate(stats, path("ElementStatisticalDataEthernetPort"),
				null, null, null, false, true, null, null);
		int paths = 0;
		for (; stats.hasNext(); paths++) {
			assertInstanceOf(CIMObjectPath.class, stats.next());
		}
		assertEquals(2, paths);
		// a failure is thrown also when no iterator is given to add to
		assertThrows(WBEMException.class, () -> instr("BlockStatisticalDataFCPort").enumerate(null, path(
				"BlockStatisticalDataFCPort"), null, null, null, false, false, null, null));
		// a card's modification filter keeps it listening when its creation filter ends
		BaseInstrumentation card = instr("StorageProcessorCard");
		String isa = " WHERE SourceInstance ISA HITACHI_StorageProcessorCard";
		card.processIndicationFilter("SELECT * FROM HITACHI_InstCreation" + isa, true);
		card.processIndicationFilter("SELECT * FROM HITACHI_InstModification" + isa, true);
		card.processIndicationFilter("SELECT * FROM HITACHI_InstCreation" + isa, false);
		assertTrue(card.isListening());
		card.processIndicationFilter("SELECT * FROM HITACHI_InstModification" + isa, false);
	}

	@Test
	void storageHardwareIDs() throws Exception {
		CustomCloseableIterator<Serializable> services = new CustomCloseableIterator<Serializable>();
		instr("StorageHardwareIDManagementService").enumerate(services, path("StorageHardwareIDManagementService"),
				null, null, null, false, true, null, null);
		// the service is never the Dependent: no references, and the result ends
		CustomCloseableIterator<Serializable> refs = new CustomCloseableIterator<Serializable>();
		((BaseAssocInstrumentation) instr("ManagedStorageHardwareID")).refEnumerate(refs, path(
				"ManagedStorageHardwareID"), (CIMObjectPath) services.next(), "Dependent", null, null, null, false, true);
		assertTrue(refs.isDone());
	}
}
