package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.data.SanObject;

import java.lang.reflect.Method;

/**
 * One API of the RMI server, made from its definition: Id, the request and response templates
 * (RequestData, ResponseData), and the binding: Class and Method of a Java function
 * {@code static short f(SanData, SanRequest, SanResponse)}, or none for a function of the native side.
 */
public class SanInterface
{
	private final SanObject definition;
	private final SanRequest request;
	private final SanResponse response;
	private final Method method;

	public SanInterface(SanObject definition) throws SanDataException
	{
		this.definition = definition;
		String id = definition.getString("Id");
		request = new SanRequest(id);
		response = new SanResponse(id);
		if ( definition.getObj("RequestData") != null )
			SanDataInternalUtility.copyMembers(request, definition.getObj("RequestData"));
		if ( definition.getObj("ResponseData") != null )
			SanDataInternalUtility.copyMembers(response, definition.getObj("ResponseData"));
		if ( definition.getMember("Class") == null ) {
			method = null;
			return;
		}
		try {
			method = Class.forName(definition.getString("Class")).getMethod(definition.getString("Method"),
				SanData.class, SanRequest.class, SanResponse.class);
		} catch ( ReflectiveOperationException e ) {
			throw new SanDataException("no function for " + id, e);
		}
	}

	public String getId()
	{
		return request.id();
	}

	/** The request template; callers clone it. */
	public SanRequest getRequest()
	{
		return request;
	}

	public SanResponse newResponse()
	{
		return response.clone();
	}

	/** The Java function, or null when the API runs on the native side. */
	public Method getMethod()
	{
		return method;
	}

	/** A boolean member of the definition ("Authenticate", "Lock"), or its default when absent. */
	public boolean getFlag(String name, boolean defaultValue)
	{
		Object value = definition.getMember(name);
		return value == null ? defaultValue : Boolean.TRUE.equals(value);
	}
}
