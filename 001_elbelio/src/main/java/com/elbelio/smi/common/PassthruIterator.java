package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Iterator that does nothing. Meant to be used in place of an iterator, but does not actually iterate. This just
 * invokes the appropriate methods on the target iterator.
 * 
 * @param <E>
 */
public class PassthruIterator<E extends Serializable> extends CustomCloseableIterator<E>
{
	protected static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	private final CustomCloseableIterator<E> targetIter;

	/**
	 * @param targetIter The iterator to invoke methods on
	 */
	public PassthruIterator(CustomCloseableIterator<E> targetIter)
	{
		this.targetIter = targetIter;
	}

	@Override
	public void add(E o)
	{
		targetIter.add(o);
	}

	@Override
	public void close()
	{
	}

	@Override
	public void done()
	{
	}

	@Override
	public WBEMException getWBEMException()
	{
		return null;
	}

	@Override
	public boolean hasNext()
	{
		return false;
	}

	@Override
	public boolean isClosed()
	{
		return targetIter.isClosed();
	}

	@Override
	public boolean isDone()
	{
		return targetIter.isDone();
	}

	@Override
	public E next()
	{
		return null;
	}

	public void remove()
	{
	}

	@Override
	public void setException(WBEMException we)
	{
		if (mLogger.isLoggable(Level.FINE))
		{
			mLogger.log(Level.FINE, "Exception being set to iterator " + this, we);
		}
		targetIter.setException(we);
	}
}
