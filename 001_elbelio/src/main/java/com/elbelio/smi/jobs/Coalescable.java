package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.CIM_MethodResult;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * Runs the queued backend methods of several child jobs as one locked RMI transaction and passes
 * the outcome to every child. Subclasses set the item queue and child list. setAuditInfo and
 * clearAuditInfo are hooks that do nothing here.
 */
public abstract class Coalescable implements HitachiJobIF
{
    protected final static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    /**
     * Milliseconds between status polls in apply and apply2.
     */
    protected static final int STATUS_WAIT_INTERVAL = 1000;
    private List<AbstractJobImpl> abstractJobImpls;
    private java.util.Queue<?> itemQueue = null;
    private HitachiJobService jobService = new HitachiJobService();
    /**
     * Used to hold the result object from the completion of the RMI transaction.
     */
    private Object rmiResultObject = null;
    private Throwable error = null;
    private javax.cim.CIMObjectPath[] affectedElements = null;
    private javax.cim.CIMObjectPath owningService = null;
    private final String[] affectedJobElementClassNames = 
    {
        "HITACHI_AffectedJobElementJob"
    };
    private String deviceSerial;
    
    protected Coalescable()
    {
        this(null);
    }
    
    /**
     * The serial may stay null until setDeviceSerialNumber or createConcreteJobFromAbstractJobs
     * fills it from the first child.
     */
    protected Coalescable(String serialNumber)
    {
        deviceSerial = serialNumber;
    }

    /**
     * Perform the transaction.
     *
     * @throws javax.wbem.WBEMException - if an error occurs.
     */
    protected void apply() throws WBEMException
    {
        this.apply(true);
    }

