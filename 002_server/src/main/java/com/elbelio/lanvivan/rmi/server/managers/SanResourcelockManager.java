package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiErrorCode;
import com.elbelio.lanvivan.rmi.SanRmiException;

import java.util.HashMap;
import java.util.Map;

/**
 *	<P>
 *	The system lock and the resource-group locks. A lock belongs to the session that holds its lock id
 *	(ResourcelockId, returned by lockSystem / lockResource); a session shows it in
 *	AccountInfo.ResourcelockId of its general parameter and names it in the unlock requests.
 *	The forcible unlocks release locks of any session.
 *	</P>
 */
public class SanResourcelockManager
{
	public static final long NO_LOCK = -1;

	protected long lastLockId = 0;
	protected long systemLockId = NO_LOCK;
	protected final HashMap<Integer,Long> resourceLocks = new HashMap<Integer,Long>();

	public synchronized void lockSystem(SanData generalParameter, SanRequest request, SanResponse response)
		throws SanRmiException, SanDataException
	{
		long lockId = lockIdOf(generalParameter);
		checkSystemLock(generalParameter);
		for ( Map.Entry<Integer,Long> lock : resourceLocks.entrySet() )
			if ( lock.getValue() != lockId ) throw locked("resource group " + lock.getKey());
		systemLockId = lockId != NO_LOCK ? lockId : ++lastLockId;
		answer(response, systemLockId);
	}

	public synchronized void unlockSystem(SanData generalParameter, SanRequest request, SanResponse response)
		throws SanRmiException, SanDataException
	{
		if ( systemLockId != NO_LOCK && systemLockId != request.getLong("ResourcelockId") ) throw locked("system");
		systemLockId = NO_LOCK;
		answer(response, NO_LOCK);
	}

	public synchronized void unlockSystemForcibly(SanData generalParameter, SanRequest request, SanResponse response)
		throws SanRmiException, SanDataException
	{
		systemLockId = NO_LOCK;
		answer(response, NO_LOCK);
	}

	/** Locks the resource groups of request.ResourceGroupIds for the session. */
	public synchronized void lockResource(SanData generalParameter, SanRequest request, SanResponse response)
		throws SanRmiException, SanDataException
	{
		long lockId = lockIdOf(generalParameter);
		checkSystemLock(generalParameter);
		int[] groups = request.getIntArray("ResourceGroupIds");
		for ( int group : groups ) {
			Long holder = resourceLocks.get(group);
			if ( holder != null && holder != lockId ) throw locked("resource group " + group);
		}
		if ( lockId == NO_LOCK ) lockId = ++lastLockId;
		for ( int group : groups ) resourceLocks.put(group, lockId);
		answer(response, lockId);
	}

	/** Releases the resource groups held by request.ResourcelockId. */
	public synchronized void unlockResource(SanData generalParameter, SanRequest request, SanResponse response)
		throws SanRmiException, SanDataException
	{
		long lockId = request.getLong("ResourcelockId");
		resourceLocks.values().removeIf(holder -> holder == lockId);
		answer(response, NO_LOCK);
	}

	/** Releases the resource groups of request.ResourceGroupIds whoever holds them. */
	public synchronized void unlockResourceForcibly(SanData generalParameter, SanRequest request, SanResponse response)
		throws SanRmiException, SanDataException
	{
		for ( int group : request.getIntArray("ResourceGroupIds") ) resourceLocks.remove(group);
		answer(response, NO_LOCK);
	}

	public synchronized void unlockSystemAndResourceForcibly(SanData generalParameter, SanRequest request,
		SanResponse response) throws SanRmiException, SanDataException
	{
		systemLockId = NO_LOCK;
		resourceLocks.clear();
		answer(response, NO_LOCK);
	}

	/** Refuses a session that does not hold the system lock while another does. */
	public synchronized void checkSystemLock(SanData generalParameter) throws SanRmiException, SanDataException
	{
		if ( systemLockId != NO_LOCK && systemLockId != lockIdOf(generalParameter) ) throw locked("system");
	}

	protected static long lockIdOf(SanData generalParameter) throws SanDataException
	{
		SanObject accountInfo = generalParameter.getObj("AccountInfo");
		Object lockId = accountInfo == null ? null : accountInfo.getMember("ResourcelockId");
		return lockId instanceof Number ? ((Number)lockId).longValue() : NO_LOCK;
	}

	protected static SanRmiException locked(String what)
	{
		return SanRmiErrorCode.newException(SanRmiErrorCode.RESOURCE_LOCKED, what);
	}

	protected static void answer(SanResponse response, long lockId) throws SanDataException
	{
		response.putLong("ResourcelockId", lockId);
		SanObject errorInfo = response.newObj("ErrorInfo");
		errorInfo.putInt("ErrorCode", 0);
		errorInfo.putIntArray("MessageId", new int[]{0,0});
	}
}
