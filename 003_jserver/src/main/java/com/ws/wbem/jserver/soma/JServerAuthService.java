package com.ws.wbem.jserver.soma;

import com.ws.cim.CIMOctetString;
import com.ws.wbem.jserver.AuthService;
import com.ws.wbem.jserver.AuthServiceType;
import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * The standard J Server authentication service checks the basic credentials of a user against
 * the username/password properties of a CIM_Account instance in the repository.
 */
public final class JServerAuthService
		implements AuthService
{

	@Override
	/**
	 * This method checks the J Server repository for a CIM_Account instance that exactly
	 * match the user's name and password.
	 * 
	 * @throws WBEMAccessDeniedException if the Account instance in the repository does not 
	 * match the users entered credentials. The J Server just can't figure out who the user is.
	 */
	public String authenticate(Subject subject, String clientIP)
			throws WBEMException
	{		
		// Pull the user's name from the Subject
		String user = null;
		String password = null;
		Set<UserPrincipal> upSet = subject.getPrincipals(UserPrincipal.class);
		if( !upSet.isEmpty() )
			{
				UserPrincipal up = (UserPrincipal) upSet.iterator().next();
				user = up.getName();
			}
		
		// Pull the user's password from the subject
		Set<PasswordCredential> pcSet = subject.getPrivateCredentials(PasswordCredential.class);
		if( !pcSet.isEmpty() )
			{
				PasswordCredential pc = (PasswordCredential) pcSet.iterator().next();
				password = new String( pc.getUserPassword() );
			}

		// Pull the user's CIM_Account from the repository
		CIMProperty<?> []keyProps = {
		   new CIMProperty<String>( "SystemName",
					CIMDataType.STRING_T, "unknown", true ),
		   new CIMProperty<String>( "Name",
					CIMDataType.STRING_T, JServerProperties.getSchemaName()+":"+user, true ),
		   new CIMProperty<String>( "SystemCreationClassName",
					CIMDataType.STRING_T, JServerSettings.replaceSchemaClassName("WS_WBEMServerSystem"), true ),
		   new CIMProperty<String>( "CreationClassName",
					CIMDataType.STRING_T, JServerSettings.replaceSchemaClassName("CIM_Account"), true )
		};
		
       CIMObjectPath opAccount = new CIMObjectPath(null, null, null,
					JServerProperties.getInteropNamespace(), JServerSettings.replaceSchemaClassName("CIM_Account"),
                                keyProps);
		CIMInstance instAccount = null;
		try {
			instAccount = mRepository.getInstance(opAccount, null);
		} catch (Exception e ) {
			mLogger.log( Level.INFO, SERVICENAME+": Could not find Account instance for user - rejecting.", e);
			throw WBEMOperationErrors.getAccessDeniedException();
		}
		
		//  If the passwords don't match, die a fiery death
		String accountPassword;
		try {
			accountPassword = CIMOctetString.getString( (String[])instAccount.getPropertyValue("UserPassword") );
		} catch (Throwable e) {
			mLogger.log( Level.INFO, SERVICENAME+": Error trying to get user password from account instance.", e);
			throw WBEMOperationErrors.getAccessDeniedException();
		}
		
		if( !accountPassword.equals(password) )
			throw WBEMOperationErrors.getAccessDeniedException();
	
	    mLogger.info( SERVICENAME + ": user authenticated!");

		// If we haven't died by now, the user is who he/she/it claims to be.
		// Generate a unique session id and return it
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Uses the WBEM Roles of the logged in user to verify that they have the right to 
	 * perform the operation that was requested.
	 * 
	 * <p>The default roles for a J Server user are:</p>
	 * <ol><li>Administrator - Can do anything, all the time.</li>
	 * <li>Operator - Can view and mutate data (not schema)</li>
	 * <li>Read-Only - Can view data (instances, classes, qualifiers) but not methods/functions</li></ol>
	 * 
	 * <p>Note: If you would prefer to write your own role based authorization system, then provide your
	 * own implementation of this interface.  Although that would be pretty non-standard and you 
	 * probably shouldn't do that.</p>
	 * 
	 * @throws WBEMAccessDeniedException if the user's identity cannot be found, or one of the roles
	 * they have does not permit the operation that was requested. This is the WBEM way that the
	 * J Server has to say no.
	 */
	@Override
	public void authorizeRequest(Subject subject, String operationName,
			String sessionID, CIMObjectPath target) throws WBEMException
	{
		String user = null;;
		Set<UserPrincipal> upSet = subject.getPrincipals(UserPrincipal.class);
		if( !upSet.isEmpty() )
			{
				UserPrincipal up = (UserPrincipal) upSet.iterator().next();
				user = up.getName();
			}
		CIMInstance ci = getIdentityInstance(user);		
		if( ci == null )
			throw WBEMOperationErrors.getAccessDeniedException();
		String [] roleNames = (String[])ci.getPropertyValue("Roles");
		if( roleNames == null || roleNames.length == 0 )
			throw WBEMOperationErrors.getAccessDeniedException();
		JServerRoleSupport rs = new JServerRoleSupport();
		for (String roleName : roleNames)
			rs.authorizeRole(roleName, operationName);
	}

	@Override
	public void close()
	{	
	}

	@Override
	public void initialize(ProviderHandle m_client)
	{
		mProviderHandle = m_client;
	}

	@Override
	public void sessionCompleted(String sessionID)
	{
	}

	@Override
	public AuthServiceType getType() {
		return AuthServiceType.ACCOUNTS;
	}

	private ProviderHandle mProviderHandle;
	private static final String SERVICENAME = "J Server Secruity Service";
	private static Logger mLogger = Logger.getLogger( "com.ws.wbem.jserver" );
	private final CIMRepository mRepository = PSRlogImpl.getRepository();
	
	private CIMInstance getIdentityInstance(String user)
	{
		// get the CIM_Identity instance
		CIMProperty kp = new CIMProperty<String>( "InstanceID",
				CIMDataType.STRING_T, JServerProperties.getSchemaName()+":"+user, true);
		CIMObjectPath opIdentity = new CIMObjectPath(null, null, null,
				JServerProperties.getInteropNamespace(), JServerSettings.replaceSchemaClassName("CIM_Identity"), new CIMProperty[] {kp});
		try {
			return mProviderHandle.getInstance(opIdentity, null);
		}
		catch (Exception e ) {
			mLogger.log( Level.INFO, SERVICENAME+": Could not find CIM_Identity instance for user - rejecting.", e);
		}

		return null;
	}
}
