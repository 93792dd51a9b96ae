package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

/**
 * Provider of the CIM-XML ProtocolService instance of the WBEMServer (WS_CIMXMLProtocolService).
 */
public class CIMXMLProtocolServiceProvider extends ProtocolServiceProvider
{
    public CIMXMLProtocolServiceProvider()
    {
        super("CIM-XML");
    }
}
