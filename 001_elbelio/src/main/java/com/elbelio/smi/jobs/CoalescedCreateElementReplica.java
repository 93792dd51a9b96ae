/*
 * Creates snapshot or cascaded replicas for a batch of child replica jobs on one storage device by
 * driving a two-step backend protocol: first one request pairs every primary volume with a chosen
 * secondary volume, then, after the pairs reach the wanted status, a second request splits them.
 * executeJob picks the flow from the replica type of the first child, and the set, split and
 * validate helpers share the child list, the typeOfOperation field and a hash of secondary volumes
 * keyed by child job instance ID. Children that fail a step are marked and removed from the shared
 * list, so later steps only see survivors. Names for the new secondary volumes are gathered during
 * validation and applied last.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.common.SnapshotRestriction;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.elbelio.smi.common.keyvalueapis.MRCFreadSnapshotRootLdevInfo;
import com.elbelio.smi.common.keyvalueapis.MRCFreadTiPairOfSecondaryVolumes;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail2;
import lanvivan.common.Robj_interface_MRCFsetQSPairDetail3;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo2_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo2_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain2;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

/**
 * Runs several CreateElementReplica children as one coalesced backend job; every helper below
 * expects typeOfOperation and the child list set by executeJob before it is called.
 */
public class CoalescedCreateElementReplica extends Coalescable {

	/**
	 * Copied from the first CreateElementReplica child seen while building the set-pair request,
	 * then passed to the backend read requests in getDPVolume; it stays null until that happens.
	 */
	private String clientIP;

	/**
	 * Set once per run in executeJob from the first child; it chooses the volume type to list, the
	 * secondary-volume search, the cascade and clone flags and the status checks used while
	 * validating.
	 */
	private CreateElementReplica.TypeOfReplica typeOfOperation;

    /**
     * Shared by every instance; null means the restricted-volume string has not been loaded yet or
     * the backend returned null for it, and getSnapshotVolume checks candidates against it.
     */
    private static List<SnapshotRestriction> usableSVols = null;

    /**
     * Shared by every instance, loaded the same way as usableSVols; setPoolID checks every
     * candidate pool ID against it.
     */
    private static List<SnapshotRestriction> usableSnapshotPools = null;

    /**
     * Minimum gap in milliseconds (10000 = 10 s) between verbose status logs in the polling loops;
     * between those points logInfo is false.
     */
    final long LOG_WAIT_TIME = 10000;

    /**
     * Exclusive upper bound for mirror unit numbers, so getMUNumber only hands out values 0 to
     * 1023.
     */
    private static final short maxMU = 1024;

	/**
	 * The list of element names.
	 */
	final List<Robj_interface_RJiResourceName>elementNames;

	/**
	 * Holds the primary, secondary, mirror unit and pool ID of a pair whose status has been
	 * accepted, so the split request or the naming step can be built later without asking the
	 * backend again.
	 */
	private class PairVals {
		DeviceNumber mDNPVol;
		DeviceNumber mDNSVol;
		short mMUNum;
		short mPoolID;

		public PairVals(DeviceNumber pDNPVol, DeviceNumber pDNSVol, short pMUNum, short pPoolID) {
			this.mDNPVol = pDNPVol;
			this.mDNSVol = pDNSVol;
			this.mMUNum = pMUNum;
			this.mPoolID = pPoolID;
		}

		public DeviceNumber getDNPVol() {
			return mDNPVol;
		}

		public DeviceNumber getDNSVol() {
			return mDNSVol;
		}

		public short getMUNum() {
			return mMUNum;
		}

		public short getPoolID() {
			return mPoolID;
		}
	};

	/**
	 * Creates the coalesced job and loads the snapshot restriction data if it is not loaded yet.
	 * @param serialNumber - the serial number of the device
	 */
	protected CoalescedCreateElementReplica(String serialNumber) {
		super(serialNumber);
		// Either list being null triggers a load; getRestrictionData only fills the lists that are
		// still null, so one already loaded is not fetched again.
		if(null == usableSnapshotPools || null == usableSVols) {
			getRestrictionData();
		}
		// Filled by validateSplitPairs with one resource name per successful child and read by
		// changeSVolNames at the end of executeJob.
		elementNames = new ArrayList<Robj_interface_RJiResourceName>();
	}

	/**
	 * Changes the names of the newly created replicas.
	 * @throws WBEMException
	 */
	private void changeSVolNames() throws WBEMException {
		mLogger.log(Level.INFO, "Job {0} is now setting the replica name(s).", getJob().getInstanceID());

		try {
			// Runs after validateSplitPairs, so only children that survived every step have an
			// entry in elementNames.
			ElementNameData.changeElementNames(this, elementNames);

		} catch(Throwable e) {
			// Any failure, checked or not, is caught and only logged with its deepest cause, so a
			// naming problem never fails a job whose replicas were already created.
			Throwable t = e;
			while(null != t.getCause()) {
				t = t.getCause();
			}
			mLogger.log(Level.WARNING, "Job " + getJob().getInstanceID() + " Naming newly created replica(s) failed", t);

		}
	}

    /**
     * Returns true only when the backend reported no snapshot info at all, and then clears
     * sVolList so the caller's loop ends. Entries with status 0, 0x201, 0x220 or 0x230 stay in the
     * list and keep the caller polling; any other status fails that child and drops its volume.
     * This method adds nothing to pairValsHash.
     */
    private boolean checkStatus4FastClone(List<SnapshotInfo2> snapshotInfos, Map<String, PairVals> pairValsHash, List<DeviceNumber> sVolList,
    		Map<String, Integer> childJobBySVolHash, Map<Integer, String> badJobHash, boolean logInfo) {
    	boolean ret = true;
    	if(!snapshotInfos.isEmpty()) {
        	ret = false;
            for (SnapshotInfo2 snapshot : snapshotInfos) {
                int status = snapshot.getPairStatus();

                // These four values count as still in progress; for example status 0x230 (560)
                // leaves the volume in sVolList and the result false.
                if(0 == status || 0x201 == status || 0x220 == status || 0x230 == status) {
                	continue;
                }
                String sVolDNNumber = snapshot.getSVol().getDNAsString();
                String errorMsg = "The pair status value on sVol (DN ID:"+snapshot.getPVolDNString()+
                        ") is 0x"+Integer.toHexString(snapshot.getPairStatus());
                // badJobHash is keyed by the child job's hashCode, looked up through the secondary
                // volume's DN string, so the caller can match it back to a child when removing
                // failures.
                badJobHash.put(childJobBySVolHash.get(sVolDNNumber), errorMsg);
                sVolList.remove(snapshot.getSVol());
            }
    	} else {
    	       // An empty answer is treated as the end of the wait, and clearing the list makes
    	       // the caller's sVolList.isEmpty() check end its loop.
    	       mLogger.log(Level.INFO, "Job {0}: checkStatus4FastClone: No elements in snapshotInfos list, status update complete", new Object[]{this.getJob().getInstanceID()});
               sVolList.clear();
    	}
    	return ret;
    }

