/*
 * Collects items pushed through iterator callbacks into a linked list and lets a consumer block
 * until the producer signals completion. returnItem and returnItems append under the list's own
 * lock. done and exceptionOccurred set the done flag under the object's monitor and wake waiters.
 * getReturnValue waits in 30-second slices, then either rethrows a recorded exception or returns
 * the list. returnItems marks completion after adding its batch, so items sent after it are not
 * kept.
 */
package com.elbelio.smi.common;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class CommonClassAsList<E extends AbstractBaseCommonObject> extends
		IteratorCallbackIMPL<E> {

	private WBEMException theException;
	private final LinkedList<E> theList;
	private boolean done = false;

	public CommonClassAsList() {
		super(null, false, null, null, null);
		this.theList = new LinkedList<E>();
		this.theException = null;
	}

	@Override
	public synchronized void done() {
		this.done = true;
		notifyAll();
	}

	@Override
	public void exceptionOccurred(WBEMException thrown) {
		this.theException = thrown;
		done();
	}

	public LinkedList<E> getReturnValue() throws WBEMException {

		int count = 0;
		// Each pass waits at most 30 seconds and then rechecks the flag. The counter check throws
		// on the 62nd pass, after roughly half an hour of waiting.
		while (!isDone()) {
			try {
				synchronized (this) {
					if (!this.done) {
						wait(30000);
					}
				}
			} catch (InterruptedException e) {
				theException = new WBEMException(WBEMException.CIM_ERR_FAILED,
						e.toString(), null, e);
			}
			if (count++ > 60) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"CommonClassAsList waited 30 minutes, failing request");
			}
		}

		if (theException != null) {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.severe("throwing " + theException.toString()
					+ " from CommonClassAsArray.getReturnValue");
			throw theException;
		}

		return theList;
	}

	private final synchronized boolean isDone() {
		return this.done;
	}

	@Override
	public boolean returnItem(E item) {
		boolean ret = false;

		// Items arriving after completion, and null items, are refused with false.
		if (!isDone() && item != null) {
			ret = true;
			synchronized(theList) {
				
				// If the add is rejected, everything collected so far is discarded and false is
				// returned.
				if (!theList.offer(item)) {
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
					logger.severe("failed to add item to array: " + item);
					ret = false;
					theList.clear();
				}
			}
		}
		return ret;
	}

	@Override
	public void returnItems(E[] items) {
		if (!isDone()) {
			if (items != null && items.length > 0) {
				synchronized (theList) {
					if (!theList.addAll(Arrays.asList(items))) {
						Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
						logger.severe("failed to add items to array.");
					}
				}
			}
			// One array delivery completes the collection.
			done();
		}
	}
}
