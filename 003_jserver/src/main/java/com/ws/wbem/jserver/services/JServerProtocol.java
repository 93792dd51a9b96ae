package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.TCPProtocolEndpointProvider;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * This class implements the internal implementation of the JSR48 Protocol
 * interface.  Its primary responsibility is to manage the different endpoint
 * supported by this protocol.
 * 
 */
public class JServerProtocol 
  extends WSBaseProvider
  implements Protocol
{
    /** The list of endpoints. */
    private final ArrayList<JServerEndpointHTTP> mEndpoints;

    /**
     * The string name of the protocol (ie HTTP).
     */
    private final String mProtocol;
    
    /**
     *  Flag that determines if a protocol is enabled by default.
     */
    private boolean mDefaultEnabled;
    
    private final ClientProtocolAdapter mAdapter;
    
    /**
     * The constructor for this class.
     * 
     * @param protocol the string name of the protocol (ie HTTP).
     * @param defaultEnable a flag that determines whether the protocol should be
     *  enabled by default.
     * @param handle the WBEM handle to use for performing CIM operations.
     * @param server the server this class is a part of.
     * @param adapter the client protocol adapter used by the endpoints.
     * @throws WBEMException if there was an error intializing the class.
     */
    public JServerProtocol(
       String protocol, 
       boolean defaultEnable, 
       ProviderHandle handle, 
       WBEMServer server,
       ClientProtocolAdapter adapter)
      throws WBEMException
    {
		// initialize is called only after every field is assigned, so the fields are already set
		// for anything it does with this object.
		super();
        this.mEndpoints = new ArrayList<JServerEndpointHTTP>();
        this.mAdapter = adapter;  
        this.mProtocol = protocol;
        this.mDefaultEnabled = defaultEnable;
        this.initialize(handle); 
    }

    /**
     * Adds the endpoint to the list of supported endpoints.  
     * 
     * @param endpoint the endpoint to add.
     * @throws WBEMException if there was an error adding the endpoint.
     */
    public void addEndpoint(JServerEndpointHTTP endpoint) 
      throws WBEMException
    {
        // A null endpoint is ignored. Ports are not checked for duplicates, so a lookup by port
        // returns whichever endpoint with that port was added first.
        if (null != endpoint)
        {
            this.mEndpoints.add(endpoint);
        }
    }
    
    /**
     * Closes the protocol, stopping all associated endpoints.  
     */
    public void close()
    {
        // Endpoints are stopped but stay in mEndpoints, so a later startEndpoint on the same port
        // restarts the existing object instead of creating a new one.
        EndPoint[] endPts = this.getEndPoints();
        if (null != endPts)
        {
            Logger logger = Logger.getLogger("com.ws.wbem.jserver");
    
            for (EndPoint endPt : endPts)
            {
                if (null != endPt)
                {
                    try
                    {
                        logger.log(Level.INFO, "Stopping end point {0}", endPt);
                        this.stopEndpoint(endPt.getPort());
                    }
                    catch (Throwable t)
                    {
                        LogRecord rec = new LogRecord(Level.WARNING,
                         "Stopping end point {0} failed");
                        rec.setParameters(new Object[] {endPt});
                        rec.setThrown(t);
                        logger.log(rec);
                    }
                }
            }
        }    
    }
    
    public boolean getEnabledDefault()
    {
        return this.mDefaultEnabled;
    }

    /**
     * Returns a new array on each call, so callers cannot change mEndpoints through it.
     */
    public EndPoint[] getEndPoints()
    {
        return mEndpoints.toArray(new EndPoint[mEndpoints.size()]);
    }
        
    /**
     * Returns the endpoint based on the port number.  
     * @param port the port number of the endpoint.
     * @return the endpoint based on the port number.
     */
    private JServerEndpointHTTP getJServerEndpoint(int port)
    {
        // The first endpoint whose port matches wins. Returns null when no endpoint has that port.
        JServerEndpointHTTP ret = null;
        
        for (JServerEndpointHTTP jserverEndpoint : this.mEndpoints)
        {
            if (jserverEndpoint.getPort() == port)
            {
                ret = jserverEndpoint;
                break;
            }
        }
        
        return ret;
    }

    public String getProtocolName()
    {
        return this.mProtocol;
    }

    /**
     * Stops the endpoint, removes it from this protocol and deletes its
     * TCPProtocolEndpoint instance from the repository.
     * 
     * @param endpoint the endpoint to remove.
     * @throws WBEMException if the endpoint could not be removed.
     */
    public void removeEndpoint(EndPoint endpoint) throws WBEMException
    {
        if (null != endpoint)
        {
            // This must run before the list removal, because stopEndpoint finds the endpoint by
            // port in mEndpoints.
            this.stopEndpoint(endpoint.getPort());
            
            // If the endpoint is not in the list, this throws before the repository delete, so the
            // TCPProtocolEndpoint instance is kept. The endpoint on that port has already been
            // stopped by then.
            if (!this.mEndpoints.remove(endpoint))
            {
                this.mLogger.log(Level.WARNING, 
                  "Could not remove endpoint {0} from protocol {1}");
                throw new WBEMException(6);
            }
            
            // This path carries only the interop namespace. It is the base from which the
            // endpoint's own object path is generated.
            CIMObjectPath op = new CIMObjectPath(null, null, null, 
                JServerProperties.getInteropNamespace(),
              "", null);
            
            CIMObjectPath opEndpoint = 
              TCPProtocolEndpointProvider.generateTCPProtocolEndpointObjectPath(
                op, this.mProtocol, endpoint.getName());
            
            this.mInternalProvider.deleteInstance(this.cleanSystemName(opEndpoint));
        }
    }

    /**
     * The repository is written only when the stored value differs. mDefaultEnabled is updated
     * only after modifyInstance returns. If the stored value already matches, the cached flag is
     * left as it was.
     */
    public void setEnabledDefault(boolean enable) throws WBEMException
    {
        EnabledDefault newEnabledDefault = EnabledDefault.getEnabledDefault(enable);
        CIMObjectPath op = new CIMObjectPath(null, null, null, 
            JServerProperties.getInteropNamespace(),
          "", null);
        
        CIMInstance instProtocolService = this.mInternalProvider.getInstance(
          this.cleanSystemName(ProtocolServiceProvider.generateProtocolServiceObjectPath(op, this)), null);
        
        UnsignedInteger16 cpvEnabledDefault = 
          (UnsignedInteger16)instProtocolService.getPropertyValue("EnabledDefault");
          
        // A missing EnabledDefault property counts as Enabled.
        EnabledDefault oldEnabledDefault = null != cpvEnabledDefault ?
          EnabledDefault.getEnabledDefault(cpvEnabledDefault.intValue()) :
          EnabledDefault.Enabled;
          
        // A stored number that maps to no EnabledDefault constant also forces a write.
        if ((null == oldEnabledDefault) ||
            (newEnabledDefault != oldEnabledDefault))
        {
            CIMProperty[] newProps = new CIMProperty[1];
            
            newProps[0] = new CIMProperty("EnabledDefault", 
              CIMDataType.UINT16_T,
              new UnsignedInteger16(newEnabledDefault.getValue()));
            
            instProtocolService = instProtocolService.deriveInstance(newProps);
                                          
            this.mInternalProvider.modifyInstance(instProtocolService, new String[] {"EnabledDefault"});
            
            this.mDefaultEnabled = enable;
        }
    }

    public EndPoint startEndpoint(
       int port, 
       String scheme,
       InetAddress boundedAddress)
      throws WBEMException
    {
        // An existing endpoint on this port is reused, and the scheme argument is ignored in that
        // case.
        JServerEndpointHTTP endpoint = this.getJServerEndpoint(port);
        // The binding counts as unchanged only when both addresses are null or they are equal.
        // Otherwise the endpoint is reset to the new address.
        if (null != endpoint)
        {
            // Check to see if we have changed the binding.
            if (((null == endpoint.getBoundToAddress()) &&
                 (null != boundedAddress)) ||
                ((null != endpoint.getBoundToAddress()) &&
                 !endpoint.getBoundToAddress().equals(boundedAddress)))
            {
                // Reset endpoint with the new binding.
                endpoint.resetEndpoint(port, boundedAddress);
            }
            else
            {
                // Restart endpoint.
                endpoint.startEndpoint();
            }
        }
        else
        {
            String name = TCPProtocolEndpointProvider.generateNameValue(this.mProtocol, scheme);
            
            endpoint = new JServerEndpointHTTP(
              this.mAdapter, 
              name, 
              port, 
              ProtocolIFType.getProtocolIFType(scheme), 
              this.mAdapter.getProtocolName(),
              boundedAddress,
              true, this.mHandle);
           
            // The new endpoint is started and added to mEndpoints before its repository instance
            // is created. If starting throws, the endpoint is not in the list.
            endpoint.startEndpoint();
            
            this.mEndpoints.add(endpoint);
            
            CIMObjectPath op = new CIMObjectPath(null, null, null, 
                JServerProperties.getInteropNamespace(),
              "", null);
            
            CIMInstance instEndpoint = this.cleanSystemName(
               TCPProtocolEndpointProvider.generateTCPProtocolEndpointInstance(
                 op, this, endpoint, EnabledState.Enabled));
               
            // Update the repository with the new instance
            this.mInternalProvider.createInstance(instEndpoint);
        }
        
        return endpoint;
    }

    public void stopEndpoint(int port)
    {
        // A port with no endpoint is a no-op.
        JServerEndpointHTTP jserverEndpoint = this.getJServerEndpoint(port);
        if (null != jserverEndpoint)
        {
            jserverEndpoint.stopEndpoint();
        }
    }
}
