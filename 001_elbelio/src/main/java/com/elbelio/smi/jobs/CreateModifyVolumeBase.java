/*
 * Shares construction and cache polling among volume-creation jobs. Subclasses describe each
 * volume through CreateVolumeDataBase, whose created device number string and element name drive
 * the checks. verifyVolumeCreated polls the device cache until the volume exists and, when a name
 * was requested, until its nickname matches, then returns the device number.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Base for jobs that create or modify volumes and then wait for them to show
 * up in the cache.
 */
public abstract class CreateModifyVolumeBase extends AbstractJobImpl
{

	/**
	 * Read-only view that a subclass's volume records must offer. getCreatedDNStr is the key the
	 * cache is searched by, and a null getElementName skips the name check.
	 */
	public interface CreateVolumeDataBase
	{

		String getCreatedDNStr();

		String getElementName();

		long getSize();
	}

	protected CreateModifyVolumeBase(String pDeviceSerial, String pMethodName,
			String pUserName, String pIPAddress, CIMObjectPath pOwningSrvc,
			String pAffectedElementClassName, String pOwningJobElementClassName,
			HitachiJobCallbackIF pCallback) throws WBEMException
	{
		super(pDeviceSerial, pMethodName, pUserName, pIPAddress, pOwningSrvc,
				pAffectedElementClassName, pOwningJobElementClassName, pCallback);
	}

	protected CreateModifyVolumeBase(String pDeviceSerial, String pMethodName,
			String pUserName, String pIPAddress, CIMObjectPath pOwningSrvc,
			String[] pAffectedElementClassNames,
			String pOwningJobElementClassName, HitachiJobCallbackIF pCallback)
			throws WBEMException
	{
		super(pDeviceSerial, pMethodName, pUserName, pIPAddress, pOwningSrvc,
				pAffectedElementClassNames, pOwningJobElementClassName,
				pCallback);
	}

	protected DeviceNumber verifyVolumeCreated(CreateVolumeDataBase volData)
			throws WBEMException
	{
		if (null == volData)
		{
			throw new WBEMException(
					"verifyVolumeCreated: Parameter can not be null.");
		}

		RMIObjectMapping device = RMIObjectMapping
				.getRMIObjectMapping(getDeviceSerial());

		// dn is looked up only while it is still null, so once found it is reused on later passes
		// and only the nickname is rechecked.
		DeviceNumber dn = null;
		boolean nickUpdated = false;
		// Each pass sleeps 30 s, including the pass that succeeds. A call therefore waits at least
		// 30 s and at most 21 passes, about 630 s, unless interrupted.
		int retryCount = -1;
		while (nickUpdated == false && retryCount < 20)
		{
			retryCount++;
			if (null == dn)
			{
				dn = DeviceNumber.find(volData.getCreatedDNStr(),
						device.getRMIObject());
			}

			if (null != dn)
			{
				/*
				 * if a name was passed in, make sure it was updated in the
				 * cache
				 */
				if (null != volData.getElementName())
				{
					LDevNickname nick = LDevNickname.find(dn);
					// The nickname match ignores case, so a requested "Vol1" is satisfied by a
					// cached "VOL1".
					if (null != nick
							&& nick.getNickname().equalsIgnoreCase(
									volData.getElementName()))
					{
						nickUpdated = true;

						mLogger.log(Level.INFO, "LDEV nickname updated {0}",
								nick);
					}
				}
				else
				{
					// we want to skip the nickname check
					nickUpdated = true;
				}
			}

			try
			{
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.log(
						Level.FINE,
						"Volume({0}) was{1} created and element name was{2} changed, will retry in {3} seconds",
						new Object[] { volData.getCreatedDNStr(),
								(null == dn ? " not" : ""),
								(!nickUpdated ? " not" : ""),
								Integer.valueOf(30) });

				Thread.sleep(30000L);

			}
			catch (InterruptedException ie)
			{// restore the flag and stop polling
				mLogger.log(Level.FINEST,
						"transaction sleep interrupted - this is OK", ie);
				// Restoring the interrupt flag lets callers see the interrupt; the loop ends early
				// with whatever dn holds at that point.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Only a missing volume is an error; a stale nickname is logged at SEVERE, but the device
		// number is still returned.
		if (null == dn)
		{
			throw new WBEMException("Volume (" + volData
					+ ") was not added to cache");
		}

		// only log if the nick name was not updated
		if (nickUpdated == false)
		{
			mLogger.log(Level.SEVERE, "LDEV nickname was not updated {0}",
					volData);

		}

		return dn;
	}
}
