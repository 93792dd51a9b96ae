package com.ws.wbem.jserver.soma;

import com.ws.wbem.jserver.AuthService;
import com.ws.wbem.jserver.AuthServiceType;

import java.util.UUID;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * This authentication service will always succeed at authenticating and authorizing any user. 
 * It should only be used for debugging purposes, or when you are sure that authentication 
 * and authorization should not be done. (Say, for example, when there is a hardware/firmware
 * outside of the J Server that enforces authentication).
 * 
 * <p><b>This should only be used when the J Server is running in a trusted environment!</b></p>
 */
public final class AllowAllAuthService
		implements AuthService
{

	@Override
	/**
	 * @return A universally unique session ID.
	 */
	public String authenticate(Subject subject, String clientIP)
			throws WBEMException
	{
		// Generate a unique session id and return it
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	@Override
	public void authorizeRequest(Subject subject, String operationName, String sessionID,
			CIMObjectPath target) throws WBEMException
	{
		// Reads the client host; the value is not used.
		mProviderHandle.getProperty("javax.wbem.provider.ClientHost");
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
		return AuthServiceType.OTHER;
	}

	private ProviderHandle mProviderHandle;
}
