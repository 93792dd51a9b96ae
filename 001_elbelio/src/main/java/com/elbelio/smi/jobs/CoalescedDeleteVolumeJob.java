/*
 * Deletes several volumes on one storage array through a single key/value request by merging the
 * child delete jobs of a coalesced job. executeJob builds the concrete job from the children and
 * opens one "MNTdeleteLdevs" request when it meets the first DeleteVolume child. It then adds an
 * Ldevs entry for each child whose parity group is found and removes every other child with an
 * error. The request is invoked once at the end and the server job is marked done. Progress is
 * reported at fixed points: 25/10 before the loop, then 66/50 after it.
 */
package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class CoalescedDeleteVolumeJob extends Coalescable {

    @Override
    protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException {
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();

        mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());

        markServerJobStarted(0);
        List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(abstractItems.size());

        try {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
            RMIObjectCache rmiObj = device.getRMIObject();

            SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
            SanData generalParam = null;
            SanRequest sanRequest = null;
            SanList ldevs = null;

            // An explicit iterator is used so that markAndRemoveChildJobWithError can remove the
            // current child through it while the loop runs.
            Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();

            getHitachiJobServiceObject().updateServerJobPercentComplete(25, true);
            updateChildrenJobPercentComplete(10);

            while (iter.hasNext()) {
                AbstractJobImpl childJob = iter.next();

                if (!(childJob instanceof DeleteVolume)) {
                    String msg = "AbstractJob should contain  a DeleteVolume instance but it contains a " + childJob.getClass().getSimpleName();
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                    continue ;
                }

                // The request is created lazily from the first DeleteVolume child and uses that
                // child's client IP. Later children only append to the same Ldevs list, and if no
                // child qualifies, generalParam and sanRequest stay null.
                if (null == sanRequest) {
                    generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, childJob.getClientIP());
                    sanRequest = sanRemote.newRequest(generalParam, "MNTdeleteLdevs");
                    ldevs = sanRequest.newList("Ldevs");

                    // A null list would otherwise surface later as a NullPointerException at
                    // addObj, outside the catch below.
                    if (null == ldevs) throw new SanDataException("SanRequest.newList failed");
                }

                DeviceNumber dn = (DeviceNumber)childJob.getActionItem();

                ChassisArrayGroup cag = ChassisArrayGroup.find(rmiObj, dn.getFb4(), dn.getPg(), false);
                if(null != cag) {
                    SanObject ldev = ldevs.addObj();
                    // Id is the three-part device number [ldkc, cu, ldev]. ParityGroupId comes
                    // from the found group as [fb4, pg], not from the device number itself.
                    ldev.putIntArray("Id", new int[]{dn.getLdkc(), dn.getCu(), dn.getLdev()});
                    ldev.putIntArray("ParityGroupId", new int[]{cag.getFb4(), cag.getPg()});
                    // Only children whose parity group was found are sent and reported as
                    // affected elements.
                    affectedElements.add(childJob.getJob().getCIMObjectPath(childJob.getOwningElement()));
                }

                else {
                    String msg = String.format("Unable to find PG for dn %s", dn);
                    mLogger.log(Level.SEVERE, "{0}, skipping deletion", msg);
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                }
            }

            getHitachiJobServiceObject().updateServerJobPercentComplete(66, true);
            updateChildrenJobPercentComplete(50);
            // Only the children that were added to the request are recorded, so rejected children
            // never appear as affected elements.
            setAffectedElements(affectedElements);

            SanResponse response = invoke(rmiObj, generalParam, sanRequest, sanRemote);

            // A nonzero error code is reported with MessageId read as two ints and printed as
            // "first-second".
            if (0 != response.errorCode()) {
                int[] message = response.getIntArray("MessageId");

                String msg = String.format("Deleting LDEVs failed with code %d, message %d-%d",
                                           response.errorCode(), message[0], message[1]);
                throw new WBEMException(msg);
            }

            markServerJobDone();
        }
        catch (NotBoundException | SanDataException | SanRmiException | RemoteException e) {
            // The cause chain is walked to its innermost throwable so the WBEMException carries
            // the root failure rather than a wrapper.
            Throwable t = e;
            while (null != t.getCause()) {
                t = t.getCause();
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t);
        }
    }
}
