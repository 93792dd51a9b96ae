/*
 * Authenticates storage users and keeps successful logins in a per-user cache, where an entry is
 * valid for 60 seconds. The five-argument authenticateStorageUser checks the cache when SsoOption
 * is 0 and the thread is not marked LoginBySN2. Otherwise it calls the
 * NativeSANauthenticateStorageUser interface and reports the result into a response or, when no
 * response is given, by exception. The request-based overloads set the thread's LoginBySN2 flag
 * around that call, and the general-parameter overload turns a successful login into a new general
 * parameter. initialize must run first, since it creates the cache and starts the timer that
 * prunes expired entries.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiErrorCode;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.SanRemoteObject;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * 
 *	<P>
 *	SanRmiServer側に認証・認可機能をもたらすクラスである。<BR>
 *	このクラスによって、シングルサインオン機能などを実装できる。<BR>
 *	</P>
 *
 */
public class SanAuthenticationManager
{
	/////////////////////////////////////////////////////////////////////////////////
	// instance members
	/**	ログ出力のために使用する	 */
	protected Logger logger;
	/** UserNameがキーのノードで構成されたHashMap	 */
	protected ConcurrentHashMap<String,com.elbelio.lanvivan.rmi.server.managers.SanUserAccount> useraccountMap;
	protected SanRemoteObject robj;
	/**
	 * The server's general parameter, used as the template when the SanData overload builds a new
	 * one; it is separate from the parameter passed into each call.
	 */
	protected SanData generalParameter;
	
	/**	認証だけしたい場合にはこのフラグをTrueにする	 */
	public boolean isOnlyAuth = false;
	
	// authenticateStorageUser時にリクエストの"LoginBySN2"を見て必要に応じて置き換える
	private final ThreadLocal<Boolean> loginBySN2 = new ThreadLocal<Boolean>();

	public void initialize()
	{
		logger = SanRmiServer.getLogger();
		useraccountMap = new ConcurrentHashMap<String,com.elbelio.lanvivan.rmi.server.managers.SanUserAccount>(); 
		robj = SanRmiServer.getRemoteObject();
		generalParameter = SanRmiServer.getGeneralParameter();
		startRemovalTaskOfUserAccount();
	}
	
	/**
	 * Schedules the task on a daemon Timer, which does not keep the JVM alive. The first run comes
	 * 180000 ms after start, then one every 90000 ms. Each run removes entries aged 60000 ms or
	 * more, or with an authTime in the future: an entry authenticated at t=0 is kept at t=59999
	 * and removed at t=60000. Removing while iterating works because a ConcurrentHashMap iterator
	 * does not throw on concurrent change.
	 */
	protected void startRemovalTaskOfUserAccount()
	{
        TimerTask task = new TimerTask(){
          public void run(){
            //// Task body ////
            logger.info(String.format("RemovalTaskOfUserAccount : start : useraccountMap.size=%d", useraccountMap.size()));
		
            long currentTime = System.currentTimeMillis();
            for ( Map.Entry<String, SanUserAccount> node : useraccountMap.entrySet() )
			{
			 SanUserAccount sua = node.getValue();
			 // The empty branch keeps fresh entries; the cache lookup below uses the same [0,
			 // 60000) window.
			 if (((currentTime - sua.getAuthTime()) < 60000) && ((currentTime - sua.getAuthTime()) >= 0))
			 {
			 }
			 else
			 {
				 useraccountMap.remove(node.getKey());
			 }
			}

            logger.info(String.format("RemovalTaskOfUserAccount : end   : useraccountMap.size=%d", useraccountMap.size()));
          }
        };
    	Timer timer = new Timer(true);
    	final int     DELAY = 180000; // 3min (ms)
    	final int SCHEDULE1 = 90000;  // 1.5min (ms)
    	timer.schedule(task, DELAY, SCHEDULE1);		
	}
	
