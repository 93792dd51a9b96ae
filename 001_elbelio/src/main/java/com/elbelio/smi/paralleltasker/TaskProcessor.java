package com.elbelio.smi.paralleltasker;

import com.ws.wbem.jserver.DaemonThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the thread pool and methods to access it to the rest of the implementers,
 * {@link #addTask(Task)} and {@link #taskDone()}.
 * 
 */
public class TaskProcessor extends TaskStop {

    /**
     * This counter is static, so thread-name numbers are unique across all TaskProcessor
     * instances, not per instance.
     */
    private static AtomicLong mSeqNum = new AtomicLong(0);
    private final ExecutorService exec;
    private final String mName;
    private final AtomicInteger mNumberOfItemsToProcess;

    /**
     * Constructor
     * 
     * @param threadName
     *            a <code>String</code> representing the name of the thread group,
     *            used in logging
     * @param numItems
     *            an <code>int</code> representing the number of items to be processed
     */
    public TaskProcessor(final String threadName, final int numItems) {
        mName = threadName;
        // This count is the number of taskDone calls allowed before the pool shuts itself down.
        mNumberOfItemsToProcess = new AtomicInteger(numItems);

        // Uses at least 2 threads: 1 CPU gives 2 threads, and 8 CPUs give 8. Each instance owns
        // its own fixed pool.
        final int numThreads = (Runtime.getRuntime().availableProcessors() < 2) ? 2 : Runtime.getRuntime()
                .availableProcessors();
        exec = Executors.newFixedThreadPool(numThreads, new DaemonThreadFactory());
        final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
        mLogger.fine("Created thread pool for " + mName);
    }

    /**
     * Method to add a new {@link Task} to the list of {@link Task}s to execute.
     * 
     * @param theTask
     *            represents the {@link Task} to execute
     * @see Task
     */
    public void addTask(final Task theTask) {
        // Once shut down, new tasks are silently dropped. The try below also covers a shutdown
        // that happens between this check and execute.
        if (!exec.isShutdown()) {
            final Runnable worker = new Runnable() {

                @Override
                public void run() {
                    // set up the logging info
                    final Thread thread = Thread.currentThread();
                    final String tgName = thread.getThreadGroup().getName();
                    // Pooled threads are reused, so each run renames the thread to the current
                    // sequence number.
                    thread.setName(tgName + ":" + mName + " - " + mSeqNum.getAndAdd(1));

                    theTask.doTask();
                }
            };
            try {
                exec.execute(worker);
            } catch (RejectedExecutionException ree) {
                // could be be shutting down
                final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache"); //$NON-NLS-1$
                logger.log(Level.FINE, "Thread pool rejected task, could be shutting down.", ree); //$NON-NLS-1$
            }
        } // else ignore the task we are done or in process of shutting down
    }

    @Override
    public synchronized void setStop(boolean stop) {
        if (stop) {
            // Zeroing the count makes every later taskDone return 0 or less. shutdown still lets
            // already queued tasks finish.
            mNumberOfItemsToProcess.set(0);
            exec.shutdown();
        }
        super.setStop(stop);
    }

    /**
     * Subtracts one from the number of items left to process, the function name is wrong should be tasksToDoLeft(),
     * similar to a read/write lock.
     * 
     * @return an <code>int</code> representing the mNumberOfItemsToProcess
     */
    public int taskDone() {
        int ret = -1;
        ret = mNumberOfItemsToProcess.decrementAndGet();
        // The pool stops on the last expected item. For example, with numItems 3, the third call
        // returns 0 and shuts down. Further calls go negative and repeat the shutdown, which is
        // harmless.
        if (ret < 1) { // signal that we are done with the thread pool
            setStop(true);
        }

        return ret;
    }
}
