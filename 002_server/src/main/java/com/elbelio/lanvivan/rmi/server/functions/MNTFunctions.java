/*
 * Serves two maintenance requests by forwarding each one to an internal interface after seeding
 * the response from a JSON file. Both public methods pass their arguments and an internal
 * interface name to InternalInvoke. InternalInvoke reads preset_response/<request id>.json into
 * the response and then invokes the named interface on the server's remote object.
 */
package com.elbelio.lanvivan.rmi.server.functions;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.SanRemoteObject;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;

import java.io.File;

public class MNTFunctions
{
	public static short MNTreadDkcStatus(
		SanData    generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanDataException
	{
		return InternalInvoke(generalParameter, request, response,
			"MNTreadDkcStatus_Internal");
	}

	public static short MNTreadDbStatus(
		SanData    generalParameter,
		SanRequest request,
		SanResponse response)
		throws SanDataException
	{
		return InternalInvoke(generalParameter, request, response,
			"MNTreadDbStatus_Internal");
	}
	
	static public short InternalInvoke(
		SanData    generalParameter,
		SanRequest request,
		SanResponse response,
		String     internalName)
		throws SanDataException
	{
		// preset response is read from "preset_response/<request id>.json"
		String key = String.format("%s%s%s.json",
			"preset_response", File.separator, request.id());
		try {
			// The path is relative, so it resolves against the working directory; a read failure
			// propagates as SanDataException before any interface is invoked.
			SanDataUtility.readValueFromJSON(new File(key), response);
		} catch ( SanDataException e ) {
			throw e;
		}
		
		SanRemoteObject robj = SanRmiServer.getRemoteObject();
		SanInterface si = robj.getInterface(internalName);
		try {
			// Runs after the preset read, so whatever the interface writes is added on top of the
			// preset content; a SanRmiException is printed and mapped to -1.
			robj.privateinvoke(si, generalParameter, request, response);
		} catch ( SanRmiException e ) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
}
