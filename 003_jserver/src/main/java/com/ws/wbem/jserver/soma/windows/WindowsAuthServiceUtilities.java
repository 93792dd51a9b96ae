package com.ws.wbem.jserver.soma.windows;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class WindowsAuthServiceUtilities 
{
    public static final String CIMOM_LIBRARY = "wbemsec";  ///< Name of user password provider library
    private static boolean library_loaded = false;
    private static String defaultDomain = "."; //local machine
    private static Logger mLogger = Logger.getLogger( "com.ws.wbem.jserver" );
    
    static
    {
        try 
        {
            System.loadLibrary( CIMOM_LIBRARY );
            library_loaded = true;
        } 
        catch ( SecurityException exception ) 
        {
        	mLogger.log(Level.WARNING, "Unexpected SecurityException: ", exception);
        } 
        catch ( UnsatisfiedLinkError exception ) 
        {
        	mLogger.log(Level.WARNING, "Unexpected UnsatisfiedLinkError: ", exception);
        }
    }

    /**
     * Authenticate the user with the underlying authentication system
     *
     * @param username username to authenticate
     * @param password password for user
     * @param pHandle an optional provider handle for retrieving additional parameters from the interoperability schema
     * @return true if user authentication was succesful, false otherwise
     */
    public static boolean authenticateUser(String username, String password, ProviderHandle pHandle) throws WBEMException
    {
        boolean authenticated = false;

        if(username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0)
        {
            return false;
        }

        if( library_loaded ) 
        {                        
            if( password.trim().length() == 0 )
            {
                password = "";
            }

            String[] domains = getWindowsDomains(pHandle);

            for(int i = 0; i<domains.length; i++)
            {
                String dmn = domains[i];

                try
                {
                	mLogger.info("Try and authenticate using Windows domain " + dmn);
                    authenticated = doAuthenticate(username, password, dmn);

                    if(authenticated)
                    {
                        break;
                    }
                }
                catch (Exception ex)
                {
                    /* user could not be authenticated on this domain catch and continue looping */
                	mLogger.log(Level.WARNING, "Unexpected exception from native method doAuthenticate using Windows"
                							 	+ " domain: " + dmn + " - ", ex);

                } 
            }
            if (!authenticated)
            {
            	mLogger.warning( "CIMOMLibrary.authenticateUser : failed to authenticate user " + username);
            }
        } 
        else
        {
        	mLogger.log(Level.WARNING, "Cannot find user password provider library");
            throw WBEMOperationErrors.getAccessDeniedException();
        }       
        return authenticated;        
    }

    /**
     * Native method for authenticating a user.
     * 
     * @param username user to authenticate
     * @param password password for user
     * @param domain Windows domain to use when authenticating the user
     * @return true if call was succesful, false otherwise
     */
    private static native boolean doAuthenticate( String username, String password, String domain ) 
    												throws Exception;

    /**
     * Retrieves the list of Windows domains to authenticate against, falling back to the local machine.
     * 
     * @param pHandle provider handle for reading the domain instances from the interoperability schema
     * @return an array of string containing the name of Windows domains to authenticate against 
     */
	private static String[] getWindowsDomains( ProviderHandle pHandle )
	{
		ArrayList<String> dList = new ArrayList<String>();
		if( pHandle != null )
		{
			try 
			{
				/* enumerate all Windows domain instances in the interop namespace */			
									
				CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
									JServerSettings.replaceSchemaClassName("WS_WindowsDomain"), null);		

				Iterator<CIMInstance> insts =  pHandle.enumerateInstances(op, null/* get all properties */);
					
				while(insts.hasNext())
				{
					CIMInstance ci = insts.next();				
					
					CIMProperty<?> prop = ci.getProperty("name");
					
					if( prop != null && prop.getValue() != null )
					{
						if(prop.getValue()  != null )
						{
							dList.add((String)prop.getValue());
						}
					}
				}
			} 
			catch (WBEMException e) 
			{
				mLogger.log(Level.WARNING, "caught exception trying to retrieve list of Windows domains ", e);
			}
		}		
		if( dList.size() == 0 )
		{
			dList.add(defaultDomain);
		}

		return dList.toArray( new String[dList.size()] );
	}

}