    /**
     * Accepts status 560 (0x230) as done and records its PairVals; 544 (0x220) keeps waiting and
     * any other value fails that child. The result is true only when no entry is still at 0x220.
     */
    private boolean checkStatus4NormalOrSnap2Snap(List<SnapshotInfo2> snapshotInfos, Map<String, PairVals> pairValsHash, List<DeviceNumber> sVolList,
    		Map<String, Integer> childJobBySVolHash, Map<Integer, String> badJobHash, boolean logInfo) {
    	boolean ret = true;
    	// Fewer rows than volumes means some volume has no status yet, so the caller polls again
    	// without touching any list.
    	if(snapshotInfos.size() < sVolList.size()) {
    		return false;  //If not all the svols are even in the list of returned data then we are definitely not done.
    	}
        for (SnapshotInfo2 snapshotInfo : snapshotInfos) {

        	DeviceNumber pVol = snapshotInfo.getPVol();
            DeviceNumber sVol = snapshotInfo.getSVol();
            String sVolDNNumber = sVol.getDNAsString();
            if (logInfo) {
                mLogger.info("Job "+this.getJob().getInstanceID()+": " +
                        "validateSplitPairs: pair status " +
                        "of sVol \"" + sVolDNNumber + "\" is " +
                        Integer.toHexString(snapshotInfo.getPairStatus()));
            }
            // 560 is 0x230 in decimal; the mirror unit reported by the backend is kept for the
            // naming step, while the pool ID is stored as 0.
            if (snapshotInfo.getPairStatus() == 560) {
                mLogger.log(Level.INFO, "Job {0}: The status of sVol (DN ID: {1}) is now {2}.",
                        new Object[]{this.getJob().getInstanceID(), sVolDNNumber, Integer.toHexString(560)});
                PairVals pairVals = new PairVals(pVol, sVol, (short)snapshotInfo.getMirrorUnit(), (short)0);// poolID will be set later
                pairValsHash.put(sVolDNNumber, pairVals);
                // remove the completed DeviceNumber from the processing list
                sVolList.remove(sVol);
           } else if (snapshotInfo.getPairStatus() != 544) {
               // A rejected volume is removed from sVolList so the next poll no longer asks for
               // it, and the child is failed later from badJobHash.
               String errorMsg = "The pair status value on the getQSPairLdev " +
                       "for sVol (DN ID:" + sVolDNNumber + ") should be either " +
                       "0x230 or 0x220 but it is = " +
                       Integer.toHexString(snapshotInfo.getPairStatus());
               badJobHash.put(childJobBySVolHash.get(sVolDNNumber), errorMsg);
               sVolList.remove(sVol);
           } else {
               // Status 544 is 0x220; the volume stays in the list and the false result makes the
               // caller sleep and poll again.
               if (logInfo) {
                   mLogger.info("Job "+this.getJob().getInstanceID()+": " +
                           "validateSplitPairs: waiting for pair " +
                           "status of S-VOL \"" + sVolDNNumber + "\" to  " +
                           "change from 0x220 to 0x230");
               }
           	ret = false;
           }
        }


    	return ret;
    }

