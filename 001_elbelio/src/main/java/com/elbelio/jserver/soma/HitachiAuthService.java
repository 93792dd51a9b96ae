package com.elbelio.jserver.soma;

import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.ws.wbem.jserver.AuthService;
import com.ws.wbem.jserver.AuthServiceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;

/**
 * Authenticates clients, but only in embedded mode, and authorizes each operation by sorting its
 * name into the read or the write list.
 */
public class HitachiAuthService implements AuthService {

	protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	/**
	 * Static, so suspension applies to every instance. While it is set, authorizeRequest denies
	 * all requests except those aimed at the provider status service.
	 */
	private static volatile boolean suspended = false;
	private static LicenseManager mLicenseManager;
	private static final String LICENSE_NOT_VALID = "License not valid";

	/**
	 * Publishes the provider status that matches the new flag: Suspended when true, Ready when
	 * false.
	 */
	public static void suspend(boolean suspend) {
		suspended = suspend;
		if (suspended) {
			ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Suspended, ProviderStatusUtils.ProviderStatusDetailCode.NONE);
		} else { 
			ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Ready, ProviderStatusUtils.ProviderStatusDetailCode.NONE);
		}
	}
	// Array of operations that are defined as read-write operations
	private static final String[] writeOpsArray = {
		WBEMOperation.CREATECLASS.getName(),
		WBEMOperation.CREATEQUALIFIERTYPE.getName(),
		WBEMOperation.DELETECLASS.getName(),
		WBEMOperation.DELETEQUALIFIERTYPE.getName(),
		WBEMOperation.MODIFYCLASS.getName(),
		WBEMOperation.MODIFYQUALIFIERTYPE.getName(),
		WBEMOperation.CREATEINSTANCE.getName(),
		WBEMOperation.DELETEINSTANCE.getName(),
		WBEMOperation.INVOKEMETHOD.getName(),
		WBEMOperation.INVOKESTATICMETHOD.getName(),
		WBEMOperation.MODIFYINSTANCE.getName()
	};
	// Array of operations that are defined as read-only operations
	private static final String[] readOpsArray = {
		WBEMOperation.ASSOCIATORCLASSES.getName(),
		WBEMOperation.ENUMERATECLASSES.getName(),
		WBEMOperation.ENUMERATEQUALIFIERTYPES.getName(),
		WBEMOperation.GETCLASS.getName(),
		WBEMOperation.GETQUALIFIERTYPE.getName(),
		WBEMOperation.REFERENCECLASSES.getName(),
		WBEMOperation.CLOSEENUMERATION.getName(),
		WBEMOperation.ENUMERATEINSTANCES.getName(),
		WBEMOperation.GETINSTANCE.getName(),
		WBEMOperation.OPENASSOCIATORS.getName(),
		WBEMOperation.OPENENUMERATEINSTANCES.getName(),
		WBEMOperation.OPENQUERYINSTANCES.getName(),
		WBEMOperation.OPENREFERENCES.getName(),
		WBEMOperation.PULLINSTANCES.getName(),
		WBEMOperation.PULLINSTANCESWITHPATH.getName(),
		WBEMOperation.ENUMERATEQUALIFIERTYPES.getName(),
		WBEMOperation.ENUMERATECLASSNAMES.getName(),
		WBEMOperation.EXECUTEQUERY.getName(),
		WBEMOperation.ASSOCIATORS.getName(),
		WBEMOperation.REFERENCES.getName()
	};
	// List of the read operations
	final List<String> readOps;
	// List of the write operations;
	final List<String> writeOps;

	public HitachiAuthService() {
		// Disallow unsafe SSL renegotiation.
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		// Both lists are sorted because authorizeRequest looks names up with
		// Collections.binarySearch. That search needs sorted input, and on an unsorted list it can
		// miss names that are present.
		readOps = new ArrayList<String>(Arrays.asList(readOpsArray));
		writeOps = new ArrayList<String>(Arrays.asList(writeOpsArray));
		Collections.sort(readOps);
		Collections.sort(writeOps);
	}

	/**
	 * authenticate - authenticate a client based on Subject credentials. Data
	 * is returned in the Subject object retrieving it is dependent on the
	 * architecture used.
	 *
	 * @param subject Subject - Subject object representing the client that was
	 * returned from the login method.
	 * @param clientIP String - Name or address of the client with a port number
	 * attached. i.e. (203.0.113.10:22345) .
	 * @return String - unique authentication id.
	 * @throws javax.wbem.WBEMException
	 */
	public String authenticate(Subject subject, String clientIP) throws WBEMException {
		String user = null;
		char[] password = null;
        // Only the first principal the set's iterator yields is used. With no principal, user
        // stays null.
        Set<UserPrincipal> upSet = subject.getPrincipals(UserPrincipal.class);
        if(!upSet.isEmpty()){
            UserPrincipal up = upSet.iterator().next();
            user = up.getName();
        }
		// Outside embedded mode no credentials are checked, and any subject receives a session id.
		if (ProviderProperties.isEmbedded()) {
			Set<PasswordCredential> pcSet = subject.getPrivateCredentials(PasswordCredential.class);
			if (!pcSet.isEmpty()) {
				PasswordCredential pc = pcSet.iterator().next();
				password = pc.getUserPassword();
			}
			if (null == user || null == password) {
				// The password itself is never logged, only whether it was present.
				mLogger.log(Level.FINE, "User name or password is null, user: {0}, Pwd: {1}", new Object[]{user, password != null ? "****" : "null"});
				throw (WBEMOperationErrors.getAccessDeniedException());
			}
			String pwd = new String(password);
			if (!authenticateUser(user, pwd, clientIP)) {
				throw (WBEMOperationErrors.getAccessDeniedException());
			}
		}
		// The session id is a random UUID that does not depend on the user. Authorization later
		// keys on the user name, not on this id.
		UUID x = UUID.randomUUID();
		return x.toString();
	}

	/**
	 * Returns true outside embedded mode. authenticate only calls it in embedded mode.
	 */
	private boolean authenticateUser(String user, String password, String clientIP) throws WBEMException {

		mLogger.log(Level.FINE, "authenticate called for {0} from client {1}", new Object[]{user, clientIP});
		// Authenticate the user.
		Boolean isAuthentic = true;
		if (ProviderProperties.isEmbedded()) {
			isAuthentic = SMISSecurityLib.authenticate(user, password, clientIP);
		}
		mLogger.log(Level.FINE, "authenticate returned {0} for {1} from {2}", new Object[]{isAuthentic, user, clientIP});
		// Return the results of the authentication
		return isAuthentic;
	}

	/**
	 * authorizeRequest method - authorize the request of the client.
	 *
	 * @param subject - this parameter is the same that was returned from the
	 * login method.
	 * @param operationName - is the name of the WBEM operation.
	 * @param sessionId - session id to monitor session
	 * @param target CIMObjectPath for the operation's target.
	 * @throws javax.wbem.WBEMException
	 */
	public void authorizeRequest(Subject subject, String operationName, String sessionId, CIMObjectPath target) throws WBEMException {
		String user = null;
		// && binds tighter than ||, so the status service target is always authorized, even when
		// suspended or unlicensed. Its name is compared ignoring case. mLicenseManager is only set
		// by initialize, which must run first.
		if (!suspended && mLicenseManager.isValid() || "HITACHI_ProviderStatusService".equalsIgnoreCase(target.getObjectName())) {
            Set<UserPrincipal> upSet = subject.getPrincipals(UserPrincipal.class);
            if(!upSet.isEmpty()){
                UserPrincipal up = upSet.iterator().next();
                user = up.getName();
            }
			// The read list is checked before the write list. Any name found in neither list is
			// denied.
			if (Collections.binarySearch(readOps, operationName) >= 0) {
				// Operation is read - Authorize
				SMISSecurityLib.authorizeRead(user);
			} else if (Collections.binarySearch(writeOps, operationName) >= 0) {
				// Operation is write - Authorize
				SMISSecurityLib.authorizeWrite(user);
			} else {
				// Unknown operation - log and deny access.
				mLogger.log(Level.SEVERE, "{0} is not authorized for {1}", new String[]{user, operationName});
				throw (WBEMOperationErrors.getAccessDeniedException());
			}
		} else {
			// When the license is invalid, that is reported even if the provider is also
			// suspended. Until the background check finishes, isValid stays false and requests are
			// denied.
			if (!mLicenseManager.isValid()) {
				throw (new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, LICENSE_NOT_VALID));
			} else {
				mLogger.log(Level.SEVERE, "Provider is suspended. Request, {0}, wil be denied", operationName);
				throw (WBEMOperationErrors.getAccessDeniedException());
			}
		}
	}

	public void sessionCompleted(String sessionId) {
		// No action
	}

	/**
	 * close method - closes the authorization service and releases any
	 * resources held open. Plug-ins can log information during the close in
	 * case of a provider shutdown.
	 *
	 */
	public void close() {
		ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Stopped, ProviderStatusUtils.ProviderStatusDetailCode.NONE);
		// Interrupts the background license check if it is still waiting between attempts.
		mLicenseManager.stop();
		ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Stopped, ProviderStatusUtils.ProviderStatusDetailCode.NONE);
	}

	public AuthServiceType getType() {
		return AuthServiceType.OTHER;
	}

	/**
	 * initialize method - this method is called during provider initialization.
	 * Any preloading should occur during this point.
	 *
	 * @param provider
	 */
	public void initialize(ProviderHandle provider) {
		System.setProperty("SN_LogPath", "SMI-S");
		mLogger.info("SMI-S Security Library initializing");
		// Must run before authorizeRequest, which reads mLicenseManager without a null check.
		mLicenseManager = new LicenseManager();
		mLogger.fine("SMI-S Security Library got LM, checking license.");
		// In embedded mode this only starts the check thread and returns at once.
		mLicenseManager.checkLicense();
		mLogger.fine("SMI-S Security Library license OK.");
		// Allocates the role bit sets that SMISSecurityLib.authenticate reads, so it must precede
		// any authentication.
		SMISSecurityLib.init();
		ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Initializing, ProviderStatusUtils.ProviderStatusDetailCode.NONE);
	}
}
