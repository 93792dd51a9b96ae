/*
 * Starts one launched server per security plug-in and checks over CIM-XML which credentials can
 * read the object manager or write log settings. Reads and writes go through small helpers, and
 * every refusal must be CIM_ERR_ACCESS_DENIED.
 */
package com.ws.wbem.jserver.soma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ws.wbem.jserver.LauncherProcess;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The security plug-ins over CIM-XML, each in a server the launcher started with it: the accounts of
 * the shipped and the test MOF, the OS user jserverpam that .ci/run creates for PAM, and Windows,
 * whose native library these machines lack.
 */
class SecurityPlugInsTest {

	/**
	 * A keyless path, used only as the class to enumerate.
	 */
	private static final CIMObjectPath MANAGER = new CIMObjectPath(null, null, null, "interop", "WS_ObjectManager", null);

	private static final CIMObjectPath LOG = new CIMObjectPath(null, null, null, "interop", "WS_WBEMServerLogSettingData",
			new CIMProperty<?>[] { key("InstanceID", " WBEMServerLogSettingData:00001") });

	/**
	 * The key flag is true, propagated is false, and there is no origin class.
	 */
	private static CIMProperty<String> key(String pName, String pValue) {
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, true, false, null);
	}

	/**
	 * Anything other than a WBEMException fails assertThrows, so a refusal in another form does
	 * not count as denied.
	 */
	private static void assertDenied(Executable pCall) {
		assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED, assertThrows(WBEMException.class, pCall).getID());
	}

	private static void read(WBEMClient pClient) throws Exception {
		// Draining the iterator makes sure errors raised while iterating, not just on the first
		// request, surface inside the call.
		pClient.enumerateInstances(MANAGER, true, false, false, null).forEachRemaining(ci -> { });
	}

	@Test
	void accountsAreCheckedByPasswordAndRoles() throws Exception {
		try (LauncherProcess server = LauncherProcess.start("")) {
			read(server.client("admin", "admin"));
			// An empty instance with an empty property list makes a write that changes nothing,
			// but still needs write permission.
			server.client("admin", "admin").modifyInstance(new CIMInstance(LOG, new CIMProperty<?>[0]), new String[0]);
			assertDenied(() -> read(server.client("admin", "wrong")));
			WBEMClient reader = server.client("reader", "reader-pw");
			read(reader);
			// The reader account may enumerate but not modify.
			assertDenied(() -> reader.modifyInstance(new CIMInstance(LOG, new CIMProperty<?>[0]), new String[0]));
			// An account whose password is right but that has no roles is refused even to read.
			assertDenied(() -> read(server.client("noroles", "noroles-pw")));
		}
	}

	@Test
	void pamChecksTheOsUserAndMarksItsIdentityAuthenticated() throws Exception {
		try (LauncherProcess server = LauncherProcess.start("SecurityPlugin=com.ws.wbem.jserver.soma.pam.PAMAuthService\n")) {
			WBEMClient user = server.client("jserverpam", "jserverpam-pw1");
			// After a PAM login, the identity instance of that OS user reports
			// CurrentlyAuthenticated as true.
			CIMInstance identity = user.getInstance(new CIMObjectPath(null, null, null, "interop", "WS_Identity",
					new CIMProperty<?>[] { key("InstanceID", "WS:jserverpam") }), false, false, null);
			assertEquals(Boolean.TRUE, identity.getPropertyValue("CurrentlyAuthenticated"));
			assertDenied(() -> read(server.client("jserverpam", "wrong")));
		}
	}

	@Test
	void windowsWithoutItsNativeLibraryAuthenticatesNobody() throws Exception {
		try (LauncherProcess server = LauncherProcess.start("SecurityPlugin=com.ws.wbem.jserver.soma.windows.WindowsAuthService\n")) {
			// Correct PAM credentials are refused here because this plug-in authenticates nobody
			// without its library.
			assertDenied(() -> read(server.client("jserverpam", "jserverpam-pw1")));
		}
	}
}
