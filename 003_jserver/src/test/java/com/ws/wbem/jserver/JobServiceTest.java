/*
 * Registers a JobImplementation with a JobService, then checks through the in-process TestServer
 * that the job, its state and its owning and affected-element associations are served, and that
 * they vanish after unregistration. job wraps a fresh CIM_ConcreteJob with MANAGER as owner and
 * the given affected elements and association classes. names pulls one property out of each
 * instance so the assertions stay compact.
 */
package com.ws.wbem.jserver;

import static com.ws.wbem.jserver.TestServer.AUTH;
import static com.ws.wbem.jserver.TestServer.key;
import static com.ws.wbem.jserver.TestServer.list;
import static com.ws.wbem.jserver.TestServer.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.CIM_MethodResult;
import com.ws.wbem.provider.jobservice.JobImplementation;
import com.ws.wbem.provider.jobservice.JobService;

import java.util.List;
import java.util.stream.Collectors;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

/** Jobs of the job service, served by its provider over the shipped CIM_ConcreteJob and job associations. */
class JobServiceTest {

	/**
	 * Keys of the object manager that owns every test job; the second test also lists it as an
	 * affected element.
	 */
	private static final CIMObjectPath MANAGER = path("WS_ObjectManager", key("SystemCreationClassName",
			"WS_WBEMServerSystem"), key("SystemName", "unknown"), key("CreationClassName", "WS_ObjectManager"),
			key("Name", "J WBEM Server"));

	/**
	 * Affected element in both tests; its InstanceID, WS:admin, is what the first test's
	 * association query returns.
	 */
	private static final CIMObjectPath IDENTITY = path("CIM_Identity", key("InstanceID", "WS:admin"));

	/**
	 * pAffectedClasses and pAffected are returned as given. The second test lists them in crossed
	 * order and expects each element to pair with the class it fits.
	 */
	private static JobImplementation job(String pId, String[] pAffectedClasses, CIMObjectPath... pAffected) {
		CIM_ConcreteJob job = new CIM_ConcreteJob("CIM_ConcreteJob", pId);
		return new JobImplementation() {
			public CIM_ConcreteJob getJob() { return job; }
			public CIMObjectPath[] getAffectedElements() { return pAffected; }
			public String[] getAffectedJobElementClassName() { return pAffectedClasses; }
			public String getAssociatedJobMethodResultClassName() { return null; }
			public CIM_MethodResult getMethodResult() { return null; }
			public CIMObjectPath getOwningElement() { return MANAGER; }
			public String getOwningJobElementClassName() { return "CIM_OwningJobElement"; }
		};
	}

	private static List<Object> names(List<CIMInstance> pInstances, String pProperty) {
		return pInstances.stream().map(ci -> ci.getPropertyValue(pProperty)).collect(Collectors.toList());
	}

	@Test
	void aJobIsServedWithItsAssociationsUntilUnregistered() throws Exception {
		WBEMServer server = TestServer.get();
		JobImplementation impl = job("job-1", new String[] { "CIM_AffectedJobElement" }, IDENTITY);
		CIM_ConcreteJob job = impl.getJob();
		JobService service = new JobService();
		service.registerImplementation("CIM_ConcreteJob", null, impl);
		job.setJobState(CIM_ConcreteJob.JobState.New);
		service.createJob(job.getCIMInstance(path("")));
		CIMObjectPath jobPath = job.getCIMObjectPath(path(""));
		// The JobState set before createJob is what the server reports.
		assertEquals(CIM_ConcreteJob.JobState.New.getValue(), server.getInstance(jobPath, null, AUTH).getPropertyValue("JobState"));

		job.setJobState(CIM_ConcreteJob.JobState.Completed);
		job.setPercentComplete(new UnsignedInteger16(100));
		// The test expects a second, separate JobService to update the same served job.
		new JobService().completeJob(job.getCIMInstance(path("")));
		assertEquals(List.of(new UnsignedInteger16(100)),
				names(list(server.enumerateInstances(path("CIM_Job"), true, null, AUTH)), "PercentComplete"));

		// Follows CIM_AffectedJobElement from the job, in the AffectingElement role, to IDENTITY,
		// in the AffectedElement role.
		assertEquals(List.of("WS:admin"), names(list(server.associatorInstances(jobPath, "CIM_AffectedJobElement",
				null, "AffectingElement", "AffectedElement", null, AUTH)), "InstanceID"));
		// Starting from the manager and keeping only CIM_ConcreteJob results, the owning
		// association leads to job-1.
		assertEquals(List.of("job-1"), names(list(server.associatorInstances(MANAGER, null, "CIM_ConcreteJob",
				null, null, null, AUTH)), "InstanceID"));
		// The reverse direction: each reference from IDENTITY holds the job path in
		// AffectingElement, compared here by InstanceID.
		assertEquals(List.of(jobPath.getKeyValue("InstanceID")), list(server.referenceInstances(IDENTITY,
				"CIM_AffectedJobElement", "AffectedElement", null, AUTH)).stream()
				.map(ci -> ((CIMObjectPath) ci.getPropertyValue("AffectingElement")).getKeyValue("InstanceID"))
				.collect(Collectors.toList()));

		// After unregistering, reads of the job fail with CIM_ERR_NOT_FOUND and the manager has no
		// owning-job associators left.
		service.unregisterImplementation("CIM_ConcreteJob", null, impl);
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND,
				assertThrows(WBEMException.class, () -> server.getInstance(jobPath, null, AUTH)).getID());
		assertEquals(List.of(), list(server.associatorInstances(MANAGER, "CIM_OwningJobElement", null, null, null,
				null, AUTH)));
	}

	@Test
	void eachAffectedElementGoesWithTheAssociationClassItFits() throws Exception {
		WBEMServer server = TestServer.get();
		// The classes are listed object manager first, while the elements are listed identity
		// first.
		JobImplementation impl = job("job-2", new String[] { "WS_TestAffectedObjectManager", "WS_TestAffectedIdentity" },
				IDENTITY, MANAGER);
		JobService service = new JobService();
		service.registerImplementation("CIM_ConcreteJob", null, impl);
		service.createJob(impl.getJob().getCIMInstance(path("")));
		try {
			// IDENTITY is referenced only by a WS_TestAffectedIdentity instance.
			assertEquals(List.of("WS_TestAffectedIdentity"), list(server.referenceInstances(IDENTITY, null, null, null,
					AUTH)).stream().map(CIMInstance::getClassName).collect(Collectors.toList()));
			// The job reaches MANAGER through WS_TestAffectedObjectManager.
			assertEquals(List.of(MANAGER.getKeyValue("Name")), names(list(server.associatorInstances(
					impl.getJob().getCIMObjectPath(path("")), "WS_TestAffectedObjectManager", null, null, null,
					null, AUTH)), "Name"));
		} finally {
			// Unregistered in finally so that job-2 is not left served after a failed assertion.
			service.unregisterImplementation("CIM_ConcreteJob", null, impl);
		}
	}
}
