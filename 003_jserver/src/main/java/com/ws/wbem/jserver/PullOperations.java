package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

/**
 * The open enumerations of the pull operations (DSP0200): each open keeps the iterator its
 * providers feed under a new enumeration context, and every open or pull returns at most
 * MaxObjectCount instances from it. The context ends with the last batch or closeEnumeration, or
 * expires when no pull comes within the operation timeout (the iterator is then closed so that the
 * providers stop). An unknown or ended context is CIM_ERR_INVALID_ENUMERATION_CONTEXT.
 */
class PullOperations {

	private static class Context {
		final CloseableAddableIterator<CIMInstance> mIterator;
		final OperationIteratorType mType;
		final long mTimeoutMillis;
		volatile long mExpires = Long.MAX_VALUE;

		Context(CloseableAddableIterator<CIMInstance> pIterator, OperationIteratorType pType, long pTimeout) {
			this.mIterator = pIterator;
			this.mType = pType;
			this.mTimeoutMillis = pTimeout * 1000L;
		}
	}

	private final Map<String, Context> mContexts = new ConcurrentHashMap<String, Context>();

	private final ScheduledExecutorService mExpirer = Executors
			.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

	PullOperations() {
		mExpirer.scheduleWithFixedDelay(this::expire, 1, 1, TimeUnit.SECONDS);
	}

	EnumerateResponse<CIMInstance> openInstanceWithPathEnumeration(
			CloseableAddableIterator<CIMInstance> pIterator, UnsignedInteger32 pMaxObjects,
			UnsignedInteger32 pTimeout) throws WBEMException {
		String context = UUID.randomUUID().toString();
		Context c = new Context(pIterator, OperationIteratorType.INSTANCEWITHPATH, pTimeout.longValue());
		mContexts.put(context, c);
		return nextBatch(context, c, pMaxObjects);
	}

	EnumerateResponse<CIMInstance> getMaxObjects(CIMObjectPath pPath, String pContext,
			UnsignedInteger32 pMaxObjects, OperationIteratorType pType) throws WBEMException {
		Context c = pContext == null ? null : mContexts.get(pContext);
		if (c == null || c.mType != pType)
			throw invalidContext(pContext);
		return nextBatch(pContext, c, pMaxObjects);
	}

	void closeEnumeration(CIMObjectPath pPath, String pContext) throws WBEMException {
		Context c = pContext == null ? null : mContexts.remove(pContext);
		if (c == null)
			throw invalidContext(pContext);
		c.mIterator.close();
	}

	private EnumerateResponse<CIMInstance> nextBatch(String pContext, Context c,
			UnsignedInteger32 pMaxObjects) throws WBEMException {
		synchronized (c) {
			if (mContexts.get(pContext) != c)
				throw invalidContext(pContext);
			c.mExpires = Long.MAX_VALUE;
			long max = pMaxObjects == null ? 0 : pMaxObjects.longValue();
			CloseableAddableIterator<CIMInstance> it = c.mIterator;
			List<CIMInstance> batch = new ArrayList<CIMInstance>();
			while (batch.size() < max && it.hasNext())
				batch.add(it.next());
			// with a full batch, the end is known once the next item or the end comes
			boolean end = batch.size() < max || (max == 0
					? (it.isDone() || it.isClosed() || it.getWBEMException() != null) && !it.hasNext()
					: !it.hasNext());
			if (end) {
				mContexts.remove(pContext);
				if (it.getWBEMException() != null)
					throw it.getWBEMException();
			} else {
				c.mExpires = System.currentTimeMillis() + c.mTimeoutMillis;
			}
			return new EnumerateResponse<CIMInstance>(end ? null : pContext,
					new CloseableAddableIterator<CIMInstance>(batch), end);
		}
	}

	private void expire() {
		long now = System.currentTimeMillis();
		mContexts.entrySet().removeIf(e -> {
			boolean expired = e.getValue().mExpires < now;
			if (expired)
				e.getValue().mIterator.close();
			return expired;
		});
	}

	private static WBEMException invalidContext(String pContext) {
		return new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT,
				"Invalid enumeration context " + pContext);
	}
}
