/*
 * Represents one listening endpoint of a client protocol adapter. The port, name and protocol
 * interface type are fixed at construction, and starting or stopping calls the adapter's
 * createListeningPort or deleteListeningPort for that port. For HTTPS, startEndpoint first builds
 * TLS settings from the setting-data instance linked to the protocol service through
 * CIM_ElementSettingData, using the inherited mHandle. setEnabledDefault stores the EnabledDefault
 * flag on the matching TCP protocol endpoint instance through the inherited mInternalProvider and
 * mirrors it in mDefaultEnabled.
 */
package com.ws.wbem.jserver.services;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.TCPProtocolEndpointProvider;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.logging.Level;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * EndPoint implementation
 */
public class JServerEndpointHTTP extends WSBaseProvider implements EndPoint
{

    private final int mPort;
    private final String mName;
    private final String mProtocol;
    private final ProtocolIFType mProtocolIFType;
    /**
     * Changed only by setEnabledDefault, and only after the instance has been modified.
     */
    private boolean mDefaultEnabled;
    /**
     * Replaced by resetEndpoint. When null, startEndpoint passes a null host to the adapter.
     */
    private InetAddress mBoundedAddress;
    private final ClientProtocolAdapter mAdapter;

    /**
     * Create an instance of the protocol endpoint class
     *
     * @param adapter        protocol adapter that opens the listening port
     * @param name           endpoint name
     * @param port           port integer value
     * @param protocolIFType protocol interface type
     * @param protocolName   string containing the protocol name
     * @param boundedAddress ip address to bind to
     * @param enabledDefault is this endpoint defaulted to enabled
     * @param handle         provider handle
     */
    public JServerEndpointHTTP(ClientProtocolAdapter adapter, String name, int port, ProtocolIFType protocolIFType, String protocolName ,InetAddress boundedAddress, boolean enabledDefault, ProviderHandle handle)
    throws WBEMException
    {
        mAdapter = adapter;
        mName = name;
        mPort = port;
        mProtocolIFType = protocolIFType;
        mProtocol = protocolName;
        mBoundedAddress = boundedAddress;
        mDefaultEnabled = enabledDefault;
    }
 
    /*
     * (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.EndPoint#getBoundToAddress()
     */
    public InetAddress getBoundToAddress()
    {
        return mBoundedAddress;
    }

    /*
     * (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.EndPoint#getEnabledDefault()
     */
    public boolean getEnabledDefault() 
    {
        return mDefaultEnabled;
    }