    /**
     * Perform the transaction.
     *
     * @throws javax.wbem.WBEMException - if an error occurs.
     */
    protected void apply(boolean updateJobs) throws WBEMException
    {
        RMIObjectCache rmiObj = null;

        // At least one queued item is required. A null or empty queue is rejected before any lock
        // is taken or any job state changes.
        if ((this.itemQueue == null) || (this.itemQueue.isEmpty()))
        {
            throw new WBEMException("'apply' method called but there are no methods to execute.");
        }

        final String jobID;
        if (null == this.getJob())
        {
            jobID = "UNKNOWN";
        }
        else
        {
            jobID = this.getJob().getInstanceID();
        }

        long lockID = -1;

        // 
        // Perform the transaction and poll for its status once it has been
        // committed. Once the transaction completes (with success or failure)
        // then set the results.
        //
        try
        {
            rmiObj = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerialNumber()).getRMIObject();
            
            // The job is marked started before the lock is requested, so children see
            // BEFORE_TRANSACTION and 50 percent even while waiting for the lock.
            if (updateJobs)
            {
                this.markServerJobStarted();
            }

            lockID = rmiObj.keyValueAPI_Lock();
            mLogger.finer("Obtained RMI object lock");

            // Audit info is set only once the lock is held and before the transaction starts. The
            // finally block clears it right before unlocking.
            this.setAuditInfo();

            rmiObj.setTransactionStartEx(lockID);
            
            mLogger.log(Level.INFO, "{0} transaction starts, calling setMethods {1} times.", new Object[]{jobID, itemQueue.size()});
            
            // Each queued item goes to setMethods as its own one-element list, in queue iteration
            // order. The queue is iterated, not drained, so the items are still queued after
            // apply.
            for(Object rmiAction : itemQueue)
            {
                java.util.List<Object> rmiActionsList = java.util.Arrays.asList(rmiAction);
                rmiObj.setMethods(rmiActionsList);
            }

            mLogger.finer("Methods set");

            rmiObj.setCommit();

            mLogger.info("Commiting transaction.");

            Object result = rmiObj.getStatusInfoEx();

            // Polls with no upper bound. The loop ends only when getStatusInfoEx returns non-null,
            // or when a call throws, which the catches below turn into a WBEMException. An
            // interrupt is logged and swallowed, and the thread's interrupt flag stays cleared.
            while (null == result)
            {
                mLogger.finer("Job running, sleeping 1000 milliseconds");
                
                try
                {
                    Thread.sleep(Coalescable.STATUS_WAIT_INTERVAL);
                }
                catch (InterruptedException ie)
                {
                    mLogger.log(Level.FINEST, "getStatusInfoEx sleep interrupted - this is OK", ie);
                }

                if (this.getHitachiJobServiceObject() != null)
                {
                    this.getHitachiJobServiceObject().updateElapsedTime();
                }

                result = rmiObj.getStatusInfoEx();
            }

            this.setResult(result);
        }
        catch (SANRmiException sre)
        {
            this.setResult(sre);

            throw new javax.wbem.WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception from backend: " + sre.getErrMsgEn(),
                    null, sre);
        }
        catch (Throwable t)
        {
            this.setResult(t);
            String clz = t.getClass().getSimpleName();

            throw new javax.wbem.WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Received " + clz + " from backend: " + t,
                    null, t);
        }
        finally
        {
            //
            // Unlock the RMI object so that another Hitachi provider can use
            // the back end via that RMI object.
            //
            try
            {
                if (null != rmiObj)
                {
                    // A lockID of -1 means keyValueAPI_Lock never returned, so there is nothing to
                    // unlock. clearAuditInfo runs only when the lock was taken, matching
                    // setAuditInfo, which is called only after the lock.
                    if (-1 != lockID)
                    {
                        this.clearAuditInfo();
                        rmiObj.keyValueAPI_Unlock(lockID);
                    }
                }
            }
            catch (Throwable t)
            {
                mLogger.log(Level.INFO, "An error occurred during the  RMI unlock call (Informational only): " + t, t);
            }
        
            mLogger.log(Level.INFO, "{0} transaction has completed", jobID);
        }

        // Reached only when the transaction finished without an exception. On failure the error is
        // stored through setResult and a WBEMException leaves before the jobs are marked done.
        if (updateJobs)
        {
            this.markServerJobDone();
        }
    }

    protected void apply2() throws WBEMException
    {
        this.apply2(true);
    }

    /**
     * Perform the transaction for a single queued item.
     *
     * @throws javax.wbem.WBEMException - if an error occurs.
     */
    protected void apply2(boolean updateJobs) throws WBEMException
    {

        RMIObjectCache rmiObj = null;

        // Exactly one queued item is required. With a null queue the message reports 0 elements.
        if ((this.itemQueue == null) || (this.itemQueue.size() != 1))
        {
            throw new WBEMException("'apply2' method called but there are '" +
                ((this.itemQueue == null) ? "0" : this.itemQueue.size()) +
                "' elements but it must contain 1");
        }

        final String jobID;
        if (null == this.getJob())
        {
            jobID = "UNKNOWN";
        }
        else
        {
            jobID = this.getJob().getInstanceID();
        }

        long lockID = -1;

        try
        {
            rmiObj = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerialNumber()).getRMIObject();
            
            if (updateJobs)
            {
                this.markServerJobStarted();
            }

            lockID = rmiObj.keyValueAPI_Lock();
            mLogger.finer("Obtained RMI object lock");

            this.setAuditInfo();
            
            rmiObj.setTransactionStartEx(lockID);

            mLogger.log(Level.INFO, "{0} transaction starts, calling setMethods", new Object[]{jobID});
            
            java.util.List<Object> rmiActionsList = new java.util.ArrayList<>(1);
            // poll removes the single item, so unless the queue is refilled, a second apply2 on it
            // fails the size check.
            rmiActionsList.add(this.getItemQueue().poll());
            
            rmiObj.setMethods(rmiActionsList);
            mLogger.finer("apply2 methods set");
            
            rmiObj.setCommit();

            mLogger.info("Commiting transaction.");
            
            Object result = rmiObj.getStatusInfoEx();

            while (null == result)
            {
                mLogger.finer("Job running, sleeping 1000 milliseconds");
                
                try
                {
                    Thread.sleep(Coalescable.STATUS_WAIT_INTERVAL);
                }
                catch (InterruptedException ie)
                {
                    mLogger.log(Level.FINEST, "getStatusInfoEx sleep interrupted - this is OK", ie);
                }

                if (this.getHitachiJobServiceObject() != null)
                {
                    this.getHitachiJobServiceObject().updateElapsedTime();
                }

                result = rmiObj.getStatusInfoEx();
            }

            this.setResult(result);
        }
        catch (SANRmiException sre)
        {
            this.setResult(sre);

            throw new javax.wbem.WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception from backend: " + sre.getErrMsgEn(),
                    null, sre);
        }
        catch (Throwable t)
        {
            this.setResult(t);
            String clz = t.getClass().getSimpleName();

            throw new javax.wbem.WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Received " + clz + " from backend: " + t,
                    null, t);
        }
        finally
        {
            try
            {
                if (null != rmiObj)
                {
                    if (-1 != lockID)
                    {
                        this.clearAuditInfo();
                        rmiObj.keyValueAPI_Unlock(lockID);
                    }
                }
            }
            catch (Throwable t)
            {
                mLogger.log(Level.INFO, "An error occurred during the  RMI unlock call (Informational only): " + t, t);
            }
        
            mLogger.log(Level.INFO, "{0} transaction has completed", jobID);
        }

        if (updateJobs)
        {
            this.markServerJobDone();
        }
    }

    protected void clearAuditInfo()
    {
    }
    
    protected void createConcreteJob(String msg, String user, String clientIP,
            javax.cim.CIMObjectPath owningService,
            java.util.List<javax.cim.CIMObjectPath> affectedElements) throws WBEMException
    {
        if (jobService == null)
        {
            jobService = new HitachiJobService();
        }
        // The owning service supplies the host and port for the server job and is dereferenced
        // here, so it must be non-null.
        jobService.createConcreteJobInServer(getDeviceSerialNumber(), msg, user, clientIP, 
                owningService.getHost(), owningService.getPort(), this);
        this.owningService = owningService;
        this.setAffectedElements(affectedElements);

        // Set default description
        jobService.getJob().setDescription("Coalesced " +
                ((abstractJobImpls == null) ? "" : abstractJobImpls.size()) + " " + msg +
                " calls for " + user + " on " + this.getDeviceSerialNumber());
    }

    /**
     * Create a coalescable concrete job from the abstract job list.
     */
    protected void createConcreteJobFromAbstractJobs() throws WBEMException
    {
        java.util.List<AbstractJobImpl> listOfJobs = getAbstractJobImpls();

        if ((null != listOfJobs) && (listOfJobs.size() > 0))
        {
            // Get the first job to determine what the other properties are.
            AbstractJobImpl childAbstractJob = listOfJobs.get(0);

            javax.cim.CIMObjectPath op = null;
            String msg = null;
            String user = null;
            String clientIP = null;
            javax.cim.CIMObjectPath owningService = null;

            if (msg == null)
            {
                msg = childAbstractJob.getMethodName();
            }

            if (user == null)
            {
                user = childAbstractJob.getUserName();
            }

            // A serial from the constructor or setDeviceSerialNumber is kept; only a null serial
            // is taken from the first child. The method name, user, client IP and owning element
            // always come from the first child; the other children are not consulted.
            if (null == deviceSerial)
            {
                deviceSerial = childAbstractJob.getDeviceSerial();
            }

            if (op == null)
            {
                op = childAbstractJob.getOwningElement();
            }

            if (clientIP == null)
            {
                clientIP = childAbstractJob.getClientIP();
            }

            if (owningService == null)
            {
                owningService = childAbstractJob.getOwningElement();
            }

            // Device serial, user and client IP must all be non-null. The method name and owning
            // element are not checked here.
            if ((null == deviceSerial) || (null == user) || (null == clientIP))
            {
                throw new WBEMException("Not all required information provided, Device: " + deviceSerial + ", user: " + user + ", client IP: " + clientIP);
            }
            
            // A concrete job is created only when none exists yet, and with no affected elements,
            // so getAffectedElements then returns an empty array.
            if (this.getJob() == null)
            {
                createConcreteJob(msg, user, clientIP, owningService, new java.util.ArrayList<javax.cim.CIMObjectPath>(0) );
            }

            if (mLogger.isLoggable(Level.INFO))
            {
                StringBuilder childJobIDs = new StringBuilder();
                int idx = 0;
                
                // idx only records that the first ID has been written, so three children give "a,
                // b, c" with no leading separator.
                for (AbstractJobImpl child : listOfJobs)
                {
                    if (0 != idx)
                    {
                        childJobIDs.append(", ");
                    }
                    else
                    {
                        ++idx;
                    }
                    
                    childJobIDs.append(child.getJobID());
                }
                
                mLogger.log(Level.INFO, "CoalescedJob {0}, children coalesced: {1}", new Object[]{getJob().getInstanceID(), childJobIDs.toString()} );
            }
        }
        else
        {
            throw new WBEMException("Unable to create concrete job because the list of jobs is null or empty: " + listOfJobs);
        }
    }

    /**
     * This method will inform all the jobs in the "coalesced" object that an
     * RMI step for them has completed.
     *
     * @param type Type of step that has completed.
     */
    protected java.util.List<Integer> doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted type)
    {
        // Requires a non-null child list. Notification stops at the first child with no callback,
        // or with a callback that is not a HitachiJobCallbackIF2, so later children are not
        // notified. The returned list holds the indices of children whose jobStepCompleted
        // returned false; with children 0 to 2 where only child 1 returns false, the result is
        // [1].
        int numChildren = this.abstractJobImpls.size();
        java.util.List<Integer> ret = new java.util.ArrayList<>(numChildren);
        
        for (int x = 0; x < numChildren; x++)
        {
            AbstractJobImpl child = this.abstractJobImpls.get(x);
            
            HitachiJobCallbackIF childCallback = child.getCallback();
            
            if (null != childCallback)
            {
                if (childCallback instanceof HitachiJobCallbackIF2)
                {
                    // The result or error is stored on the child before its callback runs, so the
                    // callback can read it.
                    if (error == null)
                    {
                        child.setRmiResult(rmiResultObject);
                    }
                    else
                    {
                        child.setError(error);
                    }

                    HitachiJobCallbackIF2 callback = (HitachiJobCallbackIF2) childCallback;

                    if (!callback.jobStepCompleted(type))
                    {
                        ret.add(Integer.valueOf(x));
                    }
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        
        return ret;
    }

    /**
     * Update every child job with the transaction result. An exception from
     * one job is logged so that all the jobs in the list get processed.
     * @param type
     */
    protected void doUpdateJobs(HitachiJobCallbackIF.CallBackType type)
    {
        // Requires a non-null child list. Each job has its own try block, so a failure on one is
        // logged and the rest are still updated.
        for (AbstractJobImpl job : abstractJobImpls)
        {
            try
            {
                if (error == null)
                {
                    job.setRmiResult(rmiResultObject);
                }
                else
                {
                    job.setError(error);
                }

                HitachiJobCallbackIF callback = job.getCallback();

                if (null != callback)
                {
                    callback.jobStateCallback(type);
                }
                else
                {
                    // Children without a callback get the coalesced job's operational status,
                    // percent complete, job state and job status copied on every update except
                    // AFTER_JOB_COMPLETE.
                    if (type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE)
                    {
                        job.getHitachiJobServiceObject().updateElapsedTime();

                        CIM_ConcreteJob concreteJob = job.getJob();

                        concreteJob.setOperationalStatus(this.getJob().getOperationalStatus());
                        concreteJob.setPercentComplete(this.getJob().getPercentComplete());
                        concreteJob.setJobState(this.getJob().getJobState());
                        concreteJob.setJobStatus(this.getJob().getJobStatus());
                        job.getHitachiJobServiceObject().updateJob(concreteJob.getCIMInstance(this.getOwningElement()));
                    }
                }
            }
            catch (Throwable t)
            {
                mLogger.log(Level.WARNING, "Exception in updating job " + job.getJob().getInstanceID() + " doing " + type, t);
            }
        }
    }

    /**
     * Executes the given list of child jobs as one coalesced job.
     * 
     * @param jobList
     *
     * @throws javax.wbem.WBEMException
     */
    protected abstract void executeJob(java.util.List<AbstractJobImpl> jobList) throws WBEMException;

    protected java.util.List<AbstractJobImpl> getAbstractJobImpls()
    {
        return abstractJobImpls;
    }

    /**
     * Get the list of data affected elements as an array of CIMObjectPaths
     * for the HITACHI_AffectedJobElementJob association.
     *
     * @return - an array of data element CIMObjectPaths
     */
    public javax.cim.CIMObjectPath[] getAffectedElements()
    {
        // Returns null until createConcreteJob or setAffectedElements has run.
        if (mLogger.isLoggable(Level.FINE))
        {
            StringBuilder msg = new StringBuilder("getAffectedElements called ");
            
            msg.append("for job ");
            msg.append(this.jobService.getJobID());
        
            msg.append(", affected class names are: ");
            msg.append(java.util.Arrays.toString(this.affectedJobElementClassNames));
            msg.append(", returning ");
            msg.append((affectedElements == null) ? 0 : affectedElements.length);
            msg.append(" ObjectPaths. Elements: ");
            msg.append(java.util.Arrays.toString(affectedElements));
            
            mLogger.fine(msg.toString());
        }
        
        return affectedElements;
    }

    /**
     * Get the class names used for the affected job element association.
     *
     * @return - an array of class names
     */
    public String[] getAffectedJobElementClassName()
    {
        return affectedJobElementClassNames;
    }

    /**
     * Get the class name of the result object associated with the job- not implemented.
     * @return - the class name or null.
     */
    public String getAssociatedJobMethodResultClassName()
    {
        return null;
    }

    /**
     * Get the device serial number of the device that the job will be performed on.
     * @return - returns the device serial number, or null if it has not been set.
     * 
     * @throws javax.wbem.WBEMException
     */
    protected String getDeviceSerialNumber() throws WBEMException
    {
        return deviceSerial;
    }

    @Override
    public HitachiJobService getHitachiJobServiceObject()
    {
        return jobService;
    }

    /**
     * Get the item queue that holds objects used by the transaction.
     * @return the itemQueue
     */
    protected java.util.Queue<?> getItemQueue()
    {
        return itemQueue;
    }

    /**
     * Get the concrete job held by the job service.
     *
     * @return the concrete job, or null if there is no job service.
     */
    @Override
    public CIM_ConcreteJob getJob()
    {
        CIM_ConcreteJob ret = null;
        
        if (null != this.jobService)
        {
            ret = jobService.getJob();
        }
        return ret;
    }

    /**
     * Get the job method result object - not implemented here.
     * @return always null.
     */
    public CIM_MethodResult getMethodResult()
    {
        return null;
    }

    /**
     * Get the owning element CIMObjectPath - this is the owning service
     * given when the concrete job was created.
     *
     * @return the CIMObjectPath describing the owning element.
     */
    public CIMObjectPath getOwningElement()
    {
        return this.owningService;
    }

    /**
     * Get the owning element class name.
     * @return the owning element classname.
     */
    public String getOwningJobElementClassName()
    {
        return "CIM_OwningJobElement";
    }

    /**
     * Get the result object from the execution of the RMI transaction. This field
     * is set by the apply method.
     */
    protected Object getResult() throws WBEMException
    {
        // A stored error takes precedence over any result. A WBEMException is rethrown as is;
        // anything else is wrapped with CIM_ERR_FAILED.
        if (error != null)
        {
            if (error instanceof WBEMException)
            {
                throw (WBEMException) error;
            }
            else
            {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception occurred in back end: " + error, null, error);
            }
        }

        return rmiResultObject;
    }

    protected SanResponse invoke(RMIObjectCache rmiObj, com.elbelio.lanvivan.data.SanData generalParam, SanRequest sanRequest,
                                SanRemote sanRemote) throws WBEMException
    {
        SanResponse responseData = null;
        long lockID = -1;

        try
        {
            // Now call the method
            lockID = rmiObj.keyValueAPI_Lock();
            // Requires a concrete job, since its instance ID is logged here and again after the
            // unlock.
            mLogger.log(Level.FINE, "Job {0} got system lock", this.getJob().getInstanceID());

            // The lock ID reaches the backend in the "AccountInfo" object under "ResourcelockId".
            // The object is created when the parameter lacks it, and a failed creation aborts
            // before the backend call.
            com.elbelio.lanvivan.data.SanObject gp = generalParam.getObj("AccountInfo");

            if (null == gp)
            {
                gp = generalParam.newObj("AccountInfo");

                if (null == gp)
                {
                    throw new WBEMException("Unable to add resource lock ID to parameter");
                }
            }

            gp.putLong("ResourcelockId", lockID);

            responseData = rmiObj.keyValueAPI_Invoke("Coalescable", sanRemote, generalParam, sanRequest, false);
        }
        catch (com.elbelio.lanvivan.rmi.SanRmiException | java.rmi.RemoteException | com.elbelio.lanvivan.data.SanDataException e)
        {
            // The WBEMException carries the innermost cause and its message, not the outer RMI or
            // data exception; a RemoteException caused by X, itself caused by Y, reports Y.
            Throwable t = e;

            while (null != t.getCause())
            {
                t = t.getCause();
            }
            throw new WBEMException(javax.wbem.WBEMException.CIM_ERR_FAILED, t.getMessage(), null, t);
        }
        finally
        {
            if (null != rmiObj)
            {
                try
                {
                    if (-1 != lockID)
                    {
                        this.clearAuditInfo();
                        rmiObj.keyValueAPI_Unlock(lockID);
                        mLogger.log(Level.FINE, "Job {0} released system lock", new Object[]
                        {
                            this.getJob().getInstanceID()
                        });
                    }
                }
                catch (Throwable t)
                {
                    mLogger.log(Level.INFO, "An error occurred during the  RMI unlock call (Informational only): " + t, t);
                }

                // refreshUx(0) runs after every invoke that had an RMI object, whether or not the
                // call succeeded. Its failures are logged and do not change the outcome.
                try
                {
                    rmiObj.refreshUx(0);
                }
                catch (java.rmi.RemoteException | SANRmiException e)
                {
                    // If an error happens here we can ignore it...
                    mLogger.log(Level.SEVERE, "Invoke error calling refreshUx, ignoring", e);
                }
            }
        }

        return responseData;
    }

    /**
     * Mark a child job in the list with an error. The job is also marked as complete,
     * added to the completed jobs and removed from the child list.
     * This may have a higher overhead due to the need to use an iterator's remove method
     * but means that only jobs that have no errors are acted upon.
     *
     * @param iter iterator to child element list
     * @param abstractJobImpl Job to set the error status on
     * @param exceptionMessage error message.
     */
    protected void markAndRemoveChildJobWithError(
            Iterator<AbstractJobImpl> iter,
            AbstractJobImpl abstractJobImpl,
            String exceptionMessage)
    {
        mLogger.severe(exceptionMessage);
        WBEMException we = new WBEMException(exceptionMessage);
        // The child is marked done with the error, then complete, then handed to the completed
        // jobs. iter.remove comes last and needs iter to have just returned abstractJobImpl from
        // next(), since Iterator.remove drops the element last returned.
        abstractJobImpl.getHitachiJobServiceObject().markServerJobDone(we);
        abstractJobImpl.getHitachiJobServiceObject().markServerjobComplete();
        JobQueue.getJobQ().addCompletedJob(abstractJobImpl);
        iter.remove();
    }

    /**
     * Marks this coalescable job and all the children as complete in the job queue.
     */
    protected void markServerJobComplete()
    {
        // BEFORE_JOB_COMPLETE callbacks run before any job is marked complete. AFTER_JOB_COMPLETE
        // runs only after the coalesced job, added first, and every child are in the completed
        // jobs.
        doUpdateJobs(HitachiJobCallbackIF.CallBackType.BEFORE_JOB_COMPLETE);

        jobService.markServerjobComplete();

        JobQueue.getJobQ().addCompletedJob(this);
        for (AbstractJobImpl job : abstractJobImpls)
        {
            job.getHitachiJobServiceObject().markServerjobComplete();
            JobQueue.getJobQ().addCompletedJob(job);
        }

        doUpdateJobs(HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE);
    }

    /**
     * Marks the coalescable job and all children jobs as done and then
     * as complete.
     */
    protected void markServerJobDone()
    {
        // With no error the finishing steps run on a separate daemon thread, so apply returns
        // before the children see AFTER_TRANSACTION or completion, and that thread does not keep
        // the JVM alive. With an error the same steps run on the calling thread before this method
        // returns.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                jobService.markServerJobDone(error);

                doUpdateJobs(HitachiJobCallbackIF.CallBackType.AFTER_TRANSACTION);

                markServerJobComplete();
            }
        };

        // Without an error, update the children jobs on a separate thread.
        if (error == null)
        {
            Thread xthread = new Thread(runnable, "Coalesced job " +
                    ((null == this.getJob()) ? "Unknown" : this.getJob().getInstanceID()));
            xthread.setDaemon(true);
            xthread.start();
        }
        else
        {
            this.jobService.markServerJobDone(error);
            this.doUpdateJobs(HitachiJobCallbackIF.CallBackType.AFTER_TRANSACTION);
            this.markServerJobComplete();
        }
    }

    /**
     * Marks the job as started with a "guess" percent complete of 50.
     * The container job and all coalesced jobs will also be updated.
     *
     */
    protected void markServerJobStarted()
    {
        // apply and apply2 always mark the job started with this fixed 50 percent.
        this.markServerJobStarted(50);
    }

    /**
     * Marks the job as started with the provided percent complete.
     * The container job and all coalesced jobs will also be updated.
     *
     * @param percentComplete the new percent complete amount.
     */
    protected void markServerJobStarted(int percentComplete)
    {
        // The coalesced job is updated before the children receive BEFORE_TRANSACTION.
        jobService.markServerJobStarted(percentComplete);

        doUpdateJobs(HitachiJobCallbackIF.CallBackType.BEFORE_TRANSACTION);
    }

    protected void setAbstractJobImpls(java.util.List<AbstractJobImpl> actionItems)
    {
        this.abstractJobImpls = actionItems;
    }

    /**
     * Set the list of data objects affected by the job.
     * @param affectedElements - CIMObjectPaths of the affected elements.
     */
    protected void setAffectedElements(java.util.List<javax.cim.CIMObjectPath> affectedElements)
    {
        // The list must be non-null. Its elements are copied into a new array, so later changes to
        // the list are not seen.
        this.affectedElements = affectedElements.toArray(new javax.cim.CIMObjectPath[affectedElements.size()]);
    }

    protected void setAuditInfo()
    {
    }

    /**
     * Set the device serial number of the device that the job applies to.
     *
     * @param deviceNumber - the serial number of the device.
     */
    protected void setDeviceSerialNumber(String deviceNumber)
    {
        this.deviceSerial = deviceNumber;
    }

    /**
     * Set the item queue that holds objects used by the transaction.
     * @param theQueue the itemQueue to set
     */
    protected void setItemQueue(java.util.Queue<?> theQueue)
    {
        this.itemQueue = theQueue;
    }

    /**
     * Set the result object from the execution of the RMI transaction. This field
     * is set by the apply method.
     *
     * @param theResult the result of the apply in the RMI interface - a Throwable
     * is stored as the error, anything else as the result.
     */
    protected void setResult(Object theResult)
    {
        // Neither field is cleared here, so once an error is stored, getResult keeps throwing even
        // if a result is set later.
        if (theResult instanceof Throwable)
        {
            error = (Throwable) theResult;
        }
        else
        {
            rmiResultObject = theResult;
        }
    }

    protected void updateChildrenJobPercentComplete(int newPercent)
    {
        for (AbstractJobImpl job : this.abstractJobImpls)
        {
            // Null children and children without a job service are skipped.
            if (null != job && null != job.getHitachiJobServiceObject())
            {
                job.getHitachiJobServiceObject().updateServerJobPercentComplete(newPercent, true);
            }
        }
    }
}
