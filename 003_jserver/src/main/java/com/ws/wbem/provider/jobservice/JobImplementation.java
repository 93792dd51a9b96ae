package com.ws.wbem.provider.jobservice;

import javax.cim.CIMObjectPath;

/**
 * What a provider tells the job service about one of its jobs (see JobService): the job itself, the
 * elements it affects and the element that owns it, with the association classes that join them to
 * the job.
 */
public interface JobImplementation {

	CIM_ConcreteJob getJob();

	/** The elements the job affects; null or empty while it affects none. */
	CIMObjectPath[] getAffectedElements();

	/**
	 * The association classes joining the job to its affected elements; with several, an element goes
	 * with the class whose AffectedElement reference it fits.
	 */
	String[] getAffectedJobElementClassName();

	String getAssociatedJobMethodResultClassName();

	CIM_MethodResult getMethodResult();

	CIMObjectPath getOwningElement();

	String getOwningJobElementClassName();
}