    /*
     * (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.EndPoint#getName()
     */
    public String getName() 
    {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.EndPoint#getPort()
     */
    public int getPort() 
    {
        return mPort;
    }

    /*
     * (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.EndPoint#getScheme()
     */
    public String getScheme() 
    {
        return mProtocolIFType.getName();
    }

    /**
     * Returns null unless every step succeeds: an associated setting-data class, an instance of
     * it, cipher suites that pass validation, and a keystore password that decrypts. A
     * WBEMException is logged as severe and also yields null, which makes startEndpoint refuse to
     * open the HTTPS port.
     */
    private TLSInfo getTLSInfo() {
        TLSInfo tlsInfo = null;
        
        try {
            CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), "", null);
            CIMObjectPath opProtocolService = ProtocolServiceProvider.generateProtocolServiceObjectPath(op, mProtocol);
            
            CloseableIterator<CIMClass> iter = mHandle.associatorClasses(opProtocolService, "CIM_ElementSettingData", JServerSettings.replaceSchemaClassName("WS_ProtocolServiceSettingData"), "ManagedElement", "SettingData", false);
            CIMObjectPath opSettingData = null;
            // Only the first associated class is used, and the iterator is closed right after
            // reading it.
            CIMClass settingDataClass = iter.hasNext() ? iter.next() : null;
            iter.close();
            if (null != settingDataClass) {
                opSettingData = new CIMObjectPath(null, null, null, opProtocolService.getNamespace(), settingDataClass.getName(), null);
                CloseableIterator<CIMInstance> iterSettingData = mHandle.enumerateInstances(opSettingData, null);
                // Likewise, only the first instance of that class supplies the settings.
                CIMInstance instSettingData = iterSettingData.hasNext() ? iterSettingData.next() : null;
                iterSettingData.close();
                if (null != instSettingData) {
                        
                    String[] enabledCipherSuites = (String[]) instSettingData.getPropertyValue("EnabledCipherSuites");
                    
                    // A non-null result names the invalid suites; in that case the problem is
                    // logged and no TLSInfo is built.
                    String invalidCiphers = CipherUtilities.validateCiphers(enabledCipherSuites);
                    if (null != invalidCiphers){
                        mLogger.log(Level.SEVERE, "the SettingData instance, {0}, contains the following invalid ciphers: {1}", new Object[]{instSettingData.getObjectPath(), invalidCiphers});
                    
                    } else {
                        String basedir = JServerProperties.getBasedir();
                        
                        Boolean tempVal = (Boolean) instSettingData.getPropertyValue("MutualAuthenticationRequired");
                        // Missing boolean properties default to false, so mutual authentication
                        // and host-name validation stay off unless they are set.
                        boolean authReq = (null != tempVal ? tempVal.booleanValue() : false);
                        tempVal = (Boolean) instSettingData.getPropertyValue("ValidateCertHostName");
                        boolean validateCertHostname = (null != tempVal ? tempVal.booleanValue() : false);
                        tempVal = null;
                        
                        String keystore = (String) instSettingData.getPropertyValue("KeyStoreFile");
                        if (null != keystore) {
                            // The stored path is a MessageFormat pattern with the base directory
                            // as {0}. With basedir /opt/srv, the pattern {0}/ks.jks becomes
                            // /opt/srv/ks.jks. Single quotes in the pattern act as MessageFormat
                            // quoting characters.
                            keystore = java.text.MessageFormat.format(keystore, basedir);
                        }
                        String truststore = (String) instSettingData.getPropertyValue("TrustStoreFile");
                        if (null != truststore) {
                            truststore = java.text.MessageFormat.format(truststore, basedir);
                        }
                        
                        String encryptedPassword = (String) instSettingData.getPropertyValue("KeyStorePassword");
                        String decryptedPassword = null;
                        // A password that cannot be decrypted leaves decryptedPassword null, and
                        // the check below then skips creating the TLSInfo.
                        try {
                            decryptedPassword = TLSInfo.decryptPassword(encryptedPassword);
                        } catch (Exception e) {
                            mLogger.log(Level.WARNING,"Could not decrypt keystore password in SettingData instance {0}", new Object[]{opSettingData});
                        }
                        
                        if ( null != decryptedPassword) {
                            tlsInfo = new TLSInfo( authReq, validateCertHostname, keystore, decryptedPassword, truststore, enabledCipherSuites);
                        
                        }
                    }                    
                }
            }
            
        } catch (WBEMException we) {
            Object[] objs = {mProtocol, we.getMessage()};
            mLogger.log(Level.SEVERE, "Caught error trying to get TLSInfo for protocol {0}: {1}", objs);
        }
        return tlsInfo;
    }
    
    /**
     * mPort is final, so the restarted listener uses the original port and only the bind address
     * is new.
     */
    public void resetEndpoint(int port, InetAddress boundedAddress) 
    throws WBEMException
    {
        stopEndpoint();

        mBoundedAddress = boundedAddress;

        startEndpoint();
    }

    /*
     * (non-Javadoc)
     * @see com.ws.wbem.jserver.embed.EndPoint#setEnabledDefault(boolean)
     */
    public void setEnabledDefault(boolean enabled) 
    throws WBEMException
    {
        // Writes only when the stored value differs. A missing EnabledDefault counts as Disabled,
        // and a code for which getEnabledDefault yields null always counts as different. For
        // example, enabling an endpoint stored as Disabled writes once, and a second identical
        // call writes nothing.
        EnabledDefault newEnabledDefault = EnabledDefault.getEnabledDefault(enabled);
        CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), "", null);
        CIMObjectPath opProtocolEndpoint = TCPProtocolEndpointProvider.generateTCPProtocolEndpointObjectPath(op, mProtocol, mName);
        CIMInstance instProtocolEndpoint = mInternalProvider.getInstance(cleanSystemName(opProtocolEndpoint), null);
        UnsignedInteger16 cpvEnabledDefault = ((UnsignedInteger16) instProtocolEndpoint.getPropertyValue("EnabledDefault"));
        EnabledDefault oldEnabledDefault = (null != cpvEnabledDefault ? EnabledDefault.getEnabledDefault(cpvEnabledDefault.intValue()) : EnabledDefault.Disabled);
        if ( ( null == oldEnabledDefault ) || ( newEnabledDefault != oldEnabledDefault ) ) {
            CIMProperty<?>[] newProps = { new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, new UnsignedInteger16(newEnabledDefault.getValue())), };
            // The property list given to modifyInstance names only EnabledDefault, which limits
            // the update to that property.
            instProtocolEndpoint = deriveInstance(instProtocolEndpoint, newProps);
            mInternalProvider.modifyInstance(instProtocolEndpoint, new String[] { "EnabledDefault" });
            // The cached flag changes only after the write succeeds; an exception above leaves it
            // as it was.
            mDefaultEnabled = enabled;
        }
    }

    public void startEndpoint() 
    throws WBEMException
    {
        // getHostName may perform a reverse name lookup, and the adapter receives the resulting
        // host name, not the numeric address.
        String boundedAddress = (null != mBoundedAddress ? mBoundedAddress.getHostName() : null);
        // TLS settings are looked up only for HTTPS; an HTTPS endpoint whose settings are
        // missing or invalid is not started, so that no port serves clear text as https.
        TLSInfo tlsInfo = (mProtocolIFType == ProtocolIFType.HTTPS ? getTLSInfo() : null);
        if (mProtocolIFType == ProtocolIFType.HTTPS && null == tlsInfo)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No TLS settings for the https endpoint " + mName);
        }
        
        mAdapter.createListeningPort(mPort, boundedAddress, tlsInfo);
    }

    public void stopEndpoint()
    {
        // The listener is removed by its port alone; the bind address plays no part.
        mAdapter.deleteListeningPort(mPort);
    }
    
    /**
     * Appends one line of the form type=port, with the type lowercased, to the file named by
     * getOMCAPropertiesFile. For example, a type whose toString is HTTP on port 5988 gives
     * http=5988. Earlier lines are kept because the stream opens in append mode. Nothing happens
     * when no file is configured, and failures are only logged.
     */
    private void writePortValue(int portValue, ProtocolIFType protocolIFType )
    {
        String propFile = JServerProperties.getOMCAPropertiesFile();
        if ( propFile != null ) {
            String protocolPortString = protocolIFType.toString().toLowerCase();
            try {
                 FileOutputStream fos = new FileOutputStream( propFile, true );
                 StringBuffer buff = new StringBuffer( protocolPortString + "=" + portValue + "\n" );
                 byte[] vb = null;
                 try
                 {
                     vb = buff.toString().getBytes( "UTF-8" );
                 }
                 catch ( Exception e )
                 {
                 }
                  if ( vb == null || vb.length == 0 )
                  {
                      mLogger.warning( "error writing port info to properties file for protocol:"+protocolPortString );
                  }
                  else
                  {
                     fos.write( vb );
                     fos.close();
                  }
            } 
            catch ( Exception e )
            {
                 mLogger.warning( "error writing port info to properties file for protocol:"+protocolPortString );
            }
       }
    }
}
