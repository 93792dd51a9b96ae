package com.ws.wbem.jserver.soma.pam;

import com.ws.wbem.jserver.JServerProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;

/**
 * The operating system's user authentication (PAM), as PAMAuthService calls it: the PAM service
 * of the PAMService setting checks the user's password. Without a usable PAM library it fails
 * closed and authenticates no user.
 */
public final class CIMOMLibrary {

	private static final Logger LOGGER = Logger.getLogger("com.ws.wbem.jserver");

	private CIMOMLibrary() {
	}

	public static boolean authenticateUser(String pUser, String pPassword) {
		PAM pam = null;
		try {
			pam = new PAM(JServerProperties.getPAMService());
			pam.authenticate(pUser, pPassword);
			return true;
		} catch (PAMException e) {
			LOGGER.log(Level.INFO, "PAM refused user " + pUser + ": " + e.getMessage());
			return false;
		} catch (LinkageError e) {
			LOGGER.log(Level.WARNING, "Cannot use the PAM library", e);
			return false;
		} finally {
			if (pam != null)
				pam.dispose();
		}
	}
}
