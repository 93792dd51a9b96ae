/*
 * Adapts the iterator-callback interface to a CloseableAddableIterator: producers push items,
 * completion and errors into it, and a consumer reads them through getWrappedCloseableAddableIter.
 */
package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import javax.wbem.WBEMException;

public class ClosableAddableIteratorCB<E extends AbstractBaseCommonObject> extends
		IteratorCallbackIMPL<E> {

	final CloseableAddableIterator<E> wrappedIter = 
		new CloseableAddableIterator<E>(4L,
				Integer.MAX_VALUE);

	public ClosableAddableIteratorCB() {
		super(null, false, null, null, null);
	}

	@Override
	public void done() {
		wrappedIter.done();
	}

	@Override
	public void exceptionOccurred(WBEMException thrown) {
		wrappedIter.setException(thrown);
	}

	public CloseableAddableIterator<E> getWrappedCloseableAddableIter() {
		return wrappedIter;
	}

	/**
	 * Returning true means producers such as the CHAInfo workers are never told to stop.
	 */
	@Override
	public boolean returnItem(E item) {
		wrappedIter.add(item);
		// Always keep processing
		return true;
	}

}
