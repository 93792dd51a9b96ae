package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

import javax.wbem.WBEMException;

/**
 * A port a protocol listens on.
 */
public interface EndPoint {

	InetAddress getBoundToAddress();

	boolean getEnabledDefault();

	String getName();

	int getPort();

	/** "http" or "https". */
	String getScheme();

	void setEnabledDefault(boolean enabled) throws WBEMException;
}
