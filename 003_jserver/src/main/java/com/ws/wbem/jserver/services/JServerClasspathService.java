/*
 * Adds library locations, stored as WS_WBEMServerLibraryPath instances, to the class loader that
 * loaded the server. initialize captures that loader and passes each instance's url to
 * updateclasspath. updateclasspath can also remove a location by replacing the stored loader with
 * a rebuilt one.
 */
package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.JServerClassLoader;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class JServerClasspathService implements JServerService
{
    /**
     * Captured in initialize. Before that it is null, which fails the instanceof test so
     * updateclasspath returns false.
     */
    private ClassLoader mClassLoader;
    private static final String URL = "url";

    public JServerClasspathService()
    {
    }

    public void close() throws WBEMException 
    {
    }

    /**
     * Adds the "url" of each WS_WBEMServerLibraryPath instance to the server's class loader.
     * Nothing is added unless that loader is a JServerClassLoader. Any error is swallowed; an enumeration error is logged.
     */
    public void initialize( WBEMServer pServer, ProviderHandle pClient, Logger pLogger )
    {
        mClassLoader = pServer.getClass().getClassLoader();
        try 
        {
            Iterator<CIMInstance> e = pClient.enumerateInstances(new CIMObjectPath(null, null, null,
                        JServerProperties.getInteropNamespace(), JServerSettings.replaceSchemaClassName("WS_WBEMServerLibraryPath"), null), null);
            
            while ( e.hasNext() )
            {
                try
                {
                    // An instance without a url property raises NullPointerException at getValue
                    // and is skipped without a log entry.
                    CIMInstance ci = e.next();
                    String pURL = ( String ) ci.getProperty( URL ).getValue();
                    if ( updateclasspath( pURL, true ) )
                    {
                    }
                }
                catch ( NullPointerException e1 )
                {
                }
            }
        }
        catch ( Exception e )
        {
            if ( pLogger != null )
            {
                pLogger.log( Level.WARNING, "Unable to enumerate WS_WBEMServerLibraryPath instances", e );
            }
        }
    }

    /**
     * Returns true when the class path was changed. Adding delegates to addToClassPath. Removing
     * drops every URL whose string form matches case-insensitively and stores a new
     * JServerClassLoader with the same parent; the previous loader object is not altered. A loader
     * of another type, a URL that is not found, or any exception gives false.
     */
    protected boolean updateclasspath( String url, boolean add )
    {
        try
        {
            if ( !( mClassLoader instanceof JServerClassLoader ) )
            {
                return false;
            }
            
            JServerClassLoader dcl = ( JServerClassLoader ) mClassLoader;
            if ( add )
            {
                dcl.addToClassPath( url );
                return true;
            }
            
            boolean found = false;
            URL[] urls = dcl.getURLs();
            ArrayList<URL> urlnew = new ArrayList<URL>();
            for ( URL entry : urls )
            {
                if ( url.equalsIgnoreCase( entry.toString() ) )
                {
                    found = true;
                }
                else
                {
                    urlnew.add( entry );
                }
            }
            if ( found )
            {
                mClassLoader = new JServerClassLoader( urlnew.toArray( new URL[urlnew.size()] ), dcl.getParent() );
                return true;
            }
            return false;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    public void reset() throws WBEMException
    {
    }
}
