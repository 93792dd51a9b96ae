package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;

/**
 * Sets the names of all coalesced volume-label children with one RMI call.
 */
public class CoalescedCreateVolumeLabelJob extends Coalescable {

	// javadoc in base class
	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException {
		setAbstractJobImpls(abstractItems);

		createConcreteJobFromAbstractJobs();

		mLogger.log(Level.INFO,"CoalescedJob {0} starting", getJob().getInstanceID());

		markServerJobStarted(0);

		Robj_interface_RJiSetResourceName_IN rmiActions =
			getSetResourceNameArray();

		// Using a linked list as a Queue as a "generic" approach for processing
		// all these <code>Coalescable.execute</code>'s.
		Queue<Robj_interface_RJiSetResourceName_IN> q =
			new LinkedList<Robj_interface_RJiSetResourceName_IN>();
		// The queue holds exactly one entry, the combined request built above, which apply2 then
		// processes.
		q.offer(rmiActions);
		setItemQueue(q);
		apply2();
	}

	/**
	 * Get the resource RMI objects for the volumes that need the names set.
	 *
	 * <p>This is a single RMI call that has all the volume resource names.
	 *
	 * @return the RMI input holding all the resource names
	 * @throws WBEMException
	 */
	private Robj_interface_RJiSetResourceName_IN getSetResourceNameArray() throws WBEMException {
		try {

			// Get a concrete RMI object for this device.
			RMIObjectCache rmiObj =
				RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();

			SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);

			// Get all the volume labels we must set
			int numChildren = getAbstractJobImpls().size();
			List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(numChildren);
			// There is one slot per child. x advances only for accepted children, so each accepted
			// child's result index equals its position in this array.
			Robj_interface_RJiResourceName[] resourceNames = new Robj_interface_RJiResourceName[numChildren];
			int x = 0;
			for (Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator(); iter.hasNext();) {
				AbstractJobImpl childJob = iter.next();
				if (! (childJob instanceof CreateModifyVolumeLabel) ) {
					String msg = "Expected all elements of the list to contain " +
						"instances of CreateVolumeLabel, however this instance was a "+
						childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}
				// The result index links the child to its entry in the single RMI call's results.
				childJob.setResultIndex(x);
				ElementNameData ld = (ElementNameData) childJob.getActionItem();
				Robj_interface_RJiResourceName resourceName =
					helper.getResourceNameRMIobject(ld);
				resourceNames[x] = resourceName;
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
				x++;
			}
			setAffectedElements(affectedElements);
			return helper.getRMISetResourceInput(resourceNames);

		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred building RMI Objects: "+t, null, t);
		}
	}

}
