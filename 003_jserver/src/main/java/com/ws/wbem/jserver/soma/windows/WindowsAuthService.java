/*
 * Checks a client's user name and password, taken from the first UserPrincipal and first
 * PasswordCredential in the JAAS Subject, against Windows through WindowsAuthServiceUtilities,
 * passing along the inherited mHandle. When the check passes it hands the user name to the
 * inherited authenticate(String) and returns a random UUID string as the session ID. A missing
 * name, a missing password or a rejected pair each ends in an access-denied WBEMException.
 */
package com.ws.wbem.jserver.soma.windows;

import com.ws.wbem.jserver.soma.ThirdPartyAuthentication;

import java.util.Set;
import java.util.UUID;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

public final class WindowsAuthService extends ThirdPartyAuthentication 
{	
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.soma.ThirdPartyAuthentication#authenticate(javax.security.auth.Subject, java.lang.String)
	 */
	@Override
	public String authenticate( Subject subject, String clientIP )
								throws WBEMException
	{	
		// Both stay null unless the subject carries the matching principal or credential, and the
		// null test below relies on that.
		String user = null;
		char[] password = null;
		Set<UserPrincipal> upSet = subject.getPrincipals( UserPrincipal.class );
		
		if( !upSet.isEmpty() ) 
		{
			UserPrincipal up = (UserPrincipal) upSet.iterator().next();
			user = up.getName();	
		}
		
		Set<PasswordCredential> pcSet = subject.getPrivateCredentials( PasswordCredential.class );
		if( !pcSet.isEmpty() ) 
		{
			PasswordCredential pc = (PasswordCredential) pcSet.iterator().next();
			password = pc.getUserPassword();
		}
		
		if( null != user && null != password )
		{
			
			String pwd = new String( password );
			
			// authenticateUser returns false for a blank user or password, reads WS_WindowsDomain
			// names through the handle (falling back to "."), stops at the first domain that
			// accepts the pair, and throws access denied itself if the native library did not
			// load.
			if( !WindowsAuthServiceUtilities.authenticateUser( user, pwd, mHandle ) )
			{
				throw WBEMOperationErrors.getAccessDeniedException();
			}					
			
			/* (non-Javadoc)
			 * @see com.ws.wbem.jserver.soma.ThirdPartyAuthentication.authenticate( String )
			 */
			authenticate( user );
			
			/* generate our sessionID and return for any required storage in the authorizeRequest() */
		    UUID x = UUID.randomUUID();	   		     
		    // A random type-4 UUID in its 36-character form; it holds no user data.
		    return x.toString();
		}
		else
		{
			// Reached when either part is absent, for example a name with no password credential.
			throw WBEMOperationErrors.getAccessDeniedException();
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.ws.wbem.jserver.soma.ThirdPartyAuthentication#authorizeRequest(javax.security.auth.Subject, java.lang.String, java.lang.String, javax.cim.CIMObjectPath)
	 */
	@Override
	public void authorizeRequest( Subject subject, String operationName, String sessionID,
		 										CIMObjectPath target )
										throws WBEMException
	{		
		//TODO: authorize requests
	}

	@Override
	public void sessionCompleted(String sessionID) 
	{
		
	}
}
