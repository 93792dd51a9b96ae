package com.elbelio.smi.paralleltasker;

import com.ws.wbem.jserver.DaemonThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One pool is shared across the JVM and never shut down, so tasks added here are not tied to any
 * caller.
 */
public class ProcessTask {

    private static ExecutorService exec;

    static {
        // Uses at least 2 threads: 1 CPU gives 2 threads, and 8 CPUs give 8.
        final int numThreads = (Runtime.getRuntime().availableProcessors() < 2) ? 2 : Runtime.getRuntime()
                .availableProcessors();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool stays at
        // numThreads and extra tasks wait in the queue.
        final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(numThreads, numThreads, 10 * 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory());

        exec = threadPool;
    }

    /**
     * Method to add a new Task to the thread pool and thereby the list of tasks to execute.
     * 
     * @param theTask
     *            represents the {@link Task} to execute
     */
    public static void addTask(final Task theTask) {
        final Runnable worker = new Runnable() {

            @Override
            public void run() {
                // If doTask throws a RuntimeException, it ends that worker thread, and the
                // executor replaces it.
                theTask.doTask();
            }
        };

        exec.execute(worker);
    }

}
