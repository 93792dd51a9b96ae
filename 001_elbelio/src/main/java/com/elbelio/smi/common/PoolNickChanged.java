/*
 * Listens for cache changes and acts only on modifications; additions and deletions are ignored. A
 * modified item is treated as a PoolNickname. Its serial number picks the device mapping, and its
 * pool ID locates the ThinPool in that device's cache. The pool that is found is then handed to
 * the StoragePoolInstrumentation given at construction.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.instrumentation.StoragePoolInstrumentation;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes pool nickname changes on to the storage pool instrumentation so the pool objects stay in sync.
 */
public class PoolNickChanged
	implements CacheUpdateNotifier
{
	private final static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
	private final StoragePoolInstrumentation thePool;

	public PoolNickChanged(StoragePoolInstrumentation thePool)
	{
		this.thePool = thePool;
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		// do nothing
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
		// do nothing
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
		// instance name was modified, re-map it
        PoolNickname changedNick = (PoolNickname) pObj;
		try
		{
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(changedNick.getSerialNumber());
			// ALL keeps the search from being limited to one pool type. A null result, meaning the
			// pool is not cached, is logged below.
			ThinPool tp = ThinPool.find(device.getRMIObject(), changedNick.getPoolID(), ThinPool.ThinPoolType.ALL);
			if (null != tp)
			{
				thePool.cacheItemModified(tp);
			}
			else
			{
				mLogger.log(Level.SEVERE, "Nickname ({0}) was changed but the actual pool is not in the cache", pObj);
			}
		}
		catch (Throwable t)
		{
			// Throwable also covers a ClassCastException when pObj is not a PoolNickname. Any
			// failure is logged here and is not passed back to the caller.
			mLogger.log(Level.SEVERE, "Caught exception trying to update pool of nickname change " + pObj, t);
		}
	}
}
