package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The key-value API of the RMI server, as clients find it in its registry.
 */
public interface SanRemote extends Remote
{
	/** A general parameter for calls from clientIP; the caller adds AccountInfo{UserName, Password}. */
	SanData getStorageInfoParam(String clientIP)
		throws RemoteException, SanDataException;

	/** An empty request of the API, to be filled and passed to invoke. */
	SanRequest newRequest(SanData generalParameter, String api)
		throws RemoteException, SanDataException, SanRmiException;

	SanResponse invoke(SanData generalParameter, SanRequest request)
		throws RemoteException, SanDataException, SanRmiException;
}
