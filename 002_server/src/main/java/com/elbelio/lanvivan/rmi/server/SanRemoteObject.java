/*
 * The constructor fills two maps from the JSON definitions: every API by its id, and, when the JNI
 * libraries are loaded, a native handle for each API that has no Java method. invoke resolves the
 * API, swaps the caller's general parameter for the authenticated one and uses that version for
 * the lock check, the dispatch and the audit. privateinvoke chooses the implementation in a fixed
 * order: a Java method when the definition has one, otherwise the debug answerer, then the native
 * handle, then the simulated array. An exception thrown before the audit step means no audit
 * record is started for that call.
 */
package com.elbelio.lanvivan.rmi.server;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiErrorCode;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.functions.JNIFunctions;
import com.elbelio.lanvivan.rmi.server.functions.SANFunctions;
import com.elbelio.lanvivan.util.SanLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.logging.Logger;

import stubs.array.SimulatedArray;

/**
 *	<P>
 *	The remote object of the RMI server: the APIs of define/define_interface.json, each dispatched to
 *	its Java function or to the native side (the JNI libraries when loaded, else the simulated array).
 *	invoke authenticates the caller's account, checks the system lock for the APIs marked "Lock" and
 *	starts the audit record.
 *	</P>
 */
public class SanRemoteObject implements SanRemote
{
	/**
	 * A class path resource, read through the class loader.
	 */
	public static final String DEFINE_INTERFACE = "define/define_interface.json";
	/** The library that holds the native functions when the JNI libraries are loaded. */
	public static final String NATIVE_LIBRARY = "NativeMAINFunctions";

	protected Logger logger;
	/**
	 * Filled once in the constructor; a later definition with the same id replaces an earlier one.
	 */
	protected HashMap<String,SanInterface> interfaces = new HashMap<String,SanInterface>();
	/**
	 * Holds the integer handles from JNIFunctions.loadNativeFunctions, and only for APIs without a
	 * Java method.
	 */
	protected HashMap<String,Integer> nativeFunctions = new HashMap<String,Integer>();
	protected boolean debug;

	/**
	 * Loads the API definitions; with nativeLoaded the native functions are looked up in the JNI
	 * libraries, with debug they are answered by SANFunctions.debuginvoke.
	 */
	public SanRemoteObject(boolean nativeLoaded, boolean debug) throws SanDataException, IOException
	{
		logger = SanRmiServer.getLogger();
		this.debug = debug;
		SanData define;
		try ( InputStream is = getClass().getClassLoader().getResourceAsStream(DEFINE_INTERFACE) ) {
			define = SanDataUtility.readDataFromJSON(is, DEFINE_INTERFACE);
		}
		// startLoadingNativeFunctions and endLoadingNativeFunctions bracket the whole loop, and
		// every loadNativeFunctions call falls between them.
		if ( nativeLoaded ) JNIFunctions.startLoadingNativeFunctions(debug ? 1 : 0);
		for ( SanObject definition : define.getList("Interfaces") ) {
			SanInterface si = new SanInterface(definition);
			interfaces.put(si.getId(), si);
			if ( nativeLoaded && si.getMethod() == null )
				nativeFunctions.put(si.getId(), JNIFunctions.loadNativeFunctions(si.getId(), NATIVE_LIBRARY));
		}
		if ( nativeLoaded ) JNIFunctions.endLoadingNativeFunctions();
		logger.info(String.format("%d interfaces", interfaces.size()));
	}

	public SanInterface getInterface(String name) throws SanDataException
	{
		SanInterface si = interfaces.get(name);
		// Unknown names throw instead of returning null, so newRequest and invoke fail in the same
		// way.
		if ( si == null ) throw new SanDataException("unknown API " + name);
		return si;
	}

	@Override
	public SanData getStorageInfoParam(String clientIP) throws SanDataException
	{
		SanData generalParameter = SanRmiServer.getGeneralParameter().clone();
		generalParameter.putString("ClientIP", clientIP);
		return generalParameter;
	}

	@Override
	public SanRequest newRequest(SanData generalParameter, String api) throws SanDataException
	{
		// Every request starts as a clone of the API's template request; the general parameter
		// plays no part in it.
		return getInterface(api).getRequest().clone();
	}

