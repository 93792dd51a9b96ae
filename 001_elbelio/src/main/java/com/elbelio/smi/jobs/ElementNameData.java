package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.AbstractNickName;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;

/**
 * A name to give an LDEV or a pool: what SetResourceNameHelper sends to the array (the element's
 * number is the LDEV's DN, LDKC * 65536 + CU * 256 + LDEV, or the pool ID), and the check that the
 * array's nickname of the element has become the name.
 */
class ElementNameData {

	private final String elementID;
	private final String serialNumber;
	private final SetResourceNameHelper.ResourceType type;
	private final String elementName;

	ElementNameData(String id, String serialNumber, SetResourceNameHelper.ResourceType type, String elementName) {
		this.elementID = id;
		this.serialNumber = serialNumber;
		this.type = type;
		this.elementName = elementName;
	}

	ElementNameData(BaseDeviceNumber dn, String elementName) {
		this(dn.getDNAsString(), dn.getSerialNumber(), SetResourceNameHelper.ResourceType.LDEV, elementName);
	}

	ElementNameData(ThinPool tp, String elementName) {
		this(Short.toString(tp.getPoolID()), tp.getSerialNumber(), SetResourceNameHelper.ResourceType.POOL, elementName);
	}

	String getElementName() {
		return elementName;
	}

	int getElementType() {
		return type.getValue();
	}

	int getElementID() {
		return Integer.parseInt(elementID);
	}

	/**
	 * Rethrows the job's transaction error, then waits, like the jobs' other cache checks, until the
	 * element's nickname is the name (compared ignoring case). The array answers no per-name result a
	 * job can read, so the entry idx of the name in the request is not looked at. A null or empty
	 * name leaves nothing to wait for.
	 */
	void processResult(AbstractJobImpl job, int idx) throws WBEMException {
		job.getRMIResult();
		if (null == elementName || elementName.isEmpty()) {
			return;
		}
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
		for (int retry = 0;; retry++) {
			final AbstractNickName nick = (SetResourceNameHelper.ResourceType.LDEV == type)
					? LDevNickname.find(rmiObj, elementID) : PoolNickname.find(rmiObj, Short.parseShort(elementID));
			if (null != nick && elementName.equalsIgnoreCase(nick.getNickname())) {
				return;
			}
			if (retry >= AbstractJobImpl.maxRetries) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Job " + job.getJobID() + ": " + this
						+ " was not set in the allowed time");
			}
			job.getHitachiJobServiceObject().updateElapsedTime();
			try {
				Thread.sleep(AbstractJobImpl.waitMillisBetweenCacheChecks);
			} catch (InterruptedException ie) {
				AbstractJobImpl.mLogger.log(Level.FINEST, "name check sleep interrupted - this is OK", ie);
			}
		}
	}

	/**
	 * Sets the names in one transaction of the coalesced job (apply2, without marking its jobs).
	 */
	static void changeElementNames(Coalescable job, List<Robj_interface_RJiResourceName> names) throws WBEMException {
		if (names.isEmpty()) {
			return;
		}
		final SetResourceNameHelper helper = new SetResourceNameHelper(
				RMIObjectMapping.getRMIObjectMapping(job.getDeviceSerialNumber()).getRMIObject());
		final Queue<Robj_interface_RJiSetResourceName_IN> q = new LinkedList<Robj_interface_RJiSetResourceName_IN>();
		q.offer(helper.getRMISetResourceInput(names));
		job.setItemQueue(q);
		job.apply2(false);
	}

	@Override
	public String toString() {
		return "ElementNameData [" + type + " " + elementID + " on " + serialNumber + ", name=" + elementName + "]";
	}
}