	public SanUserAccount authenticateStorageUser(
		SanData generalParameter,
		String userName,
		String password,
		int ssoOption,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		logger.info("start");
		
		// With a response, the failure is reported in it (ErrorCode 3000, MessageId {20020,
		// 107095}) and null is returned; without one, INVALID_ACCOUNT_INFO is thrown.
		if ( ( userName==null ) || ( password==null ) ){
			logger.info("(userName == null) || (password == null)");
			if ( response != null ) {
				SanObject errorInfo = response.newObj("ErrorInfo");
				errorInfo.putInt("ErrorCode", 3000);
				errorInfo.putIntArray("MessageId", new int[]{20020, 107095});
				return null;
			}
			throw SanRmiErrorCode.newException(
				SanRmiErrorCode.INVALID_ACCOUNT_INFO,
		        String.format("UserName=%s", userName));
		}
		
		// Taken before the native call, so a newly cached account's age counts from the start of
		// authentication, not from its end.
		long currentTime = System.currentTimeMillis();
		SanUserAccount userAccount = null;

		/**********************************************************************/
		/*                                                                    */
		/*   UserAccountがすでにcacheに存在していた場合、認証を GUM を使用せず、*/
		/*   cacheの値を使って行う                                            */
		/*                                                                    */
		/**********************************************************************/
		// LoginBySN2 = trueなときはキャッシュを参照しない
		if (ssoOption == 0 && !Boolean.TRUE.equals(loginBySN2.get()))
		{
			// A null flag counts as false, so a direct call outside the request overloads still
			// uses the cache when SsoOption is 0.
			logger.info("Use Cache.");

			userAccount = useraccountMap.get(userName);
			// { Not cached }
			if ( userAccount == null ) {
				logger.info("userAccount == null");
			// { Timeout, remove }
			} else if (  ( (currentTime - userAccount.getAuthTime()) >= 60000 )
					  || ( (currentTime - userAccount.getAuthTime()) <  0     ) ) {
				logger.info(String.format("useraccountMap.remove : userName=%s", userName));
				useraccountMap.remove(userName);
				userAccount = null;
			// { Found, OK }
			} else {
				// A wrong password against a valid entry neither removes it nor fails the login;
				// control falls through to the native call, whose result decides and, on success,
				// replaces the entry.
				if ( password.equals(userAccount.getPassword()) ) {
					logger.info(String.format("Aucentication OK(By Cache) : userName=%s", userName));

					if ( response != null ){
						SanObject errorInfo = response.newObj("ErrorInfo");
						errorInfo.putInt("ErrorCode", 0);
						errorInfo.putIntArray("MessageId", new int[]{0,0});
						SanObject accountInfo = response.newObj("AccountInfo");
						accountInfo.putBitSet("AuthBitmap", userAccount.getAuthorityBitmap());
						accountInfo.putBitSet("ResourceGroupBitmap", userAccount.getAvailableResourcegroups());
						accountInfo.putBoolean("AllResourceGroup", userAccount.isAllResourcegroup());
					}
		
					logger.info("end");
					return userAccount;
				}
			}
		}

		// Reached on every path that misses the cache, so an isOnlyAuth value set by a caller
		// survives only a cache hit.
		isOnlyAuth = false;
		
		/**********************************************************************/
		/*                                                                    */
		/*   UserAccountがcacheに存在しない場合、GUMを操作で認証・認可        */
		/*                                                                    */
		/**********************************************************************/
		SanInterface si = robj.getInterface("NativeSANauthenticateStorageUser");
		SanRequest request;
		request = si.getRequest().clone();
		// The credentials and SsoOption go on a clone of the interface's request before the
		// private invoke, and the returned errorCode decides the outcome.
		request.putString("UserName", userName);
		request.putString("Password", password);
		request.putInt("SsoOption", ssoOption);
		SanResponse responseGUM = robj.privateinvoke(si, generalParameter, request);

		if ( responseGUM.errorCode() == 0 )
		{
			logger.info(String.format("Aucentication OK(By GUM) : userName=%s", userName));
			SanObject accountInfo = responseGUM.getObj("AccountInfo");
			userAccount = new SanUserAccount(userName, password,
				accountInfo.getBitSet("AuthBitmap"),
				accountInfo.getBitSet("ResourceGroupBitmap"),
				accountInfo.getBoolean("AllResourceGroup"),
				currentTime);
			
			// Only SsoOption 0 logins are cached. This happens even when LoginBySN2 skipped the
			// lookup, so such a login refreshes the entry with the new time and rights.
			if (ssoOption == 0) {
				// キャッシュに登録する
				useraccountMap.put(userName, userAccount);
			}

			if ( response != null ){
				SanObject errorInfo = response.newObj("ErrorInfo");
				errorInfo.putInt("ErrorCode", 0);
				errorInfo.putIntArray("MessageId", new int[]{0,0});
				SanObject accountInfoR = response.newObj("AccountInfo");
				accountInfoR.putBitSet("AuthBitmap", userAccount.getAuthorityBitmap());
				accountInfoR.putBitSet("ResourceGroupBitmap", userAccount.getAvailableResourcegroups());
				accountInfoR.putBoolean("AllResourceGroup", userAccount.isAllResourcegroup());
			}
		} else {
			logger.info(String.format("Aucentication NG : userName=%s, errorCode=%d", userName, responseGUM.errorCode()));

			// Without a response, the failure is thrown: native error code 4000 becomes
			// GUM_CONNECTTION_ERROR and any other code becomes INVALID_ACCOUNT_INFO. With a
			// response, the native ErrorCode and MessageId are copied over and null is returned.
			if ( response == null ) {
				if ( responseGUM.errorCode() == 4000 )
					throw SanRmiErrorCode.newException(SanRmiErrorCode.GUM_CONNECTTION_ERROR);
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO,
				                                   String.format("UserName=%s", userName));
			}
			
			SanObject errorInfo = response.newObj("ErrorInfo");
			SanObject errorInfoGUM = responseGUM.getObj("ErrorInfo");
			errorInfo.putMember("ErrorCode", errorInfoGUM.getMember("ErrorCode"));
			errorInfo.putMember("MessageId", errorInfoGUM.getMember("MessageId"));
		}

