package com.elbelio.jserver.soma;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.BitSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;

/**
 * Authenticates and authorizes users against the storage back end over RMI.
 */
public class SMISSecurityLib {

	// Names of the built-in storage roles.
	private static final String STORAGE_ADMINISTRATOR_SYSTEM_RESOURCE_MANAGEMENT = "Storage Administrator (System Resource Management)";
	private static final String STORAGE_ADMINISTRATOR_REMOTE_COPY = "Storage Administrator (Remote Copy)";
	private static final String STORAGE_ADMINISTRATOR_PROVISIONING = "Storage Administrator (Provisioning)";
	private static final String STORAGE_ADMINISTRATOR_PERFORMANCE_MANAGEMENT = "Storage Administrator (Performance Management)";
	private static final String STORAGE_ADMINISTRATOR_LOCAL_COPY = "Storage Administrator (Local Copy)";
	private static final String STORAGE_ADMINISTRATOR_INITIAL_CONFIGURATION = "Storage Administrator (Initial Configuration)";
	private static final String STORAGE_ADMINISTRATOR_VIEW_ONLY = "Storage Administrator (View Only)";
	// Role bit sets read from the back end.
	private static BitSet roleOfViewOnly = null;
	private static BitSet roleOfViewAndModify = null;
	/**
	 * This counts total attempts, not retries: 2 means one call plus one retry.
	 */
	private static final int MAX_LOGIN_RETRIES = 2;
	protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * Using the credentials passed in, call the back end API to do an
	 * authentication of the credentials, retrying once on failure.
	 *
	 * @return true if the credentials were authenticated.
	 * @param p_userName
	 * @param p_password
	 * @param clientIP
	 **/
	public static boolean authenticate(String p_userName, String p_password, String clientIP) {
		boolean ret = false;
		for (int i = 0; (i < MAX_LOGIN_RETRIES) && (!ret); i++) {
			mLogger.log(Level.INFO, "'authenticate' called for {0}, "
					+ "calling RMI API for the {1}{2} of {3} times.",
					new Object[]{p_userName, (i + 1), (0 == i ? "st" : "nd"), MAX_LOGIN_RETRIES});
			ret = authenticateUser(p_userName, p_password, clientIP);
			String msg = "User " + p_userName + ((ret) ? " " : " not ") + "athenticated";
			if ((!ret) && ((i + 1) < MAX_LOGIN_RETRIES)) {
				msg += ", will retry";
			}
			mLogger.info(msg);
		}
		return ret;
	}

