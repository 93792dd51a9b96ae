package com.elbelio.smi.paralleltasker;

/**
 * Class to provide the stop mechanism for the {@link TaskProcessor} and the Objects that use them.
 * 
 */
public class TaskStop {

    /**
     * Used to convey the stop status of the current object.
     * 
     * True means and asynchronous call for this object to stop.
     * False means that this object is ready to process.
     */
    private boolean stop = false;

    /**
     * Method to set the stop flag.
     * 
     * @param stop
     *            a boolean with valid {@code true} or {@code false} values. When {@code true}, the previous task is
     *            stopping.
     */
    public synchronized void setStop(final boolean stop) {
        // Both accessors lock this object, so a flag set on one thread is seen by threads polling
        // shouldStop.
        this.stop = stop;
    }

    /**
     * Get if it is time for the previous task to stop.
     * 
     * @return {@code true} if previous task needs to stop.
     */
    public synchronized boolean shouldStop() {
        return stop;
    }

}
