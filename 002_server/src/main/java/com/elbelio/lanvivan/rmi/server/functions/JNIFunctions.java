/*
 * Loads the server's native libraries and exposes static native entry points for calling into
 * them. initialize must run first. It takes the server logger, builds a separate native logger and
 * creates the list of loaded names. It then loads two libraries in order through loadLibrary,
 * which retries with pauses and records each name it loads so that repeat calls do nothing.
 */
package com.elbelio.lanvivan.rmi.server.functions;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class JNIFunctions
{
	private JNIFunctions(){}
	
	/**
	 * Used both as the last part of the native logger's name (the canonical class name, a dot,
	 * then this value) and as that logger's file name argument, so changing it renames both.
	 */
	public static String LOG_FILE = "native";
	
	/////////////////////////////////////////////////////////////////////////////////
	// variables
	// null-reference in initialize()
	protected static Logger logger;    // rmi program log
	protected static Logger nativelogger;

	public static Logger getNativeLogger() {
		return nativelogger;
	}
	
	/**
	 * Names that loadLibrary has already loaded. The list is created by initialize, so loadLibrary
	 * depends on initialize having run.
	 */
	protected static ArrayList<String> libs;
	
	
	/////////////////////////////////////////////////////////////////////////////////
	// public static function
	/**
	 * Fetch the logger from SanRmiServer.
	 * Load Native libraries.
	 */
	public static boolean initialize()
	{
		logger = SanRmiServer.getLogger();
		
		/////////////////////////////////////////////////////////////////////////////////
		// logging
		try {
		// If the native logger cannot be created, the error is only logged and loading continues,
		// leaving nativelogger as it was (null on the first run).
		nativelogger =
			SanLogger.getLogger(
				SanRmiServer.getSettingProperties(),
				String.format("%s.%s", JNIFunctions.class.getCanonicalName(), LOG_FILE),
				"log",
				LOG_FILE);
		} catch ( SecurityException | IOException e ){
			logger.warning(SanLogger.getStackTrace(e));
		}
		
		/////////////////////////////////////////////////////////////////////////////////
		// load native libraries
		libs = new ArrayList<String>();
		// Order matters: if SanDataAccessor fails, NativeMAINFunctions is not tried and initialize
		// returns false.
		if ( ! loadLibrary("SanDataAccessor"      ) ) return false;
		if ( ! loadLibrary("NativeMAINFunctions"  ) ) return false;

		return true;
	}
	
	/**
	 * Load native library
	 */
	public static boolean loadLibrary(String libName)
	{
		if ( ! libs.contains(libName) ) {

			boolean bLoad = false;
			logger.info(String.format("start : libName=%s", libName));
			// Makes up to 30 attempts with a 2000 ms pause after each failed one, so a library
			// that never becomes loadable blocks for about 60 seconds before false is returned.
			for( int count=0; count < 30; count ++ ) {
				try {
					System.loadLibrary(libName);
					libs.add(libName);
					bLoad = true;
					break;
				} catch ( UnsatisfiedLinkError e ) {
					logger.warning(SanLogger.getStackTrace(e));
				} catch ( Throwable e ) {
					// Any other throwable is not retried; the loop stops at once and the method
					// returns false.
					logger.warning(SanLogger.getStackTrace(e));
					break;
				}
				try {
					Thread.sleep(2000);
				} catch ( InterruptedException e ) {
					logger.warning(SanLogger.getStackTrace(e));
					// Restores the interrupt flag and gives up, so an interrupted thread returns
					// false without further attempts.
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			if ( bLoad ) {
				logger.info(String.format("end : libName=%s", libName));
			} else {
				logger.severe(String.format("end : couldn't load %s", libName));
			}

			return bLoad;
		}
		
		// A name already in libs counts as loaded without calling System.loadLibrary again.
		return true;
	}

	/**
	 * These bodies come from native code, and calling one before a library that defines it is
	 * loaded throws UnsatisfiedLinkError.
	 */
	public native static short startLoadingNativeFunctions(int bDebug);
	public native static short endLoadingNativeFunctions();
	public native static int loadNativeFunctions(String funcString, String libName);
	public native static short nativeinvoke
			(int fp, SanData arg1, SanRequest arg2, SanResponse result);
}
