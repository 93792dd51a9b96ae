/*
 * Exposes the server's network protocols and their TCP listening endpoints as CIM ProtocolService
 * and TCPProtocolEndpoint instances, and lets clients list, create, modify, start, stop, rebind
 * and remove them. initialize fills concurrent maps from the embedded protocol data: protocols
 * keyed by protocol name and endpoints keyed by endpoint name. Indication managers are registered
 * separately through addIndicationFactory. The Protocol objects do not report whether they are
 * running; that state lives in two name sets, mRunningProtocols and mRunningEndpoints, and the
 * enabled-state queries and changes here read and update those sets. Endpoint state changes and
 * removals call resetSLP so the SLP service can reflect them, and creation, modification or
 * deletion indications go out when a subscriber exists. One static instance is reachable through
 * getService, and each constructor call and each initialize call replaces it.
 */
package com.ws.wbem.jserver.services;

import com.ws.logging.FailSafeLog;
import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.StateChange;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.ProtocolServiceProvider;
import com.ws.wbem.jserver.profiles.dmtf.wbemserver.TCPProtocolEndpointProvider;
import com.ws.wbem.query.fql.FQLParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * ProtocolServiceService defines the ProtocolService provider for JServer
 */
public class ProtocolServiceService
        extends WSBaseProvider implements JServerService
{
    /**
     * Lazily creates the shared instance on the first call. The method is synchronized, so two
     * concurrent first calls build only one instance. The constructor registers every new instance
     * itself, so a later explicit construction, or initialize on another object, changes what this
     * returns.
     */
    public static synchronized ProtocolServiceService getService()
    {
        if (null == mService)
        {
            mService = new ProtocolServiceService();
        }
        
        return mService;
    }
    
    /**
     * Called from the constructor and from initialize. The most recently constructed or
     * initialized instance therefore becomes the one getService hands out.
     */
    private static void setProtocolServiceService(ProtocolServiceService pService)
    {
        mService = pService;
    }
    
    static final String IPADDRESS = "ipaddress";
    
    /**
     * Key given to JServerServiceAdapterFactory.getService in resetSLP to find the SLP service
     * that is reset after endpoint changes.
     */
    static final String SERVICE_SLP = "SLP";
    
    /**
     * Shared instance. It is null until getService or a constructor runs.
     */
    private static ProtocolServiceService mService = null;
    
    /**
     * Source of the supported protocols. initialize takes it from JServerSettings, or builds a
     * JServerProtocolData from the provider handle and server when the settings supply none.
     */
    JWBEMServerProtocolData mEmbeddedData;
    
    /**
     * Every known endpoint, stopped ones included, keyed by endpoint name. That name is also the
     * Name key of a TCPProtocolEndpoint object path, which is how getEndpoint and
     * setProtocolEndpointEnabledState resolve paths to endpoints.
     */
    public final ConcurrentHashMap<String, EndPoint> mEndpointMap;
    
    /**
     * Protocols keyed by Protocol.getProtocolName(). A ProtocolService path is matched here only
     * after its Name has been reduced to its first space-delimited token by getProtocolName.
     */
    public final ConcurrentHashMap<String, Protocol> mProtocolMap;
    
    /**
     * Indication managers keyed by class name. Every lookup in this class lowercases the instance
     * class name or path object name first, so only entries put under a lowercase key are found.
     */
    public final ConcurrentHashMap<String, IndicationManager> mIndicationFactoryMap;
    
    /**
     * Names of endpoints this service treats as running. Membership alone decides the EnabledState
     * reported for an endpoint, and the size of this set is what the last-endpoint check counts
     * before disabling one.
     */
    public final Set<String> mRunningEndpoints = ConcurrentHashMap.newKeySet();
    
    /**
     * Names of protocols treated as enabled. getProtocolEnabledState and the modify path read it,
     * and setProtocolServiceEnabledState adds to it when enabling.
     */
    public final Set<String> mRunningProtocols = ConcurrentHashMap.newKeySet();

    /**
     * Constructor. Registers this instance as the service.
     */
    public ProtocolServiceService()
    {
        // The maps are built before setProtocolServiceService publishes this instance, so the
        // shared instance has its maps in place.
        mEndpointMap = new ConcurrentHashMap<>();
        
        mProtocolMap = new ConcurrentHashMap<>();
        
        mIndicationFactoryMap = new ConcurrentHashMap<>();
        
        setProtocolServiceService(this);
    }

    /**
     * Registers the indication factory for the specified class name
     */
    public void addIndicationFactory(String pClassname, IndicationManager pIndicationFactory)
    {
        // A second registration under the same name replaces the first. Readers look names up in
        // lowercase, so pClassname must already be lowercase for the factory to be used.
        mIndicationFactoryMap.put(pClassname, pIndicationFactory);
    }

    /**
     * Returns whether the specified ProtocolService can be disabled.
     */
    public boolean canDisableProtocolService(CIMObjectPath pProtocolService)
    {
        // Returns true only when some other running protocol still has at least one running
        // endpoint, so disabling this one would not leave the server with no listener. Example:
        // running protocols {http, https}, the question asks about http, and https owns endpoint
        // e2 that is in mRunningEndpoints, so the result is true. If https has no running
        // endpoint, or http is the only running protocol, the result is false. A null path or a
        // Name that yields no protocol name also gives false.
        boolean ret = false;

        if (null != pProtocolService)
        {
            String protocolName = getProtocolName((String) pProtocolService
                    .getKeyValue("Name"));

            if (null != protocolName)
            {
                // Iterates a ConcurrentHashMap key set. The iterator is weakly consistent, so
                // concurrent additions or removals do not throw during the scan.
                Iterator<String> iterRunningProtocols = mRunningProtocols
                        .iterator();

                // The !ret condition ends the outer scan as soon as one qualifying protocol is
                // found.
                while (iterRunningProtocols.hasNext() && !ret)
                {
                    String nameRunningProtocol = iterRunningProtocols.next();

                    // The protocol under question is skipped, because its own endpoints are the
                    // ones that would be stopped.
                    if (!protocolName.equals(nameRunningProtocol))
                    {
                        // Names enter mRunningProtocols only in initialize and
                        // setProtocolServiceEnabledState. In both places the name belongs to a
                        // protocol already in mProtocolMap.
                        Protocol runningProtocol = mProtocolMap
                                .get(nameRunningProtocol);
                        EndPoint[] endpoints = runningProtocol.getEndPoints();

                        for (EndPoint endpoint : endpoints)
                        {
                            if (mRunningEndpoints.contains(endpoint.getName()))
                            {
                                ret = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Close the service by closing all running protocols.
     */
    @Override
    public void close()
            throws WBEMException
    {
        // Only protocols in mRunningProtocols are closed; disabled ones are left as they are. Each
        // failure is logged as a warning that carries the protocol and the cause, and the loop
        // continues so that one failing protocol does not keep the rest open.
        Logger logger = Logger.getLogger("com.ws.wbem.jserver");

        if (null != mRunningProtocols)
        {
            for (String protocolName : mRunningProtocols)
            {
                Protocol srvc = mProtocolMap.get(protocolName);
                try
                {
                    srvc.close();
                }
                catch (Throwable t)
                {
                    LogRecord rec = new LogRecord(Level.WARNING,
                            "Error closing protocol service {0}");
                    rec.setParameters(new Object[] {srvc});
                    rec.setThrown(t);
                    logger.log(rec);
                }
            }
        }
    }

    /**
     * Creates a new TCPProtocolEndpoint Instance.
     * @param op the ObjectPath of the CIM_ProtocolEndpoint Class
     * @param protocolName the Protocol Name/Scheme of the new Endpoint
     * @param port the port number of the new Endpoint
     * @param protocolIFType the protocol interface type
     * @param boundedAddress the IP Address that this endpoint will be bounded to, or
     *            Null if it is bounded to all addresses
     * @return the CIMInstance of the newly created Instance
     */
    public CIMInstance createTCPProtocolEndpoint(CIMObjectPath op,
                    String protocolName,
                    int port,
                    String protocolIFType,
                    InetAddress boundedAddress,
                    EnabledDefault enabledDefault,
                    EnabledState enabledState)
                                    throws WBEMException
    {
        // An unknown protocol name skips everything below and ends in the CIM_ERR_FAILED thrown at
        // the bottom of the method.
        Protocol protocol = mProtocolMap.get(protocolName);

        if (null != protocol)
        {
            // Ports are kept unique across all endpoints of all protocols, running or stopped. Any
            // existing endpoint on the requested port, whatever its protocol or bound address,
            // makes creation fail with CIM_ERR_FAILED. The error message names that endpoint's
            // path.
            Iterator<EndPoint> iterEndpoints = mEndpointMap.values()
                    .iterator();

            while (iterEndpoints.hasNext())
            {
                EndPoint endpoint = iterEndpoints.next();

                if (endpoint.getPort() == port)
                {
                    CIMObjectPath opEndpoint = TCPProtocolEndpointProvider
                            .generateTCPProtocolEndpointObjectPath(op,
                                    protocolName,
                                    endpoint.getName());
                    Object[] objs = {port, opEndpoint};
                    MessageFormat msgFormat = new MessageFormat(
                            "Cannot create TCPProtocolEndpoint because one already "
                                                    + "exists with port {0}: {1}");
                    String err = msgFormat.format(objs);
                    mLogger.log(Level.INFO, err);
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, err);
                }
            }

            // The endpoint is always started first and then recorded in mEndpointMap. A Disabled
            // request stops it again right away, so it exists but stays out of mRunningEndpoints.
            // Any other requested state marks it running.
            EndPoint endpoint = protocol.startEndpoint(
                        port,
                        protocolIFType,
                        boundedAddress);
            mEndpointMap.put(endpoint.getName(), endpoint);

            if (EnabledState.Disabled == enabledState)
            {
                protocol.stopEndpoint(port);
            }
            else
            {
                mRunningEndpoints.add(endpoint.getName());
            }

            // The returned instance reports the requested enabledState rather than a state read
            // back from the endpoint.
            CIMInstance ret = TCPProtocolEndpointProvider
                    .generateTCPProtocolEndpointInstance(
                                    op,
                                    protocol,
                                    endpoint,
                                    enabledState);
            // The manager is found by the lowercased class name of the generated instance. A
            // creation indication, with no previous instance, is sent only when someone subscribes
            // to InstanceCreation.
            IndicationManager indicationFactory = mIndicationFactoryMap
                    .get(ret.getClassName().toLowerCase());

            if (null != indicationFactory
                    && indicationFactory
                            .hasActiveSubscriptions(IndicationType.InstanceCreation))
            {
                indicationFactory.deliverInstanceIndication(
                        IndicationType.InstanceCreation,
                        ret,
                        null);
            }

            return ret;
        }

        // Reached only when protocolName has no entry in mProtocolMap.
        Object[] objs = {protocolName};
        mLogger.log(
                Level.WARNING,
                "Could not find ProtocolService for specified protocol: {0}",
                objs);
        throw new WBEMException(WBEMException.CIM_ERR_FAILED);
    }

    /**
     * Gets the Endpoint that is referenced by the specified
     * TCPProtocolEndpoint ObjectPath
     * @throws WBEMException
     * this exception has a type of CIM_ERR_NOT_FOUND if the specified path
     * doesn't resolve to an endpoint
     */
    private EndPoint getEndpoint(CIMObjectPath opTCPProtocolEndpoint)
            throws WBEMException
    {
        // Resolves the path through its Name key in mEndpointMap. A null path, a missing Name key
        // and an unknown name all end the same way: an INFO log and CIM_ERR_NOT_FOUND. A normal
        // return therefore always carries an endpoint.
        EndPoint endpoint = null;

        if (null != opTCPProtocolEndpoint)
        {
            String cpvName = (String) opTCPProtocolEndpoint
                    .getKeyValue("Name");

            if (null != cpvName)
            {
                endpoint = mEndpointMap.get(cpvName);
            }
        }

        if (null == endpoint)
        {
            Object[] objs = {opTCPProtocolEndpoint};
            mLogger.log(
                    Level.INFO,
                    "Cannot find Endpoint using TCPProtocolEndpoint ObjectPath: {0}",
                    objs);
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                    "Cannot find Endpoint using TCPProtocolEndpoint "
                                    + opTCPProtocolEndpoint);
        }

        return endpoint;
    }

    /**
     * Gets the Protocol object referenced by the specified path.
     * @throws WBEMException
     * this exception has a type of CIM_ERR_NOT_FOUND if the specified path
     * doesn't resolve to a Protocol
     */
    private Protocol getProtocol(CIMObjectPath opProtocolService)
            throws WBEMException
    {
        // Applies the same pattern to ProtocolService paths. Name is first reduced by
        // getProtocolName, so a Name of "https secure" finds the protocol stored as "https". The
        // method never returns null; every failure becomes CIM_ERR_NOT_FOUND.
        Protocol protocol = null;

        if (null != opProtocolService)
        {
            String protocolName = getProtocolName((String) opProtocolService
                    .getKeyValue("Name"));

            if (null != protocolName)
            {
                protocol = mProtocolMap.get(protocolName);
            }
        }

        if (null == protocol)
        {
            Object[] objs = {opProtocolService};
            mLogger.log(Level.INFO,
                            "Cannot find Protocol for ProtocolService: {0}",
                            objs);
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                            "Cannot find Protocol for ProtocolService: "
                                            + opProtocolService);
        }

        return protocol;
    }

    /**
     * Gets the Protocol object for the given Endpoint. It will be null if
     * the Endpoint is not associated with a Protocol.
     */
    private Protocol getProtocol(EndPoint endpoint)
    {
        // Finds the owning protocol by scanning each protocol's current endpoint list and
        // comparing names, so the answer follows the Protocol objects rather than mEndpointMap.
        // The first protocol that lists an endpoint with that name wins, and null means no
        // protocol lists it. The argument's name is read whenever a protocol has endpoints.
        Protocol ret = null;

        Enumeration<Protocol> enumProtocols = mProtocolMap.elements();

        while (enumProtocols.hasMoreElements() && null == ret)
        {
            Protocol protocol = enumProtocols.nextElement();
            EndPoint[] endpoints = protocol.getEndPoints();

            for (EndPoint endpt : endpoints)
            {
                if (endpt.getName().equals(endpoint.getName()))
                {
                    ret = protocol;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the current enabled state of the specified protocol
     */
    public EnabledState getProtocolEnabledState(Protocol pProtocol)
    {
        // The state comes only from whether the protocol's name is in mRunningProtocols; otherwise
        // it stays Disabled. The protocol's own enabled default plays no part.
        EnabledState enabledState = EnabledState.Disabled;

        String protocolName = pProtocol.getProtocolName();

        if (mRunningProtocols.contains(protocolName))
        {
            enabledState = EnabledState.Enabled;
        }

        return enabledState;
    }

    /**
     * Get the instances of all TCPProtocolEndpoints that are hosted by the
     * specified protocol that satisfy the specified FQLParser (if not null),
     * filtered to the requested properties.
     */
    public CloseableIterator<CIMInstance> getProtocolEndpointInstances(CIMObjectPath op,
                String protocolName,
                FQLParser fqlParser,
                String[] propertyList)
                        throws WBEMException
    {
        // An unknown protocol name yields an empty iterator rather than an error.
        Protocol protocol = mProtocolMap.get(protocolName);
        List<CIMInstance> listInstances = null;

        if (null != protocol)
        {
            // Covers every endpoint the protocol currently lists, stopped ones included. Each
            // instance's EnabledState comes from mRunningEndpoints membership.
            EndPoint[] endpoints = protocol.getEndPoints();
            listInstances = new ArrayList<>(endpoints.length);

            for (EndPoint endpoint : endpoints)
            {
                EnabledState enabledState = EnabledState
                        .getEnabledState(mRunningEndpoints
                                .contains(endpoint.getName()));
                CIMInstance instEndpoint = TCPProtocolEndpointProvider
                        .generateTCPProtocolEndpointInstance(op,
                                protocol,
                                endpoint,
                                enabledState);

                // The query is evaluated on the full instance before properties are filtered. A
                // query can therefore test properties the caller did not ask to receive.
                if (null == fqlParser || fqlParser.evaluate(instEndpoint))
                {
                    listInstances.add(instEndpoint.filterProperties(propertyList));
                }
            }
        }
        else
        {
            listInstances = Collections.emptyList();
        }
        
        return new CloseableAddableIterator<>(listInstances);
    }

    /**
     * Returns the base protocol name that is specified in ProtocolService
     * Name Property. The base protocol name is the first space delimited
     * token of the Name.
     * @param name the Name Property of ProtocolService, can be null in which 
     *            case null is returned.
     * @return the protocol name
     */
    final String getProtocolName(String name)
    {
        // Returns the first space-delimited token of name. StringTokenizer skips leading
        // delimiters, so " https secure" gives "https" and a single word comes back unchanged. A
        // null name is returned as null.
        String ret = name;

        if (null != name)
        {
            StringTokenizer tokenizer = new StringTokenizer(name, " ");
            ret = tokenizer.nextToken();

            if (null == ret || ret.length() == 0)
            {
                ret = name;
            }

            return ret;
        }

        return ret;
    }

    /**
     * Get the instance of the CIM_ProtocolService specified by the given ObjectPath
     */
    public CIMInstance getProtocolServiceInstance(CIMObjectPath opProtocolService)
            throws WBEMException
    {
        // The protocol is resolved first, so an unknown ProtocolService fails with
        // CIM_ERR_NOT_FOUND from getProtocol before any instance is built.
        return getProtocolServiceInstance(opProtocolService, getProtocol(opProtocolService));
    }

    /**
     * Generates the specified instance of the CIM_ProtocolService for the specified Protocol
     */
    public CIMInstance getProtocolServiceInstance(CIMObjectPath op,
            Protocol protocol)
            throws WBEMException
    {
        // The instance's EnabledState comes from getProtocolEnabledState, that is, from membership
        // in mRunningProtocols.
        return ProtocolServiceProvider.generateProtocolServiceInstance(op, 
                    protocol, 
                    getProtocolEnabledState(protocol));
    }

    /**
     * Get the instance of the CIM_ProtocolService whose protocol name is 
     * protocolName and satisfies the specified FQLParser (if not null).
     * @param op the ObjectPath identifying the target of the operation
     * @param protocolName the protocol name of the ProtocolService to find the
     *            instances of
     * @param fqlParser the query to filter the instances with, can be null 
     */
    public CloseableIterator<CIMInstance> getProtocolServiceInstances(CIMObjectPath op,
            String protocolName,
            FQLParser fqlParser,
            String[] propertyList)
                        throws WBEMException
    {
        // At most one instance can be returned, since protocols are keyed uniquely by name. An
        // unknown name, or a query that rejects the instance, gives an empty iterator.
        ArrayList<CIMInstance> listInstances = new ArrayList<>();

        Protocol protocol = mProtocolMap.get(protocolName);

        if (null != protocol)
        {
            CIMInstance instProtocol = ProtocolServiceProvider
                    .generateProtocolServiceInstance(op, protocol,
                            getProtocolEnabledState(protocol));

            if (null == fqlParser || fqlParser.evaluate(instProtocol))
            {
                listInstances.add(instProtocol.filterProperties(propertyList));
            }
        }
        
        return new CloseableAddableIterator<>(listInstances);
    }

    /**
     * Generates the TCPProtocolEndpoint CIMInstance that is represented by the 
     * specified ObjectPath
     */
    public CIMInstance getTCPProtocolEndpointInstance(CIMObjectPath opTCPProtocolEndpoint)
            throws WBEMException
    {
        // getEndpoint throws CIM_ERR_NOT_FOUND for a path it cannot resolve, so this route always
        // passes a non-null endpoint to the overload below.
        return getTCPProtocolEndpointInstance(opTCPProtocolEndpoint, getEndpoint(opTCPProtocolEndpoint));
    }

    /**
     * Generates an instance of CIM_TCPProtocolEndpoint for the specified endpoint
     * @throws WBEMException if the specified endpoint is not associated with a
     * Protocol handled by this provider
     */
    public CIMInstance getTCPProtocolEndpointInstance(CIMObjectPath op,
                                  EndPoint endpoint)
                                  throws WBEMException
    {
        // Fails with CIM_ERR_NOT_FOUND when no protocol currently lists the endpoint, for example
        // after it has been removed from its protocol.
        Protocol protocol = getProtocol(endpoint);

        if (null != protocol && null != endpoint)
        {
            // EnabledState reflects mRunningEndpoints, not the endpoint's enabled default.
            EnabledState enabledState = EnabledState
                    .getEnabledState(mRunningEndpoints.contains(endpoint
                            .getName()));

            return TCPProtocolEndpointProvider
                    .generateTCPProtocolEndpointInstance(op,
                            protocol,
                            endpoint,
                            enabledState);
        }
        else
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
        }
    }

    /**
     * Initialize the service
     * @param pServer the Server Handle
     * @param pClient the client
     */
    @Override
	public void initialize(WBEMServer pServer, ProviderHandle pClient, Logger pLogger)
    {
        // This instance is registered as the shared one before loading starts, so getService
        // returns it even if loading fails below.
        setProtocolServiceService(this);

        try
        {
            // Everything from here to the end of the protocol loop sits in one try block. Any
            // failure stops loading of the remaining protocols and is logged as SEVERE with its
            // message only. It is not rethrown.
            super.initialize(pClient);
            
            // Embedded settings take precedence. Protocol data is built from the provider handle
            // and server only when the settings supply none.
            mEmbeddedData = JServerSettings.getEmbeddedData();

            if (null == mEmbeddedData)
            {
                mEmbeddedData = new JServerProtocolData(pClient, pServer);
            }

            Protocol[] protocols = mEmbeddedData.getSupportedProtocols();

            for (Protocol protocol : protocols)
            {
                String protocolName = protocol.getProtocolName();
                mProtocolMap.put(protocolName, protocol);

                // A protocol counts as running at startup only when its enabled default is true.
                // Its endpoints are registered either way.
                if (protocol.getEnabledDefault())
                {
                    mRunningProtocols.add(protocolName);
                }

                EndPoint[] endpoints = protocol.getEndPoints();

                // Every endpoint goes into mEndpointMap. Only those whose own enabled default is
                // true are marked running, regardless of the owning protocol's default. No start
                // call is made here; the running set just mirrors the defaults.
                for (EndPoint endpoint : endpoints)
                {
                    mEndpointMap.put(endpoint.getName(), endpoint);

                    if (endpoint.getEnabledDefault())
                    {
                        mRunningEndpoints.add(endpoint.getName());
                    }
                }
            }
        }
        catch (Throwable th)
        {
            mLogger.log(Level.SEVERE, th.getMessage());
        }

        // When no endpoint is marked running, a fail-safe message is logged and the JVM exits with
        // status -1. This also happens when loading threw before any endpoint was recorded.
        if (mRunningEndpoints.isEmpty())
        {
            FailSafeLog.failSafe(
                    WSIStandardMessages
                            .getMessage("ERROR_NO_TCPPROTOCOLENDPOINT_STARTED",
                                    null),
                    (Object[]) null);
            System.exit(-1);
        }
    }

    /**
     * Creates a new TCPProtocolEndpoint on the specified port, bound to the
     * address of the specified IPProtocolEndpoint if it is not null
     */
    public CIMInstance listenOnPortIF(CIMObjectPath op,
                              String protocolName,
                              int port, 
                              String protocolIFType, 
                              CIMObjectPath opIPEndpoint)
                                              throws WBEMException
    {
        // boundedAddress stays null when no IPProtocolEndpoint path is given, which
        // createTCPProtocolEndpoint documents as binding to all addresses. The new endpoint is
        // always requested with EnabledState Enabled and EnabledDefault Disabled, so it starts
        // listening at once.
        InetAddress boundedAddress = null;

        if (null != opIPEndpoint)
        {
            // The IP endpoint is read through the provider handle. IPv4Address is preferred and
            // IPv6Address is used only when it is null. If neither is present, the request fails
            // with CIM_ERR_FAILED.
            CIMInstance instIPProtocolEndpoint = mHandle
                    .getInstance(opIPEndpoint, null);
            String ipAddress = (String) instIPProtocolEndpoint
                    .getPropertyValue("IPv4Address");

            if (null == ipAddress)
            {
                ipAddress = (String) instIPProtocolEndpoint
                        .getPropertyValue("IPv6Address");
            }

            if (null == ipAddress)
            {
                Object[] objs = {opIPEndpoint};
                mLogger.log(Level.WARNING,
                        "Cannot create new TCPProtocolEndpoint that is "
                                                + "bounded to IPProtocolEndpoint, {0} because this IPProtocolEndpoint "
                                                                        + "doesn't have an IPv4 or IPv6 address",
                        objs);
                throw new WBEMException(WBEMException.CIM_ERR_FAILED);
            }

            try
            {
                // InetAddress.getByName turns the literal or host name into an address. An unknown
                // host becomes CIM_ERR_FAILED with a warning.
                boundedAddress = InetAddress.getByName(ipAddress);
            }
            catch (UnknownHostException uhe)
            {
                Object[] objs = {ipAddress};
                mLogger.log(Level.WARNING,
                        "Cannot create new TCPProtocolEndpoint that is "
                                                + "bounded to IPAddress {0} because this IPAddress is "
                                                                        + "not available on this system",
                        objs);
                throw new WBEMException(WBEMException.CIM_ERR_FAILED);
            }
        }

        // create the new tcp protocol endpoint
        return createTCPProtocolEndpoint(
                op,
                protocolName,
                port,
                protocolIFType,
                boundedAddress,
                EnabledDefault.Disabled,
                EnabledState.Enabled);

    }

    /**
     * Modify the Properties of the specified CIMInstance of CIM_ProtocolService
     */
    public void modifyProtocolServiceInstance(CIMInstance ci,
            String[] propertyList)
            throws WBEMException
    {
        // Every WBEMException raised inside the try, including those from
        // setProtocolServiceEnabledState and the not-found errors thrown here, is caught at the
        // end and rewrapped as a MODIFYINSTANCE error against this path.
        CIMObjectPath opProtocolService = ci.getObjectPath();

        try
        {
            // Find the Protocol that is represented by this instance
            String protocolName = getProtocolName((String) ci
                    .getPropertyValue("Name"));

            // The protocol is located from the instance's Name property rather than from its path
            // keys, reduced to its first token. A missing Name and an unknown protocol both report
            // instance-not-found.
            if (null == protocolName)
            {
                throw WBEMOperationErrors.getInstanceNotFoundException(
                        opProtocolService,
                        WBEMOperation.MODIFYINSTANCE,
                        ci.getClassName());
            }

            Protocol protocol = mProtocolMap.get(protocolName);

            if (null == protocol)
            {
                throw WBEMOperationErrors.getInstanceNotFoundException(
                        opProtocolService,
                        WBEMOperation.MODIFYINSTANCE,
                        ci.getClassName());
            }

            // The current values are captured before any change: the running state from
            // mRunningProtocols and the default from the Protocol itself.
            EnabledState currentEnabledState = EnabledState
                    .getEnabledState(mRunningProtocols.contains(protocolName));
            EnabledDefault currentEnabledDefault = EnabledDefault
                    .getEnabledDefault(protocol.getEnabledDefault());

            // Snapshot of the instance before modification. It is later sent as the previous
            // instance of the modification indication.
            CIMInstance originalInstance = ProtocolServiceProvider
                    .generateProtocolServiceInstance(ci.getObjectPath(),
                            protocol,
                            currentEnabledState);
            
            // errMsg records a validation failure. Nothing is changed until every requested
            // property has been checked, so an invalid value leaves the protocol untouched.
            String errMsg = null;
            EnabledState newEnabledState = null;
            EnabledDefault newEnabledDefault = null;

            // With a property list, only EnabledState and EnabledDefault may be named,
            // case-insensitively, and any other name records an error. Without a list, both
            // properties are read from the instance.
            if (null != propertyList)
            {
                for (String propertyName : propertyList)
                {
                    if ("EnabledDefault".equalsIgnoreCase(propertyName)
                            || "EnabledState".equalsIgnoreCase(propertyName))
                    {
                        //
                        // Get and validate the EnabledState property value
                        //
                        if ("EnabledState"
                                .equalsIgnoreCase(propertyName))
                        {
                            // Set desired started/stopped state
                            UnsignedInteger16 cpvNewEnabledState = (UnsignedInteger16) ci
                                    .getPropertyValue("EnabledState");
                            // A null property value means Enabled. For example, the list
                            // {"EnabledState"} with EnabledState unset asks to enable the
                            // protocol. A number that maps to no EnabledState, or to one other
                            // than Enabled or Disabled, is rejected.
                            newEnabledState = (null != cpvNewEnabledState ? EnabledState
                                    .getEnabledState(cpvNewEnabledState
                                            .intValue())
                                    : EnabledState.Enabled);

                            if (null == newEnabledState
                                    || ((newEnabledState != EnabledState.Enabled)
                                            && (newEnabledState != EnabledState.Disabled)))
                            {
                                Object[] objs = {
                                        "EnabledState",
                                        null == newEnabledState ? "null"
                                                : newEnabledState.getValue(),
                                        EnabledState.Enabled.getValue(),
                                        EnabledState.Disabled.getValue()};
                                MessageFormat msgFormat = new MessageFormat(
                                        "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                                errMsg = msgFormat.format(objs);
                                // Stops checking further names once a value is invalid.
                                break;
                            }
                        }
                        else if ("EnabledDefault".equalsIgnoreCase(propertyName))
                        {
                            // Set desired default state
                            UnsignedInteger16 cpvNewEnabledDefault = (UnsignedInteger16) ci
                                    .getPropertyValue("EnabledDefault");
                            // EnabledDefault follows the same rule: null means Enabled, and only
                            // Enabled or Disabled are accepted.
                            newEnabledDefault = (null != cpvNewEnabledDefault ? EnabledDefault
                                    .getEnabledDefault(cpvNewEnabledDefault
                                            .intValue())
                                    : EnabledDefault.Enabled);

                            if (null == newEnabledDefault
                                    || ((newEnabledDefault != EnabledDefault.Enabled)
                                            && (newEnabledDefault != EnabledDefault.Disabled)))
                            {
                                Object[] objs = {
                                        "EnabledDefault",
                                        newEnabledDefault,
                                        EnabledDefault.Enabled.getValue(),
                                        EnabledDefault.Disabled.getValue()};
                                MessageFormat msgFormat = new MessageFormat(
                                        "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                                errMsg = msgFormat.format(objs);
                                break;
                            }
                        }
                    }
                    else
                    {
                        Object[] objs = {ci.getClassName(), propertyName};
                        MessageFormat msgFormat = new MessageFormat(
                                "{0} does not support modifying property {1}");
                        // An unsupported name records an error but the loop continues, so a later
                        // invalid value can replace this message. Either way errMsg is set and the
                        // request fails.
                        errMsg = msgFormat.format(objs);
                    }
                }
            }
            else
            {
                //
                // Get and validate the EnabledState property value
                //
                // Set desired running state
                UnsignedInteger16 cpvNewEnabledState = (UnsignedInteger16) ci
                        .getPropertyValue("EnabledState");
                // In the no-list case a missing EnabledState also becomes Enabled. Only a value
                // that is actually present gets validated.
                newEnabledState = (null != cpvNewEnabledState ? EnabledState
                        .getEnabledState(cpvNewEnabledState.intValue())
                        : EnabledState.Enabled);

                if (null != cpvNewEnabledState
                        && ((newEnabledState != EnabledState.Enabled) && (newEnabledState != EnabledState.Disabled)))
                {
                    Object[] objs = {
                            "EnabledState",
                            cpvNewEnabledState,
                            EnabledState.Enabled.getValue(),
                            EnabledState.Disabled.getValue()};
                    MessageFormat msgFormat = new MessageFormat(
                            "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                    errMsg = msgFormat.format(objs);
                }

                //
                // Get and validate the EnabledDefault property value
                //
                // Set desired default state
                UnsignedInteger16 cpvNewEnabledDefault = (UnsignedInteger16) ci
                        .getPropertyValue("EnabledDefault");
                // A missing EnabledDefault likewise becomes Enabled. A full-instance modify that
                // carries neither property therefore asks to enable the protocol and set its
                // default to Enabled.
                newEnabledDefault = (null != cpvNewEnabledDefault ? EnabledDefault
                        .getEnabledDefault(cpvNewEnabledDefault.intValue())
                        : EnabledDefault.Enabled);

                if (null != cpvNewEnabledDefault
                        && ((newEnabledDefault != EnabledDefault.Enabled) && (newEnabledDefault != EnabledDefault.Disabled)))
                {
                    Object[] objs = {
                            "EnabledDefault",
                            cpvNewEnabledDefault,
                            EnabledDefault.Enabled.getValue(),
                            EnabledDefault.Disabled.getValue()};
                    MessageFormat msgFormat = new MessageFormat(
                            "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                    errMsg = msgFormat.format(objs);
                }
            }

            // Any validation error fails the whole request as an other-failure error before
            // anything changes.
            if (null != errMsg)
            {
                mLogger.info(errMsg);
                throw WBEMOperationErrors.getOtherFailureException(
                        opProtocolService,
                        errMsg,
                        WBEMOperation.MODIFYINSTANCE,
                        ci.getClassName());
            }

            //
            // Change the EnabledDefault as needed
            //
            if (null != newEnabledDefault
                    && newEnabledDefault != currentEnabledDefault)
            {
                // The default is written to the Protocol object only; nothing is started or
                // stopped here.
                protocol.setEnabledDefault(EnabledDefault.Enabled == newEnabledDefault);
            }

            //
            // Change the EnabledState as needed
            //
            if (null != newEnabledState && newEnabledState != currentEnabledState)
            {
                // The state change goes through setProtocolServiceEnabledState with the instance's
                // path, so its rules apply. A disable request does nothing, without error, when
                // canDisableProtocolService returns false.
                StateChange stateChange = (newEnabledState == EnabledState.Enabled ? StateChange.Enabled
                        : StateChange.Disabled);
                setProtocolServiceEnabledState(opProtocolService, stateChange);
            }

            // deliver indication
            IndicationManager indicationFactory = mIndicationFactoryMap
                    .get(ci.getClassName().toLowerCase());

            // The after-instance is regenerated from mRunningProtocols once the changes are made.
            // A WBEMException while building or delivering it is logged as a warning and does not
            // fail the modify.
            if (null != indicationFactory
                    && indicationFactory
                            .hasActiveSubscriptions(IndicationType.InstanceModification))
            {
                try
                {
                    EnabledState enabledState = EnabledState
                            .getEnabledState(mRunningProtocols
                                    .contains(protocolName));
                    CIMInstance sourceInstance = ProtocolServiceProvider
                            .generateProtocolServiceInstance(ci.getObjectPath(),
                                    protocol,
                                    enabledState);

                    indicationFactory.deliverInstanceIndication(
                            IndicationType.InstanceModification,
                            sourceInstance,
                            originalInstance);
                }
                catch (WBEMException we)
                {
                    Object[] objs = {opProtocolService};
                    mLogger.log(
                            Level.WARNING,
                            "ModifyInstance: Cannot handle Indication of CIM_InstModification "
                                    + "because an exception was thrown getting updated instance of {0}",
                            objs);
                }
            }
        }
        catch (WBEMException we)
        {
            // Rewraps by exception ID. NOT_FOUND becomes instance-not-found, NOT_SUPPORTED becomes
            // not-supported-by-provider, and anything else becomes an other-failure wrapping the
            // original. All are tagged MODIFYINSTANCE with the path's object name.
            WBEMException exc = we;

            if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND)
            {
                exc = WBEMOperationErrors.getInstanceNotFoundException(
                        opProtocolService,
                        WBEMOperation.MODIFYINSTANCE,
                        opProtocolService.getObjectName());
            }
            else if (we.getID() == WBEMException.CIM_ERR_NOT_SUPPORTED)
            {
                exc = WBEMOperationErrors
                        .getOperationNotSupportedByProviderException(
                                opProtocolService,
                                WBEMOperation.MODIFYINSTANCE,
                                opProtocolService.getObjectName());
            }
            else
            {
                exc = WBEMOperationErrors.getOtherFailureException(
                        opProtocolService,
                        we,
                        WBEMOperation.MODIFYINSTANCE,
                        opProtocolService.getObjectName());
            }

            throw exc;
        }
    }

    /**
     * Modify the Properties of the specified CIMInstance of CIM_TCPProtocolEndpoint
     */
    public void modifyTCPProtocolEndpoint(CIMInstance ci,
            String[] propertyList)
            throws WBEMException
    {
        // Follows the ProtocolService modify flow for a single endpoint. The endpoint comes from
        // the path's Name key through getEndpoint, so an unknown path fails with CIM_ERR_NOT_FOUND
        // and is rewrapped below as instance-not-found.
        CIMObjectPath opEndpoint = ci.getObjectPath();

        try
        {
            // Find the Protocol that is represented by this instance
            EndPoint endpoint = getEndpoint(opEndpoint);
            Protocol protocol = getProtocol(endpoint);

            // An endpoint still in mEndpointMap but listed by no protocol is also reported as not
            // found.
            if (null == protocol)
            {
                throw WBEMOperationErrors.getInstanceNotFoundException(
                        opEndpoint,
                        WBEMOperation.MODIFYINSTANCE,
                        ci.getClassName());
            }

            // The current state is membership in mRunningEndpoints; the current default is the
            // endpoint's own flag.
            EnabledState currentEnabledState = EnabledState
                    .getEnabledState(mRunningEndpoints.contains(endpoint
                            .getName()));
            EnabledDefault currentEnabledDefault = EnabledDefault
                    .getEnabledDefault(endpoint.getEnabledDefault());

            // Pre-change snapshot, used as the previous instance of the modification indication.
            CIMInstance originalInstance = TCPProtocolEndpointProvider
                            .generateTCPProtocolEndpointInstance(
                                    ci.getObjectPath(),
                                    protocol,
                                    endpoint,
                                    currentEnabledState);
            
            String errMsg = null;
            EnabledState newEnabledState = null;
            EnabledDefault newEnabledDefault = null;

            // Validation matches the ProtocolService case. Only EnabledState and EnabledDefault
            // may be listed, null values mean Enabled, and only Enabled or Disabled are accepted.
            if (null != propertyList)
            {
                for (String propertyName : propertyList)
                {
                    if ("EnabledDefault".equalsIgnoreCase(propertyName)
                            || "EnabledState".equalsIgnoreCase(propertyName))
                    {
                        //
                        // Get and validate the EnabledState property value
                        //
                        if ("EnabledState"
                                .equalsIgnoreCase(propertyName))
                        {
                            // Set desired started/stopped state
                            UnsignedInteger16 cpvNewEnabledState = (UnsignedInteger16) ci
                                    .getPropertyValue("EnabledState");
                            // An absent EnabledState here also means a request to enable the
                            // endpoint.
                            newEnabledState = (null != cpvNewEnabledState ? EnabledState
                                    .getEnabledState(cpvNewEnabledState
                                            .intValue())
                                    : EnabledState.Enabled);

                            if (null == newEnabledState
                                    || ((newEnabledState != EnabledState.Enabled)
                                            && (newEnabledState != EnabledState.Disabled)))
                            {
                                Object[] objs = {
                                        "EnabledState",
                                        null == newEnabledState ? "null"
                                                : newEnabledState.getValue(),
                                        EnabledState.Enabled.getValue(),
                                        EnabledState.Disabled.getValue()};
                                MessageFormat msgFormat = new MessageFormat(
                                        "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                                errMsg = msgFormat.format(objs);
                                break;
                            }
                        }
                        else if ("EnabledDefault".equalsIgnoreCase(propertyName))
                        {
                            // Set desired default state
                            UnsignedInteger16 cpvNewEnabledDefault = (UnsignedInteger16) ci
                                    .getPropertyValue("EnabledDefault");
                            newEnabledDefault = (null != cpvNewEnabledDefault ? EnabledDefault
                                    .getEnabledDefault(cpvNewEnabledDefault
                                            .intValue())
                                    : EnabledDefault.Enabled);

                            if (null == newEnabledDefault
                                    || ((newEnabledDefault != EnabledDefault.Enabled)
                                            && (newEnabledDefault != EnabledDefault.Disabled)))
                            {
                                Object[] objs = {
                                        "EnabledDefault",
                                        newEnabledDefault,
                                        EnabledDefault.Enabled.getValue(),
                                        EnabledDefault.Disabled.getValue()};
                                MessageFormat msgFormat = new MessageFormat(
                                        "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                                errMsg = msgFormat.format(objs);
                                break;
                            }
                        }
                    }
                    else
                    {
                        Object[] objs = {ci.getClassName(), propertyName};
                        MessageFormat msgFormat = new MessageFormat(
                                "{0} does not support modifying property {1}");
                        errMsg = msgFormat.format(objs);
                    }
                }
            }
            else
            {
                //
                // Get and validate the EnabledState property value
                //
                // Set desired running state
                UnsignedInteger16 cpvNewEnabledState = (UnsignedInteger16) ci
                        .getPropertyValue("EnabledState");
                // Without a property list, missing values default to Enabled. A modify that
                // carries neither property therefore enables the endpoint and sets its default to
                // Enabled.
                newEnabledState = (null != cpvNewEnabledState ? EnabledState
                        .getEnabledState(cpvNewEnabledState.intValue())
                        : EnabledState.Enabled);

                if (null != cpvNewEnabledState
                        && ((newEnabledState != EnabledState.Enabled) && (newEnabledState != EnabledState.Disabled)))
                {
                    Object[] objs = {
                            "EnabledState",
                            cpvNewEnabledState,
                            EnabledState.Enabled.getValue(),
                            EnabledState.Disabled.getValue()};
                    MessageFormat msgFormat = new MessageFormat(
                            "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                    errMsg = msgFormat.format(objs);
                }

                //
                // Get and validate the EnabledDefault property value
                //
                // Set desired default state
                UnsignedInteger16 cpvNewEnabledDefault = (UnsignedInteger16) ci
                        .getPropertyValue("EnabledDefault");
                newEnabledDefault = (null != cpvNewEnabledDefault ? EnabledDefault
                        .getEnabledDefault(cpvNewEnabledDefault.intValue())
                        : EnabledDefault.Enabled);

                if (null != cpvNewEnabledDefault
                        && ((newEnabledDefault != EnabledDefault.Enabled) && (newEnabledDefault != EnabledDefault.Disabled)))
                {
                    Object[] objs = {
                            "EnabledDefault",
                            cpvNewEnabledDefault,
                            EnabledDefault.Enabled.getValue(),
                            EnabledDefault.Disabled.getValue()};
                    MessageFormat msgFormat = new MessageFormat(
                            "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                    errMsg = msgFormat.format(objs);
                }
            }

            // A validation error fails the request before the endpoint is touched.
            if (null != errMsg)
            {
                mLogger.info(errMsg);
                throw WBEMOperationErrors.getOtherFailureException(
                        opEndpoint,
                        errMsg,
                        WBEMOperation.MODIFYINSTANCE,
                        ci.getClassName());
            }

            //
            // Change the EnabledDefault as needed
            //
            if (null != newEnabledDefault
                    && newEnabledDefault != currentEnabledDefault)
            {
                // setProtocolEndpointEnabledDefault resolves the endpoint from the path again and
                // changes only its default flag.
                setProtocolEndpointEnabledDefault(opEndpoint, EnabledDefault.Enabled == newEnabledDefault);
            }

            //
            // Change the EnabledState as needed
            //
            if (null != newEnabledState && newEnabledState != currentEnabledState)
            {
                // Passes true for ignoreIndicationDelivery, so the state change sends no
                // indication of its own; the one indication below covers both changes. force is
                // false on this route, so disabling the last running endpoint throws
                // CIM_ERR_FAILED, which fails the modify.
                StateChange stateChange = (newEnabledState == EnabledState.Enabled ? StateChange.Enabled
                        : StateChange.Disabled);
                setProtocolEndpointEnabledState(opEndpoint,
                        stateChange,
                        true);
            }

            // should we deliver an indication?
            IndicationManager indicationFactory = mIndicationFactoryMap
                    .get(ci.getClassName().toLowerCase());

            // The after-instance is rebuilt from mRunningEndpoints. A WBEMException while building
            // or delivering it is only logged.
            if (null != indicationFactory
                    && indicationFactory
                            .hasActiveSubscriptions(IndicationType.InstanceModification))
            {
                // deliver indication
                try
                {
                    EnabledState enabledState = EnabledState
                            .getEnabledState(mRunningEndpoints
                                    .contains(endpoint.getName()));
                    CIMInstance sourceInstance = TCPProtocolEndpointProvider
                            .generateTCPProtocolEndpointInstance(ci
                                    .getObjectPath(),
                                    protocol,
                                    endpoint,
                                    enabledState);

                    indicationFactory.deliverInstanceIndication(
                            IndicationType.InstanceModification,
                            sourceInstance,
                            originalInstance);
                }
                catch (WBEMException we)
                {
                    Object[] objs = {opEndpoint};
                    mLogger.log(
                            Level.WARNING,
                            "ModifyInstance: Cannot handle Indication of CIM_InstModification "
                                    + "because an exception was thrown getting updated instance of {0}",
                            objs);
                }
            }
        }
        catch (WBEMException we)
        {
            // Same ID-based rewrapping as for ProtocolService, tagged MODIFYINSTANCE.
            WBEMException exc = we;

            if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND)
            {
                exc = WBEMOperationErrors.getInstanceNotFoundException(
                        opEndpoint,
                        WBEMOperation.MODIFYINSTANCE,
                        opEndpoint.getObjectName());
            }
            else if (we.getID() == WBEMException.CIM_ERR_NOT_SUPPORTED)
            {
                exc = WBEMOperationErrors
                        .getOperationNotSupportedByProviderException(
                                opEndpoint,
                                WBEMOperation.MODIFYINSTANCE,
                                opEndpoint.getObjectName());
            }
            else
            {
                exc = WBEMOperationErrors.getOtherFailureException(
                        opEndpoint,
                        we,
                        WBEMOperation.MODIFYINSTANCE,
                        opEndpoint.getObjectName());
            }

            throw exc;
        }
    }

    /**
     * Remove or delete the specified TCPProtocolEndpoint.
     * @param opTCPProtocolEndpoint the ObjectPath of the TCPProtocolEndpoint to remove
     */
    public void removeTCPProtocolEndpoint(CIMObjectPath opTCPProtocolEndpoint)
            throws WBEMException
    {
        // Check if there are indications for this class
        IndicationManager indicationFactory = mIndicationFactoryMap
                .get(opTCPProtocolEndpoint.getObjectName().toLowerCase());
        // The deletion indication needs the instance as it was, so it is built now while the
        // endpoint still exists. It stays null when nobody subscribes to InstanceDeletion. A
        // lookup failure here propagates unwrapped because it happens before the try.
        CIMInstance sourceInstance = null;

        if (null != indicationFactory
                && indicationFactory
                        .hasActiveSubscriptions(IndicationType.InstanceDeletion))
        {
            sourceInstance = getTCPProtocolEndpointInstance(opTCPProtocolEndpoint);
        }

        // getEndpoint already throws CIM_ERR_NOT_FOUND for an unknown path. That exception leaves
        // the method as thrown, outside the rewrapping below.
        EndPoint endpoint = getEndpoint(opTCPProtocolEndpoint);

        if (null == endpoint)
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
        }

        // An endpoint that no protocol lists cannot be removed and fails with CIM_ERR_NOT_FOUND.
        Protocol protocol = getProtocol(endpoint);

        if (null == protocol)
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
        }

        try
        {
            // The name is read before removal. The endpoint is dropped from its protocol first and
            // only then from both name structures, so a WBEMException from removeEndpoint leaves
            // the maps and the running set unchanged.
            String name = endpoint.getName();
            protocol.removeEndpoint(endpoint);
            mEndpointMap.remove(name);
            mRunningEndpoints.remove(name);

            // should we deliver an indication?
            if (null != indicationFactory
                    && indicationFactory
                            .hasActiveSubscriptions(IndicationType.InstanceDeletion))
            {
                indicationFactory.deliverInstanceIndication(
                        IndicationType.InstanceDeletion,
                        sourceInstance,
                        null);
            }

            // SLP is reset last. resetSLP logs a WBEMException instead of throwing it, so the
            // deletion is not reported as failed because of SLP.
            resetSLP();
        }
        catch (WBEMException we)
        {
            // Same ID-based rewrapping as the modify methods, but tagged DELETEINSTANCE.
            WBEMException exc = we;

            if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND)
            {
                exc = WBEMOperationErrors.getInstanceNotFoundException(
                        opTCPProtocolEndpoint,
                        WBEMOperation.DELETEINSTANCE,
                        opTCPProtocolEndpoint.getObjectName());
            }
            else if (we.getID() == WBEMException.CIM_ERR_NOT_SUPPORTED)
            {
                exc = WBEMOperationErrors
                        .getOperationNotSupportedByProviderException(
                                opTCPProtocolEndpoint,
                                WBEMOperation.DELETEINSTANCE,
                                opTCPProtocolEndpoint.getObjectName());
            }
            else
            {
                exc = WBEMOperationErrors.getOtherFailureException(
                        opTCPProtocolEndpoint,
                        we,
                        WBEMOperation.DELETEINSTANCE,
                        opTCPProtocolEndpoint.getObjectName());
            }

            throw exc;
        }
    }

    /**
     * Reset the service. This service has nothing to reset.
     */
    @Override
    public void reset()
            throws WBEMException
    {
    }

    /**
     * Reset the SLP Service to reflect any state change of its dependants
     */
    public void resetSLP()
    {
        // Looks up the service registered under SERVICE_SLP and calls its reset so it can reflect
        // endpoint changes. A missing service, or a WBEMException from the lookup or the reset, is
        // logged as SEVERE and swallowed.
        try
        {
            JServerService service = JServerServiceAdapterFactory
                    .getService(SERVICE_SLP);

            if (null != service)
            {
                service.reset();
            }
            else
            {
                mLogger.log(
                        Level.SEVERE,
                        "Could not reset SLP Service because the SLP Service could not be found");
            }
        }
        catch (WBEMException we)
        {
            Object[] objs = {we.getMessage()};
            mLogger.log(Level.SEVERE,
                    "Caught exception trying to reset SLP Service: {0}",
                    objs);
        }
    }

    /**
     * Sets the EnabledDefault of the endpoint that is represented by the specified 
     * TCPProtocolEndpoint ObjectPath.
     */
    public void setProtocolEndpointEnabledDefault(CIMObjectPath opTCPProtocolEndpoint,
            boolean enabled)
            throws WBEMException
    {
        // An unknown path fails with CIM_ERR_NOT_FOUND through getEndpoint. Only the endpoint's
        // default flag changes; its running state is untouched.
        EndPoint endPoint = getEndpoint(opTCPProtocolEndpoint);
        
        endPoint.setEnabledDefault(enabled);
    }
    /**
     * Starts or Stops the endpoint represented by the specified TCPProtocolEndpoint 
     * ObjectPath.
     * 
     * This method will also deliver any indications as needed.
     */
    public void setProtocolEndpointEnabledState(CIMObjectPath opTCPProtocolEndpoint,
                        StateChange requestedState,
                        boolean ignoreIndicationDelivery)
            throws WBEMException
    {
        // Delegates with force false, so this overload refuses to stop the last running endpoint.
        setProtocolEndpointEnabledState(opTCPProtocolEndpoint, requestedState, false, ignoreIndicationDelivery);
    }

    /**
     * Starts or Stops the endpoint represented by the specified TCPProtocolEndpoint 
     * ObjectPath.
     * 
     * This method will also deliver any indications as needed.
     * @param force indicates whether to disable the ProtocolEndpoint even if disabling it
     *            will leave no endpoint running.
     * @param ignoreIndicationDelivery indicates whether indications should be delivered or not;
     *            if this is true, indications for this endpoint will not be delivered,
     *            even if there are active subscriptions that should get the indications.
     */
    public void setProtocolEndpointEnabledState(CIMObjectPath opTCPProtocolEndpoint,
                        StateChange requestedState,
                        boolean force,
                        boolean ignoreIndicationDelivery)
            throws WBEMException
    {
        // A null path, or a Name key that matches no endpoint, gives CIM_ERR_NOT_FOUND. An
        // endpoint that no protocol lists gives CIM_ERR_FAILED.
        if (null != opTCPProtocolEndpoint)
        {
            // The raw Name key value is the map key here, without the first-token reduction
            // applied to ProtocolService names.
            EndPoint endpoint = mEndpointMap
                    .get(opTCPProtocolEndpoint.getKeyValue("Name"));

            if (null != endpoint)
            {
                Protocol protocol = getProtocol(endpoint);

                if (null == protocol)
                {
                    Object[] objs = {endpoint};
                    mLogger.log(
                                    Level.WARNING,
                                    "Could not find ProtocolService for specified endpoint: {0}",
                                    objs);
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED);
                }

                IndicationManager indicationFactory = mIndicationFactoryMap
                                .get(opTCPProtocolEndpoint.getObjectName().toLowerCase());
                CIMInstance instPrevious = null;

                // The before-instance is built only when an indication may follow: delivery is not
                // suppressed and someone subscribes to InstanceModification.
                if (!ignoreIndicationDelivery
                        && null != indicationFactory
                        && indicationFactory
                                .hasActiveSubscriptions(IndicationType.InstanceModification))
                {
                    instPrevious = getTCPProtocolEndpointInstance(opTCPProtocolEndpoint, endpoint);
                }

                boolean madeChanges = false;
                // A request that matches the current state, such as enabling an endpoint that is
                // already running, changes nothing, sends no indication and skips the SLP reset.
                boolean currentlyEnabled = mRunningEndpoints.contains(endpoint
                        .getName());

                if (StateChange.Enabled == requestedState && !currentlyEnabled)
                {
                    // Enabling starts the endpoint again with its stored port, scheme and bound
                    // address, then marks it running.
                    protocol.startEndpoint(
                            endpoint.getPort(),
                            endpoint.getScheme(),
                            endpoint.getBoundToAddress());
                    mRunningEndpoints.add(endpoint.getName());
                    madeChanges = true;
                }
                else if (StateChange.Disabled == requestedState
                        && currentlyEnabled)
                {
                    // Counts running endpoints across every protocol. Example: with only e1
                    // running, disabling e1 without force throws CIM_ERR_FAILED. With e1 and e2
                    // running, it proceeds and leaves e2 running.
                    if (mRunningEndpoints.size() <= 1
                            && !force)
                    {
                        mLogger.log(
                                Level.WARNING,
                                "Cannot disable TCPProtocolEndpoint {0} because it is the only one running");
                        throw new WBEMException(WBEMException.CIM_ERR_FAILED);
                    }

                    // The endpoint is stopped by port, which matches the one-endpoint-per-port
                    // rule kept by createTCPProtocolEndpoint.
                    protocol.stopEndpoint(endpoint.getPort());
                    mRunningEndpoints.remove(endpoint.getName());
                    madeChanges = true;
                }

                if (madeChanges)
                {
                    // SLP is reset before the indication is sent. The after-instance is
                    // regenerated from the updated running set.
                    resetSLP();

                    // should we deliver an indication?
                    if (!ignoreIndicationDelivery
                            && null != indicationFactory
                            && indicationFactory
                                    .hasActiveSubscriptions(IndicationType.InstanceModification))
                    {
                        indicationFactory.deliverInstanceIndication(
                                IndicationType.InstanceModification,
                                getTCPProtocolEndpointInstance(opTCPProtocolEndpoint, endpoint),
                                instPrevious);
                    }
                }
            }
            else
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
            }
        }
        else
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
        }
    }

    /**
     * Sets the EnabledDefault of the specified ProtocolService 
     */
    public void setProtocolServiceEnabledDefault(CIMObjectPath opProtocolService, 
            boolean enabled)
                    throws WBEMException
    {
        // getProtocol throws CIM_ERR_NOT_FOUND for an unknown service, so protocol is never null
        // here. Changing the default neither starts nor stops endpoints.
        Protocol protocol = getProtocol(opProtocolService);
    
        protocol.setEnabledDefault(enabled);
    }

    /**
     * Starts or Stops the specified ProtocolService.
     */
    public void setProtocolServiceEnabledState(CIMObjectPath opProtocolService,
            StateChange requestedState)
            throws WBEMException
    {
        // A null path, a Name that yields no protocol name and an unknown protocol all fail with
        // CIM_ERR_NOT_FOUND.
        if (null != opProtocolService)
        {
            boolean slpNeedsReset = false;

            String protocolName = getProtocolName((String) opProtocolService
                    .getKeyValue("Name"));

            if (null != protocolName)
            {
                Protocol protocol = mProtocolMap.get(protocolName);

                if (null == protocol)
                {
                    Object[] objs = {opProtocolService};
                    mLogger.log(Level.INFO,
                            "Cannot find Protocol for ProtocolService: {0}",
                            objs);
                    throw new WBEMException(
                                    WBEMException.CIM_ERR_NOT_FOUND,
                                    opProtocolService.toString());
                }

                boolean currentlyEnabled = mRunningProtocols
                                .contains(protocolName);
                
                // Enabling marks the protocol running and starts only endpoints whose enabled
                // default is true. Example: with e1 (default true) and e2 (default false), only e1
                // is started and added to mRunningEndpoints.
                if (StateChange.Enabled == requestedState && !currentlyEnabled)
                {
                    mRunningProtocols.add(protocolName);

                    EndPoint[] endpoints = protocol.getEndPoints();

                    for (EndPoint endpoint : endpoints)
                    {
                        if (endpoint.getEnabledDefault())
                        {
                            protocol.startEndpoint(
                                    endpoint.getPort(),
                                    endpoint.getScheme(),
                                    endpoint.getBoundToAddress());
                            mRunningEndpoints.add(endpoint.getName());
                            slpNeedsReset = true;
                        }
                    }
                }
                else if (StateChange.Disabled == requestedState
                                && currentlyEnabled)
                {
                    // Disabling goes ahead only when canDisableProtocolService finds another
                    // running protocol with a running endpoint. Otherwise nothing happens and no
                    // error is raised, so the server keeps a listener.
                    if (canDisableProtocolService(opProtocolService))
                    {
                        EndPoint[] endpoints = protocol.getEndPoints();

                        for (EndPoint endpoint : endpoints)
                        {
                            // Only endpoints currently marked running are stopped, by port, and
                            // removed from the running set.
                            if (mRunningEndpoints
                                    .contains(endpoint.getName()))
                            {
                                protocol.stopEndpoint(endpoint.getPort());
                                mRunningEndpoints.remove(endpoint.getName());
                                slpNeedsReset = true;
                            }
                        }
                    }
                }

                // SLP is reset only when at least one endpoint was started or stopped.
                if (slpNeedsReset)
                {
                    resetSLP();
                }
            }
            else
            {
                Object[] objs = {opProtocolService};
                mLogger.log(Level.INFO,
                                "Cannot find Protocol Type for ProtocolService: {0}",
                                objs);
                throw new WBEMException(
                                WBEMException.CIM_ERR_NOT_FOUND,
                                opProtocolService.toString());
            }
        }
        else
        {
            mLogger.log(
                            Level.WARNING,
                            "Cannot start null ProtocolService");
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
        }
    }

    /**
     * Set the IPAddress that the specified TCPProtocolEndpoint is bounded to
     * @param opTCPProtocolEndpoint the ObjectPath of the TCPProtocolEndpoint
     * @param opIPEndpoint the ObjectPath of the IPProtocolEndpoint that has the
     *            new address to bind the TCPProtocolEndpoint to.
     */
    public void setTCPProtocolEndpointBindToAddress(CIMObjectPath opTCPProtocolEndpoint,
                                    CIMObjectPath opIPEndpoint)
                                    throws WBEMException
    {
        // The target address comes from the IP endpoint's IPv4Address, falling back to
        // IPv6Address. If neither is present, the request fails with CIM_ERR_FAILED before the TCP
        // endpoint is resolved.
        CIMInstance instIPProtocolEndpoint = mHandle.getInstance(opIPEndpoint,
                null);
        String ipAddress = (String) instIPProtocolEndpoint
                .getPropertyValue("IPv4Address");

        if (null == ipAddress)
        {
            ipAddress = (String) instIPProtocolEndpoint
                    .getPropertyValue("IPv6Address");
        }

        if (null == ipAddress)
        {
            Object[] objs = {opTCPProtocolEndpoint, opIPEndpoint};
            mLogger.log(Level.WARNING,
                    "Cannot bind TCPProtocolEndpoint, {0}, to new IPAddress because the specified "
                            + "IPProtocolEndpoint, {1}, doesn't have an IPv4 or IPv6 address",
                    objs);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED);
        }

        EndPoint endpoint = getEndpoint(opTCPProtocolEndpoint);

        if (null == endpoint)
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
        }

        // The previous instance supplies both the current BindToAddress for the comparison and the
        // before-instance of the indication.
        CIMInstance previousInstance = getTCPProtocolEndpointInstance(opTCPProtocolEndpoint);

        String currentIPaddress = (String) previousInstance
                .getPropertyValue("BindToAddress");

        // The addresses are compared as strings. When the new string equals the current
        // BindToAddress, nothing happens and no indication is sent; two different spellings of the
        // same address count as different.
        if (!ipAddress.equals(currentIPaddress))
        {
            InetAddress boundedAddress = null;

            try
            {
                boundedAddress = InetAddress.getByName(ipAddress);
            }
            catch (UnknownHostException uhe)
            {
                Object[] objs = {opTCPProtocolEndpoint, ipAddress};
                mLogger.log(Level.WARNING,
                        "Cannot bind TCPProtocolEndpoint, {0}, to IPAddress, {1} "
                                                + "because it doesn't exist on this  system.",
                        objs);
                throw new WBEMException(WBEMException.CIM_ERR_FAILED);
            }

            // The owning protocol starts the endpoint again on the same port with the new address.
            Protocol protocol = getProtocol(endpoint);

            if (null == protocol)
            {
                Object[] objs = {endpoint};
                mLogger.log(
                                Level.WARNING,
                                "Could not find ProtocolService for specified endpoint: {0}",
                                objs);
                throw new WBEMException(WBEMException.CIM_ERR_FAILED);
            }

            // The interface type is derived from the endpoint's scheme. A scheme with no matching
            // ProtocolIFType fails with CIM_ERR_FAILED.
            ProtocolIFType protocolIFType = ProtocolIFType
                    .getProtocolIFType(endpoint.getScheme());

            if (null == protocolIFType)
            {
                Object[] objs = {endpoint.getScheme()};
                mLogger.log(Level.WARNING,
                                "invalid protocol type: {0}",
                                objs);
                throw new WBEMException(WBEMException.CIM_ERR_FAILED);
            }

            // startEndpoint receives the stored port, the interface type name derived from the
            // scheme, and the newly resolved address.
            int port = endpoint.getPort();
            protocol.startEndpoint(
                                            port,
                                            protocolIFType.getName(),
                                            boundedAddress);

            // A modification indication pairs the regenerated instance with the one captured
            // before the rebind. It is sent only when someone subscribes to InstanceModification.
            IndicationManager indicationFactory = mIndicationFactoryMap
                            .get(opTCPProtocolEndpoint.getObjectName().toLowerCase());

            if (null != indicationFactory
                            && indicationFactory
                                            .hasActiveSubscriptions(IndicationType.InstanceModification))
            {
                CIMInstance sourceInstance = getTCPProtocolEndpointInstance(opTCPProtocolEndpoint, endpoint);

                // Deliver InstanceModification Indication
                indicationFactory.deliverInstanceIndication(
                        IndicationType.InstanceModification,
                        sourceInstance,
                        previousInstance);
            }
        }
    }
}
