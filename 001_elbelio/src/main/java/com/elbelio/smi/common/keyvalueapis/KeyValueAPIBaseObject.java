/*
 * Builds the shared state for a key/value API call. The constructor takes a SanRemote from the
 * RMIObjectCache, asks the cache for the general storage-info parameter for the client IP,
 * optionally adds account info to it, and creates a SanRequest that names the API. Subclasses then
 * fill that request and invoke it through the cache using the getters. Any remote, lookup or data
 * failure during construction is rethrown as a WBEMException with CIM_ERR_FAILED, so construction
 * either assigns all five final fields or fails.
 */
package com.elbelio.smi.common.keyvalueapis;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * base object to be extended for key/value API classes
 */
public abstract class KeyValueAPIBaseObject {

	/**
	 * Protected so that every subclass logs through the same named logger.
	 */
	protected static final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final RMIObjectCache rmiObj;
	private final String clientIP;
	private final SanRemote sanRemote;
	private final SanData generalParameter;
	private final SanRequest request;


	public KeyValueAPIBaseObject(RMIObjectCache rmi, String clientIP, String keyValueAPI2Call, boolean addClietInfo)
			throws WBEMException {
		super();
		try {
			this.rmiObj = rmi;
			this.clientIP = clientIP;

			// The SanRemote must be fetched first, because both the general parameter and the
			// request are built from it.
			this.sanRemote = rmiObj.keyValueAPI_GetSanRemote();
			this.generalParameter = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, clientIP);
			if(addClietInfo)
				rmiObj.addAccountInfo(generalParameter);
			this.request = sanRemote.newRequest(generalParameter, keyValueAPI2Call);
		} catch (RemoteException | NotBoundException | SanDataException | SanRmiException e) {
			// The original exception is kept as the cause, and its text is added to the message.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error creating Key/Value objects: " + e, null, e);
		}
	}


	public String getClientIP() {
		return clientIP;
	}


	public SanData getGeneralParameter() {
		return generalParameter;
	}


	public SanRequest getRequest() {
		return request;
	}


	public RMIObjectCache getRmiObject() {
		return rmiObj;
	}


	public SanRemote getSanRemote() {
		return sanRemote;
	}

}