		logger.info("end");
		return userAccount;
	}

	/**********************************************************************/
	/*                                                                    */
	/*   リクエストのアカウント情報で認証する                             */
	/*   SANauthenticateStorageUserの実体も兼ねる                         */
	/*                                                                    */
	/**********************************************************************/
	public SanUserAccount authenticateStorageUser(
		SanData generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanRmiException, SanDataException
	{
		// The flag is set for this thread only and removed in finally, so it cannot carry over to
		// a later request served by the same thread.
		loginBySN2.set(request.getLoginBySN2());
		try {
			return authenticateStorageUser(
				generalParameter,
				request.getString("UserName"),
				request.getString("Password"),
				request.getInt("SsoOption"),
				response);
		} catch ( SanRmiException e ) {
			throw e;
		} catch ( SanDataException e ) {
			throw e;
		} finally {
			loginBySN2.remove();
		}
	}

	/**
	 * 
	 * @param generalParameter
	 * @param request
	 * @return
	 * @throws SanRmiException
	 * 	ユーザアカウント認証後の情報を返す<br>
	 * 
	 */
	public SanData authenticateStorageUser(
		SanData generalParameter,
		SanRequest request)
		throws SanRmiException
	{
		// Same per-thread flag handling as the overload above, wrapped around the
		// general-parameter overload.
		loginBySN2.set(request.getLoginBySN2());
		try {
			return authenticateStorageUser(generalParameter);
		} catch ( SanRmiException e ) {
			throw e;
		} finally {
			loginBySN2.remove();
		}
	}
	
	public SanData authenticateStorageUser( SanData generalParameter ) throws SanRmiException
	{
		logger.info("start");
		SanData data = null;
		
		try {
			// Credentials come from generalParameter.AccountInfo; a missing object, UserName or
			// Password throws INVALID_ACCOUNT_INFO.
			SanObject accountInfo = generalParameter.getObj("AccountInfo");
			if ( accountInfo == null ) throw SanRmiErrorCode.newException(
				SanRmiErrorCode.INVALID_ACCOUNT_INFO,
		        "AccountInfo=null");
			String userName = (String)accountInfo.getMember("UserName");
			if ( userName == null ) throw SanRmiErrorCode.newException(
				SanRmiErrorCode.INVALID_ACCOUNT_INFO,
		        "AccountInfo.UserName=null");
			String password = (String)accountInfo.getMember("Password");
			if ( password == null ) throw SanRmiErrorCode.newException(
				SanRmiErrorCode.INVALID_ACCOUNT_INFO,
		        "AccountInfo.Password=null");
			int ssoOption = accountInfo.getInt("SsoOption");

			// ModelKV is only logged and does not affect authentication.
			boolean bModelKV = accountInfo.getBoolean("ModelKV");
			if (bModelKV) {
				logger.info("SanAuthenticationManager::authenticateStorageUser(SanData), bModelKV = TRUE.");
			} else {
				logger.info("SanAuthenticationManager::authenticateStorageUser(SanData), bModelKV = FALSE.");				
			}

			// Called without a response, so a rejected login throws rather than returning null.
			SanUserAccount userAccount = authenticateStorageUser(generalParameter, userName, password, ssoOption, null);
			if ( userAccount == null ) throw SanRmiErrorCode.newException(
				SanRmiErrorCode.INVALID_ACCOUNT_INFO,
		        String.format("UserName=%s", userName) );
			
			// Builds the result from the server template and the caller's parameter. It then adds
			// the caller's storage info, the user's account properties and the hidden members in
			// that order, each step working on the previous result.
			SanData dataTmp = 
				SanRemoteObject.newGeneralParameterInstance(this.generalParameter, generalParameter);
			SanRemoteObject.copyStorageInfoOfGeneralParameter(
					dataTmp , generalParameter);
			data = userAccount.copyProperties(dataTmp);
			data = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(data, generalParameter);
		} catch ( SanDataException e ){
			// Any SanDataException in this sequence is logged and replaced by INTERNAL_ERROR, so
			// the caller does not see its detail.
			logger.severe(SanLogger.getStackTrace(e));
			throw SanRmiErrorCode.newException(
				SanRmiErrorCode.INTERNAL_ERROR);
		}
		
		logger.info("end");
		return data;
	}
}
