package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.JobImplementation;
import com.ws.wbem.provider.jobservice.JobService;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Holds one CIM_ConcreteJob and pushes each state change to the WBEM server through jobService.
 * The method, user and client stay "UNKNOWN", and the job stays null, until
 * createConcreteJobInServer runs; every updater is a no-op while the job is null.
 */
class HitachiJobService {

    private static final String CONCRETE_JOB = "ConcreteJob";

    /**
     * The jobService used to update the ConcreteJob in {@link #theJob}.
     */
    private final JobService jobService;

    /** The Concrete Job object model that this job is responsible for updating. */
    private CIM_ConcreteJob theJob;

    /** The time that this job was started. */
    private long jobStartedAt;

    /** The DMTF name of the method that started the job. */
    private String methodName;
    /** The user that is associate with this job. */
    private String userName;
    /** The host from which this job originated. */
    private String clientIP;

    /** The serial number of the device on which the ConcreteJob is updating status for. */
    private String deviceSerial;

    /** The dummy CIMObjectPath used for operations against the job. */
    private CIMObjectPath opDummy;


    public HitachiJobService() {
        super();
        methodName = "UNKNOWN";
        userName = "UNKNOWN";
        clientIP = "UNKNOWN";
        // Starting object path for job operations. createConcreteJobInServer replaces it with the
        // caller's host and port, so later updates use that path instead.
        opDummy = new CIMObjectPath(null,
            JServerProperties.getServerHost(),
            null,
            ProviderLibs.getImplementationNamespace(),
            "HITACHI_ConcreteJob",
            null);

        jobService = new JobService();
    }

    /*
     * Retrieve the client host associated with this job.
     */
    protected String getClientIP() {
        return this.clientIP;
    }

    /*
     * Retrieve the device that this job service will retrieve/update.
     */
    public String getDeviceSerialNumber() {
        return this.deviceSerial;
    }

    /*
     * Retrieve the Concrete Job object model for this job.
     */
    public CIM_ConcreteJob getJob() {
        return this.theJob;
    }

    /*
     * Determine the time interval before this job will be removed from the server.
     */
    private CIMDateTime getJobDeleteInterval() {
        // NOTE: getJobWaitB4Delete returns a minute value; CIMDateTimeInterval expects milliseconds.
        long numMinutes = ProviderProperties.getJobWaitB4Delete();
        // For example, a setting of 15 minutes gives 15 * 60 * 1000 = 900,000 ms.
        CIMDateTime ret = new CIMDateTimeInterval(numMinutes * 60 * 1000);

        return(ret);
    }

    /*
     * Retrieve the ID of this job.
     */
    public String getJobID() {
        // Returns an empty string rather than null when no job exists, so callers can put it
        // straight into log text.
        String ret;
        if (null != getJob()) {
            ret = getJob().getInstanceID();
        } else {
            ret = "";
        }
        return(ret);
    }

    /*
     * Retrieve the jobService that this service will use to retrieve its information.
     */
    protected JobService getJobService() {
        return this.jobService;
    }

    /*
     * Retrieve the name of the method that started this job.
     */
    protected String getMethodName() {
        return methodName;
    }

    /*
     * Retrieve the user associated with this job.
     */
    protected String getUserName() {
        return userName;
    }

    /**
     * Mark the created job complete.
     */
    protected void markServerjobComplete() {
        // Only tells the server the job is complete; no local job properties change. A failure is
        // logged, not thrown.
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        try {
            if (null != getJob()) {
                jobService.completeJob(getJob().getCIMInstance(opDummy));
                logger.log(Level.INFO, "Job, {0}, completed", getJobID());
            }
        } catch (WBEMException we) {
            logger.log(Level.SEVERE, "Exception marking server job complete: " + we.getMessage(), we);
        }
    }
    
