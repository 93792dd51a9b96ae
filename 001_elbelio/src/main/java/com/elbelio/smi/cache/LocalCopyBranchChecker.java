package com.elbelio.smi.cache;

import com.elbelio.smi.common.PairInfo;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo2;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_SIVerAllPair;
import lanvivan.common.Robj_interface_SIVerPairPerCU;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.SANRmiException;

public class LocalCopyBranchChecker extends AbstractVersionChecker {
	
    /**
     * Accessors shouldn't be using this.  Access through CacheUpdater.
     */
    protected LocalCopyBranchChecker(String serialNum) {
        super(serialNum);
        // Registers under LOCAL_COPY, so index 0 below refers to that tree, not to BASIC.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.LOCAL_COPY, this);
    }
    
	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
            Robj_interface_VerLeaf[] prevChildren) 
    {      
        Robj_interface_SIVerAllPair current
     = (Robj_interface_SIVerAllPair)currentChildren[0];
        Robj_interface_SIVerAllPair prev
     = (Robj_interface_SIVerAllPair)prevChildren[0];
        
        // A change in either the version or the summary version triggers the per-CU walk.
        if (current.getNVer() != prev.getNVer() || prev.getNSummaryVer() != current.getNSummaryVer()) 
        {
            mLogger.info("Change detected in LOCAL COPY ALL branch");
            versionChangeChecker(current.getObjChildren(), prev.getObjChildren());
        }
	}

    /**
     * Attempts to ask server for array of Robj_interface_RJiLDEVIndex objects
     * from CU #s
     *  
     * @param changedCUs - list of CU #s that need a Pair/Snap check
     * @return array of Robj_interface_RJiLDEVIndex for creating versions
     * @throws WBEMException
     * @throws RemoteException
     * @throws SANRmiException
     */
    private Robj_interface_RJiLDEVIndex[] getLDEVIndexArrayFromChangedCUs(Set<Short> changedCUs) throws WBEMException, RemoteException, SANRmiException {
        // Builds one CU index per changed CU, with the LDKC always 0. The order follows HashSet
        // iteration, which is unspecified.
        RMIObjectCache objCache = RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getRMIObject();
        
        Robj_interface_RJiCUIndex[] cuIdxArray = new Robj_interface_RJiCUIndex[changedCUs.size()];
        int index = 0;
        for (short cuNumber : changedCUs) {
            cuIdxArray[index] = (Robj_interface_RJiCUIndex)objCache.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
            cuIdxArray[index].setSLDKC((short)0);
            cuIdxArray[index].setSCU(cuNumber);
            ++index;
        }
        
        return objCache.getLDEVIndex(cuIdxArray);
        
    }

    
    /**
     * Walks through version data, determines changed CUs, and updates Pair/Snap
     *  cache entries as well as fires callbacks to let operation handlers know
     *  status has changed.
     *  
     * @param current - current version data
     * @param previous - previous version data to compare against
     */
    private void versionChangeChecker(Robj_interface_VerLeaf []current, Robj_interface_VerLeaf []previous)
    {
        Robj_interface_SIVerPairPerCU [] currentPerCU;
        Robj_interface_SIVerPairPerCU [] previousPerCU;
        currentPerCU  = (Robj_interface_SIVerPairPerCU [])current;
        previousPerCU = (Robj_interface_SIVerPairPerCU [])previous;
        
        Set<Short> changedCUs = new HashSet<Short>();
        // The array index is the CU number. previousPerCU must be at least as long as
        // currentPerCU, and extra previous entries are not examined.
        for (short cuNumber = 0; cuNumber < currentPerCU.length; ++cuNumber) 
        {
            // Get the current & previous versions
            Robj_interface_SIVerPairPerCU curVal = currentPerCU[cuNumber];
            Robj_interface_SIVerPairPerCU prevVal = previousPerCU[cuNumber];

            // if both are null, then this CU is not present in either device instance.  No changes.
            if (null == curVal && null == prevVal) continue;
            
            // If one or the other version is null, call it changed.
            if ((null != curVal) && (null == prevVal)) {
                mLogger.info("CU, " + cuNumber + ", has had ALL Pair Info added");
                changedCUs.add(cuNumber);
            }
            else if ((null == curVal) & (null != prevVal)) {
                mLogger.info("CU, " + cuNumber + ", has had ALL Pair Info removed");
                changedCUs.add(cuNumber);
            }
            else if (curVal.getNVer() != prevVal.getNVer()) {
                mLogger.info("CU " + cuNumber + " has had Pair Info modified");
                changedCUs.add(cuNumber);
            }
            else {
                // The versions match.  No changes.
            }
        }
        
        // Anything needs to be updated?
        if (!changedCUs.isEmpty()) 
        {
            try
            {
                // The same LDEV index array feeds both the pair cache and the snapshot cache, so
                // the server is queried only once.
                Robj_interface_RJiLDEVIndex[] ldevIdxArray = getLDEVIndexArrayFromChangedCUs(changedCUs);
                // Update the pair cache, see if anything has changed
                PairInfo.modifyCache(ldevIdxArray, getSerialNumber());
                
                //TODO: refactor this update to happen inside a synchronized block.
                //       It's more complicated than it first appears, however, because
                //       to synchronize we have to make sure we grab the sync locks
                //       on the snapshot info cache first, and that doesn't use
                //       devs, so we'd have to in
                //       effect transform 'changedCUs' into a list of changing devs.
                List<SnapshotInfo2> addedSIs = new ArrayList<SnapshotInfo2>();
                List<SnapshotInfo2> removedSIs = new ArrayList<SnapshotInfo2>();
                List<SnapshotInfo2> modifiedSIs = new ArrayList<SnapshotInfo2>();
                
                
                // changedCUs is passed as well as the LDEV indexes. Callbacks below fire in the
                // order MODIFY, ADD, DELETE.
                SnapshotInfo2.modifyCache(ldevIdxArray, changedCUs, addedSIs, modifiedSIs, removedSIs, getSerialNumber());

                // Finally, update the operation handlers
                if ((null != modifiedSIs) && !modifiedSIs.isEmpty() )
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.SNAPSHOT, 
                            modifiedSIs.toArray(new SnapshotInfo2[modifiedSIs.size()]));

                if ((null != addedSIs) && !addedSIs.isEmpty() )
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.SNAPSHOT, 
                            addedSIs.toArray(new SnapshotInfo2[addedSIs.size()]));
                
                if ((null != removedSIs) && !removedSIs.isEmpty() )
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.SNAPSHOT, 
                            removedSIs.toArray(new SnapshotInfo2[removedSIs.size()]));
	           
            }
            catch (SANRmiException sre)
            {
                // Any failure stops the remaining cache updates and callbacks for this version
                // change. It is only logged.
                mLogger.log(Level.SEVERE,"RMI error while updating SnapshotInfo2: "+sre.getErrMsgEn(),sre);
            }
            catch (Exception e)
            {
                // Catches anything not caught above, including RemoteException and WBEMException,
                // after the more specific SANRmiException handler.
                mLogger.log(Level.SEVERE,"Exception while updating SnapshotInfo2",e);
            }            
        }
    }   
}
