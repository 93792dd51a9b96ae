/*
 * Collects the one result of a find operation and lets the caller block until a producer reports
 * completion. All state is read and written under this object's monitor, and setCompleted wakes
 * the waiter. returnItem keeps the first item and answers false so the producer stops. returnItems
 * finishes with null for zero items, goes through returnItem for one item, and logs more than one
 * as a failure.
 */
package com.elbelio.smi.common;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class FindMethodCallbackHandler<E extends AbstractBaseCommonObject> extends IteratorCallbackIMPL<E>
{
	/**
	 * Holds the single match, or null when none was found.
	 */
	E ret = null;
	WBEMException exception = null;
	boolean completed = false;

	public FindMethodCallbackHandler() {
		super(null, false, null, null, null);
	}

	public synchronized void done()
	{
		setCompleted(true);
	}
	public synchronized void exceptionOccurred( final WBEMException thrown )
	{
		exception = thrown;
		setCompleted(true);
	}
	/**
	 * Waits in 500 ms steps until completion; an interrupt records an exception but waiting
	 * continues until completion, after which any stored exception is thrown in place of the
	 * result.
	 */
	public synchronized E getReturnValue() throws WBEMException
	{
        while( !isCompleted() ) {
            try {
            	wait(500, 0);
            }
            catch( final InterruptedException e ) {
            	exception = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            }
        }

		if(exception!=null)
			throw exception;

		return ret;
	}

	protected final synchronized boolean isCompleted() {
	    return completed;
	}

	@Override
	public synchronized boolean returnItem(final E item) {
		ret = item;
		setCompleted(true);
		return false;
	}

	@Override
	public void returnItems(final E[] items) {
		if( null == items || items.length==0 ) {
			setCompleted(true);
		}
		else if( 1 == items.length ) {
			returnItem(items[0]);
		}
		else {
			final IllegalArgumentException e = new IllegalArgumentException("ReturnItems called for find operation, but found " + items.length + " matches! Looking at: " + Arrays.toString(items));
			final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			logger.log(Level.SEVERE, e.getMessage(), e );
			exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e));
		}
	}

	protected final synchronized void setCompleted(final boolean completed) {
	    this.completed = completed;
	    // Wakes a caller blocked in getReturnValue so it checks the flag again.
	    this.notify();
	}
}