    /**
     * Mark the job done, either successfully or with an error. The job percent complete is
     * set to 100% first.
     * @param error - the error that caused the job to be marked complete, or null if error free.
     */
    protected void markServerJobDone(Throwable error) {
        //Update concrete job to show job completed.
        if (null != getJob()) {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

            // start with the job complete
            updateServerJobPercentComplete(100, false);
            // The percent update above already pushes the instance once, through
            // updateElapsedTime. The full final state reaches the server only with the updateJob
            // call below.
            if (null == error) {
                // Elapsed time is refreshed again only on success. A failed job keeps the value
                // set during the percent update.
                updateElapsedTime();
                getJob().setErrorCode(ProviderConstants.UINT16_ZED);
                getJob().setJobState(CIM_ConcreteJob.JobState.Completed);
                getJob().setJobStatus("COMPLETED");
                getJob().setOperationalStatus(new UnsignedInteger16[]{CIM_ConcreteJob.OPSTATUS_OK, CIM_ConcreteJob.OPSTATUS_COMPLETED});
            }
            else {
                // Unwraps one level of cause only, not the root. The description falls back to
                // toString() when there is no localized message.
                error = (null == error.getCause()) ? error : error.getCause();
                getJob().setErrorCode(ProviderConstants.UINT16_ONE);
                getJob().setErrorDescription(null != error.getLocalizedMessage() ? error.getLocalizedMessage() : error.toString());
                getJob().setJobState(CIM_ConcreteJob.JobState.Exception);
                getJob().setJobStatus("FAILED");
                getJob().setOperationalStatus(new UnsignedInteger16[] {CIM_ConcreteJob.OPSTATUS_ERROR, CIM_ConcreteJob.OPSTATUS_COMPLETED});
                logger.log(Level.SEVERE, "Exception completing job " + getJobID(), error);
            }
            try {
                // One push carries the final state, error code and status. If it fails, the error
                // is only logged and the server copy keeps its earlier state.
                jobService.updateJob(getJob().getCIMInstance(opDummy));
            }
            catch (WBEMException e) {
                logger.log(Level.SEVERE, "Exception updating concrete job " + getJobID(), e);
            }
        }
    }
    
    /**
     * Let the client know that the job has started. Marks the job "running", updates job percent
     * complete to be 50% complete, and updates elapsed time.
     */
    protected void markServerJobStarted() {
        // Defaults to 50%.
        markServerJobStarted(50);
    }

    /**
     * Let the client know that the job has started. Marks the job "running", updates job percent
     * complete to the percentage based on the method parameter, and updates elapsed time.
     * @param percent integer percent to set as completed
     */
    protected void markServerJobStarted(int percent) {
        //Update concrete job to show job running.
        if (null != getJob()) {
            // The percent update below also pushes the instance (via updateElapsedTime) before the
            // job state becomes Running. The server can briefly see the new percent with the old
            // state. If the percent is lower than the current one, it is left alone but the job
            // still goes to Running.
            getJob().setOperationalStatus(new UnsignedInteger16[]{CIM_ConcreteJob.OPSTATUS_OK});
            updateServerJobPercentComplete(percent, false);
            getJob().setJobState(CIM_ConcreteJob.JobState.Running);
            getJob().setJobStatus("PROCESSING");
            try {
                jobService.updateJob(getJob().getCIMInstance(opDummy));
            }
            catch (WBEMException e) {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.log(Level.SEVERE, "Exception updating concrete job: " + getJobID(), e);
            }
        }
    }

    /**
     * Register the created job with the server.
     */
    public void registerImplementation(String ccnConcreteJob, String ccnMethodResult, JobImplementation newJob) {
        getJobService().registerImplementation(ccnConcreteJob, ccnMethodResult, newJob);
    }

    /*
     * Retrieve the elapsed time associated with this job and update the provider.
     */
    void updateElapsedTime() {
        if (null != getJob()) {
            long now = System.currentTimeMillis();
            // Measured from jobStartedAt, which is set when the job is created. Wall-clock time,
            // so a clock change shifts the result.
            long elapsed = now - jobStartedAt;
            getJob().setElapsedTime(new CIMDateTimeInterval(elapsed));
            try {
                updateJob(getJob().getCIMInstance(opDummy));
            }
            catch (WBEMException e) {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.log(Level.WARNING, "Failed to update ConcreteJob(" + getJobID() + " elapsed time", e);
            }
        }
    }

    /*
     * Update the job instance on the server
     */
    public void updateJob(CIMInstance cimInstance) throws WBEMException {
        getJobService().updateJob(cimInstance);
    }

