/*
 * Exposes the endpoints of the server's running protocols as TCP protocol endpoint instances, and
 * reads and changes them through the ProtocolServiceService singleton, whose protocol and endpoint
 * maps hold all the state. The static helpers derive an endpoint's Name key, then its object path,
 * then its full instance with port, interface type and enabled properties. The overridden
 * operations enumerate the endpoints protocol by protocol, fetch, modify or delete one endpoint,
 * and start or stop one through RequestStateChange.
 */
package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.StateChange;
import com.ws.wbem.jserver.services.ProtocolServiceService;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 * Provider of the TCPProtocolEndpoint instances of the WBEMServer: the endpoints of the running
 * protocols, as ProtocolServiceService holds them.
 */
public class TCPProtocolEndpointProvider extends BaseInstanceProvider
{
    /**
     * The Name key of a new endpoint: the protocol name and the scheme, e.g. "CIM-XML http", then a
     * number from 2 on while an endpoint of the server has that name.
     */
    public static String generateNameValue(String protocolName, String scheme)
    {
        String name = protocolName + " " + scheme;
        // Each try rebuilds the name from the base, so the number is replaced and not appended:
        // the third candidate is "CIM-XML http 3", not "CIM-XML http 2 3".
        for (int n = 2; ProtocolServiceService.getService().mEndpointMap.containsKey(name); n++)
        {
            name = protocolName + " " + scheme + " " + n;
        }
        return name;
    }

