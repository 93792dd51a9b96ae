/*
 * Serves CIM-XML over the JDK's built-in HTTP server. createListeningPort opens one HttpServer or
 * HttpsServer per port; each routes every path to handle, and all of them share one executor.
 * handle parses each POST body into a DOM and hands it, with the caller's credentials from
 * authentication, to a new CIMXMLRequest. It then writes back the serialized response or an HTTP
 * error status. initialize must run before a listener opens, since handle passes the stored
 * WBEMServer to each request.
 */
package com.ws.wbem.client.adapter.cimxml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMXMLParseException;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CimXmlSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The CIM-XML client protocol (DSP0200): CIM operations over HTTP, or HTTPS when the endpoint has
 * TLS settings. Each POST is one CIM-XML message; its HTTP Basic credentials become the Subject
 * (UserPrincipal and PasswordCredential) under which CIMXMLRequest passes the operation to the
 * WBEMServer, which authenticates and authorizes it.
 */
public class CIMXMLAdapter implements ClientProtocolAdapter, HttpHandler {

	private final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * Open listeners keyed by port, so deleteListeningPort can find and stop the one opened for
	 * that port.
	 */
	private final Map<Integer, HttpServer> mListeners = new ConcurrentHashMap<Integer, HttpServer>();

	/**
	 * One cached pool serves every listener: it reuses idle threads and adds one when all are
	 * busy, so exchanges run concurrently.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory());

	private WBEMServer mServer;

	@Override
	public void initialize(WBEMServer pServer) {
		this.mServer = pServer;
	}

	@Override
	public String getProtocolName() {
		return "CIM-XML";
	}

	@Override
	public void createListeningPort(int pPort, String pHost, TLSInfo pTls) throws WBEMException {
		try {
			// A null host binds the wildcard address, so the port listens on every local
			// interface.
			InetSocketAddress address = pHost == null ? new InetSocketAddress(pPort) : new InetSocketAddress(pHost, pPort);
			HttpServer server;
			if (pTls == null) {
				// A backlog of 0 leaves the length of the pending-connection queue to the system
				// default.
				server = HttpServer.create(address, 0);
			} else {
				SSLContext context = pTls.createSSLContext();
				HttpsServer https = HttpsServer.create(address, 0);
				// configure runs for each new HTTPS connection and applies the client-certificate
				// requirement; a null cipher suite list keeps the context's default suites.
				https.setHttpsConfigurator(new HttpsConfigurator(context) {
					@Override
					public void configure(HttpsParameters pParameters) {
						pParameters.setNeedClientAuth(pTls.isMutualAuthentication());
						if (pTls.getCipherSuites() != null)
							pParameters.setCipherSuites(pTls.getCipherSuites());
					}
				});
				server = https;
			}
			server.createContext("/", this);
			server.setExecutor(this.mExecutor);
			server.start();
			// The server is registered only after it has started, so a failure to bind or to load
			// the keys is reported as CIM_ERR_FAILED and leaves nothing in the map.
			this.mListeners.put(pPort, server);
			this.mLogger.log(Level.INFO, "CIM-XML listening on {0}", address);
		} catch (IOException | GeneralSecurityException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot listen on port " + pPort + ": " + e, null, e);
		}
	}

	@Override
	public void deleteListeningPort(int pPort) {
		HttpServer server = this.mListeners.remove(pPort);
		// An unknown port is ignored; stop(0) closes the listener without waiting for exchanges
		// still in progress.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Answers a POST with the CIM-XML response (status 200, CIM errors inside it); another method
	 * (M-POST included) with 501, after which DSP0200 clients retry with POST; a body that is not
	 * a CIM-XML request with 400 and its CIMError header; a request without credentials that the
	 * server refuses with 401 and a Basic challenge.
	 */
	@Override
	public void handle(HttpExchange pExchange) throws IOException {
		try {
			if (!"POST".equals(pExchange.getRequestMethod())) {
				pExchange.sendResponseHeaders(501, -1);
				return;
			}
			// The response is serialized into memory first, so its exact length can be sent with
			// the status line before the body.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// These features keep the parser from reading external entities or an external
				// DTD, so the document comes from the request body alone.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document request = factory.newDocumentBuilder()
						.parse(pExchange.getRequestBody());
				// authentication runs inside this try, so Base64 that does not decode fails with
				// IllegalArgumentException and also gets 400. A parse error, or a message that is
				// not a request, thrown from answer ends the same way.
				Document response = new CIMXMLRequest(this.mServer, authentication(pExchange)).answer(request);
				openEmptyElements(response.getDocumentElement());
				CimXmlSerializer.serialize(body, response, false);
			} catch (SAXException | CIMXMLParseException | IllegalArgumentException | ClassCastException e) {
				this.mLogger.log(Level.FINE, "Invalid CIM-XML request", e);
				pExchange.getResponseHeaders().set("CIMError", "request-not-valid");
				pExchange.sendResponseHeaders(400, -1);
				return;
			} catch (WBEMException e) {
				pExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"CIMOM\"");
				pExchange.sendResponseHeaders(401, -1);
				return;
			}
			pExchange.getResponseHeaders().set("Content-Type", "application/xml; charset=\"utf-8\"");
			pExchange.getResponseHeaders().set("CIMOperation", "MethodResponse");
			pExchange.sendResponseHeaders(200, body.size());
			try (OutputStream out = pExchange.getResponseBody()) {
				body.writeTo(out);
			}
		} catch (Exception e) {
			this.mLogger.log(Level.WARNING, "CIM-XML request failed", e);
			pExchange.sendResponseHeaders(500, -1);
		} finally {
			pExchange.close();
		}
	}

	/** Empty elements are written with start and end tags, as some clients' parsers need them. */
	private static void openEmptyElements(Node pNode) {
		// A childless node gets an empty text node. For example, an IRETURNVALUE with no results
		// is then written as a start and an end tag, not as one self-closing tag.
		if (!pNode.hasChildNodes())
			pNode.appendChild(pNode.getOwnerDocument().createTextNode(""));
		// Only element children are visited, so the text nodes added here are never recursed into.
		for (Node n = pNode.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				openEmptyElements(n);
	}

	/** The request's Basic credentials, if any, and the client's "ip:port". */
	private static WBEMServerAuthentication authentication(HttpExchange pExchange) {
		Subject subject = new Subject();
		String user = null;
		String header = pExchange.getRequestHeaders().getFirst("Authorization");
		// The scheme is matched case-insensitively; any other scheme, or no header, leaves the
		// Subject empty and the user name null.
		if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
			String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
					StandardCharsets.UTF_8);
			// Only the first colon splits, so "u:a:b" gives user "u" and password "a:b". Without a
			// colon the whole string is the user and the password is empty.
			int colon = credentials.indexOf(':');
			user = colon < 0 ? credentials : credentials.substring(0, colon);
			subject.getPrincipals().add(new UserPrincipal(user));
			subject.getPrivateCredentials().add(new PasswordCredential(colon < 0 ? "" : credentials.substring(colon + 1)));
		}
		InetSocketAddress client = pExchange.getRemoteAddress();
		String host = client.getAddress().getHostAddress() + ":" + client.getPort();
		// A separate final copy, because user is reassigned and the anonymous class can only
		// capture an effectively final variable.
		String userName = user;
		return new WBEMServerAuthentication() {
			public Subject getSubject() {
				return subject;
			}

			public String getHost() {
				return host;
			}

			public String getUserName() {
				return userName;
			}
		};
	}
}
