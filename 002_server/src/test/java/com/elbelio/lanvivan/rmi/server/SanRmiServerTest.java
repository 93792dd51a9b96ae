/*
 * Drives the RMI server as a client does: one server process from ServerProcess and its SanRemote
 * stub are shared by every test, which fetches a general parameter, puts credentials in it and
 * calls invoke. The tests cover authentication and its cache, system and resource locks, a status
 * read, the audit log, array-backed APIs, a second start on a taken port and shutdown. The Order
 * annotations matter: startOnTakenPortEnds needs the first server still holding its port, and
 * stopServer ends that process, so it runs last.
 */
package com.elbelio.lanvivan.rmi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiErrorCode;
import com.elbelio.lanvivan.rmi.SanRmiException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.concurrent.TimeUnit;

import lanvivan.serverux.UxRemote;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the RMI server (its main, in its own process, with the shipped array seed) on a free loopback
 * port and calls it as a client does: SanRemote from the registry.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SanRmiServerTest
{
	private static final String ADMIN = "sysadmin", PASSWORD = "sysadmin-pass";

	@TempDir
	static Path dir;
	static ServerProcess server;
	static SanRemote remote;

	/**
	 * Lets each test put its API-specific entries into the request between newRequest and invoke;
	 * the lambdas may throw checked exceptions.
	 */
	interface Fill
	{
		void fill(SanRequest request) throws Exception;
	}

	@BeforeAll
	static void start() throws Exception
	{
		server = new ServerProcess(dir, "");
		remote = server.lookup("SanRemote");
	}

	@AfterAll
	static void end()
	{
		server.process.destroy();
	}

	/**
	 * Each call gets its own general parameter for the loopback host, so credentials or a lock id
	 * put into one do not reach the others.
	 */
	static SanData gp(String user, String password) throws Exception
	{
		SanData gp = remote.getStorageInfoParam("127.0.0.1");
		gp.getObj("AccountInfo").putString("UserName", user);
		gp.getObj("AccountInfo").putString("Password", password);
		return gp;
	}

	static SanResponse invoke(SanData gp, String api, Fill fill) throws Exception
	{
		SanRequest request = remote.newRequest(gp, api);
		fill.fill(request);
		return remote.invoke(gp, request);
	}

	/**
	 * The server runs in another process and writes its logs on its own, so this rereads the file
	 * up to 100 times, 100 ms apart (about 10 s), until at least atLeast lines contain text.
	 */
	static long count(String file, String text, long atLeast) throws Exception
	{
		long n = 0;
		for ( int i = 0; i < 100 && n < atLeast; i++, Thread.sleep(100) )
			n = Files.lines(dir.resolve(file)).filter(line -> line.contains(text)).count();
		return n;
	}

	@Test
	@Order(1)
	void authenticateStorageUser() throws Exception
	{
		Fill viewer = r -> { r.putString("UserName", "viewer"); r.putString("Password", "viewer-pass"); };
		// Authentication takes the credentials from the request, while the general parameter is
		// passed as the server gave it.
		SanResponse ok = invoke(remote.getStorageInfoParam("127.0.0.1"), "SANauthenticateStorageUser", viewer);
		assertEquals(0, ok.errorCode());
		BitSet viewOnly = new BitSet();
		viewOnly.set(0);
		assertEquals(viewOnly, ok.getObj("AccountInfo").getBitSet("AuthBitmap"));

		SanResponse wrong = invoke(remote.getStorageInfoParam("127.0.0.1"), "SANauthenticateStorageUser",
			r -> { r.putString("UserName", "viewer"); r.putString("Password", "wrong"); });
		assertNotEquals(0, wrong.errorCode());

		// the account authenticated a moment ago is found in the cache
		assertEquals(0, invoke(remote.getStorageInfoParam("127.0.0.1"), "SANauthenticateStorageUser", viewer).errorCode());
		// count waits for one matching line and the assertion then requires no second one, so only
		// this third call may be answered from the cache.
		assertEquals(1, count("log/rmi0.log", "Aucentication OK(By Cache) : userName=viewer", 1));

		// every other API authenticates the account of the general parameter
		assertEquals(SanRmiErrorCode.INVALID_ACCOUNT_INFO, assertThrows(SanRmiException.class,
			() -> invoke(gp(ADMIN, "wrong"), "ACCreadAllRoles", r -> {})).getErrorCode());
	}

	@Test
	@Order(2)
	void locks() throws Exception
	{
		// Both general parameters carry the same admin, so the lock follows the ResourcelockId
		// that only holder carries, not the user.
		SanData holder = gp(ADMIN, PASSWORD), other = gp(ADMIN, PASSWORD);
		long id = invoke(holder, "SANlockSystem", r -> {}).getLong("ResourcelockId");
		holder.getObj("AccountInfo").putLong("ResourcelockId", id);
		assertThrows(SanRmiException.class, () -> invoke(other, "SANlockSystem", r -> {}));
		// One iSCSI port, Id 1, holding one target, Id 0, whose alias becomes renamed; the same
		// request is sent by both.
		Fill rename = r -> {
			SanObject port = r.newList("iScsiPorts").addObj();
			port.putInt("Id", 1);
			SanObject target = port.newList("iScsiTargets").addObj();
			target.putInt("Id", 0);
			target.putString("Alias", "renamed");
		};
		// Refused for other while the system lock is held, accepted for holder, then accepted for
		// other once the lock is released by its id.
		assertThrows(SanRmiException.class, () -> invoke(other, "LUNMupdateiScsiTarget", rename));
		assertEquals(0, invoke(holder, "LUNMupdateiScsiTarget", rename).errorCode());
		assertEquals(0, invoke(holder, "SANunlockSystem", r -> r.putLong("ResourcelockId", id)).errorCode());
		assertEquals(0, invoke(other, "LUNMupdateiScsiTarget", rename).errorCode());

		Fill group2 = r -> r.putIntArray("ResourceGroupIds", new int[]{2});
		invoke(gp(ADMIN, PASSWORD), "SANlockResource", r -> r.putIntArray("ResourceGroupIds", new int[]{1, 2}));
		assertThrows(SanRmiException.class, () -> invoke(other, "SANlockResource", group2));
		// A forcible unlock of group 2 is accepted from other, which never held that lock, and
		// frees the group for other's own lock.
		assertEquals(0, invoke(other, "SANunlockResourceForcibly", group2).errorCode());
		assertEquals(0, invoke(other, "SANlockResource", group2).errorCode());
		invoke(other, "SANunlockSystemAndResourceForcibly", r -> {});
	}

	@Test
	@Order(3)
	void readDkcStatus() throws Exception
	{
		SanResponse response = invoke(gp(ADMIN, PASSWORD), "MNTreadDkcStatus", r -> {});
		assertEquals(0, response.errorCode());
		assertEquals(0, response.getObj("DkcStatus").getInt("FanStatus"));     // preset only
		assertEquals(1, response.getObj("DkcStatus").getInt("BatteryStatus")); // the array's value over the preset's
	}

	@Test
	@Order(4)
	void auditRecordPerAuditedCall() throws Exception
	{
		Fill pg = r -> r.newList("ParityGroups").addObj().putIntArray("Id", new int[]{1, 3});
		SanData gp = gp(ADMIN, PASSWORD);
		// Two audited deletes around a read; their results are ignored, since only the audit lines
		// are counted.
		invoke(gp, "MNTdeleteParityGroups", pg);
		invoke(gp, "ACCreadAllRoles", r -> {});
		invoke(gp, "MNTdeleteParityGroups", pg);
		assertEquals(2, count("log/audit0.log", ",MNTdeleteParityGroups,", 2));
		assertEquals(0, count("log/audit0.log", ",ACCreadAllRoles,", 0));
	}

	@Test
	@Order(5)
	void keyValueApisOfTheArray() throws Exception
	{
		SanData gp = gp(ADMIN, PASSWORD);
		SanList roles = invoke(gp, "ACCreadAllRoles", r -> {}).getList("Roles");
		assertEquals(8, roles.size());
		assertEquals("Storage Administrator (View Only)", roles.getObj(0).getString("Name"));

		Fill ldev = r -> {
			SanObject l = r.newList("Ldevs").addObj();
			l.putIntArray("Id", new int[]{0, 0, 2});
			l.putIntArray("ParityGroupId", new int[]{1, 2});
		};
		UxRemote ux = server.lookup("UxRemote");
		// UxRemote, the other name this server binds, exposes the configuration-version tree; the
		// version is taken before the delete.
		int pgVersion = ux.getConfVersion()[0].getObjChildren()[1].getNVer();
		assertEquals(0, invoke(gp, "MNTdeleteLdevs", ldev).errorCode());
		assertEquals(pgVersion + 1, ux.getConfVersion()[0].getObjChildren()[1].getNVer()); // parity group 1-2's free space
		SanResponse again = invoke(gp, "MNTdeleteLdevs", ldev);
		assertNotEquals(0, again.errorCode());
		assertEquals(2, again.getIntArray("MessageId").length);
	}

	@Test
	@Order(6)
	void startOnTakenPortEnds() throws Exception
	{
		// The appended settings follow the port line ServerProcess writes, so this test relies on
		// the later line pointing the second server at the first one's port.
		ServerProcess second = new ServerProcess(Files.createDirectories(dir.resolve("second")),
			"com.elbelio.lanvivan.rmi.port=" + server.port + "\n");
		// The second server must exit by itself within 30 s with a nonzero status, its output
		// redirected to server.out naming the taken port.
		assertTrue(second.process.waitFor(30, TimeUnit.SECONDS));
		assertNotEquals(0, second.process.exitValue());
		assertTrue(Files.readString(dir.resolve("second/server.out")).contains("Port already in use"));
	}

	@Test
	@Order(7)
	void stopServer() throws Exception
	{
		assertEquals(0, invoke(gp(ADMIN, PASSWORD), "SANstopServer", r -> {}).errorCode());
		assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, server.process.exitValue());
	}
}