    /**
     * Builds the set-pair request. It lists candidate volumes once, then for each child picks an
     * unused secondary volume, a free mirror unit and a pool ID, and adds one pair detail;
     * children for which any choice fails are removed. Each success is recorded in
     * sVolDNStringHash under the child's job instance ID for the split and validate steps. Throws
     * if no child produced a detail.
     */
    private Robj_interface_MRCFsetQSPairInfo2_IN createSetQSPairInfoINObjectSetPair(Hashtable<String, DeviceNumber> sVolDNStringHash)
    throws WBEMException {
        Robj_interface_MRCFsetQSPairInfo2_IN ret = null;
        // Holds the DN strings of secondary volumes already given to earlier children in this
        // request, so no two children get the same volume.
        Set<String> assignedSVolIDs = new HashSet<String>();
        // Maps each primary volume's DN string to the mirror units given out in this request, so
        // two children copying the same primary get different mirror units.
        Hashtable<String, Set<Short>> assignedMUHash = new Hashtable<String, Set<Short>>();
        try {
            CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();

            // Snapshot jobs list QSVVOL volumes and every other type lists AOUVOL volumes; the
            // resulting list is searched for each child.
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
            DeviceNumber.getDNs(rmiObj, callback, (short)-1, false,
            		CreateElementReplica.TypeOfReplica.Snapshot == typeOfOperation ? VolumeTypeEnum.QSVVOL : VolumeTypeEnum.AOUVOL);

            List<DeviceNumber> dns = callback.getReturnValue();
            List<Robj_interface_MRCFsetQSPairDetail2> pairDetailList = new ArrayList<Robj_interface_MRCFsetQSPairDetail2>();

        	// This is the shared child list, and markAndRemoveChildJobWithError takes the iterator
        	// so a failing child can be removed during the loop.
        	List<AbstractJobImpl> childJobs = this.getAbstractJobImpls();

        	Iterator<AbstractJobImpl> iter = childJobs.iterator();

        	// Counts only children whose detail was added, so each child's result index equals its
        	// position in the detail array sent to the backend.
        	int x = 0;
        	while(iter.hasNext()) {
        		AbstractJobImpl childJob = (AbstractJobImpl) iter.next();
        		//Short circuit
        		if(!(childJob instanceof CreateElementReplica)) {
        			// A child of any other type cannot supply a pair, so it is failed and skipped.
        			String msg = "Expected all elements of the list to contain instances of CreateElementReplica, "
        				+ ", however; job " + ((null != childJob.getJob()) ? childJob.getJob().getInstanceID() : "UNKNOWN") + " supplied a "
        				+ childJob.getClass().getSimpleName();
        			markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
        		}

        		CreateElementReplica child = (CreateElementReplica) childJob;

        		// Only the first CreateElementReplica child sets the client IP; later children do
        		// not overwrite it.
        		if(null == this.clientIP) {
        			this.clientIP = child.getClientIP();
        		}

        		// The child's action item is its primary volume.
        		DeviceNumber dnPVol = (DeviceNumber) child.getActionItem();
        		DeviceNumber dnSVol = null;

        		// Choosing the volume and adding it to assignedSVolIDs happen under one lock on
        		// that set.
        		synchronized(assignedSVolIDs) {
        		    if ( CreateElementReplica.TypeOfReplica.Snapshot == typeOfOperation )
        		    {
        		        // Snapshot jobs use getSnapshotVolume; Snap2Snap and FastClone use
        		        // getDPVolume, which also needs the child's target pool.
        		        dnSVol = getSnapshotVolume(dnPVol, child.getTargetGoal(), dns, assignedSVolIDs,
        		            child.getHandle());
        		    }
        		    else
        		    {
        		        dnSVol = getDPVolume(dnPVol, child.getTargetPool(),
        		            child.getTargetGoal(), dns, assignedSVolIDs, child.getHandle());
        		    }

                    // No matching volume fails only this child; the remaining children are still
                    // processed.
                    if(null == dnSVol) {
            			String msg = "Could not find available snapshot V-Vol which " +
            			    " meets all the required conditions for P-Vol: " +
            			    dnPVol.getDNAsString();
            			markAndRemoveChildJobWithError(iter, childJob, msg);
        				continue;
        			}

        			// Marking the volume now keeps the next child from choosing it.
        			assignedSVolIDs.add(dnSVol.getDNAsString());

        			mLogger.log(Level.INFO, "Job {0} w/ pVol {1} using {2} as sVol", new Object[]{childJob.getJob().getInstanceID(), dnPVol.getDn(), dnSVol.getDn()});

        		    // Sets the child's affected element and job description as soon as a volume is
        		    // chosen, before the mirror unit and pool are known.
        		    setChildAffectedElement(childJob, dnSVol);
        		    childJob.getJob().setDescription(childJob.getMethodName() + " "
		                + "Volume " + dnPVol.getDn() + " --> " + dnSVol.getDn() + " on "
		                + getDeviceSerialNumber());
        		}

        		// The backend object is created as the Detail2 interface; for other types than
        		// Snapshot it is also cast to Detail3 to set the cascade and clone flags.
        		Robj_interface_MRCFsetQSPairDetail2 setPairDetail =
        			(Robj_interface_MRCFsetQSPairDetail2) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL2);

        		// Snap2Snap gets cascade true and clone false; FastClone gets both true; plain
        		// snapshots set neither.
        		if ( CreateElementReplica.TypeOfReplica.Snapshot != typeOfOperation )
                {
                    ((Robj_interface_MRCFsetQSPairDetail3)setPairDetail).setBCascade(true);
                    ((Robj_interface_MRCFsetQSPairDetail3)setPairDetail).setBClone(CreateElementReplica.TypeOfReplica.Snap2Snap !=  typeOfOperation);
                }
        		setPairDetail.setRobjPVolIndex(ProviderLibs.getRJiLDEVIndex(rmiObj, dnPVol));

        		Robj_interface_RJiLDEVIndex sVol = ProviderLibs.getRJiLDEVIndex(rmiObj, dnSVol);
        		setPairDetail.setRobjSVolIndex(sVol);
        		// Command kind 1 with pair kind 0 is the set-pair form; the split request below
        		// uses command kind 2 with the same pair kind.
        		setPairDetail.setSCmdKind((short) 1);
        		setPairDetail.setSPairKind((short) 0);
        		setPairDetail.setSSnapshotKind((short) 1);
        		setPairDetail.setSCmdOpt((short) 0);

        		// The set for a primary volume is created on first use and kept, so later children
        		// on the same primary see the mirror units already taken.
        		Set<Short> assignedMUSet = assignedMUHash.get(dnPVol.getDNAsString());
        		if (null == assignedMUSet) {
        			assignedMUSet = new HashSet<Short>();
        			assignedMUHash.put(dnPVol.getDNAsString(), assignedMUSet);
        		}

        		// The snapshot kind was set to 1 just above and is passed as the pair kind.
        		short muNum = getMUNumber(setPairDetail.getSSnapshotKind(), dnPVol.getDNAsString(), assignedMUSet);
        		setPairDetail.setSMuNum(muNum);

        		// setPoolID writes the pool into the detail itself; on false the child is failed.
        		if(!setPoolID(rmiObj, dnPVol, setPairDetail)){
        			String msg = "Could not find available pool ID";
        			markAndRemoveChildJobWithError(iter, childJob, "Could not find available pool ID");
        			// Freeing the secondary volume lets a later child in this request use it.
        			assignedSVolIDs.remove(dnSVol.getDNAsString());
        			continue;
        		}

        		pairDetailList.add(setPairDetail);

        		/*
        		 * We got this far so we are good, add the sVol to the hash keyed by the child job ID
        		 */
        		String jobID = ((AbstractJobImpl)childJob).getJob().getInstanceID();
        		mLogger.log(Level.FINE, "Job {0}: Placing sVol {1} in hash with ID {2}", new Object[]{this.getJob().getInstanceID(), dnSVol.getDn(), jobID});
        		// The split and validate steps look the secondary volume up by this same job
        		// instance ID.
        		sVolDNStringHash.put(jobID, dnSVol);

        		// Set only after every check passed, matching the order of pairDetailList.
        		child.setResultIndex(x++);
        	}

        	// An empty list leaves ret null, which the check after the try turns into an
        	// exception.
        	if(!pairDetailList.isEmpty()) {
        		//Create array of Robj_interface_MRCFsetQSPairDetail2
        		Robj_interface_MRCFsetQSPairDetail2[] pairDetailArray = (Robj_interface_MRCFsetQSPairDetail2[]) pairDetailList
        				.toArray(new Robj_interface_MRCFsetQSPairDetail2[pairDetailList.size()]);

        		//create Robj_interface_MRCFsetQSPairMain2
        		Robj_interface_MRCFsetQSPairMain2 qsPairMain = (Robj_interface_MRCFsetQSPairMain2) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);
        		// The pair count is taken from the array length, so it always matches the details
        		// sent.
        		qsPairMain.setQSPairDetail2(pairDetailArray);
        		qsPairMain.setIPairNum(pairDetailArray.length);

        		//Create Robj_interface_MRCFsetQSPairInfo_IN object
        		ret = (Robj_interface_MRCFsetQSPairInfo2_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRINFO_IN);
        		ret.setQSPairMain2(qsPairMain);
        	}
        } catch (SANRmiException sre) {
        	/*
        	 * No point in continueing, throw an exception an let's let the framework deal with this and get it marking the jobs as
        	 * failed!
        	 */
        	String msg = String.format("Job %s: Exception communicating with backend: %s",this.getJob().getInstanceID(), sre.getErrMsgEn());
        	mLogger.log(Level.SEVERE, msg, sre);
        	// A backend error fails the whole coalesced job rather than single children.
        	throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);

        } catch (RemoteException re) {
        	String msg = String.format("Job %s: Remote Exception with backend: %s", this.getJob().getInstanceID(), re);
        	mLogger.log(Level.SEVERE, msg, re);
        	// Remote errors are also wrapped as CIM_ERR_FAILED so the caller sees one exception
        	// type.
        	throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
        }

        /*
         * Double check that we actually got the data that we need.
         */
        if (null == ret) {
            // Reached when every child was removed, so there is nothing to send.
            String msg = "Job " + this.getJob().getInstanceID() + ": CoalescedCreateElementReplica."
                    + "createSetQSPairInfoINObjectSetPair: "
                    + "Could not create valid Robj_interface_MRCFsetQSPairInfo_IN "
                    + "object with any of the specified P-Vols";
            mLogger.log(Level.SEVERE, msg);
            throw new WBEMException(msg);
        }

        return ret;
    }

    /**
     * Builds the split request from the hash filled by the set-pair step. It polls the backend
     * until each secondary volume reaches 544 (0x220), fails volumes that report an unexpected
     * status or stay at 528 (0x210) past 30 minutes, removes those children, and adds one release
     * detail per ready pair. Throws if no pair is ready.
     */
    private Robj_interface_MRCFsetQSPairInfo2_IN createSetQSPairInfoINObjectSplitPair(Hashtable<String, DeviceNumber> sVolDNHash)
    throws WBEMException {
        Robj_interface_MRCFsetQSPairInfo2_IN ret = null;

        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
        ArrayList<DeviceNumber> sVolDNList = new ArrayList<DeviceNumber>();

        List<AbstractJobImpl> childJobs = getAbstractJobImpls();
        Iterator<AbstractJobImpl> iter = childJobs.iterator();

        // Maps a secondary volume's DN string to its child's hashCode, so status rows, which
        // identify volumes, can be traced back to children.
        Hashtable<String, Integer> childJobBySVolHash = new Hashtable<String, Integer>();
        Hashtable<Integer, DeviceNumber> sVolByChildJobHash = new Hashtable<Integer, DeviceNumber>();
        /*
         * Build up a list of volumes that we will be validating the pairstatus on.
         */
        while(iter.hasNext()) {
        	// Children that lost their entry in the hash, or never got one, cannot be split and
        	// are removed here.
        	AbstractJobImpl childJob = (AbstractJobImpl) iter.next();
        	String jobID = childJob.getJob().getInstanceID();// still have to use instance for correlation

        	DeviceNumber sVolDN = sVolDNHash.get(jobID);
        	if(null == sVolDN) {
        		String msg = "Could not locate sVol in hash using key " + jobID + ", hash: " + sVolDNHash;
				markAndRemoveChildJobWithError(iter, childJob, msg);
				continue;
        	}

        	childJobBySVolHash.put(sVolDN.getDNAsString(), childJob.hashCode());
        	sVolByChildJobHash.put(childJob.hashCode(), sVolDN);
        	sVolDNList.add(sVolDN);
        }

        /*
         * Just get done if we have work to do.
         */
        if(!sVolDNList.isEmpty()) {
            // 1800000 ms is 30 minutes; the deadline is fixed once before polling starts.
            long WAIT_TIME = 1800000; //=30 min
            long startTime = System.currentTimeMillis();
            long END_WAIT_TIME = startTime + WAIT_TIME;

            List<PairVals> pairValList = new ArrayList<PairVals>();
            Hashtable<Integer, String> badJobHash = new Hashtable<Integer, String>();

            boolean done;
            long logStartTime = System.currentTimeMillis();
            boolean logInfo = true;
            // Each pass asks only about volumes still in sVolDNList, since finished and failed
            // ones are removed from it.
            do {
                done = true;
                // A new callback each pass collects that pass's rows.
                CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
                SnapshotInfo2.getSnapshotInfo2(rmiObj, callback,
                        sVolDNList, Boolean.FALSE);
                Queue<SnapshotInfo2> snapshotInfos = callback.getReturnValue();

                // When the backend returned fewer rows than volumes asked for, the pass is
                // repeated before any row is looked at.
                if (snapshotInfos.size() < sVolDNList.size()){
                    done = false;
                }else{
                    Iterator<SnapshotInfo2> iter2 = snapshotInfos.iterator();
                    while (iter2.hasNext()){
                        SnapshotInfo2 snapshotInfo = iter2.next();

                        DeviceNumber sVolDN = (DeviceNumber) snapshotInfo.getSVol();
                        String sVolDNString = sVolDN.getDNAsString();
                        if (logInfo) {
                            mLogger.info("Job "+this.getJob().getInstanceID()+": " +
                                    "createSetQSPairInfoINObjectSplitPair: pair " +
                                                "status of sVol \"" + sVolDNString + "\" is " +
                                                Integer.toHexString(snapshotInfo.getPairStatus()));
                        }

                        // 544 is 0x220; the pair is ready for splitting, so its primary and mirror
                        // unit are stored with pool ID 0.
                        if (snapshotInfo.getPairStatus() == 544) {
                            mLogger.info("Job "+this.getJob().getInstanceID()+
                                ": createSetQSPairInfoINObjectSplitPair: " +
                                "pair status of S-VOL \"" + sVolDNString + "\" is " +
                                Integer.toHexString(snapshotInfo.getPairStatus()));


                            PairVals pairVals = new PairVals(
                                    (DeviceNumber) snapshotInfo.getPVol(), sVolDN, (short)snapshotInfo.getMirrorUnit(), (short)0);// poolID will be set later
                            pairValList.add(pairVals);
                            // remove the completed DeviceNumber from the processing list
                            sVolDNList.remove(sVolDN);
                            continue;
                        } // End pair status change
                        else if (snapshotInfo.getPairStatus() == 528) {
                            /*
                             * 0x210 means we are still doing a copy, this
                             * volume cannot be used until the pair status
                             * changes to PAIR= 0x220.  The pair status needs
                             * to change to 0x220.
                             */
                            if (logInfo) {
                                mLogger.info("Job "+this.getJob().getInstanceID()+
                                    ": createSetQSPairInfoINObjectSplitPair: " +
                                    "waiting for pair status of S-VOL \"" +
                                    sVolDNString + "\" to change from COPY(0x0210) to PAIR(0x0220). pair status is: " +
                                    Integer.toHexString(snapshotInfo.getPairStatus()));
                            }

                            // check against the end wait time, mark the volume as bad once it is exceeded
                            long now = System.currentTimeMillis();
                            // The deadline applies per volume: a volume still at 528 (0x210) after
                            // 30 minutes fails only its own child, others keep waiting.
                            if (now > END_WAIT_TIME) {
                                String errorMsg = "Waited " + WAIT_TIME  + " Milliseconds for the pair status of SVol " +
                                                  sVolDNString + " to change from PAIR(0x0220) to " +
                                                  "PSUS(0x0230) but it didn't change.  Marking " +
                                                  "this job as Failed (4)";

                                 // The child's hashCode becomes the key so it can be matched after
                                 // the loop.
                                 badJobHash.put(childJobBySVolHash.get(sVolDNString), errorMsg);
                                 sVolDNList.remove(sVolDN);
                            } else {
                                done = false;
                            }
                        } else {
                            /*
                             * Anyother value is an exceptional condition for
                             * create replica. The pair status is not in the
                             * correct state and the job is marked as failed
                             */
                            String errorMsg = "The pair status value on the getQSPairLdev " +
                                "for this SVol (DN ID:" + sVolDNString +
                                ") should be either 0x0210(COPY) or " +
                                "0x0220(Pair) but it is = " +
                                Integer.toHexString(
                                    snapshotInfo.getPairStatus());
                            // Any status other than 544 or 528 fails that child at once.
                            badJobHash.put(childJobBySVolHash.get(sVolDNString), errorMsg);
                            sVolDNList.remove(sVolDN);
                        }
                    } // end while
                    // Once every volume is either ready or failed there is nothing left to poll
                    // for.
                    if (sVolDNList.isEmpty()) {
                        done = true;
                    }
                    if (!done) {
                        long currentLogTime = System.currentTimeMillis();
                        // With LOG_WAIT_TIME of 10000, verbose logging comes back on for a pass
                        // only after more than 10 s since the last verbose pass.
                        if ((currentLogTime - logStartTime) > LOG_WAIT_TIME) {
                            logStartTime = currentLogTime;
                            logInfo = true;
                        } else {
                            logInfo = false;
                        }
                    }
                }

            } while (!done);

            // The child list is walked again so failed children can be removed through the
            // iterator.
            if(!badJobHash.isEmpty()) {
            	childJobs = getAbstractJobImpls();
        		iter = childJobs.iterator();

        		while(iter.hasNext()) {
        			AbstractJobImpl childJob = (AbstractJobImpl) iter.next();
        		// Keys are child hashCodes, matching how childJobBySVolHash was filled.
        		String msg = badJobHash.get(childJob.hashCode());
        		if(null != msg) {
        			markAndRemoveChildJobWithError(iter, childJob, msg);
        		}
        	}

            }

            // Only pairs that reached 544 get a release detail; failed children were removed
            // above.
            if(!pairValList.isEmpty()) {
        		ArrayList<Robj_interface_MRCFsetQSPairDetail2> pairDetailList =
        			new ArrayList<Robj_interface_MRCFsetQSPairDetail2>();
        		try {
        		    for (PairVals pairVal : pairValList) {
                        // One release detail per ready pair, using the primary and secondary
                        // stored in PairVals.
                        Robj_interface_MRCFsetQSPairDetail2 setPairDetail =
                            (Robj_interface_MRCFsetQSPairDetail2)
                            rmiObj.smisCreateHitachiRMIObj(
                                RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL2);
                        setPairDetail.setRobjPVolIndex(
                            ProviderLibs.getRJiLDEVIndex(rmiObj,
                            pairVal.getDNPVol()));
                        setPairDetail.setRobjSVolIndex(
                                ProviderLibs.getRJiLDEVIndex(rmiObj,
                                        pairVal.getDNSVol()));
                            /*
                             * The SCmdKind of 2 and SPairKind of 0 indicates
                             * that this command is to release a pair
                             */
                            setPairDetail.setSCmdKind((short) 2);
                            setPairDetail.setSPairKind((short) 0);
                            // The mirror unit is the one reported by the backend for this pair,
                            // not a newly chosen one.
                            setPairDetail.setSMuNum(pairVal.getMUNum());
                            // PairVals here were built with pool ID 0, so 0 is sent.
                            setPairDetail.setSPoolId(pairVal.getPoolID());
                            /*
                             * The SSnapshotKind of 1 is for a hardware
                             * ShadowImage
                             */
                            setPairDetail.setSSnapshotKind((short) 1);
                            /*
                             * The SCmdOpt of 2 is for Snapshotによる
                             * カスケードペアを解除
                             */
                            setPairDetail.setSCmdOpt((short) 2);

                            // FastClone repeats the cascade and clone flags it used when the pair
                            // was set; Snap2Snap and Snapshot set neither here.
                            if ( CreateElementReplica.TypeOfReplica.FastClone ==
                            	typeOfOperation ){
                                    ((Robj_interface_MRCFsetQSPairDetail3)setPairDetail).setBCascade(true);
                                    ((Robj_interface_MRCFsetQSPairDetail3)setPairDetail).setBClone(true);

                            }

                            pairDetailList.add(setPairDetail);
                        }

        		    // Non-empty whenever pairValList was, so ret is set whenever a pair was ready.
        		    if(!pairDetailList.isEmpty()) {
        	        		//Create array of Robj_interface_MRCFsetQSPairDetail2
        	        		Robj_interface_MRCFsetQSPairDetail2[] pairDetailArray = (Robj_interface_MRCFsetQSPairDetail2[]) pairDetailList
        	        				.toArray(new Robj_interface_MRCFsetQSPairDetail2[pairDetailList.size()]);

        	        		//create Robj_interface_MRCFsetQSPairMain2
        	        		Robj_interface_MRCFsetQSPairMain2 qsPairMain = (Robj_interface_MRCFsetQSPairMain2) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);
        	        		qsPairMain.setQSPairDetail2(pairDetailArray);
        	        		qsPairMain.setIPairNum(pairDetailArray.length);

        	        		//Create Robj_interface_MRCFsetQSPairInfo_IN object
        	        		ret = (Robj_interface_MRCFsetQSPairInfo2_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRINFO_IN);
        	        		ret.setQSPairMain2(qsPairMain);
        	        	}
        		} catch (SANRmiException sre) {
                    /*
                     * No point in continueing, throw an exception an let's let the framework deal with this and get it marking the jobs as
                     * failed!
                     */
                    String msg = "Job " + this.getJob().getInstanceID()
                        + ": Exception communicating with backend: "
                        + sre.getErrMsgEn();
                    mLogger.log(Level.SEVERE, msg, sre);
                    // A backend error while building the request fails the whole job.
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        msg,
                        null,
                        sre);
                } catch (RemoteException re) {
                    String msg = "Job " + this.getJob().getInstanceID()
                        + ": Remote Exception with backend: " + re;
                    mLogger.log(Level.SEVERE, msg, re);
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        msg,
                        null,
                        re);
                }
            }
        } // End if sVolDNList is not empty

        /*
         * Double check that we actually got the data that we need. If no pair could be split there is no
         * point in going on, throw an exception if the return value is null
         */
        if (null == ret) {
            // Reached when no volume became ready or every child was removed.
            String msg = "Job " + this.getJob().getInstanceID()
                + ": CoalescedCreateElementReplica.createSetQSPairInfoINObjectSplitPair: Could not create valid Robj_interface_MRCFsetQSPairInfo_IN"
                + "object with any of the specified P-Vols";
            mLogger.log(Level.SEVERE, msg);
            throw new WBEMException(msg);
        }

        return ret;
    } // end createSetQSPairInfoINObjectSplitPair

    /**
     * Plain snapshot flow: set pairs, check the result, report 50%, split, check again, report
     * 75%, then validate and name. The same sVolDNHash carries the chosen secondary volumes from
     * the set step to the split and validate steps.
     */
    private void doNormalSnapShot() throws WBEMException {
        //set the apply2 value for setting the pairs
        Hashtable<String, DeviceNumber> sVolDNHash = new Hashtable<String, DeviceNumber>();
        // Must run before the split step, because it fills sVolDNHash and removes children that
        // got no volume.
        Robj_interface_MRCFsetQSPairInfo2_IN rmiPairInfoIN = createSetQSPairInfoINObjectSetPair(sVolDNHash);
        Queue<Robj_interface_MRCFsetQSPairInfo2_IN> rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo2_IN>();
        rmiAction.add(rmiPairInfoIN);
        // setItemQueue and apply2 send the queued request, and getResult returns its reply.
        setItemQueue(rmiAction);

        //complete the set pair snapshot creation
        apply2(false);
        // The reply is cast to the OUT type that matches the IN request.
        Robj_interface_MRCFsetQSPairInfo2_OUT pairInfoOut = (Robj_interface_MRCFsetQSPairInfo2_OUT) getResult();

        Robj_interface_MRCFsetQSPairMain2 pairMain = pairInfoOut.getQSPairMain2();
        // Any non-zero result fails the whole job before the split is tried.
        if (pairMain.getIResult() != 0) {
            throw new WBEMException("Result from apply2 method was: "
                + pairMain.getIResult()
                + " when creating snapshot pairs "
                + " but a value of 0 was expected");
        }

        // Server job and child jobs are both set to 50% after the pairs are created.
        getHitachiJobServiceObject().updateServerJobPercentComplete(50, true);
        this.updateChildrenJobPercentComplete(50);

        //set the apply2 value for splitting the pairs
        rmiPairInfoIN = createSetQSPairInfoINObjectSplitPair(sVolDNHash);
        rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo2_IN>();
        rmiAction.add(rmiPairInfoIN);
        // A new queue replaces the set-pair request so apply2 sends only the split request.
        setItemQueue(rmiAction);

        //complete the split of pair snapshot creation
        apply2(false);
        // Same result check as after the set step, now for the split.
        pairInfoOut = (Robj_interface_MRCFsetQSPairInfo2_OUT) getResult();

        pairMain = pairInfoOut.getQSPairMain2();
        if (pairMain.getIResult() != 0) {
            throw new WBEMException("Result from apply2 method was: " +
                pairMain.getIResult() + " when splitting pairs but a " +
                "value of 0 was expected");
        }

        // 75% after the split; the rest is spent in validateSplitPairs.
        this.getHitachiJobServiceObject().updateServerJobPercentComplete(75, true);
        this.updateChildrenJobPercentComplete(75);

        // Waits for the split status and collects names for the new volumes.
        validateSplitPairs(sVolDNHash);
        // Signals that the first step finished once validation returns.
        doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);

    }

    /**
     * Flow for Snap2Snap and FastClone: set pairs, wait until all of them report 0x220, split,
     * then validate. Compared with doNormalSnapShot it adds that wait between set and split.
     */
    private void doSnapOnSnap()
    throws WBEMException
    {
        //set the apply2 value for setting the pairs
        Hashtable<String, DeviceNumber> sVolDNHash = new Hashtable<String, DeviceNumber>();
        // typeOfOperation is already set, so this builds cascaded details, with clone on for
        // FastClone.
        Robj_interface_MRCFsetQSPairInfo2_IN rmiPairInfoIN = createSetQSPairInfoINObjectSetPair(sVolDNHash);
        Queue<Robj_interface_MRCFsetQSPairInfo2_IN> rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo2_IN>();
        rmiAction.add(rmiPairInfoIN);
        setItemQueue(rmiAction);

        //complete the snaponsnap creation
        apply2(false);
        // Same reply handling as in doNormalSnapShot.
        Robj_interface_MRCFsetQSPairInfo2_OUT pairInfoOut = (Robj_interface_MRCFsetQSPairInfo2_OUT) getResult();

        Robj_interface_MRCFsetQSPairMain2 pairMain = pairInfoOut.getQSPairMain2();
        if (pairMain.getIResult() != 0) {
            throw new WBEMException("Result from apply2 method was: "
                + pairMain.getIResult()
                + " when creating snapshot pairs "
                + " but a value of 0 was expected");
        }

        getHitachiJobServiceObject().updateServerJobPercentComplete(50, true);
        this.updateChildrenJobPercentComplete(50);

        // The wait below uses the secondary volumes recorded by the set-pair step.
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
        // Values are copied into a new list so the check works on a stable snapshot of the hash.
        List<DeviceNumber> dns =  new ArrayList<DeviceNumber>(sVolDNHash.values());
        boolean isAllStatusSame = false;
        int count = 0;
        // This loop ends only when every pair reports 0x220 or the thread is interrupted.
        while( !isAllStatusSame )
        {
        	try
        	{
        		// True only when all listed pairs have status 0x220 at once.
        		isAllStatusSame = SnapshotInfo2.doAllPairsHaveStatus(rmiObj, dns, 0x220);
        		if ( !isAllStatusSame )
        		{
        			// Logs on the 1st, 1001st, 2001st and later tries; with one-second sleeps that
        			// is about once every 1000 seconds.
        			if ( 0 == (count % 1000) )
        			{
            			mLogger.log(Level.INFO, "Job {0}: Not all snapshots have been paired, will waiti and retry.", getJob().getInstanceID());
        			}
        			count++;
        			// One-second pause between status checks.
        			Thread.sleep(1000);
        		}
        	}
        	catch (InterruptedException ie)
        	{
                // An interrupt during the sleep fails the whole job.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    this.getClass().getSimpleName() + " was interuppted!",
                    null,
                    ie);
            }
        }

        //set the apply2 value for splitting the pairs
        rmiPairInfoIN = createSetQSPairInfoINObjectSplitPair(sVolDNHash);
        // Split request built from the same hash; its own polling waits for 0x220 per volume.
        rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo2_IN>();
        rmiAction.add(rmiPairInfoIN);
        setItemQueue(rmiAction);

        //complete the split of pair snapshot creation
        apply2(false);
        // Same result check after the split.
        pairInfoOut = (Robj_interface_MRCFsetQSPairInfo2_OUT) getResult();

        pairMain = pairInfoOut.getQSPairMain2();
        if (pairMain.getIResult() != 0) {
            throw new WBEMException("Result from apply2 method was: " +
                pairMain.getIResult() + " when splitting pairs but a " +
                "value of 0 was expected");
        }

        this.getHitachiJobServiceObject().updateServerJobPercentComplete(75, true);
        this.updateChildrenJobPercentComplete(75);

        // For FastClone, validation uses checkStatus4FastClone, so no pair values and no names are
        // collected.
        validateSplitPairs(sVolDNHash);
        doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);
    }

    /**
     * Entry point for the coalesced job: stores the children, creates the job, marks it 10%
     * started, runs the flow for the replica type, renames the new volumes and marks the job done.
     * Any WBEMException from a flow skips naming and the done mark.
     */
    @Override
    protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException {

		/*
		 * At this point we assume that everything that will make this job fail has been screened out
		 */
		this.setAbstractJobImpls(abstractItems);

		// Must follow setAbstractJobImpls, since getJob() is used right after for logging.
		createConcreteJobFromAbstractJobs();
		mLogger.log(Level.INFO, "Job {0}: CoalescedJob starting", getJob().getInstanceID());
		// Starts the server job at 10%, before the 50% and 75% marks set by the flows.
		markServerJobStarted(10);

		// Only the first child's type is read; it is applied to every child.
		CreateElementReplica t = (CreateElementReplica) abstractItems.get(0);
		typeOfOperation = t.getReplicaType();
		// A child list that is empty makes get(0) throw before any backend call.
		switch(typeOfOperation) {
        	case Snapshot:
        	    doNormalSnapShot();
        	    break;

        	// Snap2Snap and FastClone share doSnapOnSnap; their differences are driven by
        	// typeOfOperation inside.
        	case Snap2Snap:
        	    doSnapOnSnap();
        	    break;

        	case FastClone:
        	    doSnapOnSnap();
        	    break;

    		default:
    			// Any other type fails the job before any backend call.
    			throw new WBEMException("Unknown replica type - " + t.getReplicaType());
		}

		/*
		 * Naming errors are handled inside this method.
		 * Note: This is done at this late stage because it makes it easy to pick out the elements that need to be named and renamed
		 */
		changeSVolNames();
		// Reached only when the flow returned normally; naming failures do not prevent it.
		this.markServerJobDone();
	}

	/**
	 * Returns null until a set-pair request has been built.
	 */
	public String getClientIP() {
		return clientIP;
	}

	/**
	 * Picks a secondary volume for Snap2Snap and FastClone. A candidate must be an AOU volume
	 * other than the primary, in the target pool, the same size, usable, not already taken, with
	 * no snapshot info or a cascaded one, and match the goal. The survivors are then narrowed by
	 * two backend reads to unpaired, usable non-root volumes, and the first remaining one is
	 * returned; null means none.
	 */
	private DeviceNumber getDPVolume(DeviceNumber pVolDN, ThinPool thePool, CIMObjectPath targetGoal, List<DeviceNumber> dns,
	    Set<String> ignoreDNNumbers, ProviderHandle providerHandle)
	    throws WBEMException
	{
		DeviceNumber ret = null;
		List<DeviceNumber> usableDNs = new ArrayList<DeviceNumber>();

		// A null primary skips the search and returns null.
		if(null != pVolDN) {
			for(DeviceNumber dn : dns) {
				// Volumes are compared by number, so the primary itself is never chosen.
				if(dn.getDn() == pVolDN.getDn() || !dn.isAOUVol()) {
					continue;
				}

			    //does the secondary volume belong to the same pool?
				if(thePool.getPoolID() != dn.getThinPoolID())
				{
				    //no?  next!
				    continue;
				}

				// Sizes must match exactly in kilobytes.
				if ( dn.getNumOfKBytes() != pVolDN.getNumOfKBytes() )
				{
				    //no?  next!
				    continue;
				}

				//if the volume usage is restricted, bail!
				if (!ResourceRestriction.isVolumeUsageUsable(dn)) {
					// Volumes whose usage is restricted are skipped.
					continue;
				}

				// A null ignore set means no volume is excluded.
				if ( null == ignoreDNNumbers || !ignoreDNNumbers.contains(dn.getDNAsString()) )
    			{
					SnapshotInfo2 ssi2 = SnapshotInfo2.find(dn);
					// Volumes in a non-cascaded pair are skipped, the opposite of the check in
					// getSnapshotVolume.
					if(null == ssi2 || ssi2.isCascade())
					{
        				if(ProviderLibs.checkSettingGoal(targetGoal, dn, providerHandle)) {
        					usableDNs.add(dn);
        				} else {
                            mLogger.log(Level.INFO, "Job {0}: Target volume with ID {1} does not match the passed in goal {2}", new Object[]{this.getJob().getInstanceID(), dn.getDNAsString(), targetGoal});
        				}
					}
					else
					{
					    mLogger.log(Level.FINE, "Job "+getJob().getInstanceID()+
					        ": Volume {0} is in a non-cascaded pair, "+
					        "skipping as that is not compatible "+
					        "with 'Snap on Snap'", dn.getDn());
					}

			    }
			}
		}

		mLogger.log(Level.FINER, "Job {0}: Found {1} available DNs: {2}", new Object[]{this.getJob().getInstanceID(), usableDNs.size(), usableDNs});
		//Ok the checks are all done, now see if there are any elements of the list that are not in a pair relationship
		if(!usableDNs.isEmpty()) {
			// The backend is queried only when the local filters left at least one volume.
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping( getDeviceSerialNumber() ).getRMIObject();

			// Asks the backend which candidates are secondary volumes of existing pairs and keeps
			// only the unpaired ones.
			MRCFreadTiPairOfSecondaryVolumes req1 = new MRCFreadTiPairOfSecondaryVolumes(rmiObj, getClientIP());
			req1.addDNs(usableDNs);
			//re-create the list using unpaired only
			usableDNs = req1.getUnpairedDNs();

			if(!usableDNs.isEmpty()) {
				mLogger.log(Level.FINER, "Job {0}: Found {1} unpaired DNs: {2}", new Object[]{this.getJob().getInstanceID(), usableDNs.size(), usableDNs});

				// The second read drops volumes that are snapshot roots or otherwise unusable.
				MRCFreadSnapshotRootLdevInfo req2 = new MRCFreadSnapshotRootLdevInfo(rmiObj, clientIP);
				req2.addDNs(usableDNs);

				// The list order returned here decides which volume is chosen.
				usableDNs = req2.getUsableNonRootLDEVs();

				mLogger.log(Level.FINER, "Job {0}: Found {1} unused DNs: {2}", new Object[]{this.getJob().getInstanceID(), usableDNs.size(), usableDNs});
				// First usable one wins; there is no further ranking.
				if(!usableDNs.isEmpty()) {
					/*
					 * If we made it this far, the first one works!
					 */
					ret = (DeviceNumber) usableDNs.get(0);
				}
			}
		}
		return ret;
	}

   /**
    * getMUNumber returns the lowest available mirror unit.
    *
    * @param pairKind - short - the type of pair
    * @param pvolDNString - String - String for the primary volume we are looking at.
    * @param assignedMUSet - Set<Short> - mirror units already assigned in this job
    * @return - short - an unused mirror number
    * @throws WBEMException
    */
   private short getMUNumber(short pairKind, String pvolDNString, Set<Short> assignedMUSet) throws WBEMException {
       // 0 is returned when every value from 0 to 1023 is taken either on the backend or in this
       // request; in that case nothing is added to assignedMUSet.
       short ret = 0;


       /*
        * To figure out which MU is free, always get a list of all of the
        * current snapshots from the backend, this way no assumptions have to
        * be made about what is currently on the backend at the time of snap
        * creation.
        */

       ClosableAddableIteratorCB<SnapshotInfo2> callback = new ClosableAddableIteratorCB<SnapshotInfo2>();
       // Reads all snapshots of this primary volume each time, so mirror units taken by pairs
       // outside this job are seen too.
       SnapshotInfo2.getSnapshotInfo2(RMIObjectMapping.getRMIObjectMapping( getDeviceSerialNumber() ).getRMIObject(), callback, pvolDNString, Boolean.TRUE);
       Set<Short> usedMUset = new HashSet<Short>();
       CloseableAddableIterator<SnapshotInfo2> snapshotInfos =  callback.getWrappedCloseableAddableIter();
       callback = null;
	   // Every snapshot's mirror unit is marked as used.
	   while(snapshotInfos.hasNext()) {
		   SnapshotInfo2 qsSO = (SnapshotInfo2) snapshotInfos.next();
		   usedMUset.add((short) qsSO.getMirrorUnit());
	   }

	   // Scans upward, so the lowest free number wins; for example with 0 and 1 used on the
	   // backend and 2 given to an earlier child, the result is 3.
	   for(short i = 0; i < maxMU; i++) {
		   Short shortVal = new Short(i);
		   // A free number must be unused on the backend and unassigned in this request.
		   if(!usedMUset.contains(shortVal) && !assignedMUSet.contains(shortVal)) {
			   ret = i;
			   assignedMUSet.add(shortVal);
			   break;
		   }
	   }
	   // The chosen value is also added to assignedMUSet, so the next call for the same primary
	   // skips it.
	   return ret;
   }

   /**
    * Loads each restriction list from the backend only if it is still null; a null string from the
    * backend leaves that list null, so the next constructor call tries again. A WBEMException is
    * logged and the lists stay as they were.
    */
   private synchronized void getRestrictionData() {
   	try {
   	    RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping( getDeviceSerialNumber() ).getRMIObject();

   		// Restricted volumes are checked by getSnapshotVolume.
   		if (null == usableSVols) {
   		    String temp = rmiObj.getSMISDeviceRestrictedVVolForSnapshot();
   		    // Only a non-null string is parsed.
   		    if(null != temp) {
   		    	usableSVols = SnapshotRestriction.parseLDEVStr(temp);
   		    }
   		}

   		if (null == usableSnapshotPools) {
   		    String temp = rmiObj.getSMISDeviceRestrictedPoolString();
   		    if(null != temp) {
   		    	usableSnapshotPools = SnapshotRestriction.parsePoolIDStr(temp);
   		    }
   		}
   	} catch (WBEMException e) {
   		// The exception is not rethrown, so construction goes on with whatever lists were loaded.
   		mLogger.log(Level.SEVERE, "Job " + this.getJob().getInstanceID() + ": Unexpected exception getting Snapshot" +
   				" restriction information", e);
   	}
   }

   /**
    * getSnapshotVolume retrieves a possible snapshot volume to use with the
    * given pVolDN.
    * 
    * @param pVolDN
    *           - DeviceNumber - the primary volume
    * @param targetGoal
    *           - CIMObjectPath - the target goal
    * @param dns
    *           - List<DeviceNumber> - the list of volume to reference
    * @param ignoreDNNumbers
    *           - Set<String> - String of device numbers to ignore
    * @param providerHandle
    *           - ProviderHandle - handle to the provider
    * @return - DeviceNumber - return the snapshot volume to use
    * @throws WBEMException
    */
   private DeviceNumber getSnapshotVolume(DeviceNumber pVolDN,
       CIMObjectPath targetGoal, List<DeviceNumber> dns,
       Set<String> ignoreDNNumbers, ProviderHandle providerHandle)
       throws WBEMException
   {
      // Stays null when nothing matches, which the caller turns into a failed child.
      DeviceNumber ret = null;


      /*
       * Iterate through the list of all volumes looking for volumes that
       * match the passed in size.
       */
      if (null != pVolDN)
      {
         // Walks the list in order and stops at the first volume that passes every check.
         for (DeviceNumber dn : dns)
         {
            /*
             * The volume has to have at least one path,
             * the volumes have to be the same size,
             * the dn cannot be in the list of devices to ignore,
             * and the volume has to be unpaired
             */
            if (dn.hasPaths()
                && (dn.getNumOfKBytes() == pVolDN.getNumOfKBytes())
                && (null == ignoreDNNumbers || !ignoreDNNumbers
                    .contains(dn.getDNAsString()))
                && SnapshotInfo2.isVolumeUnpaired(dn, Boolean.FALSE) )
            {
               // Snapshot info is looked up for the candidate after it has passed the path, size,
               // ignore and unpaired checks.
               SnapshotInfo2 ssi2 = SnapshotInfo2.find(dn);
               // Plain snapshots need a volume with no snapshot info or a non-cascaded one.
               if (null == ssi2 || !ssi2.isCascade())
               {
                  if (ProviderLibs.checkSettingGoal(targetGoal, dn,
                      providerHandle))
                  {
                     // The restricted-volume list decides last whether the volume may be used.
                     boolean ok2Use = SnapshotRestriction.valid2UseSnapshot(
                         usableSVols, dn.getDn());
                     if (ok2Use)
                     {
                        ret = dn;
                        break;
                     }
                     else
                     {
                        mLogger.log(Level.INFO, "Job {0}: Target volume with ID {1} is restricted",
                            new Object[]{this.getJob().getInstanceID(), dn.getDNAsString()});
                     }
                  }
                  else
                  {
                     mLogger.log(Level.INFO, "Job {0}: Target volume with ID {1} does not match the passed in goal {2}",
                         new Object[]{this.getJob().getInstanceID(), dn.getDNAsString(), targetGoal});
                  }
               }
               else
               {

                  // Only logged; the loop goes on to the next volume.
                  mLogger
                      .log(
                          Level.FINE,
                          "Job {0}: Volume {0} is in a cascaded pair, skipping as that is not compatible with 'normal snapshots'",
                          new Object[]
                          {this.getJob().getInstanceID(),
                           (dn.getDn())});
               }
            }
         }
      }

      return ret;
   }

    /**
     * Sets the child's affected elements to a one-element array holding the object path of the new
     * secondary volume. If sVal is null or the path cannot be made, the array still has one null
     * element and is set anyway.
     */
    private void setChildAffectedElement(AbstractJobImpl childJob, DeviceNumber sVal) {
    	 // Created before the null check, so the child always gets an array of length 1.
    	 CIMObjectPath[] affectedElements = new CIMObjectPath[1];

		//need to generate objectpaths for all affected objects
		if(null != sVal) {
			// A failure is logged and does not stop the job.
			try {
				StorageVolumeInstrumentation svi = (StorageVolumeInstrumentation) BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");

				// The path is built from the owning element and the chosen secondary volume.
				CIMObjectPath opSyncedElement = svi.generateObjectPath(getOwningElement(), sVal);
				affectedElements[0] = opSyncedElement;
			} catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Job {0}: Failed to generate objectpath for StorageVolume with a DeviceID of: {1}. Cannot set affected element for child job {2}.", new Object[]{this.getJob().getInstanceID(), sVal.getDNAsString(), null != childJob.getJob() ? childJob.getJob().getInstanceID() : "UNKNOWN"});
			}
		}

		// Runs on every path.
		childJob.setAffectedElements(affectedElements);
	}

   /**
    *
    * @param rmiObj - RMIObjectCache - used to communicate with the backend.
    * @param dnPVol - the DeviceNumber used to get the SnapshotInfo2 obj
    * @param setPairDetail - the Robj_interface_MRCFsetQSPairDetail2 obj to set the pool ID
    * @return true if a valid pool id was found, false otherwise.
    */
   private boolean setPoolID(RMIObjectCache rmiObj, DeviceNumber dnPVol, Robj_interface_MRCFsetQSPairDetail2 setPairDetail) {

       // Null means no pool chosen yet; the fallback search below runs only while it stays null.
       Short poolID = null;
       boolean ret = false;
       try
       {
           // First looks at pools already used by snapshots of this primary volume, so a new
           // snapshot can share their pool.
           ClosableAddableIteratorCB<SnapshotInfo2> callback = new ClosableAddableIteratorCB<SnapshotInfo2>();
           SnapshotInfo2.getSnapshotInfo2(rmiObj, callback, dnPVol.getDNAsString(), Boolean.TRUE);
           CloseableAddableIterator<SnapshotInfo2> snapshotIter = callback.getWrappedCloseableAddableIter();
           callback = null;
           while (snapshotIter.hasNext())
           {
               SnapshotInfo2 snapshotInfo = (SnapshotInfo2) snapshotIter.next();
               // Each snapshot's pool is looked up as an AOU thin pool.
               ThinPool tp = ThinPool.find(rmiObj, (short)snapshotInfo.getTiPoolID(),
            		   ThinPool.ThinPoolType.AOU);
        	   // A missing pool stops the scan at once; pools chosen before it are kept.
        	   if(null == tp) {
        		   mLogger.log(Level.INFO, "Job {0}: Can not find pool with ID {1}", new Object[]{this.getJob().getInstanceID(), snapshotInfo.getTiPoolID()});
        		   break;
        	   }

        	   // Only pools of kind 8 are taken here; when several qualify, the last one seen
        	   // wins.
        	   if(8 == tp.getByPoolKind()) {
                   short tPoolID = (short) snapshotInfo.getTiPoolID();

                   boolean ok2Use = SnapshotRestriction.valid2UseSnapshotPool(
                       usableSnapshotPools, tPoolID);
                   if (ok2Use)
                   {
                       // Only allowed pool IDs are kept.
                       poolID = tPoolID;
                   }

               }
           }
       }
       catch (WBEMException we)
       {
           mLogger.log(Level.SEVERE, "Job "+this.getJob().getInstanceID()+
               ": Caught WBEMException retrieving SnapshotInfo2 object for "+
                   "pVol with DN of " + dnPVol.getDNAsString(), we);
       }

       // No pool found from the existing snapshots, pick the usable pool with the most available space
       if (null == poolID)
       {
           // Fallback: scan all thin pools and keep the allowed one with the most free space.
           try
           {
               ClosableAddableIteratorCB<ThinPool> callback = new ClosableAddableIteratorCB<ThinPool>();
               // Pool ID -1 and false are passed to list pools without filtering by a single ID.
               ThinPool.getThinPools(rmiObj, callback, (short) -1, false);
               CloseableAddableIterator<ThinPool> snapPoolIter = callback.getWrappedCloseableAddableIter();
               callback = null;
               // Starting at 0 with a strict comparison means a pool with no free space is never
               // picked.
               long largestAvailPoolSpace = 0;
               while (snapPoolIter.hasNext())
               {
                   ThinPool pool = (ThinPool) snapPoolIter.next();
                   short tPoolID = (short) pool.getPoolID();

                   boolean ok2Use = SnapshotRestriction.valid2UseSnapshotPool(
                       usableSnapshotPools, tPoolID);

                   if (!ok2Use)
                   {
                       continue;
                   }

                   // Snapshot kind 0 needs pool kind 1 and snapshot kind 1 needs pool kind 8; the
                   // caller always sets kind 1.
                   if (0 == setPairDetail.getSSnapshotKind()
                           && 1 == pool.getByPoolKind()
                       || 1 == setPairDetail.getSSnapshotKind()
                           && 8 == pool.getByPoolKind())
                   {
                       Long availSpace = pool.getPoolCapa() -
                           pool.getPoolUsed();

                       // On a tie the first pool keeps the choice; for example free spaces of 100,
                       // 300 and 300 pick the second pool.
                       if (availSpace > largestAvailPoolSpace)
                       {
                           largestAvailPoolSpace = availSpace;
                           poolID = tPoolID;
                           ret = true;
                       }
                   }
               }
           }
           catch (WBEMException e)
           {
               mLogger.log(Level.SEVERE,"Job "+this.getJob().getInstanceID()+
                   ": Caught WBEMException trying to get Snapshot pools: " +
                   e.getMessage(), e);
           }
       }
       else
       {
           // the pool of the P-Vol's snapshots
           ret = true;
       }

       // The pool ID is written into the detail only on success.
       if(ret && null != poolID) {
    	   //set the poolID
    	   setPairDetail.setSPoolId(poolID);
       }else{
    	   // This message is logged on every failing path, including when no pool was found at
    	   // all.
    	   mLogger.log(Level.SEVERE, "Job " + this.getJob().getInstanceID() +": Function indicates it found a poolID but it is null");
    	   ret = false;
       }

       return ret;
   }

   /**
    * Polls the status of every secondary volume until it is final, then removes failed children
    * and collects the names of the new volumes. The status check depends on typeOfOperation, and
    * the whole job fails if any volume is still pending after 30 minutes.
    */
   private void validateSplitPairs(Hashtable<String, DeviceNumber> sVolLDevHash)
   throws WBEMException {

        ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();

        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping( getDeviceSerialNumber() ).getRMIObject();

        //Get a list of the pair ids:
        List<AbstractJobImpl> childJobs = this.getAbstractJobImpls();
        Hashtable<String, Integer> childJobBySVolHash = new Hashtable<String, Integer>();
        Hashtable<Integer, DeviceNumber> sVolByChildJobHash = new Hashtable<Integer, DeviceNumber>();

        // The device serial number must parse as an int, or this throws before any polling.
        SetResourceNameHelper helper = new SetResourceNameHelper(Integer.parseInt(getDeviceSerialNumber()));

        Iterator<AbstractJobImpl> iter = childJobs.iterator();
        // A child with no entry in the hash is failed here, as in the split step.
        while(iter.hasNext()) {
        	AbstractJobImpl childJob = (AbstractJobImpl) iter.next();
        	String jobID = childJob.getJob().getInstanceID();// still have to use instance for correlation

        	// The hash is keyed by job instance ID, as filled by the set-pair step.
        	DeviceNumber dnSVol = (DeviceNumber) sVolLDevHash.get(jobID);
			if(null == dnSVol) {
				String msg = "Could not find sVol in hash with key " + jobID + ", hash: " + sVolLDevHash;
				markAndRemoveChildJobWithError(iter, childJob, msg);
				continue;
        	}
			String sVolDNString = (String) dnSVol.getDNAsString();
			// Same hashCode keying as in the split step, so badJobHash entries can be matched to
			// children.
			childJobBySVolHash.put(sVolDNString, childJob.hashCode());
			sVolByChildJobHash.put(childJob.hashCode(), dnSVol);
			sVolList.add(dnSVol);
        }

		/*
		 * Just get done if we have work to do.
		 */
		if(!sVolList.isEmpty()) {

			/*
			 * Wait at most 30 minutes for the volume status to change
			 */
	        long WAIT_TIME = 1800000; //=30 min
	        // The 30-minute deadline is fixed once, before polling starts.
	        long startTime = System.currentTimeMillis();
	        long END_WAIT_TIME = startTime + WAIT_TIME;

	        // Starts true so the first pass polls right away without sleeping.
	        boolean done = true;
	        Hashtable<String, PairVals> pairValsHash = new Hashtable<String, PairVals>();
	        Hashtable<Integer, String> badJobHash = new Hashtable<Integer, String>();

	        long logStartTime = System.currentTimeMillis();
	        boolean logInfo = true;

	        // Each pass asks only about volumes still in sVolList; the check methods remove
	        // finished and failed ones.
	        do {
	        	// Later passes wait 2.5 s before polling again.
	        	if(!done) {
	        		try {
	        			Thread.sleep(2500);
	        		} catch(InterruptedException ie) {
	                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
	                    	"Job " + this.getJob().getInstanceID() + " validateSplitPairs: Interuppted during wait!",
	                        null,
	                        ie);
	        		}
	        	}
	        	done = true;

	        	CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
	            // The callback's return value is cast to LinkedList for the check methods.
	            SnapshotInfo2.getSnapshotInfo2(rmiObj, callback, sVolList, Boolean.FALSE);
	            LinkedList<SnapshotInfo2> snapshotInfos = (LinkedList<SnapshotInfo2>) callback.getReturnValue();

	        	// Snapshot and Snap2Snap wait for 0x230; FastClone waits until the backend reports
	        	// no rows.
	        	if(CreateElementReplica.TypeOfReplica.FastClone != typeOfOperation) {
	        		done = checkStatus4NormalOrSnap2Snap(snapshotInfos, pairValsHash, sVolList, childJobBySVolHash, badJobHash, logInfo);
	        	} else {
	        		done = checkStatus4FastClone(snapshotInfos, pairValsHash, sVolList, childJobBySVolHash, badJobHash, logInfo);
	        	}
	        	// Ends the loop once every volume was accepted or failed, even if the check method
	        	// returned false.
	        	if (sVolList.isEmpty())
	            {
	                done = true;
	            }

	            if(!done) {
	                long currentTime = System.currentTimeMillis();
	                // Verbose logging turns back on after more than LOG_WAIT_TIME since the last
	                // verbose pass.
	                if (currentTime - logStartTime > LOG_WAIT_TIME)
	                {
	                    logStartTime = currentTime;
	                    logInfo = true;
	                }
	                else
	                {
	                    logInfo = false;
	                }

	                // Passing the deadline fails the whole job, unlike the split step, which fails
	                // only the late volume.
	                if((currentTime > END_WAIT_TIME)) {
	                	mLogger.log(Level.SEVERE, "Job {0} validateSplitPairs: timed out waiting for status update for volumes {1}", new Object[]{this.getJob().getInstanceID(), sVolList});
	                	String msg = String.format("Job %s validateSplitPairs: Waited %d minutes for status update which has not happened", this.getJob().getInstanceID(),30L);
	                    throw new WBEMException(msg);
	                }
	            }
	        } while(!done);

	        // Failures are applied only after polling, so the child list is not changed while the
	        // loop runs.
	        if(!badJobHash.isEmpty()) {
	        	childJobs = getAbstractJobImpls();
        		iter = childJobs.iterator();

	        	while(iter.hasNext()) {
	        		AbstractJobImpl childJob = (AbstractJobImpl) iter.next();
	        		String msg = (String) badJobHash.get(childJob.hashCode());
	        		if(null != msg) {
	        			markAndRemoveChildJobWithError(iter, childJob, msg);
	        		}
	            }
	        }

	        // Only pairs accepted at 0x230 have pair values, so children without one are failed
	        // here.
	        if(!pairValsHash.isEmpty()) {
	            /*
	             * At this point the snapshot is created and split, so the names of the new sVols can be collected
	             * for every child job whose sVol and pair values are known.
	             */
        		childJobs = getAbstractJobImpls();
        		iter = childJobs.iterator();

	        	while(iter.hasNext()) {
	        		// Every remaining child is cast to CreateElementReplica, since its element
	        		// name is needed.
	        		CreateElementReplica childJob = (CreateElementReplica) iter.next();

	            	DeviceNumber dnSVol = sVolByChildJobHash.get(childJob.hashCode());
	    			if(null == dnSVol) {
						DeviceNumber dnPVol = (DeviceNumber) childJob.getActionItem();
						String dnNum = (null != dnPVol) ? dnPVol.getDNAsString() : "null";

						String msg = "Could not get sVol for job with pVol:" + dnNum;
	        			markAndRemoveChildJobWithError(iter, childJob, msg);
	    				continue;
	    			}

	            	// Looked up by the secondary volume's DN string, the key used by
	            	// checkStatus4NormalOrSnap2Snap.
	            	PairVals pairVals = pairValsHash.get(dnSVol.getDNAsString());
	            	if(null == pairVals) {
	    				String msg = "Could not get Pair Values for volume:" + dnSVol.getDNAsString();
	        			markAndRemoveChildJobWithError(iter, childJob, msg);
	    				continue;
	            	}

	            	// Pairs the new secondary volume with the name the child asked for.
	            	ElementNameData data = new ElementNameData(dnSVol, childJob.getElementName());
	            	// Stored for changeSVolNames, which runs after the flow returns.
	            	elementNames.add(helper.getResourceNameRMIobject(data));
	            }
	        }

		}
 	}
}
