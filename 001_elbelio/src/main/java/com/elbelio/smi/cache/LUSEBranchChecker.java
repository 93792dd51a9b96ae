/*
 * Follows the LUSE branch of the BASIC version tree for one array. When its version changes, it
 * rebuilds the cached LUSE info, turns the added and removed LUSEs into LDEV device number lists
 * for LDEVBranchChecker, and fires ADD and DELETE callbacks. Any Throwable raised during this is
 * logged and swallowed.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.LUSEInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllLUSE;
import lanvivan.common.Robj_interface_VerLeaf;

public class LUSEBranchChecker extends AbstractVersionChecker {

//
//  Protected Constructor
//    
    
    /**
     * Accessors shouldn't be using this.  Access through CacheUpdater.
     */
    protected LUSEBranchChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }
    
    
//
//  Version change handlers
//
    
    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
                                             Robj_interface_VerLeaf[] prevChildren) {        
        // Element 4 of both child arrays must be an all-LUSE node for these casts to succeed.
        CompareAllLUSEBranch((Robj_interface_BASICVerAllLUSE) currentChildren[4], 
                             (Robj_interface_BASICVerAllLUSE) prevChildren[4]);

    }
        
    /////////////////////////////////////////////////////////////
    // Compare current LUSE and previous LUSE
    /////////////////////////////////////////////////////////////
    private void CompareAllLUSEBranch(Robj_interface_BASICVerAllLUSE current, Robj_interface_BASICVerAllLUSE prior){
        
        try {
            ArrayList<LUSEInfo> added = new ArrayList<LUSEInfo>();
            ArrayList<LUSEInfo> removed = new ArrayList<LUSEInfo>();
                
            // Skips when both nodes are null or when both exist with the same version. If only one
            // of them is null, it is treated as a change. Only getNVer is compared here, not a
            // summary version.
            if ((current == null && prior == null)||
                (null != current && null != prior && current.getNVer() == prior.getNVer())) return;

            mLogger.log(Level.INFO, "Detected change in ALL LUSE version on {0}", getSerialNumber());
            
            // Receives no version data; it fills added and removed from the serial number alone.
            LUSEInfo.modifyCachedLUSE(added, removed, getSerialNumber());
            
            // Device numbers are processed before the callbacks fire.
            updateDNs(added, removed);
                      
            // Unlike the LU path checker, both callbacks fire even when their arrays are empty.
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LUSE, 
                    added.toArray(new LUSEInfo[added.size()]));
            
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUSE, 
                    removed.toArray(new LUSEInfo[removed.size()]));            
        }
        catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Exception occurred trying modify DNs in cache.", e);
        }        
    }
    
    /**
     * For each LUSE, component 0 is the origin and goes to the modified list. Every later
     * component goes to both the added and the removed lists so its pair status is recalculated.
     * Elements 1 and 2 of each parsed device ID are passed as CU and LDEV.
     */
    private void updateDNs(List<LUSEInfo> added, List<LUSEInfo> removed){
        int index = 0;
        LinkedList<Short[]> addedDNs = new LinkedList<Short[]>();
        LinkedList<Short[]> modifiedDNs = new LinkedList<Short[]>();
        LinkedList<Short[]> removedDNs = new LinkedList<Short[]>();
        
        for (LUSEInfo luse : added) {
            Long[] componentVals = luse.getComponents();
            for (index = 0; index < componentVals.length; ++index) {
                Long componentVal = componentVals[index];
                // Each component is converted to its decimal string before being parsed into
                // device ID parts.
                short[] CUandLDEV = BaseDeviceNumber.getDevIdStringValues(componentVal.toString());
                if (0 == index) {
                    // This is the origin LDEV for the LUSE, so this is the
                    // only dev whose LUSE status has really changed.
                    LDEVBranchChecker.addModifiedDN2List(CUandLDEV[1], CUandLDEV[2], modifiedDNs);
                }
                else {
                    // This is a dependent LUSE LDEV, so its pair status needs to be recalculated.
                    LDEVBranchChecker.addRemovedDN2List(CUandLDEV[1], CUandLDEV[2], removedDNs);
                    LDEVBranchChecker.addAddedDN2List(CUandLDEV[1], CUandLDEV[2], addedDNs);
                }
            }
        }

        // Removed LUSEs are treated like added ones; only the order of the added and removed calls
        // differs, and both lists still get each dependent entry.
        for (LUSEInfo luse : removed) {
            Long[] componentVals = luse.getComponents();
            for (index = 0; index < componentVals.length; ++index) {
                Long componentVal = componentVals[index];
                short[] CUandLDEV = BaseDeviceNumber.getDevIdStringValues(componentVal.toString());
                if (0 == index) {
                    // This is the origin LDEV for the LUSE, so this is the
                    // only dev whose LUSE status has really changed.
                    LDEVBranchChecker.addModifiedDN2List(CUandLDEV[1], CUandLDEV[2], modifiedDNs);
                }
                else {
                    // This is a dependent LUSE LDEV, so its pair status needs to be recalculated.
                    LDEVBranchChecker.addAddedDN2List(CUandLDEV[1], CUandLDEV[2], addedDNs);
                    LDEVBranchChecker.addRemovedDN2List(CUandLDEV[1], CUandLDEV[2], removedDNs);
                }
            }
        }

        // All three lists are handed over once, after both loops have finished.
        LDEVBranchChecker.processAffectedDNs(addedDNs, modifiedDNs, removedDNs, getSerialNumber());       
    }
}