    /**
     * Updates the percent complete on the concrete job based on the parameter passed
     * @param newPercent the new percent complete for the job
     * @param updateJob if true then job is updated in wbem server, else not
     */
    protected void updateServerJobPercentComplete(int newPercent, boolean updateJob) {
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        if (null != getJob()) {

            // the new percentage must not be less than the existing percent complete.
            UnsignedInteger16 curPercent = getJob().getPercentComplete();
            // Percent complete never goes down: a lower value is logged with a stack trace and
            // ignored. An equal value is accepted.
            if (null != curPercent && curPercent.intValue() > newPercent) {
                // job % is incorrect. log it.
                String msg = String.format("Job %s is %s%% complete, new " + "setting, %s%%, is less", getJobID(), curPercent, newPercent);
                logger.log(Level.WARNING, msg, new Exception("Stacktrace for incorrect % setting"));
            } else {
                getJob().setPercentComplete(new UnsignedInteger16(newPercent));
                if (updateJob) {
                    try {
                        jobService.updateJob(getJob().getCIMInstance(opDummy));
                        logger.info("updated job " + getJobID() + " percent complete to: " + newPercent);
                    } catch (WBEMException e) {
                        // A failed push is logged at INFO only; the local percent has already
                        // changed.
                        logger.
                            log(Level.INFO, "Exception updating % complete in concrete job" + getJobID(), e);
                    }
                } else {
                    logger.log(Level.FINE, "Job {0} percent complete set to: {1}% but did not update server (expected).", new Object[]{getJobID(), newPercent});
                }
            }
        }

        // Runs even when the percent was rejected or the job is null, so every call here can push
        // the instance.
        updateElapsedTime();
    }

    /**
     * Create and register a job with the WBEM server.
     * @param pDeviceSerial the serial number of the device that is handling this job
     * @param pMethodName the name of the method that is the creator of this job
     * @param pUserName the user associated with this job
     * @param pClientIP the ip address of the client requesting this job
     * @param pHost the cim server
     * @param pPort the port
     * @param pImpl the job implementation to register for this job
     * @throws WBEMException if the job creation/registration fails
     */
    protected void createConcreteJobInServer(String pDeviceSerial, String pMethodName, String pUserName,
            String pClientIP, String pHost, String pPort, JobImplementation pImpl)
    throws WBEMException {
        // Stored first, because the owner and description set below are built from these values.
        deviceSerial = pDeviceSerial;
        methodName = pMethodName;
        userName = pUserName;
        clientIP = pClientIP;

        // create the job
        theJob = new CIM_ConcreteJob("HITACHI_ConcreteJob", genJobInstanceID());

        theJob.setName(CONCRETE_JOB);

        theJob.setJobState(CIM_ConcreteJob.JobState.New);
        theJob.setOperationalStatus(new javax.cim.UnsignedInteger16[]{CIM_ConcreteJob.OPSTATUS_DORMANT});

        // Job status starts out as "Waiting"
        theJob.setJobStatus("WAITING");

        // not started, percent complete starts at 0.
        theJob.setPercentComplete(ProviderConstants.UINT16_ZED);

        // update job start time.
        this.jobStartedAt = System.currentTimeMillis();
        CIMDateTime now = new CIMDateTimeAbsolute();
        theJob.setTimeSubmitted(now);
        theJob.setStartTime(now);

        // running times should be 1
        theJob.setJobRunTimes(ProviderConstants.UINT32_ONE);

        // JobQueue reads this value back to decide when the completed job expires.
        // DeleteOnCompletion is false, so removal is left to that expiry.
        theJob.setTimeBeforeRemoval(getJobDeleteInterval());
        theJob.setDeleteOnCompletion(false);
        
        theJob.setHealthState(ProviderConstants.UINT16_FIVE);

        theJob.setCaption(CONCRETE_JOB);
        theJob.setElementName(CONCRETE_JOB);
        // Owner is the client address, not the user name.
        theJob.setOwner(clientIP);
        theJob.setDescription(pMethodName + " on " + deviceSerial);

        // The implementation is registered before the job is created on the server. It is not
        // unregistered here if createJob throws.
        registerImplementation("HITACHI_ConcreteJob", null, pImpl);
        // Replaces the constructor's path with the caller's host and port and an empty class name;
        // every later update uses this path.
        opDummy = new CIMObjectPath(null, pHost, pPort, ProviderLibs.getImplementationNamespace(), "" ,null);

        createJob( getJob().getCIMInstance(opDummy));
    }

    /**
     * Create a job on the server.
     *
     * @param cimInstance The instance to be used to initialize a concrete job object.
     *
     * @throws javax.wbem.WBEMException
     */
    public void createJob(CIMInstance cimInstance) throws WBEMException {
        getJobService().createJob(cimInstance);
    }
    
    // generate a new instance ID for this job.
    private String genJobInstanceID() {
        return UUID.randomUUID().toString();
    }

}
