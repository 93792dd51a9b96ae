/*
 * Keeps shared sign-in records for subclasses that check credentials elsewhere. initialize stores
 * the provider handle, which authenticate then uses to read the user's WS_Identity instance from
 * the interop namespace and set its CurrentlyAuthenticated flag. A missing identity means access
 * denied, while a failed flag update is only logged. Its type is reported as THIRDPARTY.
 */
package com.ws.wbem.jserver.soma;

import com.ws.wbem.jserver.AuthService;
import com.ws.wbem.jserver.AuthServiceType;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.WBEMClient;
import javax.wbem.provider.ProviderHandle;

/**
 * This abstract class encapsulates the 'record keeping' behaviors required for a third party authentication and authorization 
 * service.
 */
public abstract class ThirdPartyAuthentication
		implements AuthService
{
	
	/**
	 * The key is the schema name, a colon and the user name; a null user becomes the text "null"
	 * in the key.
	 */
	protected void authenticate(String user) throws WBEMException
	{
		String keyValue = JServerProperties.getSchemaName()+":"+user;		
		CIMProperty<String> kp = new CIMProperty<String>( "InstanceID",
				CIMDataType.STRING_T, keyValue, true);
		CIMObjectPath cop = new CIMObjectPath(null, null, null,
				JServerProperties.getInteropNamespace(), JServerSettings.replaceSchemaClassName("WS_Identity"), new CIMProperty[] {kp});
		CIMInstance ci = null;
		try {
			ci = mHandle.getInstance(cop, null);			
		}
		catch (Exception e ) {
			mLogger.log( Level.INFO, SERVICENAME+": Could not find CIM_Identity instance for user - rejecting.");
			throw WBEMOperationErrors.getAccessDeniedException();
		}
		
		// Boolean.TRUE.equals treats a missing, null or false value alike, so the write happens
		// only when the flag is not already true.
		if( !Boolean.TRUE.equals(ci.getPropertyValue("CurrentlyAuthenticated"))) 
		{
			// try to update the current authentication boolean
			CIMProperty<?>[] props = {
					new CIMProperty<Boolean>("CurrentlyAuthenticated", CIMDataType.BOOLEAN_T, true)
			};

			try {		
				// The modify call lists only CurrentlyAuthenticated, so no other property of the
				// derived copy is written.
				ci = ci.deriveInstance(props);
				mHandle.modifyInstance(ci, new String[]{"CurrentlyAuthenticated"});
			}
			catch (Exception e)
			{
				// The user is still treated as authenticated even when this update fails.
				mLogger.log( Level.WARNING, SERVICENAME+": Could not change CurrentlyAuthenticated to true.", e );
			}
		}
		
		mLogger.info( SERVICENAME + ": user authenticated!");		
	}
	
    private static final Logger mLogger = Logger.getLogger( "com.ws.wbem.jserver" );

	private static final String SERVICENAME = "J Server Secruity Service";
	/**
	 * Set by initialize, which must run before authenticate uses it.
	 */
	protected ProviderHandle mHandle;

	@Override
	public void initialize(ProviderHandle client)
	{
		mHandle = client;
	}

	@Override
	public void close()
	{
	}

	@Override
	public AuthServiceType getType() {
		return AuthServiceType.THIRDPARTY;
	}

}