	private static boolean authenticateUser(String username, String password, String clientIP) {
		try {
			// Roles are fetched lazily on the first authentication, and fetched again while the
			// modify set stays empty. init() must have created the sets first. A failed fetch
			// denies the login.
			synchronized (SMISSecurityLib.class) {
				if (roleOfViewAndModify.isEmpty()) {
					setUserRoleValues();
				}
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Failed to get user roles from backend", t);
			return false;
		}
		try {
			RMIObjectMapping device = RMIObjectMapping.getEmbeddedRMIObjectMapping(); // get the COMM device
			if (null != device) {
				SanRemote sanRemote = device.getRMIObject().keyValueAPI_GetSanRemote(); // obtain a SAN session
				/*
				 * generalParam holds the parameters required before an API
				 * can be used
				 */
				SanData generalParam = device.getRMIObject().keyValueAPI_GetStorageInfoParam(sanRemote, clientIP);
				/*
				 * the newRequest function will allocate an empty request for
				 * the API that is passed in
				 * so that the appropriate fields can be filled/updated before
				 * being called
				 */
				SanRequest sanrequest = sanRemote.newRequest(generalParam, "SANauthenticateStorageUser");
				sanrequest.putString("UserName", username);
				sanrequest.putString("Password", password);
				SanResponse sanresponse = device.getRMIObject().keyValueAPI_Invoke("SANauthenticateStorageUser", sanRemote, generalParam, sanrequest, false);
				mLogger.log(Level.FINE, "SANauthenticateStorageUser returned {0}", sanresponse.errorCode());
				// A non-zero error code means the back end rejected the credentials, and no retry
				// of the role mapping happens.
				if (sanresponse.errorCode() != 0) // check for error from the back end call
				{
					return false; //early return since auth failed
				}
				SanObject accountInf = sanresponse.getObj("AccountInfo");
				BitSet thisRole = accountInf.getBitSet("AuthBitmap");
				// The bitmap is cloned so that the AND operations leave the response object
				// unchanged.
				int rights;
				synchronized (SMISSecurityLib.class) {
				BitSet modify = (BitSet) thisRole.clone();
				modify.and(roleOfViewAndModify);
				BitSet read = (BitSet) thisRole.clone();
				read.and(roleOfViewOnly);
				// WRITE needs every bit of the combined modify roles, and READ needs every bit of
				// the view-only role. An empty reference set matches any bitmap. Example: modify
				// {1,4,7} with user {1,4} fails WRITE; view-only {1} then grants READ.
				if (modify.equals(roleOfViewAndModify)) {
					rights = SMISRights.WRITE;
				} else if (read.equals(roleOfViewOnly)) {
					rights = SMISRights.READ;
				} else {
					rights = SMISRights.NONE;
				}
				}
				// Rights are keyed by user name, not session. Each login replaces the entry, so
				// the latest login decides rights for every session of that name.
				mSecurityMap.put(username, new SMISUserContextData(username, rights));
				return true;
			}
		} catch (Throwable ex) {
			Throwable t = ex;
			while (null != t.getCause()) {
				t = t.getCause();
			}
			mLogger.log(Level.SEVERE, "Lib authenticate unexpected EXCEPTION: " + ex, ex);
			return false;
		}
		mLogger.severe("RMI connection is not valid while running embedded");
		return false;
	}
	private static ConcurrentHashMap<String, SMISUserContextData> mSecurityMap = new ConcurrentHashMap<String, SMISUserContextData>();

	public static void authorizeRead(String user) throws WBEMException {
		mLogger.finest("authorizeRead called for: " + user);
		SMISUserContextData data;
		// Outside embedded mode every user passes. In embedded mode, a user who never
		// authenticated has no entry and is denied. A null user makes ConcurrentHashMap.get throw
		// NullPointerException.
		if (ProviderProperties.isEmbedded()) {
			data = mSecurityMap.get(user);
			if ((null == data) || (!data.canRead())) {
				mLogger.log(Level.FINE, "Lib authenticate authorizeRead failed for {0}", user);
				throw (WBEMOperationErrors.getAccessDeniedException());
			}
		}
		mLogger.finest("authorizeRead completed");
	}

	/**
	 * authorizeWrite method - will authorize administer level credentials.
	 *
	 * @param user
	 * @throws WBEMException
	 */
	public static void authorizeWrite(String user) throws WBEMException {
		mLogger.log(Level.FINEST, "authorizeWrite called for user {0}", user);
		SMISUserContextData data;
		if (ProviderProperties.isEmbedded()) {
			data = mSecurityMap.get(user);
			if ((null == data) || (!data.canWrite())) {
				mLogger.log(Level.FINE, "Lib authenticate authorizeWrite failed for {0}", user);
				throw (WBEMOperationErrors.getAccessDeniedException());
			}
		}
		mLogger.finest("authorizeWrite completed for user " + user);
	}

	/**
	 * close method - does nothing.
	 */
	public static void close() {
	}

	/**
	 * @param data SANResponse
	 * @throws com.elbelio.lanvivan.data.SanDataException
	 */
	private static void getRoleInfo(SanResponse data) throws SanDataException {
		mLogger.info("Parsing role data from back end");
		SanList roles = data.getList("Roles");
		// Each role is ORed into the existing sets, so calling this repeatedly accumulates bits.
		// Names must match exactly, and only built-in roles count, so a custom role with the same
		// name is ignored.
		for (SanObject role : roles) {
			String name = role.getString("Name");
			boolean builtIn = role.getBoolean("Builtin");
			BitSet authMap = role.getBitSet("AuthBitmap");
			mLogger.log(Level.FINE, "Mapping group, {0}, to role. ", name);
			if (name.equals(STORAGE_ADMINISTRATOR_VIEW_ONLY) && builtIn) {
				roleOfViewOnly.or(authMap);
			}
			if (name.equals(STORAGE_ADMINISTRATOR_INITIAL_CONFIGURATION) && builtIn) {
				roleOfViewAndModify.or(authMap);
			}
			if (name.equals(STORAGE_ADMINISTRATOR_LOCAL_COPY) && builtIn) {
				roleOfViewAndModify.or(authMap);
			}
			if (name.equals(STORAGE_ADMINISTRATOR_PERFORMANCE_MANAGEMENT) && builtIn) {
				roleOfViewAndModify.or(authMap);
			}
			if (name.equals(STORAGE_ADMINISTRATOR_PROVISIONING) && builtIn) {
				roleOfViewAndModify.or(authMap);
			}
			if (name.equals(STORAGE_ADMINISTRATOR_REMOTE_COPY) && builtIn) {
				roleOfViewAndModify.or(authMap);
			}
			if (name.equals(STORAGE_ADMINISTRATOR_SYSTEM_RESOURCE_MANAGEMENT) && builtIn) {
				roleOfViewAndModify.or(authMap);
			}
		}
		mLogger.info("Done parsing role data.");
	}

	/**
	 * Resets both sets to empty, which makes the next authentication fetch the roles again.
	 */
	public static void init() {
		roleOfViewOnly = new BitSet();
		roleOfViewAndModify = new BitSet();
		mLogger.info("SMI-S Security Library initialization completed");
	}

	/**
	 * Get the different Roles from the backend and store their info off into
	 * the roleOfViewOnly and roleOfViewAndModify fields.
	 */
	private static void setUserRoleValues() throws RemoteException, WBEMException, SanDataException, SanRmiException, NotBoundException {
		mLogger.info("Getting role data from device");
		RMIObjectMapping device = RMIObjectMapping.getEmbeddedRMIObjectMapping(); // get the COMM device
		device.getRMIObject().keyValueAPI_GetRegistry();
		SanRemote remote = device.getRMIObject().keyValueAPI_GetSanRemote(); // obtain a SAN session
		/*
		 * generalParameter holds the parameters required before an API
		 * can be used
		 */
		SanData generalParameter = device.getRMIObject().keyValueAPI_GetStorageInfoParam(remote, "127.0.0.1");
		device.getRMIObject().addAccountInfo(generalParameter);
		// the newRequest function will allocate an empty request for the API that is passed in
		// so that the appropriate fields can be filled/updated before being called
		SanRequest requestData = remote.newRequest(generalParameter, "ACCreadAllRoles");
		// execute the api call
		SanResponse responseData = device.getRMIObject().keyValueAPI_Invoke("ACCreadAllRoles", remote, generalParameter, requestData, true);
		getRoleInfo(responseData);
	}
}
