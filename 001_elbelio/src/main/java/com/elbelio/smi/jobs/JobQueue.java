package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.common.ProviderProperties;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTimeInterval;
import javax.wbem.WBEMException;

/*
 * This class is responsible for servicing jobs that are in the queue.
 */
public class JobQueue extends Thread {

    /*
     * This class is used as a container for completed jobs - There is a expiration: when is specified
     * jobWaitB4Delete. After the wait time is passed the job is removed.
     */
    private class CompletedJob {

        private final HitachiJobIF theJob;
        private final long expires;

        /**
         * The expiry is fixed once, when the job is recorded as completed.
         */
        public CompletedJob(HitachiJobIF pJob) {
            theJob = pJob;
            long wait = determineWait();
            long current = System.currentTimeMillis();

            this.expires = current + wait;
        }

        long determineWait() {
            // Default taken from the config minutes; for example, 10 minutes gives 600,000 ms. The
            // job's own TimeBeforeRemoval replaces it when it can be read.
            long ret = ProviderProperties.getJobWaitB4Delete() * 60 * 1000;

            try {
                if (null != theJob) {
                    HitachiJobService jobSrvc = theJob.getHitachiJobServiceObject();
                    if (null != jobSrvc) {
                        CIM_ConcreteJob concreteJob = jobSrvc.getJob();
                        if (null != concreteJob) {
                            //NOTE: if this doesn't get set, it will be the same at the value in the config file.
                            CIMDateTimeInterval cdtInterval = (CIMDateTimeInterval) concreteJob.getTimeBeforeRemoval();
                            // Only hours, minutes and seconds are counted; days and milliseconds
                            // are dropped. For example, 90 minutes is stored as 1h30m, giving
                            // 3,600,000 + 1,800,000 = 5,400,000 ms.
                            int hours = cdtInterval.getHours();
                            int min = cdtInterval.getMinutes();
                            int sec = cdtInterval.getSeconds();

                            ret = hours * 60 * 60 * 1000; // hours to milliseconds.
                            ret += min * 60 * 1000;
                            ret += sec * 1000;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure here, including a null or non-interval removal time, keeps the
                // config-based wait, because ret is only reassigned after all three reads succeed.
                mLogger.log(Level.INFO, "An exception occurred trying to get removal time.", e);
            }

            return(ret);
        }

        /* Return the instant in time when the job has expired */
        public long getExpires() {
            return(expires);
        }

        /* Return the base job object for this job */
        public HitachiJobIF getJobObject() {
            return(theJob);
        }
    }

    /** The logger for this queue. */
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    /** The singleton instance of the JobQ. */
    private static volatile JobQueue singleton = null;

    /**
     * The job queue. Contains the keys (job class + method name + user name + device serial) of the
     * waiting job lists that are ready to be serviced.
     */
    private final BlockingQueue<String> jobQ;

    /**
     * Contains the jobs waiting to be run. Should be accessed in a synch block. The key is the
     * job class + method name + user name + device serial. The value is a list of jobs, so we can coalesce (jobs)
     */
    private final AbstractMap<String, List<AbstractJobImpl>> waitingJobs;

    /**
     * Maintains track of whether a job is already running.
     */
    private volatile boolean jobRunning;

    /** The list of completed jobs that will be maintained so the clients can get the return values.*/
    private final Queue<CompletedJob> completedJobs;

    /** Factory that will be used to retrieve the singleton instance of the JobQueue */
    public static JobQueue getJobQ() {
        // Double-checked creation on the volatile field: only the first caller builds the queue
        // and starts its thread.
        JobQueue result = singleton;
        if (result == null) {
            synchronized (JobQueue.class) {
                result = singleton;
                if (result == null) {
                    singleton = result = new JobQueue();

                    // start the thread that will handle the job queue.
                    result.start();
                }
            }
        }

        return(result);
    }

    /*
     * Constructor.
     */
    private JobQueue() {
        super("Hitachi Job Queue");
        // Daemon thread, so it never keeps the JVM alive by itself.
        this.setDaemon(true);

        jobQ = new LinkedBlockingQueue<String>();
        waitingJobs = new HashMap<String, List<AbstractJobImpl>>();
        completedJobs = new ConcurrentLinkedQueue<CompletedJob>();
        jobRunning = false;

    }

    /**
     * This method will add the passed job to the list of completed jobs, so client can retrieve
     * them.
     *
     * @param pJob
     */
    protected void addCompletedJob(HitachiJobIF pJob) {

        // A job without a ConcreteJob is not recorded, so it is never unregistered by the cleanup
        // here.
        if (null != pJob.getJob()) { // make sure there was a job to pass on

            CompletedJob t = new CompletedJob(pJob);
            completedJobs.offer(t);
            mLogger.log(Level.INFO, "Job, {0}, added to completed list.", pJob.getJob().getInstanceID());
        }
    }

    /**
     * Add a job to the queue for servicing.
     *
     * @param newJob
     * @param alwaysSubmit always submits regardless if other jobs are waiting
     * @throws WBEMException
     */
    protected void addJobToQueue(final AbstractJobImpl newJob, final boolean alwaysSubmit) throws WBEMException {
        try {
            boolean jobInQ = true;
            // course grain synchronization, but at least it accounts for everything in the
            // waitingJobs entry.
            // The job class keeps kinds that share a method name (normal and thin volumes or pools)
            // out of each other's batches.
            String keyStr = newJob.getClass().getName() + newJob.getMethodName() + newJob.getUserName() + newJob.getDeviceSerial();
            synchronized (waitingJobs)  {
                // Without alwaysSubmit, the new job is rejected if any key has waiting jobs, not
                // just this key. It is rejected before being added.
                if (!alwaysSubmit && !waitingJobs.isEmpty() ) {
                    throw new WBEMException(11,
                                            "Jobs waiting in queue");
                }

                // An existing list means its key is already in jobQ. The new job joins that batch
                // and runs with it.
                List<AbstractJobImpl> jobs = waitingJobs.get(keyStr);
                if (null == jobs) {
                    jobInQ = false;
                    jobs = new ArrayList<>();
                    waitingJobs.put(keyStr, jobs);
                }

                // add this job to list of jobs.
                jobs.add(newJob);

                if (!jobInQ) {
                    //only put the job in queue once. If it was already there, then that will cause quick exit later when its read.
                    jobQ.put(keyStr);
                }
            }
        } catch (InterruptedException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    "Unable to add job to queue: " + e, null, e);
        }
    }

    /**
     * @return true if a job is in progress
     */
    public boolean isJobRunning() {
        return(jobRunning);
    }

    /**
     * @return true if a job is waiting.
     */
    public boolean isJobWaiting() {
        return !waitingJobs.isEmpty();
    }

    /*
     * This method will remove all completed jobs from the queue that are past there expiration
     * age. It stops early after too many consecutive exceptions.
     */
    private void kullCompletedJobs() {
        // Stops after the third consecutive exception. The counter is reset only by a successful
        // removal; entries that are not yet expired do not reset it.
        final int MAX_EXCEPTIONS = 2;
        long current = System.currentTimeMillis();

        Iterator<CompletedJob> iter = completedJobs.iterator();
        int numConsecutiveExceptions = 0;
        while ((numConsecutiveExceptions <= MAX_EXCEPTIONS) && iter.hasNext()) {
            try {
                CompletedJob completedJob = iter.next();
                // Every entry is checked, because jobs can have different removal times, so the
                // queue is not in expiry order.
                if (completedJob.getExpires() <= current) {
                    // assuming the iteration was started before last completed job was added,
                    // there's no risk in removing this element.
                    iter.remove();
                    // job has expired - unregister it.
                    HitachiJobIF job = completedJob.getJobObject();

                    // The entry has already been taken off the list, so a failing unregister does
                    // not leave it to be retried.
                    job.getHitachiJobServiceObject().getJobService().unregisterImplementation("HITACHI_ConcreteJob",
                            null,
                            job);
                    numConsecutiveExceptions = 0;
                    mLogger.log(Level.INFO, "job ({0}) has expired & has been removed", job.getJob().getInstanceID());
                }
            } catch (Throwable t) {
                // log the exception.
                numConsecutiveExceptions++;
                mLogger.log(Level.SEVERE, "Exception occurred during kulling,", t);
            }
        }

        if (numConsecutiveExceptions > MAX_EXCEPTIONS) {
            mLogger.severe("Too many consecutive exceptions, stop kulling");
        }
    }

    /**
     * Marks each child job failed and records it as completed; a failure on one child does not
     * stop the others. Then the combining job is finished the same way.
     */
    private void markJobsWithError(Coalescable jobCombiner, List<AbstractJobImpl> jobs,
                                   Throwable error) {
        if (null != jobs) {
            CIM_ConcreteJob concreteJob = (null == jobCombiner) ? null : jobCombiner.getJob();
            String jobID = (null == concreteJob) ? "UNKNOWN" : concreteJob.getInstanceID();
            mLogger.log(Level.INFO, "Coalesced job {0}, marking {1} child jobs as failed.",
                        new Object[]{jobID, jobs.size()});

            for (AbstractJobImpl job : jobs) {
                try {
                    job.getHitachiJobServiceObject().markServerJobDone(error);
                    addCompletedJob(job);
                } catch (Throwable t) {
                    mLogger.log(Level.WARNING, "Exception updating child job: " + job, t);
                }
            }
        } else {
            // zero child jobs relt to this coalesced job, at the very least, tell the coalesced
            // job itself of its demise.
            CIM_ConcreteJob conJob = (jobCombiner == null) ? null : jobCombiner.getJob();

            mLogger.log(Level.WARNING,
                        "Coalesced job, {0},  had no child jobs",
                        (conJob != null) ? conJob.getInstanceID() : "null");
        }

        if (null != jobCombiner) {
            try {
                // going to assume that if there are child jobs, that they have already been
                // stamped with an exception. This means, when told the are complete,
                // Progress should be at 100%.

                HitachiJobService hitachiJS = jobCombiner.getHitachiJobServiceObject();
                // A combining job without a service object is neither updated nor added to the
                // completed list.
                if (null != hitachiJS) {
                    hitachiJS.markServerJobDone(error);
                    addCompletedJob(jobCombiner);
                }
            } catch (Throwable t) {
                CIM_ConcreteJob job = jobCombiner.getJob();
                String jobID = (null == job) ? "UNKNOWN" : job.getInstanceID();
                mLogger.log(Level.WARNING, "Exception updating coalescing job: " + jobID, t);
            }
        }
    }

    @Override
    public void run() {
        /*
         * Loops until shutdown of the server. Will wait for work to come into the job queue. It
         * will retrieve the job key and run all the jobs waiting under that key as one
         * coalesced job.
         */
        while (!HitachiCacheMangerService.isShuttingDown()) {
            List<AbstractJobImpl> jobs = null;
            Coalescable jobCombiner = null;
            try {
                // wait for the next job to come into the queue.
                String jobkey = jobQ.poll(60000, TimeUnit.MILLISECONDS);

                if (null == jobkey) {
                    //signal for wake up to clean completed jobs
                    kullCompletedJobs();
                } else {
                    // pull out and remove so any new jobs are started in a new runnable.
                    synchronized (waitingJobs) {
                        // Removing the list under the lock means jobs added after this start a new
                        // list and a new key in jobQ, so they run in a later batch.
                        jobs = waitingJobs.remove(jobkey);
                    }

                    if ( (null != jobs) && (jobs.size() > 0) ) {
                        AbstractJobImpl job = jobs.get(0);
                        // only want to create coalescable job if there are actually jobs to
                        // process
                        jobCombiner = job.getCoalescableObject();
                        try {
                            jobRunning = true;
                            jobCombiner.executeJob(jobs);
                        }
                        finally {
                            CIM_ConcreteJob tempJob = jobCombiner.getJob();
                            if (null != tempJob) {
                                mLogger.log(Level.INFO, "CoalescedJob {0} done", tempJob.getInstanceID());
                            } else {
                                mLogger.log(Level.INFO, "Unknown CoalescedJob done");
                            }
                            jobRunning = false;
                        }
                    } else {
                        mLogger.log(Level.WARNING, "Job, {0}, was signaled as ready, however; it was not in the queue", jobkey);
                    }
                }
            } catch (InterruptedException e) {
                // The loop continues. A job that was taken off the queue when this happened is not
                // marked failed.
                mLogger.log(Level.WARNING, "Job queue was interuptted, should be OK", e);
            } catch (Throwable t) {
                // last ditch effort to catch exceptions and more importantly, log them.
                // take the lowest level cause.
                Throwable temp = t;
                // Uses the root cause. markServerJobDone then finds no further cause and reports
                // this one.
                while (null != temp.getCause()) {
                    temp = temp.getCause();
                }
                CIM_ConcreteJob job = (null == jobCombiner) ? null : jobCombiner.getJob();
                String jobID = (null == job) ? "UNKNOWN" : job.getInstanceID();
                mLogger.log(Level.SEVERE, "Unexpected Exception creating Coalesced job: " + jobID, temp);
                markJobsWithError(jobCombiner, jobs, temp);
            }
        }

        mLogger.info("Job queue thread exiting.");
    }

}