    /**
     * The path of the endpoint with the given Name key in the interop namespace; only scheme, host
     * and port come from op.
     */
    public static CIMObjectPath generateTCPProtocolEndpointObjectPath(CIMObjectPath op,
            String protocolName, String name)
    {
        // The same mapped name is used both as the CreationClassName key and as the class of the
        // path, so the two cannot differ.
        String creationClassName = JServerSettings.replaceSchemaClassName("WS_TCPProtocolEndpoint");
        // Of the four keys, only Name changes from one endpoint to the next. The system keys come
        // from server settings and are the same for every endpoint.
        CIMProperty<?>[] keyProps = {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true),
            new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
                    JServerSettings.replaceSchemaClassName("WS_WBEMServerSystem"), true),
            new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, creationClassName, true),
            new CIMProperty<String>("SystemName", CIMDataType.STRING_T,
                    JServerProperties.getServerHost(), true)
        };
        // The caller's namespace is replaced by the interop namespace, so a target in any
        // namespace yields the same path, apart from scheme, host and port.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                JServerProperties.getInteropNamespace(), creationClassName, keyProps);
    }

    /**
     * The instance of the endpoint of the protocol, in the given enabled state.
     */
    public static CIMInstance generateTCPProtocolEndpointInstance(CIMObjectPath op,
            Protocol protocol, EndPoint endpoint, EnabledState enabledState)
    {
        // The key properties are copied from the generated path, so the instance's properties
        // always match its own path.
        CIMObjectPath opEndpoint = generateTCPProtocolEndpointObjectPath(op,
                protocol.getProtocolName(), endpoint.getName());
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        for (CIMProperty<?> key : opEndpoint.getKeys())
        {
            props.add(key);
        }
        ProtocolIFType ifType = ProtocolIFType.getProtocolIFType(endpoint.getScheme());
        props.add(new CIMProperty<UnsignedInteger32>("PortNumber", CIMDataType.UINT32_T,
                new UnsignedInteger32(endpoint.getPort())));
        // A scheme with no matching ProtocolIFType gives a null property here, not an error.
        props.add(new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T,
                null == ifType ? null : new UnsignedInteger16(ifType.getValue())));
        props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
                new UnsignedInteger16(enabledState.getValue())));
        // Built from the endpoint's boolean flag, so only Enabled (2) or Disabled (3) can appear
        // here.
        props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
                new UnsignedInteger16(EnabledDefault.getEnabledDefault(endpoint.getEnabledDefault()).getValue())));
        // getHostName may do a reverse DNS lookup of the bound address. An endpoint with no bound
        // address gets a null BindToAddress.
        props.add(new CIMProperty<String>("BindToAddress", CIMDataType.STRING_T,
                null == endpoint.getBoundToAddress() ? null : endpoint.getBoundToAddress().getHostName()));
        return new CIMInstance(opEndpoint, props.toArray(new CIMProperty<?>[props.size()]));
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError) throws WBEMException
    {
        // The checks name OPENENUMERATEINSTANCES even when execQuery, through the base class, is
        // what calls this method.
        checkArguments(target, WBEMOperation.OPENENUMERATEINSTANCES, filterQueryLanguage,
                filterQuery, continueOnError);
        // The parser and the property list are handed to the service for each protocol; this
        // method does no filtering of its own.
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target,
                WBEMOperation.OPENENUMERATEINSTANCES);
        ProtocolServiceService service = ProtocolServiceService.getService();
        List<CIMInstance> list = new ArrayList<CIMInstance>();
        // The results are joined in the iteration order of the protocol map. An empty map gives an
        // empty iterator, not an error.
        for (String protocolName : service.mProtocolMap.keySet())
        {
            Iterator<CIMInstance> iter = service.getProtocolEndpointInstances(target, protocolName,
                    fqlParser, propertyList);
            while (iter.hasNext())
            {
                list.add(iter.next());
            }
        }
        // The whole result is collected before returning, so the iterator holds the endpoints as
        // they were when the call was made.
        return new CloseableAddableIterator<CIMInstance>(list);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath target, String[] propertyList) throws WBEMException
    {
        try
        {
            return ProtocolServiceService.getService().getTCPProtocolEndpointInstance(target)
                    .filterProperties(propertyList);
        }
        catch (WBEMException we)
        {
            // A not-found error from the service is rethrown as the standard instance-not-found
            // error for GETINSTANCE on this target.
            if (WBEMException.CIM_ERR_NOT_FOUND == we.getID())
            {
                throw WBEMOperationErrors.getInstanceNotFoundException(target,
                        WBEMOperation.GETINSTANCE, null);
            }
            // Every other error from the service passes through unchanged.
            throw we;
        }
    }

    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException
    {
        // Overrides the not-supported default, so modification, property list included, is left
        // wholly to the service.
        ProtocolServiceService.getService().modifyTCPProtocolEndpoint(ci, propertyList);
    }

    @Override
    public void deleteInstance(CIMObjectPath op) throws WBEMException
    {
        // Deletion is likewise left wholly to the service, in place of the base class's
        // not-supported error.
        ProtocolServiceService.getService().removeTCPProtocolEndpoint(op);
    }

    /**
     * RequestStateChange(RequestedState 2 or 3) starts or stops the endpoint: 0 when done, 5 for
     * another or no state.
     */
    @Override
    public Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        // Any other method name is rejected before the arguments are read.
        if (!"RequestStateChange".equals(methodName))
        {
            throw WBEMOperationErrors.getMethodNotSupportedException(target, methodName,
                    WBEMOperation.INVOKEMETHOD);
        }
        StateChange requestedState = null;
        // If RequestedState appears more than once, the last non-null value wins. A missing or
        // null argument leaves requestedState null, and a value that is not an UnsignedInteger16
        // throws ClassCastException.
        for (CIMArgument<?> inArg : inArgs)
        {
            if ("RequestedState".equals(inArg.getName()) && null != inArg.getValue())
            {
                requestedState = StateChange.getStateChange(((UnsignedInteger16) inArg.getValue()).intValue());
            }
        }
        // Any state other than Enabled or Disabled, including no state, returns 5 and leaves the
        // endpoint as it was.
        if (StateChange.Enabled != requestedState && StateChange.Disabled != requestedState)
        {
            return new UnsignedInteger32(5);
        }
        ProtocolServiceService.getService().setProtocolEndpointEnabledState(target, requestedState, false);
        // This is reached only when the service call returns normally; a WBEMException from it
        // reaches the client instead of a return code.
        return new UnsignedInteger32(0);
    }
}
