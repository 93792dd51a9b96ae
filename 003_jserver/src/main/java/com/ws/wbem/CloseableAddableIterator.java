package com.ws.wbem;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * A blocking producer/consumer iterator: producers add() items and finally call done() (or
 * setException()), while the consumer's hasNext() waits for the next item or for the end. close()
 * by the consumer tells the producers to stop; their further items are dropped.
 */
public class CloseableAddableIterator<E> implements CloseableIterator<E>, Serializable {

	private static final long serialVersionUID = 1L;

	private final LinkedList<E> mItems = new LinkedList<E>();

	/** Seconds between checks while waiting. */
	private final long mWaitSeconds;

	/** Most items held at once; 0 or less means unbounded. */
	private final int mMax;

	/** Seconds a producer waits for room before the iterator is closed; 0 or less waits on. */
	private final int mAddTimeoutSeconds;

	private boolean mDone;

	private boolean mClosed;

	private WBEMException mException;

	public CloseableAddableIterator() {
		this(5L, 0, 0);
	}

	/** An iterator that already holds the given items and is done. */
	public CloseableAddableIterator(Collection<? extends E> pItems) {
		this(5L, 0, 0);
		this.mItems.addAll(pItems);
		this.mDone = true;
	}

	public CloseableAddableIterator(int pWaitSeconds) {
		this(pWaitSeconds, 0, 0);
	}

	public CloseableAddableIterator(long pWaitSeconds, int pMax) {
		this(pWaitSeconds, pMax, 0);
	}

	public CloseableAddableIterator(long pWaitSeconds, int pMax, int pAddTimeoutSeconds) {
		this.mWaitSeconds = pWaitSeconds > 0 ? pWaitSeconds : 5L;
		this.mMax = pMax;
		this.mAddTimeoutSeconds = pAddTimeoutSeconds;
	}

	/**
	 * Adds an item, waiting while the iterator is full. Items added after close() are dropped.
	 */
	public synchronized void add(E pItem) {
		long deadline = this.mAddTimeoutSeconds > 0
				? System.currentTimeMillis() + this.mAddTimeoutSeconds * 1000L : Long.MAX_VALUE;
		while (!this.mClosed && this.mMax > 0 && this.mItems.size() >= this.mMax) {
			if (System.currentTimeMillis() >= deadline) {
				close();
				break;
			}
			waitSlice();
		}
		if (this.mClosed)
			return;
		this.mItems.add(pItem);
		notifyAll();
	}

	/** Producers call this when they have added everything. */
	public synchronized void done() {
		this.mDone = true;
		notifyAll();
	}

	public synchronized boolean isDone() {
		return this.mDone;
	}

	public synchronized boolean isClosed() {
		return this.mClosed;
	}

	@Override
	public synchronized void close() {
		this.mClosed = true;
		this.mItems.clear();
		notifyAll();
	}

	/** Records a failure; the consumer sees no more items once those held are taken. */
	public synchronized void setException(WBEMException pException) {
		this.mException = pException;
		notifyAll();
	}

	@Override
	public synchronized WBEMException getWBEMException() {
		return this.mException;
	}

	/**
	 * Waits until an item is there or the producers are done, failed, or the iterator is closed.
	 */
	@Override
	public synchronized boolean hasNext() {
		while (this.mItems.isEmpty() && !this.mDone && !this.mClosed && this.mException == null)
			waitSlice();
		return !this.mItems.isEmpty();
	}

	@Override
	public synchronized E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		E item = this.mItems.removeFirst();
		notifyAll();
		return item;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private void waitSlice() {
		try {
			wait(this.mWaitSeconds * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			close();
		}
	}
}
