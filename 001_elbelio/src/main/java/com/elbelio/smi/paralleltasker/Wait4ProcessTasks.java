package com.elbelio.smi.paralleltasker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Provides the method for all classes to wait for task processing to be complete.
 * 
 */
public class Wait4ProcessTasks extends TaskStop {

    private final CountDownLatch counter;

    /**
     * Constructor
     * 
     * @param numItems2Process
     *            an <code>int</code> representing the number of items need to be processed
     */
    public Wait4ProcessTasks(final int numItems2Process) {
        // For zero items, stop is set at once and processingDone returns immediately. A negative
        // count is rejected by CountDownLatch.
        counter = new CountDownLatch(numItems2Process);
        if (numItems2Process < 1) {
            // there are no items to process so we don't need to wait
            // set stop immediately
            setStop(true);
        }
    }

    /**
     * Called to actually wait "forever" until the counter is empty after decrementing.
     */
    public void processingDone() {
        // wait until we get the signal we are done..sort of like a semaphore...
        while (!super.shouldStop()) { // forever until signaled we are done
            try {
                // An interrupt does not end the wait; only the stop flag does. The one-second
                // timeout makes the loop recheck that flag.
                counter.await(1, TimeUnit.SECONDS); // check every 1 seconds
            } catch (InterruptedException e) {
                // discard
            }
        }
    }

    @Override
    public synchronized void setStop(boolean stop) {
        // Stopping drains the latch so that its count and the flag agree. setStop(false) only
        // clears the flag.
        while ((stop == true) && (counter.getCount() > 0)) {
            taskProcessed();
        }
        super.setStop(stop);
    }

    /**
     * Decrement the counter and clear the wait if it drops to zero.
     */
    public void taskProcessed() {
        // This calls super.setStop rather than the overriding setStop, so the draining loop is not
        // re-entered.
        counter.countDown();
        if (counter.getCount() < 1) {
            // we are done so clear the wait for all objects
            super.setStop(true);
        }
    }

}
