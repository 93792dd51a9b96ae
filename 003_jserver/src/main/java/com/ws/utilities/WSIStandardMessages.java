package com.ws.utilities;

import java.text.MessageFormat;
import java.util.Map;

/**
 * The server's standard messages, by key.
 */
public final class WSIStandardMessages {

	private static final Map<String, String> MESSAGES = Map.of(
			"ERROR_PROVIDER_NOT_REGISTERED", "No provider is registered for {0}",
			"ERROR_CIMOM_REPOSITORY_INIT", "The CIM repository could not be initialized",
			"ERROR_NO_PROTOCOL_ADAPTERS", "No protocol adapter is enabled: the server stops",
			"ERROR_NO_TCPPROTOCOLENDPOINT_STARTED",
			"No TCP protocol endpoint could be started: the server stops");

	private WSIStandardMessages() {
	}

	/** The message of the key filled with the arguments; an unknown key is returned as it is. */
	public static String getMessage(String pKey, Object[] pArguments) {
		String text = MESSAGES.getOrDefault(pKey, pKey);
		return pArguments == null ? text : MessageFormat.format(text, pArguments);
	}
}
