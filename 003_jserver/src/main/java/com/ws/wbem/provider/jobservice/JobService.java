package com.ws.wbem.provider.jobservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The server's jobs. A provider registers the JobImplementation of each job it starts, then
 * creates, updates and completes the job's instance here; JobServiceProvider serves the instances
 * and the associations the implementations describe until the provider unregisters the job. A
 * provider may make one JobService per job: every instance shares one store, by InstanceID. Each
 * job created raises a CIM_InstCreation, and each change of its state, progress or status a
 * CIM_InstModification, through the server's handle once a provider has one.
 */
public class JobService {

	/** One job: its implementation and its last instance (null until created). */
	static final class Job {
		final JobImplementation mImpl;

		volatile CIMInstance mInstance;

		Job(JobImplementation pImpl) {
			this.mImpl = pImpl;
		}
	}

	private static final Map<String, Job> JOBS = new ConcurrentHashMap<String, Job>();

	private static final String[] WATCHED = { "JobState", "PercentComplete", "OperationalStatus", "JobStatus" };

	public void registerImplementation(String pConcreteJobClass, String pMethodResultClass, JobImplementation pImpl) {
		JOBS.putIfAbsent(pImpl.getJob().getInstanceID(), new Job(pImpl));
	}

	/** Forgets the job: its instance and associations are no longer served. */
	public void unregisterImplementation(String pConcreteJobClass, String pMethodResultClass, JobImplementation pImpl) {
		JOBS.remove(pImpl.getJob().getInstanceID());
	}

	public void createJob(CIMInstance pInstance) throws WBEMException {
		Job job = JOBS.computeIfAbsent(id(pInstance), k -> new Job(null));
		synchronized (job) {
			if (job.mInstance != null)
				throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "Job " + id(pInstance) + " exists");
			job.mInstance = pInstance;
		}
		deliver("CIM_InstCreation", pInstance, null);
	}

	public void updateJob(CIMInstance pInstance) throws WBEMException {
		Job job = JOBS.get(id(pInstance));
		if (job == null || job.mInstance == null)
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No job " + id(pInstance));
		CIMInstance previous;
		synchronized (job) {
			previous = job.mInstance;
			job.mInstance = pInstance;
		}
		for (String name : WATCHED) {
			if (!Objects.deepEquals(previous.getPropertyValue(name), pInstance.getPropertyValue(name))) {
				deliver("CIM_InstModification", pInstance, previous);
				break;
			}
		}
	}

	/** The job's final instance; it stays served until unregistered. */
	public void completeJob(CIMInstance pInstance) throws WBEMException {
		updateJob(pInstance);
	}

	private static String id(CIMInstance pInstance) throws WBEMException {
		Object id = pInstance.getPropertyValue("InstanceID");
		if (id == null)
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "A job needs an InstanceID");
		return id.toString();
	}

	private static void deliver(String pIndicationClass, CIMInstance pSource, CIMInstance pPrevious) {
		ProviderHandle handle = JobServiceProvider.handle();
		if (handle == null)
			return;
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(Arrays.asList(
				new CIMProperty<CIMDateTime>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute()),
				new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, pSource)));
		if (pPrevious != null)
			props.add(new CIMProperty<CIMInstance>("PreviousInstance", CIMDataType.OBJECT_T, pPrevious));
		handle.deliverEvent(new CIMInstance(new CIMObjectPath(null, null, null,
				pSource.getObjectPath().getNamespace(), pIndicationClass, null),
				props.toArray(new CIMProperty<?>[props.size()])), null);
	}

	/** The jobs created and not unregistered. */
	static List<Job> jobs() {
		List<Job> ret = new ArrayList<Job>();
		for (Job job : JOBS.values())
			if (job.mInstance != null)
				ret.add(job);
		return ret;
	}
}
