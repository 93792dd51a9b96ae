package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

/**
 * Provider of the ProtocolService of the CIM-XML protocol.
 */
public class CIMXMLProtocolServiceProvider extends ProtocolServiceProvider
{
    public CIMXMLProtocolServiceProvider()
    {
        super("CIM-XML");
    }
}
