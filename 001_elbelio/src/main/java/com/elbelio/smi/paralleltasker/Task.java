package com.elbelio.smi.paralleltasker;

/**
 * Implementations run on pool threads, possibly several at once, so doTask must manage its own
 * shared state.
 */
public interface Task {

    /**
     * Method to perform the implemented task, used in class ProcessTask to process the implemented task.
     */
    public abstract void doTask();
}
