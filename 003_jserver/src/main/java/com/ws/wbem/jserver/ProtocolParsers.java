package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.RequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The request parsers of an embedding host: each Parser it registers as a Java service
 * (META-INF/services).
 */
public class ProtocolParsers {

	/** Makes the handler that passes one protocol's requests to the server. */
	public interface Parser {
		RequestHandler getRequestHandler(WBEMServer pServer) throws Exception;
	}

	public Parser[] getParsers() {
		List<Parser> list = new ArrayList<Parser>();
		ServiceLoader.load(Parser.class, getClass().getClassLoader()).forEach(list::add);
		return list.toArray(new Parser[list.size()]);
	}
}