	@Override
	public SanResponse invoke(SanData generalParameter, SanRequest request)
		throws SanDataException, SanRmiException
	{
		SanInterface si = getInterface(request.id());
		logger.info(String.format("invoke : %s", si.getId()));
		SanData gp = generalParameter;
		// Authenticate defaults to true, so an API must turn it off explicitly; Lock defaults to
		// false.
		if ( si.getFlag("Authenticate", true) )
			gp = SanRmiServer.getAuthenticationManager().authenticateStorageUser(generalParameter, request);
		if ( si.getFlag("Lock", false) )
			SanRmiServer.getResourcelockManager().checkSystemLock(gp);
		SanResponse response = si.newResponse();
		// A nonzero result that has ErrorInfo filled in goes back as an ordinary response carrying
		// the error. A nonzero result without ErrorInfo becomes INTERNAL_ERROR, and no audit
		// record follows.
		if ( privateinvoke(si, gp, request, response) != 0 && response.getObj("ErrorInfo") == null )
			throw SanRmiErrorCode.newException(SanRmiErrorCode.INTERNAL_ERROR, si.getId());
		// Runs after dispatch so the record can include the response's error code.
		SanRmiServer.getAuditLogManager().startThread(si, gp, request, response);
		return response;
	}

	/**
	 * Skips authentication, the lock check and the audit, and discards the result code.
	 */
	public SanResponse privateinvoke(SanInterface si, SanData generalParameter, SanRequest request)
		throws SanRmiException, SanDataException
	{
		SanResponse response = si.newResponse();
		privateinvoke(si, generalParameter, request, response);
		return response;
	}

	public short privateinvoke(SanInterface si, SanData generalParameter, SanRequest request, SanResponse response)
		throws SanRmiException, SanDataException
	{
		if ( si.getMethod() == null ) {
			// debug wins even when a native handle exists.
			if ( debug ) return SANFunctions.debuginvoke(generalParameter, request, response);
			Integer fp = nativeFunctions.get(si.getId());
			if ( fp != null ) return JNIFunctions.nativeinvoke(fp, generalParameter, request, response);
			return SimulatedArray.getArray().invoke(si.getId(), generalParameter, request, response);
		}
		try {
			// The method is static, so the target is null; it takes three arguments and its Short
			// result is unboxed to short.
			return (Short)si.getMethod().invoke(null, generalParameter, request, response);
		} catch ( InvocationTargetException e ) {
			// Unwraps the reflective wrapper so the declared exceptions reach the caller
			// unchanged; any other cause is logged with its stack trace and reported as
			// INTERNAL_ERROR.
			if ( e.getCause() instanceof SanRmiException ) throw (SanRmiException)e.getCause();
			if ( e.getCause() instanceof SanDataException ) throw (SanDataException)e.getCause();
			logger.severe(SanLogger.getStackTrace(e.getCause()));
			throw SanRmiErrorCode.newException(SanRmiErrorCode.INTERNAL_ERROR, si.getId());
		} catch ( IllegalAccessException e ) {
			throw SanRmiErrorCode.newException(SanRmiErrorCode.INTERNAL_ERROR, si.getId());
		}
	}

	/** A general parameter from the server's template with the client's account information. */
	public static SanData newGeneralParameterInstance(SanData template, SanData client) throws SanDataException
	{
		// Example: the template's AccountInfo holds SsoOption 0 and ResourcelockId -1, and the
		// client sends UserName and ResourcelockId 5. The client's members are copied into the
		// template's AccountInfo, which is created if absent; the client's other top-level members
		// are ignored.
		SanData generalParameter = template.clone();
		SanObject accountInfo = client.getObj("AccountInfo");
		if ( accountInfo != null ) {
			SanObject own = generalParameter.getObj("AccountInfo");
			SanDataInternalUtility.copyMembers(own != null ? own : generalParameter.newObj("AccountInfo"), accountInfo);
		}
		return generalParameter;
	}

	public static void copyStorageInfoOfGeneralParameter(SanData dst, SanData src) throws SanDataException
	{
		// When src has no StorageInfo, dst is left untouched.
		if ( src.getObj("StorageInfo") != null ) dst.putMember("StorageInfo", src.getObj("StorageInfo").clone());
	}
}
