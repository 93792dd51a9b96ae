package com.ws.wbem.jserver.services;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.ProtocolServiceFactory;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * This exposes the protocols supported by the server to users of 
 * WBEMServer.<BR>
 * This implementation uses the information from the 
 * ProtocolService profile and the tcppe.properties file to define the ports
 * of the endpoints.
 * 
 */
public class JServerProtocolData 
  extends WSBaseProvider
  implements JWBEMServerProtocolData
{
    /**
     * Internal class that maps protocol and protocol interface types to an IP
     * address and port.
     */
    private class PropFileInfo 
    {
        /**
         * Port -1 means the file gave no port. A null address means none was given or it did not
         * resolve.
         */
        private final ProtocolIFType mProtocolIFType;
        private final int mPort;
        private final InetAddress mIPAddress;
        private final String mProtocol;
        /**
         * True whenever the exclusive key is present, whatever its value. For example,
         * "http.http.exclusive=false" still makes the entry exclusive.
         */
        private final boolean mExclusive;
        /**
         * Set only when a repository endpoint has the same port as the file. Entries left unset
         * that give a port are started afterwards as extra endpoints.
         */
        private boolean mExists;
        
        public PropFileInfo(
           String protocol, 
           ProtocolIFType protocolIFType, 
           int port, 
           InetAddress ipAddress,
           boolean exclusive)
        {
            this.mProtocolIFType = protocolIFType;
            this.mProtocol = protocol;
            this.mPort = port;
            this.mIPAddress = ipAddress;  
            this.mExclusive = exclusive;
            this.mExists = false;
        }
        
        public boolean exists()
        {
            return this.mExists;
        }
        
        /**
         * Returns the IP address associated with this PropFileInfo.
         * 
         * @return the IP address to use for this protocol and port.
         */
        public InetAddress getIPAddress()
        {
            return this.mIPAddress;
        }
        /**
         * Return the port associated with this object.
         * 
         * @return the port to use for this protocol and IP address.
         */
        public int getPort()
        {
            return this.mPort;
        }
        
        /**
         * Returns the protocol associated with this PropFileInfo.
         * 
         * @return the protocol to use for this port and IP address.
         */
        public String getProtocol()
        {
            return this.mProtocol;
        }
        
        public ProtocolIFType getProtocolIFType()
        {
            return this.mProtocolIFType;
        }
        
        public boolean isExclusive()
        {
            return this.mExclusive;
        }
        
        private void setExists()
        {
            this.mExists = true;
        }
    }

    /** A Map of PropFileInfo.  The key uses the createPropFileKey function
     * as the key value.
     */
    public final ConcurrentHashMap<String, PropFileInfo> mPropInfoMap;
    
    /**
     * A pointer to the local server we are running in.
     */
    private final WBEMServer mServer;
    
    /** Key used in the properties file for the IP Address */
    static final String IPADDRESS = "ipaddress";
    
    static final String EXCLUSIVE = "exclusive";
    
    /**
     * Constructor for <code>JServerProtocolData</code>. 
     * @param handle the handle to use for internal CIM requests.
     * @param server the local WBEMServer that the listeners will listen for
     * client requests.
     * @throws WBEMException if there was an error initializing this class.
     */
    public JServerProtocolData(ProviderHandle handle, WBEMServer server) 
      throws WBEMException
    {
        super();
        this.mServer = server;
        
        this.mPropInfoMap = new ConcurrentHashMap<String, PropFileInfo>();
        // This runs before initialize. The file is renamed once it has been read, so a later
        // construction finds no file unless a new one was supplied.
        processPropFile();
        
        this.initialize(handle);
    }
    
    /**
     * Creates the endpoints of the protocol from the associated
     * TCPProtocolEndpoint instances, applying the values from the properties
     * file, and starts any extra endpoints defined only in the properties file.
     * 
     * @param protocolAdapter the adapter used by the endpoints.
     * @param jserverProtocol the protocol the endpoints are added to.
     * @param opProtocolService the objectPath to the protocol service.
     */
    private void addProtocolEndpoints(
       ClientProtocolAdapter protocolAdapter,
       JServerProtocol jserverProtocol,
       CIMObjectPath opProtocolService)
    {
        try
        {
            // The outer catch covers both this lookup and the extra-endpoint starts below.
            // Per-instance problems are handled inside the loop so one bad instance does not stop
            // the others.
            CloseableIterator<CIMInstance> iterTCPProtocolEndpoints = 
              this.getAssocatedTCPProtocolInstances(opProtocolService);
            
            try
            {
            while (iterTCPProtocolEndpoints.hasNext())
            {
                CIMInstance instTCPProtocolEndpoint = 
                  iterTCPProtocolEndpoints.next();
                
                CIMObjectPath opTCPProtocolEndpoint =
                  instTCPProtocolEndpoint.getObjectPath();
                
                UnsignedInteger16 cpvProtocolIFType = (UnsignedInteger16)
                  instTCPProtocolEndpoint.getPropertyValue(
                    "ProtocolIFType");
                    
                if (null == cpvProtocolIFType)
                {
                    Object[] objs = new Object[] {
                      instTCPProtocolEndpoint.getObjectPath()};
                    this.mLogger.log(Level.WARNING, 
                    "TCPProtocolEndpoint {0} has a null ProtocolIFType Property.  This endpoint will not be started",
                    objs);                 
                    continue;
                }

                // A value that maps to no ProtocolIFType constant skips this instance.
                ProtocolIFType protocolIFType = 
                  ProtocolIFType.getProtocolIFType(cpvProtocolIFType.intValue());
                
                if (null == protocolIFType)
                {
                    Object[] objs = new Object[] {opTCPProtocolEndpoint,
                      cpvProtocolIFType};
                    this.mLogger.log(Level.WARNING, 
                      "TCPProtocolEndpoint {0} has an invalid ProtocolIFType property value, {1}.  This endpoint will not be started",
                      objs);                 
                    continue;
                }
                   
                // Create the property file map key.
                String propFileInfoKey = createPropFileKey(
                    protocolAdapter.getProtocolName(), 
                    protocolIFType.getName());
                    
                PropFileInfo propFileInfo = 
                  (PropFileInfo)this.mPropInfoMap.get(propFileInfoKey);
                
                UnsignedInteger16 cpvEnabledDefault = (UnsignedInteger16)
                    instTCPProtocolEndpoint.getPropertyValue("EnabledDefault");
                  
                // A missing EnabledDefault counts as Enabled.
                EnabledDefault enabledDefault = (null != cpvEnabledDefault) ?
                  EnabledDefault.getEnabledDefault(cpvEnabledDefault.intValue()) :
                  EnabledDefault.Enabled;
                  
                String cpvName = (String)instTCPProtocolEndpoint.getPropertyValue(
                    "Name");
                  
                UnsignedInteger32 cpvPort = (UnsignedInteger32)
                  instTCPProtocolEndpoint.getPropertyValue(
                    "PortNumber");
                    
                if (null == cpvPort)
                {
                    Object[] objs = new Object[] {opTCPProtocolEndpoint};
                    this.mLogger.log(Level.WARNING, 
                    "TCPProtocolEndpoint {0} has a null PortNumber Property.  This endpoint will not be started",
                    objs);                
                    continue;
                }
                
                String bindToAddress = (String)instTCPProtocolEndpoint.getPropertyValue(
                  "BindToAddress");
                  
                InetAddress boundedInetAddress = null;
                try
                {
                    // If the address does not resolve, the continue below skips this instance
                    // entirely, so it is neither started nor added to the protocol.
                    boundedInetAddress = (null != bindToAddress) ? 
                      InetAddress.getByName(bindToAddress) : null;
                }
                catch (java.net.UnknownHostException e)
                {
                    Object[] objs = new Object[] {opTCPProtocolEndpoint, bindToAddress};
                    this.mLogger.log(Level.WARNING, 
                    "Could not bind TCPProtocolEndpoint {0} to IPAddress {1} because there is no IPProtocolEndpoint with that IP Address.  Will bind to all available IP Addresses",
                    objs);                 
                    continue;
                }
                
                // A null value keeps what the repository has. A non-null value is written back to
                // the instance below.
                EnabledDefault newEnabledDefault = null;
                InetAddress newInetAddress = null;
                
                // Make sure we have a PropFileInfo and then get the values in
                //   the property file.  If they are different from the values
                //   in the local instance then mark them to be updated in the
                //   repository.
                if (null != propFileInfo)
                {
                    int propFilePort = propFileInfo.getPort();
                    InetAddress propFileInetAddress = propFileInfo.getIPAddress();
                    
                    // If we have a port defined then it takes precedence over
                    // the values in the repository.
                    if (-1 != propFilePort)
                    {
                        // Rules when the file gives a port: a matching port forces Enabled; a
                        // different port disables the endpoint only for an exclusive entry;
                        // otherwise the instance is left as it is.
                        if (propFilePort == cpvPort.intValue())
                        {
                            // We found it so mark it as existing.  This is 
                            // needed to get the extra endpoints correctly.
                            propFileInfo.setExists();
                            
                            // If the enabled default is not Enabled then we
                            // update the repository with Enabled.
                            if (enabledDefault != EnabledDefault.Enabled)
                            {
                                newEnabledDefault = EnabledDefault.Enabled;
                                enabledDefault = EnabledDefault.Enabled;

                                // The file address is applied only when the endpoint was not
                                // already Enabled. For example, file port 5988 with an address,
                                // and a repository endpoint on 5988 that is already Enabled, keeps
                                // its stored binding.
                                if ((null != propFileInetAddress) &&
                                    !propFileInetAddress.equals(boundedInetAddress))
                                {
                                    newInetAddress = propFileInetAddress;
                                    boundedInetAddress = propFileInetAddress;
                                }
                            }
                        }
                        else if (propFileInfo.isExclusive() &&
                                 (enabledDefault != EnabledDefault.Disabled))
                        {
                            newEnabledDefault = EnabledDefault.Disabled;
                            enabledDefault = EnabledDefault.Disabled;
                        }     
                    }
                    else if (null != propFileInetAddress)
                    {
                        if (!propFileInetAddress.equals(boundedInetAddress))
                        {
                            newInetAddress = propFileInetAddress;
                            boundedInetAddress = propFileInetAddress;
                        }
                    }
                    else
                    {
                        // With neither a port nor an address, an exclusive entry disables every
                        // repository endpoint of this interface type.
                        if (propFileInfo.isExclusive())
                        {
                            newEnabledDefault = EnabledDefault.Disabled;
                            enabledDefault = EnabledDefault.Disabled;
                        }
                    }
                }
                
                try
                {
                    // newEnabledDefault is always assigned together with enabledDefault, so this
                    // amounts to enabledDefault being Enabled.
                    boolean enable = (null != newEnabledDefault) ? 
                       newEnabledDefault == EnabledDefault.Enabled :
                       enabledDefault == EnabledDefault.Enabled;
                           
                    boundedInetAddress = (null != newInetAddress) ?
                      newInetAddress : boundedInetAddress;
                       
                    JServerEndpointHTTP endpoint = new JServerEndpointHTTP(
                      protocolAdapter, 
                      cpvName, 
                      cpvPort.intValue(), 
                      protocolIFType, 
                      protocolAdapter.getProtocolName(),
                      boundedInetAddress,
                      enable, this.mHandle);
                    
                    ArrayList<CIMProperty<?>> propList = new ArrayList<CIMProperty<?>>();
                    ArrayList<String> propNameList = new ArrayList<String>();
                    
                    if (null != newEnabledDefault)
                    {
                        propList.add(new CIMProperty(
                          "EnabledDefault", 
                          CIMDataType.UINT16_T,
                          new UnsignedInteger16(newEnabledDefault.getValue())));
                          
                        propNameList.add("EnabledDefault");
                    }
                    
                    if (null != newInetAddress)
                    {
                        propList.add(new CIMProperty(
                          "BindToAddress", 
                          CIMDataType.STRING_T,
                          newInetAddress.getHostName()));
                          
                        propNameList.add("BindToAddress");
                    }
                    
                    // Only the changed properties are written. If modifyInstance fails, the
                    // warning is logged and the endpoint is still started and added.
                    if (!propList.isEmpty())
                    {
                        CIMInstance newInstance = this.deriveInstance(
                            instTCPProtocolEndpoint, 
                            propList.toArray(new CIMProperty[propList.size()]));
                              
                        try
                        {
                            this.mInternalProvider.modifyInstance(
                              newInstance, propNameList.toArray(new String[propNameList.size()]));
                        }
                        catch (WBEMException we)
                        {
                            this.mLogger.log(Level.WARNING, 
                                "Could not modify instance of TCPProtocolEndpoint, {0}, with values from tcppe.properties file");
                        }
                    }
                        
                    // Disabled endpoints are still added to the protocol, just not started, so a
                    // later startEndpoint on their port finds them.
                    if (enable)
                    {
                        endpoint.startEndpoint();
                    }
                    
                    jserverProtocol.addEndpoint(endpoint);
                }
                catch (Exception e)
                {
                    Object[] objs = new Object[] {instTCPProtocolEndpoint.getObjectPath(),
                      e.getMessage()};
                    this.mLogger.log(Level.SEVERE, 
                      "Could not initialize Protocol Endpoint {0}.\n{1}",
                      objs);                    
                }
            }
            
            }
            finally
            {
                iterTCPProtocolEndpoints.close();
            }
            // Check to see if we have extra endpoints in the property file
            // that we need to create.
            Enumeration<PropFileInfo> enumPropInfo = this.mPropInfoMap.elements();

            while (enumPropInfo.hasMoreElements())
            {
                PropFileInfo propFileInfo = enumPropInfo.nextElement();
                
                // If it is for this protocol and has not been processed then 
                // add it.
                if (propFileInfo.getProtocol().equals(jserverProtocol.getProtocolName()) &&
                    !propFileInfo.exists() && (-1 != propFileInfo.getPort()))
                {
                    // If a repository endpoint already uses this port, for example one with a
                    // different interface type, startEndpoint restarts or rebinds it instead of
                    // creating one.
                    jserverProtocol.startEndpoint(
                      propFileInfo.getPort(), 
                      propFileInfo.getProtocolIFType().getName(),
                      propFileInfo.getIPAddress());
                }
            }
        }
        catch (WBEMException we)
        {
            Object[] objs = new Object[] {opProtocolService, we.getMessage()};
            this.mLogger.log(Level.SEVERE, "Caught exception trying to get supported protocols:{0}", objs);            
        }
    }
    
    /**
     * Create the key to use in the PropFileInfo MAP based on the passed in 
     * parameters. 
     * 
     * @param protocol the name of the protocol this key will be used for.
     * @param scheme the name of the scheme this key will be used for.
     * @return a lower case key value in the below format:
     * protocol.scheme.<BR>
     * For example:<BR>
     * <code>http.http.</code><BR>
     */
    private String createPropFileKey(String protocol, String scheme)
    {
        // For example, ("HTTP", "HTTPS") gives "http.https.", and the port key then becomes
        // "http.https.portnumber".
        return protocol.toLowerCase() + "." + scheme.toLowerCase() + ".";
    }
    
    /**
     * Returns an iterator of TCPProtocolEndpoint instances that use the
     * same protocol as <i>opProtocolService</i>.  
     * 
     * @param opProtocolService the objectPath to the protocol service.
     * @return an iterator of TCPProtocolEndpoint instances.
     * @throws WBEMException if there was an error retrieving the objects.
     */
    private CloseableIterator<CIMInstance> getAssocatedTCPProtocolInstances(
       CIMObjectPath opProtocolService)
      throws WBEMException
    {
        CloseableIterator<CIMInstance> ret = null;

        // Get the tcp protocol endpoints associated with this protocolservice.
        CloseableIterator<CIMClass> iter = this.mInternalProvider.associatorClasses(
          opProtocolService, "CIM_ServiceAccessBySAP", 
          "CIM_TCPProtocolEndpoint",
          "Antecedent", "Dependent", false);

        // Only the first associated class is used, and the instances of that class in the
        // service's namespace are enumerated. When there is no class, an empty iterator is
        // returned, never null.
        try
        {
        if (iter.hasNext())
        {
            CIMObjectPath opTCPProtocolEndpoint = new CIMObjectPath(null, null, null,
              opProtocolService.getNamespace(),
              ((CIMClass)iter.next()).getName(),
              null);

            ret = this.mInternalProvider.enumerateInstances(opTCPProtocolEndpoint, 
              null, null, null, false);
        }
        else
        {
            ret = new CloseableAddableIterator<CIMInstance>(
                Collections.<CIMInstance>emptyList());
        }
        }
        finally
        {
            iter.close();
        }
            
        return ret;
    }
        
    /**
     * Returns an array of protocols that the WBEM Server provides.  All of
     * these protocols can be used to access data in this server.
     * 
     * @return an array of protocols derived from the information in the 
     * ProtcolService instances.
     */
    public Protocol[] getSupportedProtocols()
    {
        // Each call builds new adapters, protocols and endpoints, and starts the endpoints again.
        ArrayList<JServerProtocol> protocolList = new ArrayList<JServerProtocol>();

        java.util.Enumeration<String> enumProtocols = ProtocolServiceFactory.getProtocolList();

        while (enumProtocols.hasMoreElements())
        {
            String protocol = enumProtocols.nextElement();

            // A WBEMException drops only this protocol from the result. Endpoint errors are caught
            // inside addProtocolEndpoints and do not drop the protocol.
            try
            {
                CIMObjectPath op = new CIMObjectPath(null, null, null, 
                      JServerProperties.getInteropNamespace(),
                      "", null);
                
                CIMObjectPath opProtocolService = 
                  com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider.
                  generateProtocolServiceObjectPath(op, protocol);

                ClientProtocolAdapter protocolAdapter = 
                  ProtocolServiceFactory.getProtocolAdapter(protocol);
                  
                protocolAdapter.initialize(this.mServer);
                
                JServerProtocol jserverProtocol = new JServerProtocol(
                  protocol, true, this.mHandle, this.mServer, protocolAdapter);

                this.addProtocolEndpoints(protocolAdapter, 
                  jserverProtocol, opProtocolService);

                // Add JServerProtocol to ArrayList.
                protocolList.add(jserverProtocol);
            }
            catch (WBEMException we)
            {
                Object[] objs = new Object[] {protocol, we.getMessage()};
                this.mLogger.log(Level.SEVERE, 
                  "Could not initialize ProtocolService {0} because there was an error getting the associated protocolEndpoints: {1}",
                  objs);
            }
        } // end while enumProtocols

        return protocolList.toArray(new JServerProtocol[protocolList.size()]);
    }

    public void setParser(String protocol, RequestHandler parser)
    {
        // Do nothing for now.
    }
    
    /**
     * Loads the TCPProtocolEndpoint properties file to determine if it has 
     * data to be used for instances of TCPProtocolEndpoint.<BR>
     * 
     * Property Format (keys in lower case):<BR>
     * protocol.scheme.ipaddress=xxx.xxx.xxx.xxx<BR>
     * protocol.scheme.portnumber=xxxxx<BR>
     * protocol.scheme.exclusive=xxx<BR>
     * <BR>
     * The Protocol is the beginning part of the URL.  For example, HTTP://xxxxx,
     * in which case the Protocl would be HTTP.<BR>
     * <BR>
     * The scheme is the URL scheme.  For example, HTTP://xxxxx is http and 
     * HTTPS://xxx is https.<BR>
     * <BR>
     * The IPAddress of the IP Address to use for the endpoint.  This is the
     * IP Address of an existing IPProtocolEndpoint instance.<BR>
     * <BR>
     * The PortNumber of the TCPProtocolEndpoint.<BR>
     * <BR>
     * After it has been loaded the file is renamed by appending the first
     * unused numeric suffix.
     * 
     * @return the loaded properties, or null if the file could not be read.
     */
    private Properties loadPropertiesFile()
    {
        Properties props = null; 
        FileInputStream inputStream = null;
        String propFilename = JServerProperties.getPropertiesDirectory() + File.separator + "tcppe.properties";
            
        try
        {
            // A missing or unreadable file, or any load error, yields null, and every file-driven
            // rule is then skipped.
            inputStream = new FileInputStream(propFilename);
            props = new Properties();
            props.load(inputStream);
        }
        catch (Exception e)
        {
            // Swallow it since we just want to ignore the values.
            props = null;
        }
        finally
        {
            if (null != inputStream)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e) {}
            }
        }
        
        if (null != props)
        {
            File origFile = new File(propFilename);
            File renamedFile = null;
            try
            {
                int i = 0;
                // The first unused suffix from .0 to .999 is taken. For example, if
                // tcppe.properties.0 and .1 exist, the file becomes tcppe.properties.2.
                for (i = 0; i < 1000; i++)
                {
                    String newPropFilename = propFilename + "." + i;
                    renamedFile = new File(newPropFilename);
                    if (!renamedFile.exists())
                    {
                        break;
                    }
                    else
                    {
                        // Reset so that renamedFile stays null when all 1000 names are taken. The
                        // file then keeps its name and is read again on the next load.
                        renamedFile = null;
                    }
                }
                
                if (null != renamedFile)
                {
                    origFile.renameTo(renamedFile);
                }
                else
                {
                    Object[] objs = new Object[] {propFilename};
                    this.mLogger.log(Level.WARNING, "Could not rename TCPProtocolProperties file: {0}", objs);                 
                }
            }
            catch (Throwable th)
            {
                String renamedFilename = (null != renamedFile) ? 
                   renamedFile.getAbsolutePath() : "null";
                Object[] objs = new Object[] {propFilename, renamedFilename, th.toString()};
                this.mLogger.log(Level.WARNING, 
                  "Caught exception trying to rename TCPProtocolProperties file {0} to {1}\n{2} ",
                  objs);
            }
        }

        return props;
    }
    
    /**
     * Reads the properties file and fills the PropFileInfo map with the
     * values found for each protocol and protocol interface type.
     */
    private void processPropFile()
    {
        // Load the properties file.
        Properties propFile = this.loadPropertiesFile();
        
        if (null != propFile)
        {
            java.util.Enumeration<String> enumProtocols = ProtocolServiceFactory.getProtocolList();
            while (enumProtocols.hasMoreElements())
            {
                String protocol = enumProtocols.nextElement();

                // Every interface type is probed for every protocol, so the file only needs keys
                // for the combinations it wants to change.
                for (ProtocolIFType protocolIFType : ProtocolIFType.values())
                {
                    // Get the key to use for this protocol to search the 
                    // property file.
                    String id = this.createPropFileKey(protocol, protocolIFType.getName());
                    // Properties keys are case-sensitive, and every key looked up here is lower
                    // case, so file keys must be written in lower case.
                    String portPropName = id + "PortNumber".toLowerCase();
                    String ipAddressPropName = id + JServerProtocolData.IPADDRESS;
                    String exclusivePropName = id + JServerProtocolData.EXCLUSIVE;
                    
                    String portString = (String)propFile.getProperty(portPropName);
                    String ipAddress = (String)propFile.getProperty(ipAddressPropName);
                    String exclusive = (String)propFile.getProperty(exclusivePropName);
                    
                    int port = -1;
                    
                    if (null != portString)
                    {
                        try
                        {
                            port = Integer.parseInt(portString);
                        }
                        catch (NumberFormatException nfe)
                        {
                            Object[] objs = new Object[] {portPropName, portString};
                            this.mLogger.log(Level.SEVERE, 
                            "Error reading values from TCPProtocolEndpoint properties file. The value of {0} was {1} but that is not a valid Integer value",
                            objs);
                            port = -1;
                            // A malformed port also discards the address for the same key. The
                            // exclusive key is still honoured.
                            ipAddress = null;
                        }
                    }
                    
                    InetAddress inetAddress = null;
                    if (null != ipAddress)
                    {
                        try
                        {
                            inetAddress = InetAddress.getByName(ipAddress);
                        }
                        catch (UnknownHostException e)
                        {
                            // An unresolvable address is logged and left null. The entry is still
                            // created if a port or the exclusive key is present.
                            Object[] objs = new Object[] {ipAddressPropName, ipAddress};
                            this.mLogger.log(Level.SEVERE, 
                            "Error reading values from TCPProtocolEndpoint properties file. The value of {0} was {1} but there is not an instances of IPProtocolEndpoint with that IPAddress.  Ignoring that value.",
                            objs);                         
                        }
                    }
                    
                    // An entry is stored as soon as any one of the three values is usable. The
                    // exclusive key alone is enough.
                    if (-1 != port || null != inetAddress || null != exclusive)
                    {
                        PropFileInfo propFileInfo = 
                          new PropFileInfo(protocol, protocolIFType, port, 
                                           inetAddress, (null != exclusive));
                        this.mPropInfoMap.put(id, propFileInfo);
                    }           
                }
            }
        }
    }
}
