/*
 * Keeps the cached LU paths and port/host group info of one storage array in step with its
 * configuration, port by port. checkVersionDetails takes the all-LUPath node from the BASIC
 * version children, and CompareAllLUPathBranch stops early when its versions are unchanged.
 * Otherwise ComparePathPerPort sorts each port index into removed, added or modified. It then
 * handles removals, additions and modifications in that order: each step updates the LUPathObject
 * cache, then the PortandHostGroupInfo cache, then fires CacheUpdater callbacks. Device numbers
 * gathered along the way go to LDEVBranchChecker at the end, and RSGUpdated reruns the host group
 * modification step for ports named in resource group changes.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ResourceGroupInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllLUPath;
import lanvivan.common.Robj_interface_BASICVerLUPathPerPort;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Processes LUPath branch config changes detected by CacheUpdater
 * 
 */
public class LUPathBranchChecker extends AbstractVersionChecker implements ResourceGroupInfoVersionChecker.RSGUpdateCallback {


//
//  Protected Constructor
//    
    
    /**
     * Accessors shouldn't be using this.  Access through CacheUpdater.
     */
    protected LUPathBranchChecker(String serialNum) {
        super(serialNum);
        // Registers under the BASIC configuration version, which is why checkVersionDetails
        // receives BASIC children and reads index 3 from them.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
        
        // Subscribes to PHGI resource group changes, which arrive later through RSGUpdated.
        ResourceGroupInfoVersionChecker.registerForRSGUpdates(ResourceGroupInfo.SearchType.PHGI, this);
    }
       
    
//
//  Version change handlers
//
    
    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
                                     Robj_interface_VerLeaf[] prevChildren) {
        // Element 3 of both child arrays must be an all-LUPath node, or the cast throws
        // ClassCastException before any comparison runs.
        CompareAllLUPathBranch((Robj_interface_BASICVerAllLUPath) currentChildren[3], 
                               (Robj_interface_BASICVerAllLUPath) prevChildren[3]);
    }
        
    /////////////////////////////////////////////////////////////
    // Compare current LUPath and previous LUPath
    /////////////////////////////////////////////////////////////
    private void CompareAllLUPathBranch(Robj_interface_BASICVerAllLUPath current, Robj_interface_BASICVerAllLUPath prior){
        // Both the node's own version and its summary version must match to skip; a change in
        // either one triggers the per-port comparison.
        if (current.getNVer() == prior.getNVer() && current.getNSummaryVer() == prior.getNSummaryVer()) return;

        mLogger.info("Detected change in ALLLUPath version");
        // The children array is indexed by port number, so position in the array is the port ID
        // used by every later step.
        Robj_interface_BASICVerLUPathPerPort[] currentPaths = (Robj_interface_BASICVerLUPathPerPort [])current.getObjChildren();
        Robj_interface_BASICVerLUPathPerPort[] priorPaths   = (Robj_interface_BASICVerLUPathPerPort [])prior.getObjChildren();
        
        ComparePathPerPort(currentPaths, priorPaths);
    }
    
    /**
     * The three port lists are built in one pass, and affectedDNs is shared by the three path
     * steps, each appending to it before the final LDEV processing.
     */
    private void ComparePathPerPort(Robj_interface_BASICVerLUPathPerPort[] currentPaths, Robj_interface_BASICVerLUPathPerPort[] priorPaths) {
        List<Short> addedPorts = new ArrayList<Short>();
        List<Short> removedPorts = new ArrayList<Short>();
        List<Short> modifiedPorts = new ArrayList<Short>();
        
        LinkedList<Short[]> affectedDNs = new LinkedList<Short[]>();
        
        // Loops to the length of currentPaths and uses the same index into priorPaths, so
        // priorPaths must be at least as long. Example: currentPaths[5] set and priorPaths[5] null
        // puts port 5 in addedPorts.
        for (short portID = 0; portID < currentPaths.length; ++portID) {
            if (currentPaths[portID] == null && priorPaths[portID] == null) {
                // Port absent in both, ignore.
            }
            else if (currentPaths[portID] == null && priorPaths[portID] != null) {
                removedPorts.add(portID);
            }
            else if (currentPaths[portID] != null && priorPaths[portID] == null) {
                addedPorts.add(portID);
            }
            else {
                // When a port exists in both trees, only its per-port version number decides
                // whether it counts as modified.
                if (currentPaths[portID].getNVer() != priorPaths[portID].getNVer()) {
                    modifiedPorts.add(portID);
                }
                // No else.  If version is the same, ignore.
            }
        }        
        
        // Process port removals before adding and modifying.
        if ((removedPorts != null) && !removedPorts.isEmpty()) {
            // Path removal runs before host group removal for the same ports, and its device
            // numbers join affectedDNs.
            processRemovedPath(removedPorts, affectedDNs);
            processRemovedPGHI(removedPorts);
        }

        // Add ports before modifying
        if ((addedPorts != null) && !addedPorts.isEmpty()){
        	
            // A failure in the path step is logged inside processAddedPath and not rethrown, so
            // the host group step still runs.
            processAddedPath(addedPorts, affectedDNs);
            processAddedPGHI(addedPorts);
        }
        
        // Modify the cache with any changes
        if ((modifiedPorts != null)  && !modifiedPorts.isEmpty()){
            processModifiedPath(modifiedPorts, affectedDNs);
            processModifiedPGHI(modifiedPorts);
        }
        
        if ((affectedDNs != null) && !affectedDNs.isEmpty() )
        {
            // The collected device numbers go in the second position, where LUSEBranchChecker
            // passes its modified list, with null for the other two lists.
            LDEVBranchChecker.processAffectedDNs(null, affectedDNs, null, getSerialNumber());
        }
    }
    private void processAddedPath(List<Short> addedPorts, LinkedList<Short[]> affectedDNs){
        try {
            // addLUPathToCache updates the cache and appends affected device numbers. The callback
            // fires only when it returns a non-empty array.
            LUPathObject[] paths = LUPathObject.addLUPathToCache(addedPorts, affectedDNs, getSerialNumber());
            if  ((null == paths) || (paths.length == 0) ) return;
            // Process the added LU paths
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LUPATH, paths);
        }
        catch(WBEMException wbe) {
            mLogger.log(Level.SEVERE, "Exception occurred trying add LUPath(" + addedPorts + ") to " + getSerialNumber(), wbe);
        }        
    }
    private void processAddedPGHI(List<Short> addedPorts){
        try {
            // No affected device numbers are gathered here; host group changes reach listeners
            // only through the PORTHOSTGROUP callback.
            PortandHostGroupInfo[] pghis = PortandHostGroupInfo.addPGHIToCache(addedPorts, getSerialNumber());
            if  ((null == pghis) || (pghis.length == 0) ) return;
            // Process the added host groups
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP, pghis);
        }
        catch(WBEMException wbe) {
            mLogger.log(Level.SEVERE, "Exception occurred trying add PGHI(" + addedPorts + ") to " + getSerialNumber(), wbe);
        }        
    }
    private void processModifiedPath(List<Short> modifiedPorts, LinkedList<Short[]> affectedDNs){
        try {
            ArrayList<LUPathObject> luPathAdded = new ArrayList<LUPathObject>();
            ArrayList<LUPathObject> luPathRemoved = new ArrayList<LUPathObject>();
            // modifyCachedLUPath fills the two output lists and appends device numbers. Callbacks
            // then fire for additions before removals, and each is skipped when its list is empty.
            LUPathObject.modifyCachedLUPath(modifiedPorts, luPathAdded, luPathRemoved, affectedDNs, getSerialNumber());
            if  ((null != luPathAdded) && !luPathAdded.isEmpty() ) {
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LUPATH, 
                        luPathAdded.toArray(new LUPathObject[luPathAdded.size()]));
            }
            if  ((null != luPathRemoved) && !luPathRemoved.isEmpty() ) {
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUPATH, 
                        luPathRemoved.toArray(new LUPathObject[luPathRemoved.size()]));

            }
        }
        catch(WBEMException wbe) {
            mLogger.log(Level.SEVERE, "Exception occurred trying remove LUPath from " + getSerialNumber(), wbe);
        }        
    }
    private void processModifiedPGHI(List<Short> modifiedPorts){
        try {
            ArrayList<PortandHostGroupInfo> hostGrpAdded = new ArrayList<PortandHostGroupInfo>();
            ArrayList<PortandHostGroupInfo> hostGrpRemoved = new ArrayList<PortandHostGroupInfo>();
            ArrayList<PortandHostGroupInfo> hostGrpModified = new ArrayList<PortandHostGroupInfo>();
            // modifyCachedPHGI sorts host groups into three output lists. Callbacks fire in the
            // order modify, add, delete, and each is skipped when its list is empty.
            PortandHostGroupInfo.modifyCachedPHGI(modifiedPorts, hostGrpAdded, hostGrpRemoved, hostGrpModified, getSerialNumber());
            if  ((null != hostGrpModified) && !hostGrpModified.isEmpty() ) {
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PORTHOSTGROUP, 
                        hostGrpModified.toArray(new PortandHostGroupInfo[hostGrpModified.size()]));
            }
            if  ((null != hostGrpAdded) && !hostGrpAdded.isEmpty() ) {
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP, 
                        hostGrpAdded.toArray(new PortandHostGroupInfo[hostGrpAdded.size()]));
            }
            if  ((null != hostGrpRemoved) && !hostGrpRemoved.isEmpty() ) {
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP, 
                        hostGrpRemoved.toArray(new PortandHostGroupInfo[hostGrpRemoved.size()]));

            }
        }
        catch(WBEMException wbe) {
            mLogger.log(Level.SEVERE, "Exception occurred trying remove LUPath from " + getSerialNumber(), wbe);
        }        
    }
    private void processRemovedPath(List<Short> removedPorts, LinkedList<Short[]> affectedDNs){
        try 
        {
            // removeLUPathFromCache returns the paths it dropped and adds their device numbers to
            // affectedDNs. A null or empty result means no DELETE callback.
            LUPathObject[] paths = LUPathObject.removeLUPathFromCache(removedPorts, affectedDNs, getSerialNumber());
            if  ((null == paths) || (paths.length == 0) ) return;
            // Process the removed LU paths
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUPATH, paths);
        }
        catch(WBEMException wbe) {
            mLogger.log(Level.SEVERE, "Exception occurred trying remove LUPath(" + removedPorts + ") from " + getSerialNumber(), wbe);
        }        
    }
    
    private void processRemovedPGHI(List<Short> removedPorts){
        try {
            // A WBEMException here is logged and swallowed, so the removal phase ends without
            // rethrowing.
            PortandHostGroupInfo[] pghis = PortandHostGroupInfo.removePGHIFromCache(removedPorts, getSerialNumber());
            if  ((null == pghis) || (pghis.length == 0) ) return;
            // Process the removed host groups
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP, pghis);
        }
        catch(WBEMException wbe) {
            mLogger.log(Level.SEVERE, "Exception occurred trying remove PGHI(" + removedPorts + ") from cache.", wbe);
        }        
    }
        
    /**
     * Each element is read as text whose part before the first colon is a port number; for example
     * "12:3" yields port 12. The type argument is not consulted.
     */
    @Override
    public void RSGUpdated(ResourceGroupInfo.SearchType type,
            TreeSet<String> addedElements, TreeSet<String> removedElements) 
    {
        int aSize = addedElements.size();
        
        int rSize = removedElements.size();
        
        // Capacity is 1.5 times the combined set sizes, so 2 added and 2 removed elements give an
        // initial capacity of 6.
        List<Short> changed = new ArrayList<Short>((int)((rSize + aSize)*1.5));
        
        for (Iterator<String> iter = addedElements.iterator(); iter.hasNext();)
        {
            String tStr = iter.next();
            try 
            {
                int colon = tStr.indexOf(':');
                // A non-numeric prefix throws NumberFormatException, which is logged, and that
                // element is skipped while the loop goes on.
                changed.add(Short.parseShort(tStr.substring(0,colon)));
            } 
            catch (NumberFormatException nfe) 
            {
                mLogger.log(Level.SEVERE, nfe + " converting " + tStr, nfe);
            }
        }
        
        for (Iterator<String> iter = removedElements.iterator(); iter.hasNext();)
        {
            String tStr = iter.next();
            try 
            {
                int colon = tStr.indexOf(':');
                // Removed elements are parsed the same way, so a port named in both sets, or in
                // several elements, appears more than once in the list.
                changed.add(Short.parseShort(tStr.substring(0,colon)));
            } 
            catch (NumberFormatException nfe) 
            {
                mLogger.log(Level.SEVERE, nfe + " converting " + tStr, nfe);
            }
        }
        
        // Both added and removed elements go through the modify path, which recomputes host groups
        // for those ports and fires the matching callbacks.
        processModifiedPGHI(changed);        
    }
}
