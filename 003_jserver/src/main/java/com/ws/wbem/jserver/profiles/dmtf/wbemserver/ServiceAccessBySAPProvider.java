package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Provider of WS_ServiceAccessBySAP: the CIM-XML protocol service (Antecedent) with each TCP
 * protocol endpoint of the server (Dependent), as their providers serve them.
 */
public class ServiceAccessBySAPProvider extends GenericAssociationProvider
{
    public ServiceAccessBySAPProvider()
    {
        super("WS_ServiceAccessBySAP", "WS_CIMXMLProtocolService", "WS_TCPProtocolEndpoint", "Antecedent",
                "Dependent", null, true);
    }
}
