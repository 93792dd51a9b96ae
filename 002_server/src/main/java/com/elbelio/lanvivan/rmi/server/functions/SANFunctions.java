/*
 * Implements static request handlers for debugging, server shutdown, user authentication and
 * system or resource locking. Each handler takes a general parameter, a request and a response.
 * The lock and authentication handlers hand the work to managers held by SanRmiServer and return
 * 0, so their failures surface as exceptions. debuginvoke and stopServer report -1 themselves.
 */
package com.elbelio.lanvivan.rmi.server.functions;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.rmi.server.managers.SanAuthenticationManager;
import com.elbelio.lanvivan.util.SanLogger;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * 
 * VOSP SEO/FID ストレージ・ナビゲーターRemoteのSAN関連機能を実装するクラス
 * 
 */
public class SANFunctions
{
	private SANFunctions(){}

	/**
	 * Canonicalizes both paths, resolving '..' segments, and appends a separator to the base so
	 * that a sibling such as debug2/x.json is not counted as inside debug. For example,
	 * debug/../x.json canonicalizes to a path outside the folder and yields false; any IOException
	 * also yields false.
	 */
	private static boolean isInsideFolder(String base, String path)
	{
		try {
			String basePath = new File(base).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(basePath);
		} catch ( IOException e ) {
			return false;
		}
	}

	/**
	 * Writes the request to debug/<request key>.json, then fills the response from debug/<response
	 * key>.json, both under the working directory. Returns -1 when a key would place the file
	 * outside the debug folder; if the first check fails, nothing is written.
	 */
	public static short debuginvoke(
		SanData    generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanDataException
	{
		String key = String.format("%s%s%s.json",
			"debug", File.separator, request.key());
		if ( ! isInsideFolder("debug", key) ) return -1;
		SanDataUtility.writeValueToJSON(new File(key), request);
		
		key = String.format("%s%s%s.json",
			"debug", File.separator, response.key());
		if ( ! isInsideFolder("debug", key) ) return -1;
		SanDataUtility.readValueFromJSON(new File(key), response);

		return 0;
	}

	public static short stopServer(
		SanData    generalParameter,
		SanRequest request,
		SanResponse response)
	{
		Logger logger = SanRmiServer.getLogger();

		// The stop is requested before the response is filled, so the success ErrorInfo (code 0,
		// MessageId {0,0}) is built after shutdown has begun; a failure while building it is
		// logged and returns -1.
		SanRmiServer.stopServer();
		
		try {
			response.newObj("ErrorInfo").putInt("ErrorCode", 0);
			response.getObj("ErrorInfo").putIntArray("MessageId", new int[]{0,0});
		} catch ( SanDataException e ) {
			logger.warning(SanLogger.getStackTrace(e));
			return -1;
		}
		
		return 0;
	}

	public static short authenticateStorageUser(
		SanData    generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		Logger logger = SanRmiServer.getLogger();
		SanAuthenticationManager authenticationManager = SanRmiServer.getAuthenticationManager();

		String funcString = request.key();
		logger.info(String.format("SANFunctions::authenticateStorageUser(), funcString = %s", funcString));
		// Only for this request key is isOnlyAuth raised on the shared manager; the manager clears
		// it again whenever authentication goes past its cache.
		if(funcString.equals("SANauthenticateStorageUser.RequestData"))
		{
			authenticationManager.isOnlyAuth = true;
		}

		// The outcome goes into the response or arrives as an exception; this handler itself
		// returns 0 whenever it returns.
		authenticationManager.authenticateStorageUser(
			generalParameter, request, response);
		
		return 0;
	}
	
	public static short lockSystem(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		SanRmiServer.getLogger();

		// The locking work and its response content are left to the resource lock manager; every
		// lock handler in this class follows this pattern and returns 0.
		SanRmiServer.getResourcelockManager().lockSystem(generalParameter,
			request, response);
		
		return 0;
	}
	
	public static short unlockSystem(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		SanRmiServer.getLogger();

		SanRmiServer.getResourcelockManager().unlockSystem(generalParameter,
			request, response);
		
		return 0;
	}
	
	public static short unlockSystemForcibly(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		SanRmiServer.getLogger();

		SanRmiServer.getResourcelockManager().unlockSystemForcibly(generalParameter,
			request, response);
		
		return 0;
	}
	
	public static short lockResource(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		SanRmiServer.getLogger();

		SanRmiServer.getResourcelockManager().lockResource(generalParameter,
			request, response);
		
		return 0;
	}
	
	public static short unlockResource(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		SanRmiServer.getLogger();

		SanRmiServer.getResourcelockManager().unlockResource(generalParameter,
			request, response);
		
		return 0;
	}

	public static short unlockResourceForcibly(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		SanRmiServer.getLogger();

		SanRmiServer.getResourcelockManager().unlockResourceForcibly(generalParameter,
			request, response);
		
		return 0;
	}
	
	public static short unlockSystemAndResourceForcibly(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		SanRmiServer.getResourcelockManager().unlockSystemAndResourceForcibly(generalParameter,
				request, response);
		
		return 0;
	}
}
