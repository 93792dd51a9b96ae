/*
 * Keeps one job's class name, InstanceID and a map of CIM properties keyed by name, so each setter
 * replaces a property in place. getCIMInstance builds an instance whose first property is the
 * InstanceID key, followed by the stored properties in the order they were first set. Both the
 * path and the instance copy scheme, host, port and namespace from the caller's path and ignore
 * its class name and keys. All map access goes through the synchronized set, get and
 * getCIMInstance, so a snapshot never sees a map that another thread is halfway through changing.
 */
package com.ws.wbem.provider.jobservice;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

/**
 * The model of one job: its class (CIM_ConcreteJob or a subclass), its InstanceID and the
 * properties set on it, in the order they were first set. The instance and path it gives take only
 * the scheme, host, port and namespace of the path they are asked for.
 */
public class CIM_ConcreteJob {

	/** The states of a job (JobState). */
	public enum JobState {
		/**
		 * Each constant carries its CIM JobState number, 2 through 12, and getValue returns it as
		 * an UnsignedInteger16.
		 */
		New(2), Starting(3), Running(4), Suspended(5), ShuttingDown(6), Completed(7), Terminated(8), Killed(9),
		Exception(10), Service(11), QueryPending(12);

		private final UnsignedInteger16 mValue;

		JobState(int pValue) {
			this.mValue = new UnsignedInteger16(pValue);
		}

		public UnsignedInteger16 getValue() {
			return this.mValue;
		}

		/** The state of the value, or null. */
		public static JobState valueOf(UnsignedInteger16 pValue) {
			// Linear search over all constants by equals, so a number outside 2 to 12, such as 13,
			// gives null.
			for (JobState s : values())
				if (s.mValue.equals(pValue))
					return s;
			return null;
		}
	}

	// OperationalStatus values of a job
	public static final UnsignedInteger16 OPSTATUS_OK = new UnsignedInteger16(2);
	public static final UnsignedInteger16 OPSTATUS_ERROR = new UnsignedInteger16(6);
	public static final UnsignedInteger16 OPSTATUS_DORMANT = new UnsignedInteger16(15);
	public static final UnsignedInteger16 OPSTATUS_COMPLETED = new UnsignedInteger16(17);

	private final String mClassName;

	private final String mInstanceID;

	/**
	 * A LinkedHashMap keeps insertion order; putting an existing key again keeps its original
	 * position, so updates never reorder the instance's properties.
	 */
	private final Map<String, CIMProperty<?>> mProperties = new LinkedHashMap<String, CIMProperty<?>>();

	public CIM_ConcreteJob(String pClassName, String pInstanceID) {
		this.mClassName = pClassName;
		this.mInstanceID = pInstanceID;
	}

	public String getInstanceID() {
		return this.mInstanceID;
	}

	/** The job's path: the class name and InstanceID of the job, the rest from pPath. */
	public CIMObjectPath getCIMObjectPath(CIMObjectPath pPath) {
		// key() builds a fresh InstanceID key property on each call, so the path never shares a
		// property object with an instance.
		return new CIMObjectPath(pPath.getScheme(), pPath.getHost(), pPath.getPort(), pPath.getNamespace(),
				this.mClassName, new CIMProperty<?>[] { key() });
	}

	/** The job's instance at getCIMObjectPath(pPath), with InstanceID and every property set. */
	public synchronized CIMInstance getCIMInstance(CIMObjectPath pPath) {
		// One slot larger than the map because slot 0 holds the InstanceID key; for example, three
		// set properties give an array of four.
		CIMProperty<?>[] props = new CIMProperty<?>[this.mProperties.size() + 1];
		props[0] = key();
		int i = 1;
		for (CIMProperty<?> p : this.mProperties.values())
			props[i++] = p;
		return new CIMInstance(getCIMObjectPath(pPath), props);
	}

	private CIMProperty<String> key() {
		// The last argument marks InstanceID as the key property, which the path needs to identify
		// the job.
		return new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, this.mInstanceID, true);
	}

	private synchronized void set(String pName, CIMDataType pType, Object pValue) {
		// A null value still stores an entry, so the property stays in the instance with a null
		// value instead of being removed; setJobState(null) keeps JobState present.
		this.mProperties.put(pName, new CIMProperty<Object>(pName, pType, pValue));
	}

	private synchronized Object get(String pName) {
		CIMProperty<?> p = this.mProperties.get(pName);
		// An unset property and a property set to null both read as null here.
		return p == null ? null : p.getValue();
	}

	public JobState getJobState() {
		// The cast holds because JobState is only stored by setJobState; a null value reaches
		// valueOf and gives null.
		return JobState.valueOf((UnsignedInteger16) get("JobState"));
	}

	public void setJobState(JobState pState) {
		set("JobState", CIMDataType.UINT16_T, pState == null ? null : pState.getValue());
	}

	public UnsignedInteger16[] getOperationalStatus() {
		return (UnsignedInteger16[]) get("OperationalStatus");
	}

	public void setOperationalStatus(UnsignedInteger16[] pStatus) {
		set("OperationalStatus", CIMDataType.UINT16_ARRAY_T, pStatus);
	}

	public String getJobStatus() {
		return (String) get("JobStatus");
	}

	public void setJobStatus(String pStatus) {
		set("JobStatus", CIMDataType.STRING_T, pStatus);
	}

	public UnsignedInteger16 getPercentComplete() {
		return (UnsignedInteger16) get("PercentComplete");
	}

	public void setPercentComplete(UnsignedInteger16 pPercent) {
		set("PercentComplete", CIMDataType.UINT16_T, pPercent);
	}

	public CIMDateTime getTimeBeforeRemoval() {
		return (CIMDateTime) get("TimeBeforeRemoval");
	}

	public void setTimeBeforeRemoval(CIMDateTime pInterval) {
		set("TimeBeforeRemoval", CIMDataType.DATETIME_T, pInterval);
	}

	public void setName(String pName) {
		set("Name", CIMDataType.STRING_T, pName);
	}

	public void setCaption(String pCaption) {
		set("Caption", CIMDataType.STRING_T, pCaption);
	}

	public void setElementName(String pName) {
		set("ElementName", CIMDataType.STRING_T, pName);
	}

	public void setDescription(String pDescription) {
		set("Description", CIMDataType.STRING_T, pDescription);
	}

	public void setOwner(String pOwner) {
		set("Owner", CIMDataType.STRING_T, pOwner);
	}

	public void setTimeSubmitted(CIMDateTime pTime) {
		set("TimeSubmitted", CIMDataType.DATETIME_T, pTime);
	}

	public void setStartTime(CIMDateTime pTime) {
		set("StartTime", CIMDataType.DATETIME_T, pTime);
	}

	public void setElapsedTime(CIMDateTime pInterval) {
		set("ElapsedTime", CIMDataType.DATETIME_T, pInterval);
	}

	public void setJobRunTimes(UnsignedInteger32 pTimes) {
		set("JobRunTimes", CIMDataType.UINT32_T, pTimes);
	}

	public void setDeleteOnCompletion(boolean pDelete) {
		set("DeleteOnCompletion", CIMDataType.BOOLEAN_T, Boolean.valueOf(pDelete));
	}

	public void setHealthState(UnsignedInteger16 pState) {
		set("HealthState", CIMDataType.UINT16_T, pState);
	}

	public void setErrorCode(UnsignedInteger16 pCode) {
		set("ErrorCode", CIMDataType.UINT16_T, pCode);
	}

	public void setErrorDescription(String pDescription) {
		set("ErrorDescription", CIMDataType.STRING_T, pDescription);
	}
}
